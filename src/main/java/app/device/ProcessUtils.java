/*
 * Finds process ids by running ps and matching its name column against a package name. It ends a
 * process through both Android's killProcess and a "kill -9" shell command. getProcessIds returns
 * ids in ascending order, and each can be passed to killProcess. Neither method reports failure to
 * its caller.
 */
package app.device;

import app.adverts.net.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ProcessUtils {

    public static final Pattern whitespacePattern = Pattern.compile("[\\s]+");

    public static final List<Integer> getProcessIds(String packageName) {
        List<Integer> processIds = new ArrayList<Integer>();
        if (StringUtils.isBlank(packageName)) {
            return processIds;
        }
        java.lang.Process p = null;
        InputStream iss = null;

        try {
            p = Runtime.getRuntime().exec("ps");//执行ps命令，列出程序进程信息
            iss = p.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(iss));
            String line = null;
            int count = 0;
            while ((line = r.readLine()) != null) {
                count++;
                // 跳过表头行
                if (count <= 1) continue;
                // Only rows that split into exactly nine whitespace-separated columns, with the
                // ninth equal to packageName, are kept, and the second column is taken as the id.
                // For example, "u0_a52 1234 210 ... com.example.app" adds 1234. A non-numeric id
                // is caught and the row skipped. A blank name returns an empty list without
                // running ps.
                String[] p1 = whitespacePattern.split(line);
                try {
                    if (p1 != null && p1.length == 9 && packageName.equals(p1[8])) {//根据列出的程序信息中找出匹配参数packageName的程序的进程pid
                        processIds.add(Integer.valueOf(p1[1]));
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (iss != null) try {
                iss.close();
            } catch (Exception e) {
            }
            // exitValue throws IllegalThreadStateException while ps is still running; in that
            // case, or on a non-zero exit, the process is destroyed.
            if (p != null) try {
                if (p.exitValue() != 0) {
                    p.destroy();
                }
            } catch (IllegalThreadStateException e) {
                p.destroy();
            }
        }

        Collections.sort(processIds, new Comparator<Integer>() {

            @Override
            public int compare(Integer o1, Integer o2) {
                // Orders the ids ascending.
                return (o1).intValue() - (o2).intValue();
            }
        });
        return processIds;
    }

    public static final void killProcess(int processId) {
        try {
            android.os.Process.killProcess(processId);
        } catch (Exception e) {
        }
        java.lang.Process p = null;

        try {
            // The kill command is not awaited. If it is still running, exitValue throws and the
            // exception is ignored, leaving the command to finish on its own.
            p = Runtime.getRuntime().exec("kill -9 " + processId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (p != null) try {
                if (p.exitValue() != 0) {
                    p.destroy();
                }
            } catch (IllegalThreadStateException e) {
            }
        }
    }
}
