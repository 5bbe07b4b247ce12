/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, a patched 2.8-era fork), which is
 * served by no registry this build uses. Only the members app.hls.ExoPlayerAdapter calls are here.
 * It decodes and renders nothing: it only builds the user agent text.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Util {

    /**
     * "applicationName/versionName (Linux;Android release)".
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
