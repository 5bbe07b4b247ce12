/*
 * Checks a server for a newer app build, offers it in a dialog, downloads the package in the
 * background and hands it to the system installer. checkUpdate asks UpdateChecker and routes its
 * callback: a new URL shows either the download dialog or, when a matching earlier download is
 * still on disk, the install prompt; "no update" clears the saved download state. Confirming
 * starts DownloadTask, which streams the package to a file, reports percent to a notification and
 * posts to the handler. The handler's success path installs after a signature check and records
 * the file in AppPreferences so later checks can reuse it. The static download URL and
 * Application.debugEnabled are shared by every instance.
 */
package app.launcher.data;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.R;

import app.dialog.ConfirmDialog;
import app.update.check.UpdateChecker;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class UpdateManager2 {

	/**
	 * isApkDownloaded and clearDownloadInfo rebuild the path from the saved directory plus
	 * APK_NAME, so renaming either constant orphans files saved under the old name.
	 */
	private static final String APK_NAME = "itv_client.apk";
	private static final String DOWNLOAD_DIR = "/itv_client/download";
	/**
	 * The same id is used for notify and cancel, so there is only ever one progress notification.
	 */
	private static final int NOTIFY_ID = 0x2159;

	private static final int MSG_DOWNLOAD_ERROR = 0x65;
	private static final int MSG_DOWNLOAD_SUCCESS = 0x66;


	/**
	 * Static, so every instance sees the last URL set; isApkDownloaded compares the saved
	 * "download_url" against it.
	 */
	private static String downloadUrl;

	/**
	 * Assigned by isApkDownloaded and by DownloadTask; installApk and saveDownloadInfo use
	 * whichever assignment happened last.
	 */
	private File apkFile;

	/**
	 * Last percent pushed to the notification; onProgressUpdate skips values equal to it.
	 */
	private int progress;
	/**
	 * Set by cancelDownload; once true, it stops notification updates and keeps installApk from
	 * launching the installer for this instance.
	 */
	private boolean cancelled = false;
	private Context context;
	private ConfirmDialog updateDialog;
	private Dialog checkDialog;
	private NotificationManager notificationManager;
	private Notification.Builder notificationBuilder;
	private Notification notification;
	private PendingIntent pendingIntent;
	/**
	 * Running byte total from the read loop; the percent is this over totalBytes.
	 */
	private int downloadedBytes;
	private long totalBytes;

	private UpdateListener listener;

	/**
	 * Bound to the looper of the thread that builds the manager, so messages sent from
	 * DownloadTask's background thread show toasts and start the install on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UpdateManager2.MSG_DOWNLOAD_ERROR:
				Toast.makeText(context, context.getString(R.string.msg_download_error), Toast.LENGTH_LONG).show();
				break;

			case UpdateManager2.MSG_DOWNLOAD_SUCCESS:
				Log.i("VersionUpdate", "download success");
				installApk();
				saveDownloadInfo();
				break;
			}
		}
	};

	public enum UpdateTrigger {
		MAIN,
		SETTING
	}

	/**
	 * Set by showCheckDialog; dismissDialog measures its three-second minimum display time from
	 * this moment.
	 */
	private long dialogShownAt = 0;

	/**
	 * A null trigger returns without calling the listener; every other path ends in a listener
	 * call or a dialog whose buttons call it, so listener must not be null. SETTING shows the
	 * check dialog first so the callbacks have something to dismiss.
	 */
	public void checkUpdate(final UpdateTrigger trigger, UpdateListener listener) {
		if (trigger == null) {
			return;
		}

		this.listener = listener;

		if (trigger == UpdateTrigger.SETTING) {
			showCheckDialog();
		}

		String domain = ItvContext.getParm("cn.drarito.api.config.domain.UPGRADE");

		if (TextUtils2.isBlank(domain)) {
			listener.onUpdateDismissed();
			return;
		}

		String nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");

		UpdateChecker.UpdateCallback callback = new UpdateChecker.UpdateCallback() {

			@Override
			public void onUpdate(String url, String description, boolean force) {
				// The URL is stored before isApkDownloaded runs, because that check compares the
				// saved URL with this one.
				setDownloadUrl(url);
				forceUpdate = force;
				Log.i("VersionUpdate", "forceupdate==" + forceUpdate + ",url==" + getDownloadUrl());
				boolean hasDownloaded = isApkDownloaded();
				Log.i("VersionUpdate", "has downloaded=" + hasDownloaded);
				// With a URL and no usable file the download dialog opens; with a usable file the
				// install prompt opens. With a blank URL and nothing saved, neither dialog shows
				// and the listener is not called.
				if (!TextUtils2.isBlank(getDownloadUrl()) && !hasDownloaded) {
					showDownloadDialog(description);
				} else if (hasDownloaded) {
					showUpdateConfirmDialog();
				}
				if (trigger == UpdateTrigger.SETTING) {
					dismissDialog(true);
				}
			}

			@Override
			public void onNoUpdate() {
				UpdateManager2.this.listener.onUpdateDismissed();
				// Deletes any saved package and resets the flags, so a later update starts from a
				// fresh download.
				clearDownloadInfo();
				if (trigger == UpdateTrigger.SETTING) {
					// The toast is delayed by dismissDialog's returned wait, so it appears as the
					// check dialog closes.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getString(R.string.version_lastest), Toast.LENGTH_SHORT).show();
						}
					}, dismissDialog(false));
				}
			}

			@Override
			public void onError(Throwable t) {
				if (trigger == UpdateTrigger.SETTING) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getString(R.string.version_error), Toast.LENGTH_SHORT).show();
						}
					}, dismissDialog(false));
				}
				UpdateManager2.this.listener.onUpdateDismissed();
			}

		};

		UpdateChecker.checkUpdateWithId(this.context, domain, nodeId, callback);
	}


	/**
	 * Passed to onUpdateConfirmed when the user declines, so the caller can decide whether to
	 * exit.
	 */
	private boolean forceUpdate = false;
	private String downloadDir = "";

	/**
	 * The context must be an Activity, because it is cast for the dialog factory. The download
	 * dialog and the notification builder are created once and reused across checks.
	 */
	public UpdateManager2(Context context) {
		this.context = context;

		ConfirmDialog.ButtonListener onButtonClickListener = new ConfirmDialog.ButtonListener() {
			@Override
			public void onCancel(final ConfirmDialog dialog) {
				listener.onUpdateConfirmed(forceUpdate);
				updateDialog.cancel();
			}

			@Override
			public void onConfirm(ConfirmDialog dialog) {
				// debugEnabled stays true while DownloadTask runs, so confirming again
				// mid-download only shows the loading toast instead of starting a second task.
				if (Application.debugEnabled == false) {
					listener.onUpdateDismissed();
					startDownloadTask();
				} else {
					Toast.makeText(context, context.getString(R.string.msg_is_loading), Toast.LENGTH_SHORT).show();
				}
				updateDialog.cancel();
			}
		};

		updateDialog = DialogFactory.createConfirmDialog((Activity) context, onButtonClickListener);

		initNotification();
	}

	private boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns true only when the archive's signature array equals the installed app's array
	 * element by element and in the same order. An unreadable or unsigned archive, or any
	 * exception, gives false.
	 */
	private boolean hasMatchingSignature(File file) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installApk() {
		try {
			// A missing file or a signature mismatch deletes the file and raises the error toast
			// instead of opening the installer.
			if (apkFile == null || !hasMatchingSignature(apkFile)) {
				if (apkFile != null) {
					apkFile.delete();
				}
				handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
				return;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			String type = "application/vnd.android.package-archive";
			// From Android 7 a file:// URI may not leave the app: the installer reads it through the
			// app's FileProvider, as app.itv.launcher.main.data.UpdateManager hands it over.
			Uri data = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile)
					: Uri.fromFile(apkFile);
			intent.setDataAndType(data, type);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			if (cancelled == false) {
				context.startActivity(intent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the five values that isApkDownloaded later compares. The directory comes from
	 * downloadDir, which DownloadTask set.
	 */
	private void saveDownloadInfo() {
		String apptype = "";
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			apptype = info.metaData.getString("apptype");
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppPreferences.getInstance(context).putString("app_type", apptype);
		AppPreferences.getInstance(context).putString("file_path", downloadDir);
		AppPreferences.getInstance(context).putBoolean("file_downloaded", true);
		AppPreferences.getInstance(context).putLong("file_size", apkFile.length());
		AppPreferences.getInstance(context).putString("download_url", getDownloadUrl());
	}

	/**
	 * This prompt cannot be dismissed by touch or back, so one of the two buttons must fire the
	 * listener. Confirm installs the apkFile that isApkDownloaded just pointed at.
	 */
	private void showUpdateConfirmDialog() {
		ConfirmDialog updateConfirmDialog;
		ConfirmDialog.ButtonListener listener = new ConfirmDialog.ButtonListener() {
			@Override
			public void onCancel(final ConfirmDialog dialog) {
				dialog.cancel();
				UpdateManager2.this.listener.onUpdateConfirmed(forceUpdate);
			}

			@Override
			public void onConfirm(ConfirmDialog dialog) {
				dialog.cancel();
				installApk();
				UpdateManager2.this.listener.onUpdateDismissed();
			}
		};

		updateConfirmDialog = DialogFactory.createConfirmDialog((Activity) context, listener);
		updateConfirmDialog.setCancelable(false);
		updateConfirmDialog.setBackCancelable(false);

		updateConfirmDialog.setTitleText(context.getString(R.string.update_title));
		updateConfirmDialog.setContentText(context.getString(R.string.update_alert));
		updateConfirmDialog.setOkText(context.getString(R.string.btn_sure));
		updateConfirmDialog.setCancelText(context.getString(R.string.btn_cancel));

		updateConfirmDialog.show();

	}

	/**
	 * Reuses the constructor's dialog, whose confirm button starts DownloadTask.
	 */
	private void showDownloadDialog(String description) {
		updateDialog.show();
		updateDialog.setTitleText(context.getString(R.string.update_title));
		updateDialog.setContentText(description);
		updateDialog.setCancelable(false);
		updateDialog.setOkText(context.getString(R.string.btn_download));
		updateDialog.setCancelText(context.getString(R.string.btn_cancel));
	}

	private void clearDownloadInfo() {
		String path = AppPreferences.getInstance(context).getString("file_path", "");
		File apkFile = new File(path, APK_NAME);
		if (apkFile.exists()) {
			apkFile.delete();
		}
		AppPreferences.getInstance(context).putString("app_type", "");
		AppPreferences.getInstance(context).putString("file_path", "");
		AppPreferences.getInstance(context).putBoolean("file_downloaded", false);
		AppPreferences.getInstance(context).putLong("file_size", 0L);
	}


	public static String getDownloadUrl() {
		return downloadUrl;
	}

	public static String setDownloadUrl(String path) {
		downloadUrl = path;
		return downloadUrl;
	}

	/**
	 * True only when the saved flag is set, the file exists in the saved directory, its length
	 * equals the saved size, and the app-type meta-data and URL both match. For example, a saved
	 * size of 5242880 with a 4000000-byte file on disk gives false. As a side effect it points
	 * apkFile at that path.
	 */
	private boolean isApkDownloaded() {
		boolean downloaded = false;
		try {
			downloaded = AppPreferences.getInstance(context).getBoolean("file_downloaded", false);
			String path = AppPreferences.getInstance(context).getString("file_path", "");
            String saveapptype = AppPreferences.getInstance(context).getString("app_type", "");
            long saveappsize = AppPreferences.getInstance(context).getLong("file_size",0);
            String saveurl = AppPreferences.getInstance(context).getString("download_url", "");

			String apptype = "";
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// A missing meta-data bundle throws here; the exception is caught and apptype
				// stays empty.
				apptype = info.metaData.getString("apptype");
			} catch (Exception e) {
				e.printStackTrace();
			}

			apkFile = new File(path, APK_NAME);
			downloaded = downloaded && apkFile.exists() && apkFile.length() == saveappsize && saveapptype.equals(apptype)
					&& saveurl.equals(getDownloadUrl());
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}

		return downloaded;
	}

	/**
	 * Returns the milliseconds the caller should wait: 0 when the dialog closed now, otherwise the
	 * delay after which the posted dismiss runs.
	 */
	private int dismissDialog(boolean immediately) {

		int delay = -1;
		if (immediately) {
			checkDialog.dismiss();
			delay = 0;
		} else {
			final int MIN_DELAY = 3000;
			// If the dialog was shown 1000 ms ago, delay is 3000 - 1000 = 2000 and the dismiss is
			// posted for 2000 ms; if shown 4000 ms ago, delay is -1000, so it dismisses now and
			// returns 0.
			delay = (int) (MIN_DELAY - (System.currentTimeMillis() - dialogShownAt));
			if (delay < 0) {
				checkDialog.dismiss();
				delay = 0;
			} else {
				Runnable task = new Runnable() {
					public void run() {
						checkDialog.dismiss();
					}
				};
				handler.postDelayed(task, delay);
			}

		}
		return delay;
	}


	/**
	 * Runs the HTTP download off the main thread. Every exit clears debugEnabled and sends either
	 * the success message or the error message to the handler.
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// mark a download as running
				cn.drarito.mobile.tv.Application.debugEnabled = true;

				if (isExternalStorageMounted()) {
					downloadDir = Environment.getExternalStorageDirectory().getPath() + UpdateManager2.DOWNLOAD_DIR;
					File dir = new File(downloadDir);
					if (!dir.exists()) {
						dir.mkdirs();
					}
				} else {
					// Without mounted external storage the package goes to internal files, and
					// openFileOutput below writes to the same filesDir/APK_NAME path that apkFile
					// names.
					downloadDir = context.getFilesDir().getAbsolutePath();
				}

				apkFile = new File(downloadDir, APK_NAME);
				// Removes any earlier package so a partial or old file is never mistaken for the
				// new one.
				apkFile.delete();

				HttpGet request = new HttpGet(getDownloadUrl());
				HttpResponse response = new DefaultHttpClient().execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
					totalBytes = response.getEntity().getContentLength();
					// An unknown length (-1) is treated as an error, because the percent
					// calculation needs a total.
					if (totalBytes < 0) {
						cn.drarito.mobile.tv.Application.debugEnabled = false;
						handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
					} else {
						FileOutputStream fos = null;
						if (isExternalStorageMounted()) {
							fos = new FileOutputStream(apkFile);
						} else {
							fos = context.openFileOutput(APK_NAME, Context.MODE_PRIVATE); // MODE_WORLD_READABLE throws from Android 7
						}

						byte[] buffer = new byte[1024];
						int len = -1;
						while ((len = bis.read(buffer)) != -1) {
							downloadedBytes += len;
							fos.write(buffer, 0, len);
							// For a totalBytes of 2048, after two 1024-byte reads downloadedBytes
							// is 2048 and the percent is 100.
							int percent = (int) ((downloadedBytes * 100.0) / totalBytes);
							publishProgress(percent);
						}

						fos.flush();
						fos.close();
						bis.close();
						cn.drarito.mobile.tv.Application.debugEnabled = false;
						// 完成后发送消息
						handler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
					}
				} else {
					cn.drarito.mobile.tv.Application.debugEnabled = false;
					handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
				}

			} catch (Exception e) {
				e.printStackTrace();
				cn.drarito.mobile.tv.Application.debugEnabled = false;
				handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
			}
			return null;
		}

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Only a changed percent updates the notification, which avoids reposting it for every
            // 1 KB read.
            if (UpdateManager2.this.progress != progress[0] && !cancelled) {
                UpdateManager2.this.updateNotificationProgress(progress[0]);
                UpdateManager2.this.progress = progress[0];
            }
        }
	}

	/**
	 * Called from the constructor; it prepares a builder whose text starts at "0%" and whose
	 * content intent is empty, so tapping the notification opens nothing.
	 */
	public void initNotification() {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence text = context.getText(R.string.app_name);
		notificationBuilder = new Notification.Builder(context);
		notificationBuilder.setContentTitle(context.getResources().getString(R.string.version_loading_name));
		notificationBuilder.setContentText("0%").setTicker(text).setSmallIcon(R.drawable.ic_launcher);
		pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		notificationBuilder.setContentIntent(pendingIntent);
	}


	/**
	 * Sets the flag and removes the notification; the flag is read in onProgressUpdate,
	 * updateNotificationProgress and installApk.
	 */
	public void cancelDownload() {
		this.cancelled = true;
		notificationManager.cancel(NOTIFY_ID);
	}

	/**
	 * The dialog is created once and reused. The timestamp is refreshed on every show, so the
	 * minimum display time counts from the latest show.
	 */
	public void showCheckDialog() {
		if (checkDialog == null) {
			checkDialog = new Dialog(context, R.style.NoTitleDialog);
			checkDialog.setContentView(R.layout.dialog_checkupdate);
		}
		dialogShownAt = System.currentTimeMillis();
		checkDialog.show();
	}


	public  void  updateNotificationProgress(int progress) {
		if (cancelled) {
			notificationManager.cancel(NOTIFY_ID);
			return;
		}

		if (notificationBuilder == null) {
			return;
		}

		notificationBuilder.setContentText(progress + "%");
		// Progress below 100 reposts the notification; 100 or more removes it when the download
		// finishes.
		if (100 > progress && !cancelled) {
			notificationManager.notify(NOTIFY_ID, notificationBuilder.build());
		} else {
			notificationManager.cancel(NOTIFY_ID);
		}

	}

	private void startDownloadTask(){
		new  DownloadTask().execute();
	}

	/**
	 * onUpdateDismissed ends a check or starts an install; onUpdateConfirmed receives forceUpdate
	 * when the user declines an offered update.
	 */
	public interface UpdateListener {
		void onUpdateDismissed();

		void onUpdateConfirmed(boolean needExit);
	}



}
