/*
 * Resolves a device model string by trying sources in order. getDeviceModel tries the set-top-box
 * config file's device_model, then the provider's tv_model column, then Build.MODEL, and uses a
 * fixed fallback when all are blank. getFormattedDeviceModel reads only the config file and system
 * properties, and turns spaces into underscores.
 */
package app.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.adverts.net.StringUtils;
import app.storage.FileUtils;
import cn.drarito.framework.base.util.Utils;

import java.util.Properties;

public class DeviceInfo {
    public static String getDeviceModel(Context context) {
        String deviceModel = null;
        Properties config = FileUtils.loadStbConfig();
        if (config != null) {
            deviceModel = (String) config.get("device_model");
            if (!StringUtils.isBlank(deviceModel)) {
                return deviceModel;
            }
        }
        deviceModel = queryTvModel(context);
        if (!StringUtils.isBlank(deviceModel)) {
            return deviceModel;
        }
        deviceModel = Build.MODEL;
        if (StringUtils.isBlank(deviceModel)) {
            deviceModel = "MPIPTV";
        }
        return deviceModel;
    }

    /**
     * Returns null for a null context, no row or a failed query. The finally block closes the
     * cursor on every path; the early return happens before any cursor is assigned.
     */
    public static String queryTvModel(Context context) {
        String tvModel = null;
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://cn.drarito.auth.provider/tv_model");
            if (context == null) {
                return null;
            }
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                tvModel = cursor.getString(cursor.getColumnIndex("tv_model"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tvModel;
    }

    /**
     * With no config file, Build.MODEL is returned unchanged, spaces included. Otherwise
     * device_model wins, so "Box X1" becomes "Box_X1". If device_model is blank, propname names a
     * system property whose value is used instead.
     */
    public static String getFormattedDeviceModel() {
        String deviceModel = null;
        Properties config = FileUtils.loadStbConfig();
        if (config == null) {
            return Build.MODEL;
        }
        try {
            deviceModel = (String) config.get("device_model");
            if (!StringUtils.isBlank(deviceModel)) {
                return deviceModel.replace(" ", "_");
            }
            String propname = (String) config.get("propname");
            if (!StringUtils.isBlank(propname)) {
                deviceModel = Utils.getSystemProperty(propname);
                Log.i("itvapp", "mp-->device model(get from etc config) : " + propname + ":" + deviceModel);
                if (!StringUtils.isBlank(deviceModel)) {
                    deviceModel = deviceModel.replace(" ", "_");
                    Log.i("itvapp", "mp-->device model(format) : " + propname + ":" + deviceModel);
                }
                return deviceModel.replace(" ", "_");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("itvapp", "mp-->device model error(get from etc config) : " + e.getMessage());
        }
        // Reached when both config entries are blank or an exception was caught above.
        return Build.MODEL.replace(" ", "_");
    }
}
