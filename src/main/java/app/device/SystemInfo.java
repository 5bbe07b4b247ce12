/*
 * Reports memory and CPU figures. Available memory comes from ActivityManager and total memory
 * from /proc/meminfo, both formatted as human-readable sizes. CPU usage is a percentage derived
 * from the change in /proc/stat counters between calls. That state lives in static fields shared
 * by all callers, so each result depends on when the previous call happened.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemInfo {
    public static long previousIdle = 0;
    public static long previousTotal = 0;
    public static double cpuUsage = 0.0d;

    public static String getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService("activity");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return Formatter.formatFileSize(context, memoryInfo.availMem);
    }

    public static String getTotalMemory(Context context) {
        long initial_memory = 0;
        try {
            BufferedReader localBufferedReader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            // The first line reads like "MemTotal:   N kB"; splitting on whitespace puts N (in kB)
            // at index 1, and multiplying by 1024 gives bytes. On IOException, a formatted 0 is
            // returned.
            initial_memory = Integer.valueOf(localBufferedReader.readLine().split("\\s+")[1]).intValue() * 1024L;
            localBufferedReader.close();
        } catch (IOException e) {
        }
        return Formatter.formatFileSize(context, initial_memory);
    }

    public static double getCpuUsage() {
        updateCpuUsage();
        return cpuUsage;
    }

    public static void updateCpuUsage() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String load = reader.readLine();
            reader.close();
            // The aggregate line begins "cpu" followed by two spaces, so splitting on a single
            // space leaves an empty toks[1]; the counters therefore start at toks[2].
            String[] toks = load.split(" ");
            // user + nice + system jiffies of the aggregate "cpu" line; field 5 is idle
            long cpu1 = ((Long.parseLong(toks[2]) + Long.parseLong(toks[3])) + Long.parseLong(toks[4]));
            long idle1 = Long.parseLong(toks[5]);
            // Busy delta over total delta. Previous busy 1000 and idle 3000, now 1100 and 3300,
            // gives 100*100/400 = 25. The first call compares against zeros and so gives the
            // average since boot. If no jiffies pass between calls, float division by zero gives
            // NaN.
            cpuUsage = (((float) (cpu1 - previousTotal)) * 100.0f) / ((float) ((cpu1 + idle1) - (previousTotal + previousIdle)));
            previousTotal = cpu1;
            previousIdle = idle1;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
