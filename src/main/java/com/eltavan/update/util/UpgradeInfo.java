/*
 * Gathers device and build details into static fields when constructed, reading system properties,
 * the current locale's country and this package's version code. Every instance overwrites the same
 * static fields, so the values reflect the most recent construction; the context is kept per
 * instance and used only by getVersionCode.
 */
package com.eltavan.update.util;

import android.app.ActivityManagerNative;
import android.content.Context;
import android.os.INetworkManagementService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;

public class UpgradeInfo {
	/**
	 * Static, so shared by all instances and callers, and null until the first constructor call.
	 */
	public static String country;
	public static String versionCode;
	public static String brand;
	public static String device;
	public static String board;
	public static String otaUpdateUrl;
	public static String firmware;
	public static String releaseVersion;
	public static String buildDate;
	public static String buildUser;
	public static String fingerprint;
	public static String ethernetInfo;
	public Context context;

	public UpgradeInfo(Context context) {
		super();
		this.context = context;
		try {
			// On RemoteException the country keeps whatever value it held before, which is null if
			// no earlier construction set it.
			country = ActivityManagerNative.getDefault().getConfiguration().locale.getCountry();
		} catch (RemoteException e) {
		}
		versionCode = getVersionCode();
		// Each property read falls back to the literal unknown when the property is absent.
		brand = SystemProperties.get("ro.product.brand", "unknown");
		device = SystemProperties.get("ro.product.device", "unknown");
		board = SystemProperties.get("ro.product.board", "unknown");
		ethernetInfo = checkEthernet();
		otaUpdateUrl = SystemProperties.get("ro.product.otaupdateurl", "unknown");
		firmware = SystemProperties.get("ro.product.firmware", "unknown");
		releaseVersion = SystemProperties.get("ro.build.version.release", "unknown");
		buildDate = SystemProperties.get("ro.build.date.utc", "unknown");
		buildUser = SystemProperties.get("ro.build.user", "unknown");
		fingerprint = SystemProperties.get("ro.build.fingerprint", "unknown");
	}

	private String getVersionCode() {
		String packageName = this.context.getPackageName();
		int versionCode = 0;
		try {
			// Any failure of the lookup leaves versionCode at 0, so the method returns "0".
			versionCode = this.context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception e) {
		}
		return String.valueOf(versionCode);
	}

	// Queries the eth0 configuration; the result is discarded and an empty string is always returned.
	public static String checkEthernet() {
		String name = "";
		INetworkManagementService service = INetworkManagementService.Stub.asInterface(ServiceManager.getService("network_management"));
		if (service == null)
			return name;
		try {
			service.getInterfaceConfig("eth0");
		} catch (Throwable localThrowable) {
		}
		return name;
	}
}
