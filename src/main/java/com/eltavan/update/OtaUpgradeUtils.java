package com.eltavan.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

/**
 * OTA install through recovery. OtaInstaller writes /cache/recovery/command first; upgrade then
 * checks the battery, verifies the package and reboots into recovery, which runs that command.
 */
public class OtaUpgradeUtils {

    public Context context;
    /**
     * Battery percentage from the last ACTION_BATTERY_CHANGED, -1 before registerBattery.
     */
    public int batteryLevel = -1;

    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBatteryLevel(intent);
        }
    };

    public OtaUpgradeUtils(Context context) {
        this.context = context;
    }

    /**
     * Packages already under /cache are handed to RecoverySystem, which writes its own command
     * file and reboots.
     */
    public static void installPackage(Context context, File packageFile) throws IOException {
        RecoverySystem.installPackage(context, packageFile);
    }

    /**
     * Starts following the battery level; the current level comes at once from the sticky
     * broadcast.
     */
    public void registerBattery() {
        Intent sticky = context.registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            updateBatteryLevel(sticky);
        }
    }

    /**
     * A device without a battery, such as a set-top box, counts as fully charged.
     */
    private void updateBatteryLevel(Intent intent) {
        if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
            batteryLevel = 100;
        } else {
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }
    }

    /**
     * Refuses to start below minBatteryLevel percent, since a power loss in recovery leaves the
     * device unbootable.
     */
    public void upgrade(File packageFile, RecoverySystem.ProgressListener listener, int minBatteryLevel)
            throws Exception {
        if (batteryLevel < minBatteryLevel) {
            throw new Exception("upgrade fail!  battery level " + batteryLevel + "% is below " + minBatteryLevel + "%");
        }
        RecoverySystem.verifyPackage(packageFile, listener, null);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.reboot("recovery");
    }
}
