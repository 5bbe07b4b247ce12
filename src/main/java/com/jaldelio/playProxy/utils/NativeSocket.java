/*
 * Static facade over one shared NativeSocketDrm instance and the ring of byte blocks that this
 * instance fills. Loading the class allocates the blocks and creates the drm object, so the first
 * static call of any kind pays that cost. The play-control methods (setPlayParams, startPlay,
 * stopPlay, handleError) forward to drm. The getters read the statistics that drm copies from
 * native code on each timer tick. blockCount counts written blocks and consumedCount counts read
 * blocks; their difference is the number of filled blocks still waiting for a reader.
 */
package com.jaldelio.playProxy.utils;

import android.content.Context;
import android.net.Uri;

import app.hls.M3u8Proxy;
import app.hls.PlayProxyConfig;
import app.server.Logger2;
import app.server.StringUtils;
import app.stream.CpuAbi;
import app.stream.SeqRange;

import java.util.ArrayList;

public class NativeSocket {

    public static NativeSocketDrm drm = null;

    // 创建的临时队列缓冲区。在DRM拷贝数据时使用。
    public static ArrayList<byte[]> buffers = new ArrayList<>();
    // 按照7*188=1316计算
    public static int packetSize = 1316;
    // 队列缓冲区的个数
    public static int bufferCount = 640;
    // 队列中每个数据块的大小
    public static int bufferSize = packetSize * 6;
    // 已写入的数据块个数
    public static long blockCount = 0;
    // 已读取的数据块个数
    public static long consumedCount = 0;

    /**
     * Incremented by every NativeSocketDrm.stopPlayer call, including the stop that begins each
     * startUdpListen, so one startPlay raises it by one.
     */
    public static int restartCount = 0;
    /**
     * Set by startPlay and by handleError, and cleared only by stopPlay.
     */
    public static boolean started = false;

    static {
        // 640 blocks of 7896 bytes (6 × 1316) come to 5,053,440 bytes. Each block holds exactly 42
        // TS packets of 188 bytes. bufferSize must stay a multiple of 188 for the writer's
        // block-full test (writeOffset == bufferSize) to ever match.
        Logger2.debug("m3u8", "create buffer start: " + bufferCount*bufferSize);
        buffers.clear();
        for (int i = 0; i < bufferCount; i++) {
            byte[] buffer = new byte[bufferSize];
            buffers.add(buffer);
        }
        Logger2.debug("m3u8", "create buffer end");

        drm = new NativeSocketDrm();
    }

    public static native String getLocalIp();
    public static native String getLocalIp2();
    public static native String getLocalIp3();
    public static native int getSpeed(String domain, String path, int port, SeqRange range);
    public static native String getDomainIp(String domain);

    public static int getDelayTime() {
        return drm.delayTime;
    }

    public static float getCurrentLostRate() {
        return drm.currentLostRate;
    }

    public static float getMaxLostRate() {
        return drm.maxLostRate;
    }

    public static float getAvgLostRate() {
        return drm.avgLostRate;
    }

    public static int getLiveServerTime() {
        return drm.liveServerTime;
    }

    public static int getFccState() {
        // Returns 2 when FCC is off in config or no FCC address was given. Otherwise it returns
        // the native flag, which stays -1 until a tick that has data reports FCCEnabled.
        return PlayProxyConfig.isEnabled && drm.fccActive ? drm.fccEnabled : 2;
    }

    public static int getDownloadSpeed() {
        return drm.downloadSpeed;
    }

    public static boolean isBackupUsed() {
        return drm.backupActive;
    }

    public static SeqRange measureSpeed(Context ctx, final String url, final CpuAbi cpu, boolean loadOnDemand) {
        SeqRange range = new SeqRange();
        try {
            {
                String requestPath;
                Uri urlUri = Uri.parse(url);
                String urlHost = urlUri.getHost();
                int urlPort = urlUri.getPort();
                if (urlPort<0) {
                    urlPort = 80;
                }
                requestPath = urlUri.getPath();
                String query=urlUri.getQuery();
                if (null != query) {
                    requestPath += (query == "") ? "?" : "?" + query;
                }
                if (StringUtils.isEmpty(requestPath)) {
                    requestPath = "/";
                }

                // getSpeed is native, so the libraries must be loaded before it is called.
                M3u8Proxy.getInstance().loadLibraries(ctx, cpu, loadOnDemand);

                getSpeed(urlHost, requestPath, urlPort, range);
            }
        } catch (Exception e) {
        }
        // If any step throws, range is returned as newly constructed.
        return range;
    }

    /**
     * Clears the statistics mirrors without stopping playback. patChanged, pmtChanged and
     * backupActive keep their values.
     */
    public static void resetPlayInfo() {
        drm.downloadSpeed = 0;
        drm.currentLostRate = 0;
        drm.maxLostRate = 0;
        drm.avgLostRate = 0;
        drm.delayTime = -1;
        drm.liveServerTime = 0;
        drm.errorType = 0;
        drm.errorNo = 0;
        drm.fccEnabled = -1;
    }

    public static void clearLostRate() {
        drm.currentLostRate = 0;
        drm.maxLostRate = 0;
        drm.avgLostRate = 0;
        // The native counters are cleared as well; otherwise the next tick's getMCInfo would bring
        // back the old rates.
        drm.itvMCClearLostRate();
    }

    public static void setAudioIdentifier(final int audioIdentifier) {
        drm.setMCAudioIdentifier(audioIdentifier);
    }

    public static void setNetworkDevice(final String networkDevice) {
        drm.networkDevice = networkDevice;
    }

    public static void setPlayParams(final String keyUrl, final String userAgent, final String urlFragment, final String userCertPath, final String userKeyPath) {
        drm.keyUrl = keyUrl;
        drm.userAgent = userAgent;
        drm.urlFragment = urlFragment;
        drm.userCertPath = userCertPath;
        drm.userKeyPath = userKeyPath;
    }

    /**
     * setParams stops any running session, resets the counters and starts listening on ip:port. It
     * also stores the backup and FCC addresses for a later switch.
     */
    public static void startPlay(final String ip, final int port, final String mIp, final int mPort, final String bakIp, final int bakPort, int loopCount) {
        started = true;
        drm.setParams(ip, port, mIp, mPort, bakIp, bakPort);
    }

    public static void stopPlay(int loopCount) {
        drm.stopPlayer();
        started = false;
    }

    /**
     * Returns true only when drm restarted on the backup address. That happens for code 2001, at
     * most once per setParams call that had a backup configured.
     */
    public static boolean handleError(String errCode) {
        started = true;
        return drm.handleError(errCode);
    }

    public static boolean updateBufferState(int type) {
        return drm.updateBufferState(type);
    }

    public static long getSampleCount() {
        return drm.totalSamples;
    }

    public static long getLostSampleCount() {
        // Estimated lost bytes. For example, 1,000,000 × 0.02 gives 20,000; the cast truncates any
        // fraction.
        return (long)(drm.totalSamples * drm.avgLostRate);
    }
}
