/*
 * Stream and file helpers: copying a stream into a file, reading a stream or text file in full,
 * recursive delete and size, and loading a properties file from the system root. Each helper
 * closes the streams it is given or opens. Most report failure through null or an empty result,
 * but copyStreamToFile wraps any error in a RuntimeException.
 */
package app.storage;

import android.os.Environment;
import android.util.Log;

import app.adverts.net.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileUtils {
    public static void copyStreamToFile(InputStream inputStream, File outFile) {
        FileOutputStream out = null;
        int buffer_size = 1024;
        try {
            // An existing file is replaced and missing parent directories are created before
            // writing. The input stream is closed on every path, so the caller cannot reuse it.
            if (outFile.exists()) {
                outFile.delete();
            }
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();
            out = new FileOutputStream(outFile);

            byte[] buf = new byte[buffer_size];
            int count;
            // The loop stops on a read of 0 bytes as well as at end of stream (-1).
            while ((count = inputStream.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static byte[] readAllBytes(InputStream inputStream) {
        ByteArrayOutputStream out = null;
        try {
            int buffer_size = 1024;
            out = new ByteArrayOutputStream();
            byte[] buf = new byte[buffer_size];

            int readed = -1;
            while ((readed = inputStream.read(buf)) != -1) {
                out.write(buf, 0, readed);
            }
            // On IOException the trace is printed and null is returned. The finally block closes
            // the input stream either way.
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            if (subFiles != null && subFiles.length != 0) {
                for (File subFile : subFiles) {
                    // Each child is emptied and then deleted. The directory itself is deleted only
                    // when it was empty at the start, so a non-empty directory is left in place
                    // but empty.
                    deleteRecursively(subFile);
                    subFile.delete();
                }
            } else {
                file.delete();
            }
        } else {
            file.delete();
        }
    }

    public static long getSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            // Sums file lengths through all subdirectories. A directory entry itself adds nothing.
            String[] fileList = file.list();
            for (int i = 0; i < fileList.length; i++) {
                File subFile = new File(file, fileList[i]);
                size += getSize(subFile);
            }
        } else {
            size += file.length();
        }
        return size;
    }

    public static Properties loadStbConfig() {
        FileInputStream in = null;
        try {
            File root = Environment.getRootDirectory();
            // Reads etc/itv_stb_config.properties under the system root directory. A missing or
            // unreadable file returns null.
            File configFile = new File(root, "/etc/itv_stb_config.properties");
            in = new FileInputStream(configFile);
            Properties properties = new Properties();
            properties.load(in);

            // Blank stb_version or device_model values are only logged, and the properties are
            // returned anyway.
            if (StringUtils.isBlank((String) properties.get("stb_version")))
                Log.d(FileUtils.class.getSimpleName(), "STB Config \"stb_version\" is null");
            if (StringUtils.isBlank((String) properties.get("device_model")))
                Log.d(FileUtils.class.getSimpleName(), "STB Config \"device_model\" is null");

            return properties;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
    }

    public static String readFileToString(File file) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        String line = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks, so "a\nb" reads back as "ab". After
                // an IOException, whatever was read so far is returned.
                builder.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return builder.toString();
    }
}
