/*
 * Holds the counters a loader updates while it moves bytes, and turns them into display strings
 * for speed, percent, size and remaining time. The subclass adds each chunk to bytesSinceTick and
 * bytesDone, and sets totalSize and sizeText once. A periodic report calls getSpeed, which
 * consumes bytesSinceTick, and then getRemainingTime, which uses the speed just computed. The
 * subclass's copy loop reads speedLimit and cancelled.
 */
package app.upgrade.download;

import android.widget.ProgressBar;

import app.update.config.UpdateManager;
import app.upgrade.log.UpgradeLogger;
import app.upgrade.listener.UpgradeCallback;
import app.upgrade.util.NumberUtils;

public abstract class ProgressLoader {
    /**
     * Counts bytes since the last getSpeed call, which clears it, so each call measures one
     * reporting window.
     */
    public int bytesSinceTick = 0;
    public int speedKbps = 1;
    public int bytesDone = 0;
    public String sizeText = "0.0";
    public int totalSize = 0;
    public boolean cancelled = false;

    public ProgressBar progressBar = null;
    public UpgradeCallback downloadListener = null;
    public String unusedText = null;
    /**
     * -1 means no limit. The subclass sleeps only when this is in 1..512.
     */
    public int speedLimit = -1;


    /**
     * Adds a leading zero to single digits, e.g. 7 gives 07. Values of 10 or more are unchanged.
     */
    private String padTwoDigits(int num) {
        String s = String.valueOf(num);
        if (num < 10) {
            return "0" + s;
        }
        return s;
    }

    /**
     * Splits the minutes into hours and minutes, and keeps the seconds within the minute. For
     * example, 125 minutes and 7530 seconds give 02:05:30.
     */
    private String formatTime(int minutes, int seconds) {
        int ss = seconds % 60;
        int hh = minutes / 60;
        int mm = minutes % 60;
        return padTwoDigits(hh) + ":" + padTwoDigits(mm) + ":" + padTwoDigits(ss);
    }

    private String formatShortTime(int minutes, int seconds) {
        int ss = seconds % 60;
        return "00:" + padTwoDigits(minutes) + ":" + padTwoDigits(ss);
    }

    public int getTotalSize() {
        return this.totalSize;
    }

    /*
     * Compute percentage of the progress.
     */
    public String getPercent() {
        // Rounds the ratio to three places before scaling. For example, 1 of 3 bytes gives 0.333,
        // then about 33.3 before formatting. If nothing is done and totalSize is 0, the float
        // division gives NaN, which Math.round turns into 0.
        double complete = Math.round((float) this.bytesDone / this.totalSize * 1000) / 1000.0;
        return NumberUtils.ONE_DECIMAL.format(complete * 100) + "%";
    }

    /*
     * Compute download speed
     */
    public String getSpeed() {
        // Whole KB per window decides the unit. For example, 2097152 bytes gives 2048 KB, which is
        // above 850, so the result is 2.0 MB/s. 4096 bytes gives 4 KB, which is 8 or below, so the
        // raw 4096 B/s is shown.
        this.speedKbps = this.bytesSinceTick / 1024;
        int bytesPerTick = this.bytesSinceTick;
        this.bytesSinceTick = 0;
        if (this.speedKbps > 850) {
            return String.valueOf(Math.round(this.speedKbps / 1024.0 * 10) / 10.0) + " MB/s";
        } else if (this.speedKbps <= 8) {
            return String.valueOf(bytesPerTick) + " B/s";
        } else {
            return String.valueOf(this.speedKbps) + " KB/s";
        }
    }

    /*
     * Estimate remaining time for the progress to be finished.
     */
    public String getRemainingTime() {
        // Must follow getSpeed, because it stores speedKbps multiplied by 1024 back into the
        // field. For example, 10485760 bytes left at 2048 KB becomes 2097152 bytes, giving 5
        // seconds, 0 minutes and 00:00:05.
        int untransferred = this.totalSize - this.bytesDone;
        if (this.speedKbps == 0) return "00:00:00";
        this.speedKbps = this.speedKbps * 1024;
        int remainingSeconds = untransferred / this.speedKbps;
        int remainingMinutes = remainingSeconds / 60;
        // From 1 to 60 minutes the hour field is fixed at 00 and the minutes are shown as they
        // are. Under a minute and over an hour go through formatTime.
        if (remainingMinutes > 0 && remainingMinutes <= 60) {
            return formatShortTime(remainingMinutes, remainingSeconds);
        } else {
            return formatTime(remainingMinutes, remainingSeconds);
        }
    }

    /*
     * Compute package size text
     */
    public String getSizeText() {
        String unit = "MB";
        return this.sizeText + unit;
    }

    /*
     * Set progress bar
     */
    public void setProgressBar(ProgressBar bar) {
        this.progressBar = bar;
    }

    public void unlimitSpeed() {
        speedLimit = -1;
        UpgradeLogger.logInfo("itv.upgrade.AbsLoader", "decrypt speend full");
    }

    /**
     * Takes the configured value. Any value above 512 makes the subclass skip its sleep, the same
     * as unlimited.
     */
    public void limitSpeed() {
        speedLimit = UpdateManager.configuration.decryptSpeedLimit;
        UpgradeLogger.logInfo("itv.upgrade.AbsLoader", "decrypt speend limit : "+String.valueOf(speedLimit) + "KB/s");
    }

    /*
     * Cancel the progress
     */
    public void cancel() {
        this.cancelled = true;
    }

    /*
     * Set download listener
     */
    public void setOnDownloadListener(UpgradeCallback listener) {
        // Keeps the first listener, and later calls are ignored while one is set.
        if (this.downloadListener == null) {
            this.downloadListener = listener;
        }
    }
}
