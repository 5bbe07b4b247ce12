/*
 * Downloads HLS segments in the background, one segment per pass, on a single daemon polling
 * thread owned by a lazily created singleton. start stores the Context and launches the thread.
 * The thread asks TaskManager for the next task, checks the network against the cellular setting,
 * and sleeps a second when there is nothing to do. Otherwise runTask streams the current segment
 * URL into the task directory, throttled to maxSpeed bytes per second and retried on failure, and
 * onTaskFinished records the outcome and saves all tasks. cancelTask clears the shared taskId,
 * which the read loop checks after every chunk so it can stop early.
 */
package app.hls;

import android.content.Context;
import android.os.SystemClock;

import app.server.HttpRequest;
import app.server.Logger2;
import app.device.NetworkUtils;
import app.server.StringUtils;
import app.stream.HttpResult;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class M3u8Downloader {
    /**
     * The JVM creates instance when this holder class is first initialised, which happens on the
     * first getInstance call, so creation is lazy without explicit locking.
     */
    private static class InstanceHolder {
        public static final M3u8Downloader instance = new M3u8Downloader();
    }
    public static M3u8Downloader getInstance() {
        return InstanceHolder.instance;
    }
    private M3u8Downloader() { }

    private class PollingThread extends Thread {
        public PollingThread(final String name) {
            super(name);
        }
        @Override
        public void run() {
            long lastLogTime = 0;
            // Makes TaskManager.adjustFileExtensions run once per polling thread, on its first
            // pass, before any task is fetched.
            boolean fileExtensionsCompleted = false;
            while (true) {
                try {
                    if (!fileExtensionsCompleted) {
                        fileExtensionsCompleted = true;
                        TaskManager.adjustFileExtensions(context.get());
                    }

                    final Task task = TaskManager.getNextDownloadTask(context.get());
                    if (task != null) {
                        // The network is checked again only when there is work, so an idle loop
                        // makes no connectivity queries.
                        refreshNetworkState();
                    }
                    if (!networkAvailable || task == null) { // 没有网络或者没有后台任务，休眠后继续轮询
                        final long now = SystemClock.elapsedRealtime();
                        if (now - lastLogTime > 60 * 1000) { // 1分钟log一次
                            if (task == null) {
                                Logger2.debug("m3u8", "no task");
                            } else if (!networkAvailable) {
                                // Logs the raw connectivity flags and the cellular setting so the
                                // log shows which rule blocked downloading.
                                Logger2.debug("m3u8", String.format("unavailable network, %b, %b, %b, %b", NetworkUtils.isNetworkAvailable(context.get()), NetworkUtils.isMobileConnected(context.get()), NetworkUtils.isWifiConnected(context.get()), allowsCellularAccess.get()));
                            }
                            lastLogTime = now;
                        }

                        M3u8Downloader.this.sleep(1000);
                        continue;
                    } else {
                        // Resetting lastLogTime means the next idle period logs at once instead of
                        // waiting out the one-minute throttle.
                        lastLogTime = 0;
                    }

                    // Blocks until one segment is downloaded, cancelled or given up on, so
                    // segments are never fetched in parallel.
                    runTask(task);
                } catch (Exception e) {
                    Logger2.error("m3u8", "polling task failed: " + e.toString());
                    M3u8Downloader.this.sleep(1000);
                }
            }
        }
    }

    private PollingThread pollingThread = null;
    /**
     * Negative durations are ignored, and an interrupt is only printed, so the caller just resumes
     * early.
     */
    private void sleep(int ms) {
        if (ms < 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void closeQuietly(final Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Set by start and read by the polling thread, which runs on a different thread.
     */
    private AtomicReference<Context> context = new AtomicReference<Context>();
    /**
     * An empty string means no download is active or the active one was cancelled. runTask sets
     * it, and the read loop and retry logic poll it.
     */
    private AtomicReference<String> taskId = new AtomicReference<String>("");
    /**
     * An empty id cancels whatever is running, while a non-empty id cancels only a
     * case-insensitive match. If nothing is running, it does nothing.
     */
    public void cancelTask(final String id) {
        if (StringUtils.isEmpty(taskId.get())) {
            return;
        }
        if (StringUtils.isEmpty(id)) {
            Logger2.debug("m3u8", "cancel download ts, taskId:" + taskId);
            taskId.set("");
        } else if (taskId.get().equalsIgnoreCase(id)) {
            Logger2.debug("m3u8", "cancel download ts, taskId:" + taskId);
            taskId.set("");
        }
    }

    private AtomicBoolean allowsCellularAccess = new AtomicBoolean(false);
    /**
     * Defaults to Integer.MAX_VALUE, so both throttling paths in runTask stay inactive until
     * configure sets a real limit.
     */
    private AtomicInteger maxSpeed = new AtomicInteger(Integer.MAX_VALUE);
    public void configure(boolean cellular, int maxBytesPerSecond) {
        allowsCellularAccess.set(cellular);
        maxSpeed.set(maxBytesPerSecond);

        Logger2.debug("m3u8", String.format("allowsCellularAccess:%b, maxSpeed:%,d", allowsCellularAccess.get(), maxSpeed.get()));
    }

    /**
     * The Context is replaced on every call, even when the thread is already running. A new thread
     * is created only if none exists or the old one has terminated.
     */
    public void start(Context ctx) {
        context.set(ctx);

        if (pollingThread != null) {
            if (pollingThread.getState() == Thread.State.TERMINATED) {
                pollingThread = null;
            } else {
                return;
            }
        }

        refreshNetworkState();
        pollingThread = new PollingThread("DownloadThread");
        // As a daemon, the thread does not keep the process alive on its own.
        pollingThread.setDaemon(true);
        pollingThread.start();

        Logger2.debug("m3u8", String.format("start download thread, allowsCellularAccess:%b, maxSpeed:%,d", allowsCellularAccess.get(), maxSpeed.get()));
    }

    private boolean networkAvailable = false;
    /**
     * A connected mobile network counts as unavailable unless cellular access was allowed via
     * configure. For example, cellular=false on mobile data gives false.
     */
    private void refreshNetworkState() {
        if (NetworkUtils.isNetworkAvailable(context.get())) {
            networkAvailable = true;

            // 当前是蜂窝网络，但是设置中不允许蜂窝网络流量
            if (NetworkUtils.isMobileConnected(context.get())) {
                if (!allowsCellularAccess.get()) {
                    networkAvailable = false;
                }
            }
        } else {
            networkAvailable = false;
        }
    }

    /**
     * A non-null e marks the task failed with code -8101. On success, doneSegments goes up by one
     * but never past the total, and reaching it, for example 9/10 becoming 10/10, marks the task
     * finished. Tasks are saved in both cases.
     */
    private void onTaskFinished(final Task task, final Exception e) { // e==null成功
        if (e != null) {
            task.setError(PlayError.fromCodeAndMessage(-8101, e.toString()));
            task.setState(TaskState.failed);
            task.setEndDate(new Date());
            Logger2.debug("m3u8", "download ts failed(update status): " + e.toString());
        } else {
            if (task.getDoneSegments() < task.getTotalSegments()) {
                task.setDoneSegments(task.getDoneSegments() + 1);
            }
            if (task.getDoneSegments() == task.getTotalSegments()) {
                task.setState(TaskState.finished);
                task.setEndDate(new Date());
            }
            Logger2.debug("m3u8", String.format("download ts successful(update status): %d/%d", task.getDoneSegments(), task.getTotalSegments()));
        }
        TaskManager.saveTasks(context.get());
    }

    private void runTask(final Task task) {
        taskId.set(task.getTaskId());
        task.setState(TaskState.running);

        final String tsUrl = TaskManager.getCurrentSegment(task);

        Logger2.debug("m3u8", String.format("ready download, taskId:%s, tsUrl:%s", task.getTaskId(), tsUrl));

        Exception retException = null;
        // Counts failed attempts. The check retry > 2 allows three retries after the first try,
        // which makes four attempts in all.
        int retry = 0;
        while (true) {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                final HttpResult httpResult = HttpRequest.fetchResponse(tsUrl, PlayProxyConfig.readTimeoutMs, 0);
                in = httpResult.stream;
                final String tsName = StringUtils.extractFileName(tsUrl);
                // The segment is saved under the file name taken from its URL, inside the task's
                // directory.
                final String localPath = TaskManager.getTaskDir(task) + "/" + tsName;
                final long totalBytes = httpResult.contentLength;
                out = new FileOutputStream(localPath);

                final byte[] buf = new byte[32*1024];
                // thisTime counts bytes in the current throttling window of about one second, and
                // lastTime marks when that window started.
                int thisTime = 0;
                long lastTime = System.currentTimeMillis();
                int totalHasRead = 0;

                while (true) {
                    final int byteReadNum = in.read(buf);
                    // Stops on end of stream or as soon as cancelTask has cleared taskId.
                    if (byteReadNum <= 0 || StringUtils.isEmpty(taskId.get())) {
                        break;
                    }

                    out.write(buf, 0, byteReadNum);
                    thisTime += byteReadNum;
                    totalHasRead += byteReadNum;

                    long now = System.currentTimeMillis();
                    long tsTime = now - lastTime;

                    // 限速：本周期内已达上限则休眠至满1秒
                    if (thisTime >= maxSpeed.get()) {
                        // Pads the window out to one second. For example, with maxSpeed at 100000,
                        // reaching 100000 bytes after 300 ms causes a 700 ms sleep.
                        final int slpiteMs = 1000 - (int)tsTime;
                        if (slpiteMs > 0) {
                            M3u8Downloader.this.sleep(slpiteMs);

                            tsTime += slpiteMs;
                            now += slpiteMs;
                        }
                    }


                    // 状态更新
                    if (tsTime < 1000 && totalHasRead != totalBytes) { // 大于1秒或者下载完成则更新进度
                        // The window is still open and the segment is incomplete, so reading
                        // continues without resetting the counters.
                        continue;
                    }

                    // When cancelled, the next loop pass sees the empty taskId and breaks.
                    if (StringUtils.isEmpty(taskId.get())) {
                        continue;
                    }

                    // 瞬时带宽（将近1秒的数据，可能超过1秒）
                    long speed = (thisTime / Math.max(tsTime, 1L)) * 1000;
                    final double progress = totalHasRead * 100.0 / totalBytes;

                    if (totalHasRead == totalBytes) { // 完成
                        // 自己限速
                        final double expectSpeed = speed * 1.0;
                        // Stretches the last window to bring the final chunk down to maxSpeed. For
                        // example, speed 300000 and maxSpeed 100000 give a count of 2, so a 200 ms
                        // window sleeps another 400 ms, and its 60000 bytes then take 600 ms.
                        final int expectMaxCount = (int) (expectSpeed / maxSpeed.get() - 1.0);
                        final int splitMs = (int) (tsTime * expectMaxCount);
                        if (splitMs > 0) {
                            M3u8Downloader.this.sleep(splitMs);

                            tsTime += splitMs;
                            now += splitMs;

                            // 此时传输速度最低现临界了
                            speed = (thisTime / tsTime) * 1000;
                        }
                    }

                    Logger2.verbose("m3u8", String.format("progress:%.2f%%, speed:%.3fMB/s", progress, speed * 1.0 / 1024 / 1024));

                    // Starts a new throttling window after each progress report.
                    lastTime = now;
                    thisTime = 0;
                }
                in.close();
                out.close();

                // A cancelled download is not counted as a finished segment.
                if (!StringUtils.isEmpty(taskId.get())) {
                    onTaskFinished(task, null);
                }

                retException = null;
                break;
            } catch (Exception e) {
                closeQuietly(in);
                closeQuietly(out);
                // 失败后间隔1秒重试，最多重试三次
                if (StringUtils.isEmpty(taskId.get())) {
                    retException = null;
                    break;
                }

                if (retry > 2) {
                    retException = e;
                    break;
                }

                retry++;
                Logger2.debug("m3u8", "download ts failed(retry "+retry+"): " + e.toString());

                // Waits one second before retrying the same URL.
                M3u8Downloader.this.sleep(1000);

                continue;
            }
        }

        // Only a failure that has used up all retries reaches here and marks the task failed.
        if (retException != null) {
            onTaskFinished(task, retException);
        }

        // Clearing the id makes later cancelTask calls do nothing until the next runTask sets a
        // new id.
        taskId.set("");
    }
}
