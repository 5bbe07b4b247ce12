/*
 * Single-instance holder for app file locations that reads and appends text files. It uses
 * external storage when that was mounted at init time and the app's internal files directory
 * otherwise. init must run before any other method, because the paths, the mounted flag and the
 * Context are set only there. The mounted state is never checked again.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public enum StorageManager {
	INSTANCE;

	public boolean mounted = false;
	public String filesPath;
	public String rootPath;
	public Context context;

	public void init(Context c) {
		this.context = c;
		this.mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		this.rootPath = Environment.getExternalStorageDirectory().getPath();
		this.filesPath = context.getFilesDir().getPath();
	}

	public boolean deleteFile(String fileName) {
		// Paths are joined with "//". Only a regular file is deleted, so a directory or an absent
		// name returns false.
		File f = new File((isMounted() ? rootPath : filesPath) + "//" + fileName);
		if (f.exists() && !f.isDirectory()) {
			return f.delete();
		} else {
			return false;
		}

	}

	public void writeFile(String fileName, String data) {
		if (isMounted()) {
			writeFileChecked(fileName, data);
		} else {
			writeFileSafe(fileName, data);
		}
	}

	public String getFilesPath() {
		return filesPath;
	}

	public String getRootPath() {
		return rootPath;
	}

	public boolean isMounted() {
		return mounted;
	}

	public String readFile(String fileName) {
		StringBuffer sb = new StringBuffer();
		// The file is read byte by byte and decoded as UTF-8. A missing file or a read error gives
		// an empty string.
		File f = new File((isMounted() ? rootPath : filesPath) + "//" + fileName);
		if (f.exists()) {
			FileInputStream inStr = null;
			try {
				inStr = new FileInputStream(f);
				int ret = 0;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				while ((ret = inStr.read()) != -1) {
					bytes.write(ret);
				}
				sb.append(bytes.toString("UTF-8"));
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (inStr != null) {
					try {
						inStr.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return sb.toString();
	}

	public void writeFileSafe(String fileName, String file) {
		FileOutputStream out = null;
		try {
			// Appends to a file in the app's private files directory through the Context, and any
			// failure is ignored.
			out = context.openFileOutput(fileName, Context.MODE_APPEND);
			if (out != null) {
				out.write(file.getBytes());
			}
		} catch (Exception e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void writeFileChecked(String fileName, String file) {
		FileOutputStream out = null;
		try {
			// Opens the file in append mode under the external storage root, creating it if
			// absent, and any error is ignored.
			out = new FileOutputStream(rootPath + "//" + fileName, true);
			if (out != null) {
				out.write(file.getBytes());
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
