/*
 * Receives a UDP MPEG-TS stream through native methods, copies its 188-byte packets into a ring of
 * preallocated byte arrays, and tracks bandwidth and loss rate as it goes. startListening stops
 * any earlier receive and waits for its thread. It then allocates the ring and runs the blocking
 * native receiver on a daemon thread, polling until the native side reports it is initialized.
 * handlePackets fills the ring and, once per completed block, checks loss against PlayProxyConfig
 * limits and may stop the stream. All state is static and shared, and stopReceiving resets it and
 * bumps generation so the receiving thread can tell it was stopped on purpose. speedTest is
 * separate: it splits a URL and hands it to the native getSpeed.
 */
package com.jaldelio.playProxy.utils;

import android.content.Context;
import android.net.Uri;

import app.hls.M3u8Proxy;
import app.hls.PlayProxyConfig;
import app.server.Logger2;
import app.server.StringUtils;
import app.time.TimeUtils;
import app.stream.CpuAbi;
import app.stream.SeqRange;

import java.io.IOException;
import java.util.ArrayList;

public class NativeSocketW {


    // ===== 收流缓冲区 =====
    public static int packetSize = 188 * 7;
    /**
     * 128 blocks of 42112 bytes, about 5.4 MB in total, before the ring wraps and overwrites the
     * oldest block.
     */
    public static int bufferCount = 128;
    /**
     * 188 * 7 * 32 = 42112 bytes, exactly 224 TS packets, so the 188-byte steps in handlePackets
     * land on bufferSize and the equality check at block end works.
     */
    public static int bufferSize = packetSize * 32;
    public static ArrayList<byte[]> buffers = new ArrayList<>();
    public static int bufferIndex = 0;
    public static int bufferOffset = 0;
    /**
     * Counts completed blocks, not TS packets; the receiving thread uses a value above zero to
     * tell a failure after data arrived.
     */
    public static int packetCount = 0;

    public static Thread receiveThread;
    /**
     * Incremented by each stopReceiving; a receiving thread compares its snapshot against it to
     * know whether it was stopped on purpose.
     */
    public static int generation = 0;
    /**
     * Cumulative native counters as of the last per-second check; subtracting them gives the loss
     * for just that interval.
     */
    public static long lastReceivedSize = 0;
    public static long lastLostSize = 0;
    /**
     * Number of consecutive per-second checks that saw loss; a clean second resets it to 0.
     */
    public static int lostOverCount = 0;
    public static boolean firstReceived = false;
    public static long startTime = 0;
    // 下载速度统计
    public static long lastTime = 0;
    public static long lastSize = 0;

    // ===== 下载速度测试 =====
    public static SeqRange speedTest(Context context, String downloadUrl, CpuAbi cpuAbi, boolean copyAbi){
        // Returned even when parsing or the native call throws, since the exception is swallowed.
        SeqRange range = new SeqRange();
        try{
            Uri uri = Uri.parse(downloadUrl);
            String ip = uri.getHost();
            int port = uri.getPort();
            // Uri.getPort returns -1 when the URL has no port, so 80 is used.
            if(port < 0) port = 80;
            String url = uri.getPath();
            String query = uri.getQuery();
            if(query != null){
                if(query == "") {
                    url += "?";
                }
                else url += "?" + query;
            }
            // An empty path becomes "/" so the native request always has a target.
            if(StringUtils.isEmpty(url)) url = "/";
            // Libraries are loaded first because getSpeed is a native method.
            M3u8Proxy.getInstance().loadLibraries(context, cpuAbi, copyAbi);
            getSpeed(ip, url, port, range);
        }catch(Exception ex){
        }
        return range;
    }


    // 将收到的TS包写入环形缓冲区，并统计带宽和丢包率
    public static void handlePackets(byte[] bytes, int n) {
        // 丢包和速度计算
        long time=TimeUtils.currentTimeMillis();
        // Only the first call after a reset logs start latency, and only when startTime was set,
        // for example 1000 to 1350 logs 350 ms.
        if(!firstReceived){
            firstReceived = true;
            int time2 = (int)(time - startTime);
            if(startTime>0)
            {
                Logger2.info("m3u8", String.format("received first package: %d ms", time2));
                Logger2.info("m3u8_info_throw_MultiDelay", String.valueOf(time2));
            }
        }

        // Trailing bytes past a multiple of 188 are dropped: n = 1320 gives 7 packets and 4
        // ignored bytes.
        int packetNum = n / 188;
        for(int i = 0; i < packetNum; i++){
            // buffers is empty before startListening allocates it and after stopReceiving,
            // including a stop made inside this loop, so copying ends.
            if(buffers.isEmpty()) break;
            byte[] buffer = buffers.get(bufferIndex);
            System.arraycopy(bytes, i * 188, buffer, bufferOffset, 188);
            bufferOffset += 188;
            if(bufferOffset == bufferSize){
                bufferIndex++;
                // After index 127 it wraps to 0.
                if(bufferIndex > bufferCount-1) bufferIndex = 0;
                bufferOffset = 0;
                packetCount++;

                long receivedSize = getReceivedBytes();
                long lostSize = getLostBytes();

                // 记录数据流带宽
                lastSize += bufferSize;
                // The first completed block only sets the time baseline and checks loss since
                // start; for example 5000 lost against 95000 received is 5%.
                if (lastTime == 0) {
                    // 首个缓冲块：检查启动时的丢包比
                    lastTime = time;
                    lastSize = 0;
                    if (lostSize > 0) {
                        float lost_ratio = lostSize * 1.0f / (receivedSize + lostSize);
                        Logger2.warn("m3u8", String.format("launched lost rate: %.2f%%", lost_ratio * 100));
                        if (lost_ratio>=PlayProxyConfig.udpLostRate) {
                            Logger2.warn("m3u8", "launched lost rate over the threshold");
                            Logger2.error("m3u8_err_udp", String.valueOf(-111));
                            stopReceiving(100);
                        }
                    } else {
                        Logger2.warn("m3u8", "launched lost rate: 0.00%");
                    }
                } else if (time - lastTime > 1000) {
                    // 每秒检查一次丢包比
                    M3u8Proxy.getInstance().recordSpeed((int) lastSize);

                    lastTime = time;
                    lastSize = 0;

                    float mbSize = receivedSize / 1024.0f / 1024.0f;
                    Logger2.debug("m3u8", String.format("received: %.2f MB", mbSize));
                    // Interval deltas: if received went from 10000000 to 11000000 and lost from 0
                    // to 50000, the ratio is 50000 / 1050000, about 4.8%.
                    long receivedSize0 = receivedSize - lastReceivedSize;
                    long lostSize0 = lostSize - lastLostSize;
                    if (lostSize0 > 0) {
                        float lost_ratio = lostSize0 / (float)(lostSize0 + receivedSize0);

                        lostOverCount = lostOverCount + 1;

                        M3u8Proxy.getInstance().noopFloat(lost_ratio);

                        // The stream also stops after udpStraightLost lossy seconds in a row, even
                        // if each ratio is under udpLostRate.
                        if (lost_ratio>=PlayProxyConfig.udpLostRate || lostOverCount >= PlayProxyConfig.udpStraightLost) {
                            stopUdpM(-999);
                        }
                    } else {
                        M3u8Proxy.getInstance().noopFloat(0);
                        lostOverCount =0;
                    }
                    // 更新已获流量
                    lastReceivedSize = receivedSize;
                    lastLostSize = lostSize;
                }
            }
        }
    }

    // ===== UDP收流 =====
    // native函数声明
    public static native String getLocalIp();
    public static native String getLocalIp2();
    public static native String getLocalIp3();
    public static native int startUdp(int port, int bufferSize);
    public static native int startUdpM(String local_ip,int port, int bufferSize, String cachePath);
    public static native int stopUdp(int err);
    public static native int stopUdpM(int err);
    public static native int setInitialize();
    public static native boolean getInitialized();
    public static native long getReceivedBytes();
    public static native long getLostBytes();
    public static native int getSpeed(String ip, String url, int port, SeqRange range);
    public static int startUdpReceiver(String local_ip, int port, int bufferSize,String local_Path) {
        return startUdpM(local_ip,port, bufferSize,local_Path);
    }
    public static void startListening(final String ip, final int port, final int socketBufferSize) {

        // Runs only while the parsing flag is true and clears it at once, so repeat calls do
        // nothing until it is set again.
        if(M3u8Proxy.getInstance().parsing==true) {
            M3u8Proxy.getInstance().parsing = false;

            // The native receiver must be stopped first, or join would block on a thread still
            // inside startUdpReceiver.
            stopReceiving(100);

            if(receiveThread != null) {
                try {
                    receiveThread.join();
                    receiveThread = null;
                } catch (InterruptedException e) {
                    receiveThread =  null;
                    e.printStackTrace();
                }
            }

            buffers.clear();
            for(int i=0; i< bufferCount; ++i){
                byte[] buffer = new byte[bufferSize];
                buffers.add(buffer);
            }
            // Called before the thread starts so that the polling loop below can wait on
            // getInitialized.
            setInitialize();
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // 记录本次收流的代次，用于判断结束时是否已被新的停止操作取代
                        int generationPrivate = generation;
                        Logger2.info("m3u8", String.format("udp listen start, ip:%s, port:%d", ip, port));
                        // localHost is passed to the native receiver as its cache path, so without
                        // it nothing is started.
                        if(PlayProxyConfig.localHost == null) {
                            Logger2.error("m3u8_err_udp", "-555");
                            return;
                        }
                        setStartTime(TimeUtils.currentTimeMillis());
                        setFirstPacketReceived(false);
                        // Blocks until the native receiver stops.
                        int returnCode = startUdpReceiver(ip, port, socketBufferSize, PlayProxyConfig.localHost);
                        Logger2.info("m3u8", String.format("udp listen stopped, returnCode:%d", returnCode));

                        // A mismatch means stopReceiving ran meanwhile, so the exit code is not
                        // reported.
                        if(generationPrivate == generation) {
                            if(returnCode == 0) {
                                Logger2.error("m3u8_err_udp", "0");
                                if(packetCount>0) {
                                    Logger2.error("m3u8_err_throw", "2002");
                                }
                            } else if(returnCode == -999) {
                                Logger2.error("m3u8_err_udp", "-999");
                                if(packetCount>0) {
                                    Logger2.error("m3u8_err_throw", "2003");
                                }
                            } else if(returnCode == 100) {
                            } else {
                                Logger2.error("m3u8_err_udp", String.valueOf(returnCode));
                                if(packetCount>0) {
                                    Logger2.error("m3u8_err_throw", "2004");
                                }
                            }
                        }
                    } catch(Exception ex) {
                        Logger2.info("m3u8", String.format("udp listen failed, err:%s", ex.toString()));
                        Logger2.error("m3u8_err_udp", "-1");

                    }
                }
            });
            receiveThread.setDaemon(true);
            receiveThread.setName("udp receiver");
            receiveThread.start();
            // Waits without a timeout until the native side is initialized, giving up only if
            // localHost becomes null.
            while(PlayProxyConfig.localHost != null) {
                if(getInitialized()) break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void stopReceiving(int returnCode) {
        // Bumped first so the running thread skips its exit reporting.
        generation += 1;

        Logger2.info("m3u8", "ready stop udp");
        stopUdpM(returnCode);

        // Clearing the ring makes any handlePackets loop stop copying.
        buffers.clear();
        bufferOffset = 0;
        bufferIndex = 0;
        packetCount = 0;
        lastReceivedSize = 0;
        lastLostSize = 0;
        lostOverCount = 0;
        lastTime = 0;
        lastSize = 0;
        firstReceived = false;
        startTime = 0;
    }

    /**
     * Each call starts its own thread, so writes from separate calls have no guaranteed order in
     * the log file.
     */
    public static void writeBytesAsync(final byte[] bytes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger2.logFile.write(bytes,0, bytes.length);
                    Logger2.debug("m3u8", String.format("received: %d", bytes.length));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the value just stored.
     */
    public static long setStartTime(long val){
        startTime = val;
        return startTime;
    }

    public static boolean setFirstPacketReceived(boolean val){
        firstReceived = val;
        return firstReceived;
    }

}
