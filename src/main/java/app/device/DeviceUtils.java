/*
 * Reads and writes single-line values in system files that switch video output and a decoder's
 * double_write_mode parameter, and also reports a device model string and the app's version code.
 * The static initializer sets `enabled` once from the set-top box config. While it is false,
 * readSysFile returns "" and writeSysFile does nothing, so disableVideo, restoreDoubleWriteMode
 * and enableDoubleWriteMode have no effect. The double-write methods read the current value first
 * and write only when it differs from the target.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.adverts.net.StringUtils;
import app.storage.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

/**
 * 设备工具类
 */
public class DeviceUtils {
	public static final String logTag = "itvapp";
	public static final String disableVideoPath = "/sys/class/video/disable_video";
	public static final String doubleWriteModePath = "sys/module/amvdec_h265/parameters/double_write_mode";
	public static boolean enabled = false;
	static {
		// `enabled` becomes true only when "active_leave_frame" converts to exactly 1. With no
		// config loaded it stays false for the life of the process.
		Properties properties = FileUtils.loadStbConfig();
		if(properties != null) {
			enabled = StringUtils.toInt((String) properties.get("active_leave_frame")) == 1;
		}
	}

	/**
	 * 获取设备的描述信息
	 */
	public static String getDeviceModel(){
		Properties properties = FileUtils.loadStbConfig();
		String deviceSolution = Build.BRAND;
		// A non-blank device_solution in the config overrides Build.BRAND. Spaces are then
		// replaced, so "Box Pro 2" becomes "Box_Pro_2". If the replace throws, the fixed string
		// "Android" is returned instead.
		if(properties != null){
			deviceSolution = properties.getProperty("device_solution");
			if(StringUtils.isBlank(deviceSolution)){
				deviceSolution = Build.BRAND;
			}
		}

		try {
			deviceSolution = deviceSolution.replace(" ", "_");
			return deviceSolution;
		} catch (Exception e) {
			return "Android";
		}
	}


	/**
	 * 获取本机的版本号
	 */
	public static long getVersionCode(Context cxt) {
		// 获取packagemanager的实例
		PackageManager packageManager = cxt.getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(cxt.getPackageName(),
					0);
			// The int versionCode is widened to long. A package-not-found error falls through to
			// return 0.
			long version = packInfo.versionCode;
			return version;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;

	}

	public static String readSysFile(String path) {
		// Returns "" when disabled, null when opening or reading fails, and otherwise only the
		// first line of the file.
		if(!enabled) return "";
		String prop = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path), 1);
			try {
				prop = reader.readLine();
				Log.v(logTag,"readSysFile path=" + path + ",value=" + prop);
			} finally {
				reader.close();
			}
		} catch (Exception ex) {
			Log.e(logTag,"IOException when read " + path);
		}
		return prop;
	}

	public static void disableVideo() {
		// The read-back after writing "2" has its result discarded; it only leaves the value in
		// the verbose log.
		writeSysFile(disableVideoPath, "2");
		DeviceUtils.readSysFile(disableVideoPath);
	}

	public static void restoreDoubleWriteMode() {
		// When disabled, the read yields "", which differs from "0", but writeSysFile then returns
		// at once, so nothing is written.
		if (!"0".equals(DeviceUtils.readSysFile(doubleWriteModePath))) {
			DeviceUtils.writeSysFile(doubleWriteModePath, "0");
		}
	}

	public static void enableDoubleWriteMode() {
		if (!"2".equals(DeviceUtils.readSysFile(doubleWriteModePath))) {
			DeviceUtils.writeSysFile(doubleWriteModePath, "2");
		}
	}

	/**
	 * 写入文件内容
	 *
	 * @param propFilename 文件名
	 * @param content      写入的内容
	 */
	public static void writeSysFile(String propFilename, String content) {
		if(!enabled) return;

		try {
			// FileWriter replaces the file's contents with the new text. String.valueOf turns a
			// null content into the text "null".
			BufferedWriter writer = new BufferedWriter(new FileWriter(propFilename));
			try {
				writer.write(String.valueOf(content));
			} finally {
				writer.close();
			}
		} catch (FileNotFoundException e){
			e.printStackTrace();
		} catch (Exception ex) {
			Log.e(logTag, "write sys file " + propFilename + " ERROR!", ex);
		}
	}
}
