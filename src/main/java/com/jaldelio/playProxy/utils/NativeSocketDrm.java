/*
 * Pulls stream data from a native receiver on a 40 ms daemon timer and copies it, in 188-byte TS
 * packets, into NativeSocket's shared ring of blocks. Statistics come back from the native side as
 * JSON and are copied into public fields that NativeSocket exposes. setParams records the primary,
 * backup and FCC addresses, then calls startUdpListen. startUdpListen stops any old session,
 * resets state, starts the timer, passes the options to native code and calls MCPlay. Each tick
 * checks free ring space, a discard heartbeat, a no-data timeout and PAT/PMT changes. Detected
 * problems go through handleError, which restarts once on the backup address for code 2001.
 */
package com.jaldelio.playProxy.utils;

import android.util.Log;

import app.hls.M3u8Proxy;
import app.hls.PlayProxyConfig;
import app.server.Logger2;
import app.server.StringUtils;
import app.time.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NativeSocketDrm {
    public int writeOffset = 0;            // 写入队列缓冲区的偏移地址
    public int bufferIndex = 0;            // 当前队列缓冲区的索引
    public boolean firstPacketReceived = false; // 标记是否已接收到第一个包
    public long lastCheckTime = 0;         // 上一次统计时间
    public long discardCount = 0;          // 记录音视频数据连续丢弃的次数
    public long totalSamples = 0;          // 总共接收到的字节数
    public String mcInfo = "";             // 组播内部的数据统计信息

    public int downloadSpeed = 0;          // 下载速率
    public float currentLostRate = 0;      // 瞬时丢包率
    public float maxLostRate = 0;          // 最大丢包率
    public float avgLostRate = 0;          // 平均丢包率

    public int delayTime = -1;             // 首包延时，单位毫秒
    public int liveServerTime = 0;         // 直播服务器时间
    public int errorType = 0;              // 错误类型
    public int patChanged = 0;             // 1 表示PAT发生了变化
    public int pmtChanged = 0;             // 1 表示PMT发生了变化
    public int errorNo = 0;                // 错误号，0 表示正常
    public int fccEnabled = -1;            // FCC状态，-1 表示尚未获取

    public boolean fccActive = false;            // fcc activated or not
    public boolean backupActive = false;         // backup active or not
    public String networkDevice = "";      // 网卡名称
    public String keyUrl = "";             // 密钥URL
    public String userAgent = "";          // 用户代理字符串
    public String urlFragment = "";        // URL片段
    public String userCertPath = "";
    public String userKeyPath = "";

    public String primaryIp = "";          // play request ip
    public int primaryPort = 0;            // play request port
    public String backupIp = "";           // backup play request ip
    public int backupPort = 0;             // backup play request port
    public String multicastIp = "";        // multicast request ip
    public int multicastPort = 0;          // multicast request port
    /**
     * Cleared by setParams when a backup address is configured, which allows handleError exactly
     * one switch to the backup.
     */
    public boolean primaryAvailable = true; // true: no backup url configured, or the backup url is already in use

    public Timer timer = null;
    public TimerTask timerTask = null;
    /**
     * Cleared at the start of each tick and set again at its end; stopTimer polls it to wait for a
     * tick that is already running.
     */
    public boolean timerIdle = true;

    public int period = 40;
    public int noDataCount = 0;

    public native int getMCSamples(byte[] buffers);
    public native String getMCInfo();

    public native void setMCNetworkDevice(String networkDevice);	// 设置网卡名字
    public native void setMCAudioIdentifier(int audio);			// 设置音频标识
    public native void setMCUrl(String url);					// 设置UDP服务器地址
    public native void setMCFCCUrl(String fccUrl); 			    // 设置FCC地址
    public native void setMCUrlFragment(String urlFragment); 	// 设置URL片段
    public native void setMCKeyUrl(String keyUrl); 				// 设置密钥URL
    public native void setMCUserCertFilePath( String userCertFilePath ); 	// 设置用户证书路径
    public native void setMCUserKeyFilePath( String userKeyFilePath ); 		// 设置用户密钥路径
    public native void setMCUserAgent(String userAgent); 		// 设置用户代理字符串
    public native boolean	MCPlay();							// 播放
    public native void		MCStop();							// 停止播放
    
    public native void itvMCClearLostRate();					// 重置丢包率

    /**
     * The native receiver writes each tick's data into this 8 MiB array; its return value is the
     * byte count.
     */
    public byte[] readBuffer = new byte[1024*1024*8];

    private void startUdpListen(String ip, int port, String mIp, int mPort) {
        // stop first
        stopPlayer();

        // reset value to default
        downloadSpeed = 0;
        // These resets run after stopPlayer so that the new session's statistics start from
        // defaults rather than from the last session's values.
        currentLostRate = 0;
        maxLostRate = 0;
        avgLostRate = 0;
        delayTime = -1;
        liveServerTime = 0;
        errorType = 0;
        errorNo = 0;
        fccEnabled = -1;
        patChanged = 0;
        pmtChanged = 0;
        backupActive = false;
        // Zeroes discardCount so that discards from the previous session cannot trigger the 2104
        // heartbeat.
        updateBufferState(1);

        // update params
        Logger2.debug("m3u8", String.format("udp listen start, ip:%s, port:%d, mIp:%s, mPort:%d", ip, port, mIp, mPort));

        // start to play and receive data
        startTimer();
        // The timer starts before MCPlay; early ticks simply read zero bytes.
        setMCUrl(String.format("udp://%s:%d", ip, port));

        // check fcc params
        fccActive = !StringUtils.isEmpty(mIp) && mPort>0;
        // FCC counts as active whenever an FCC address is given, but native code receives it only
        // while PlayProxyConfig.isEnabled is set, and as bare "ip:port" without a scheme.
        if (fccActive && !StringUtils.isEmpty(mIp) && mPort>0 && PlayProxyConfig.isEnabled) {
            setMCFCCUrl(String.format("%s:%d", mIp, mPort));
        }

        // check network device
        if (!StringUtils.isEmpty(networkDevice)) {
            // The device name is passed only when it is non-empty. The key URL, user agent,
            // fragment and certificate paths are always passed, even as empty strings.
            setMCNetworkDevice(networkDevice);
        }

        // check key url
        setMCKeyUrl(keyUrl);

        // user agent
        setMCUserAgent(userAgent);

        // url fragment
        setMCUrlFragment(urlFragment);

        // user cert
        setMCUserCertFilePath(userCertPath);

        // user key
        setMCUserKeyFilePath(userKeyPath);

        Logger2.debug("m3u8", "MCPlay start");
        boolean res = MCPlay();
        Logger2.debug("m3u8", String.format("MCPlay end: %b", res));
    }

    private void startTimer() {
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                timerIdle = false;

                int getSamples = 0;

                try {
                    getSamples = getMCSamples(readBuffer);

                    // Records the time of the first non-empty read only while firstSampleTime is
                    // still 0, so the logged offset is measured once per value of playStartTime.
                    if (getSamples>0 && PlayProxyConfig.firstSampleTime==0) {
                        PlayProxyConfig.firstSampleTime = TimeUtils.currentTimeMillis();
                        Log.d("m3u8", String.format("start play timestamp: %d, first sample timestamp: %d, offset: %d", PlayProxyConfig.playStartTime, PlayProxyConfig.firstSampleTime, (PlayProxyConfig.firstSampleTime-PlayProxyConfig.playStartTime)));
                    }

                    totalSamples += getSamples;
                    Log.v("m3u8", String.format("getMCSamples: %d", getSamples));

                    mcInfo = getMCInfo();
                    Log.v("m3u8", String.format("getMCInfo: %s", mcInfo));

                    // getInt and getDouble throw when a key is missing. The catch below then skips
                    // the rest of the tick, including the copy into the ring.
                    JSONObject obj = new JSONObject(mcInfo);

                    downloadSpeed = (int)obj.getInt("DownloadSpeed");
                    currentLostRate = (float)obj.getDouble("CurrentLostRate");
                    maxLostRate = (float)obj.getDouble("MaxLostRate");
                    avgLostRate = (float)obj.getDouble("AvgLostRate");

                    delayTime = obj.getInt("MCDelayTime");
                    liveServerTime = obj.getInt("LiveServerTime");
                    errorType = obj.getInt("ErrorType");
                    errorNo = obj.getInt("ErrorNo");

                    // FCCEnabled is taken only once per session: on the first tick that has data,
                    // while the field is still -1.
                    if (getSamples>0 && fccEnabled==-1) {
                        if (obj.has("FCCEnabled")) {
                            fccEnabled = obj.getInt("FCCEnabled");
                        }
                    }

                    if (obj.has("PATChanged")) {
                        patChanged = obj.getInt("PATChanged");
                    }

                    if (obj.has("PMTChanged")) {
                        pmtChanged = obj.getInt("PMTChanged");
                    }

                    if (Logger2.logFile!=null) {
                        try {
                            // Dumps the raw bytes read this tick; a failed write is logged and
                            // playback goes on.
                            Logger2.logFile.write(readBuffer, 0, getSamples);
                        } catch (Exception e) {
                            Logger2.verbose("m3u8", String.format("dump video failed: %s", e.toString()));
                        }
                    }

                    // 判断队列中是否有足够的空间来写入
                    long buffered = (NativeSocket.bufferCount - (NativeSocket.blockCount - NativeSocket.consumedCount)) * NativeSocket.bufferSize;

                    // buffered is the byte capacity of the unfilled blocks. For example, with 640
                    // blocks, blockCount 100 and consumedCount 95, it is (640 − 5) × 7896 =
                    // 5,013,960. When all 640 blocks are unread it is 0 and the tick's data is
                    // discarded.
                    if (buffered != 0 && buffered >= getSamples) {
                        // update state
                        updateBufferState(1);

                        processData(readBuffer, getSamples);
                    } else {
                        // update state
                        updateBufferState(0);

                        // queue is full, ignore this data
                        Logger2.verbose("m3u8", String.format("buffer is not enough(discard the data), %d, %d, %d", buffered, getSamples, discardCount));
                    }

                    // check heart beat,
                    if (NativeSocket.updateBufferState(-1)) {
                        // update state
                        NativeSocket.updateBufferState(1);

                        // The query returns true after more than maxQueueMs/period discards in a
                        // row. Resetting the count first means 2104 is raised once per run of
                        // discards. Codes other than 2001 make handleError return false, so this
                        // path ends in the error log.
                        if (!handleError("2104")) {
                            Logger2.error("m3u8_err_throw", "2104");
                        }
                    }

                    if((getSamples <= 0) && (NativeSocket.blockCount != 0))
                    {
                        // Empty ticks add 40 ms, but only once at least one block has been
                        // written. If socketTimeoutMs is 3000, the 76th empty tick (3040 ms)
                        // passes the limit. The counter keeps growing, so 2101 is raised on every
                        // later empty tick until data arrives.
                        noDataCount = noDataCount + NativeSocketDrm.this.period;
                    }
                    else
                    {
                        noDataCount = 0;
                    }

                    if (noDataCount > PlayProxyConfig.socketTimeoutMs && !handleError("2101")) {
                        Logger2.error("m3u8_err_throw", "2101");
                    }

                    // Once a flag reads 1 it stays 1 until the JSON reports another value or a new
                    // session resets it, so 5010 is logged on every tick in between.
                    if(patChanged == 1 || pmtChanged == 1)
                    {
                        Logger2.warn("m3u8", String.format("patChanged:%d, pmtChanged:%d", patChanged, pmtChanged));
                        Logger2.error("m3u8_err_throw", String.valueOf(5010));
                    }
                } catch (Exception e) {
                    Logger2.warn("m3u8", "get so data failed: "+e.toString());
                }

                timerIdle = true;
            }
        };

        // 启动定时器，周期性地读取组播数据
        timer = new Timer(true);
        // The first run comes after 40 ms and later runs every 40 ms. A daemon timer does not keep
        // the process alive.
        timer.schedule(timerTask, period, period);
    }

    private void stopTimer() {
        noDataCount = 0;
        if (timerTask!=null) {
            // Cancelling does not interrupt a tick that is already running, hence the wait below
            // of at most 50 × 10 ms = 500 ms.
            timerTask.cancel();
            timerTask = null;
        }

        if (timer!=null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        Logger2.debug("m3u8", "stop timer start");
        int count = 0;
        while(!timerIdle && count++<50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger2.debug("m3u8", "stop timer end");
    }

    /**
     * Synchronized because the timer thread and NativeSocket callers both change and read
     * discardCount. Action 0 counts a discard and action 1 clears the count.
     */
    public synchronized boolean updateBufferState(int action) {
        boolean result = false;
        if (action==0) {
            discardCount++;
        } else if (action==1) {
            discardCount = 0;
        } else {
            // Any other action is only a query. It returns true when consecutive discards exceed
            // maxQueueMs/period (integer division), e.g. 2000/40 = 50 ticks.
            result = discardCount > (PlayProxyConfig.maxQueueMs/period);
        }
        return result;
    }

    // 把从底层收到的数据按TS包拷贝到队列缓冲区。
    public void processData(byte[] readBuffer, int samples) {
        // check video/audio error or others
        if (errorNo!=0 && (errorType!=1 || errorNo!=2)) {
            // Any nonzero errorNo drops this tick's data and reports 2102, except the pair
            // errorType 1 with errorNo 2, which is let through.
            Logger2.error("m3u8_err_udp", String.format("errorType: %d, errorNo: %d", errorType, errorNo));

            if (!handleError("2102")) {
                Logger2.error("m3u8_err_throw", "2102");
            }

            return;
        }

        long ts = TimeUtils.currentTimeMillis();

        // received the first packet
        if (!firstPacketReceived && delayTime>-1) {
            // Logs the native first-packet delay once per session, as soon as native code reports
            // a value of 0 or more.
            firstPacketReceived = true;

            Logger2.debug("m3u8", String.format("received first package: %d ms", delayTime));
            Logger2.info("m3u8_info_throw_MultiDelay", String.valueOf(delayTime));
        }

        // process packet
        int packages = samples / 188;
        // The trailing samples % 188 bytes are dropped. For example, 1400 bytes give 7 packets and
        // 84 bytes are lost. The loop stops early once stopTimer has cleared timer.
        for (int i=0; i<packages && timer!=null; i++) {
            // 拷贝到队列中
            System.arraycopy(readBuffer,
                    i * 188,
                    NativeSocket.buffers.get(bufferIndex),
                    writeOffset,
                    188);

            // update offset
            writeOffset += 188;

            // 当前块缓冲区已写满
            if (writeOffset == NativeSocket.bufferSize) {
                // 移动到下一个块缓冲区
                if(++bufferIndex > (NativeSocket.bufferCount - 1)) {
                    // 已经到了队列的最后一块，移到到队列头部
                    bufferIndex = 0;
                }

                // 更新偏移地址
                writeOffset = 0;

                // 一个缓冲区的数据被写入数据
                NativeSocket.blockCount++;

                // 每秒统计一次
                if (lastCheckTime==0) {
                    // init value
                    lastCheckTime = ts;
                } else if (ts-lastCheckTime > 1000) {
                    // record download speed
                    M3u8Proxy.getInstance().recordSpeed(downloadSpeed/8);

                    // update last check time
                    lastCheckTime = ts;

                    // log
                    Logger2.verbose("m3u8", String.format("received: %.2f MB", totalSamples*1.0f/1024.0f/1024.0f));
                    Logger2.verbose("m3u8", String.format("current MCInfo: %s", mcInfo));

                    // check play error
                    if (currentLostRate>=PlayProxyConfig.udpLostRate && !handleError("2103")) {
                        Logger2.error("m3u8_err_throw", "2103");
                    }
                }
            }
        }
    }

    public void setParams(final String ip, final int port, String mIp, int mPort, String bakIp, int bakPort) {
        primaryIp = ip;
        primaryPort = port;
        backupIp = bakIp;
        backupPort = bakPort;
        multicastIp = mIp;
        multicastPort = mPort;

        // false only when a backup url is configured
        primaryAvailable = StringUtils.isEmpty(backupIp) || backupPort<=0;

        Logger2.debug("m3u8", String.format("udp params, ip:%s, port:%d, mIp:%s, mPort:%d, bakip:%s, bakport:%d", ip, port, mIp, mPort, bakIp, bakPort));

        // start udp listen
        startUdpListen(ip, port, mIp, mPort);
    }

    /**
     * @param errorCode 错误码，只有 2001 会切换到备用地址播放
     * @return true: 表示已切换到备用地址重新播放，false: 表示没有处理
     */
    public boolean handleError(String errorCode) {
        boolean result = false;
        // primaryAvailable is set before the restart, so a second 2001 during the backup session
        // returns false instead of restarting again.
        if (!primaryAvailable && errorCode.equalsIgnoreCase("2001")) {
            // backup is used from now on
            primaryAvailable = true;
            backupActive = true;

            // try to use backup udp config
            Logger2.warn("m3u8", "error: "+errorCode+", ready to play backup udp");
            // Restarts with the backup address and the same FCC address. This goes through the
            // full stop-and-reset path of startUdpListen.
            startUdpListen(backupIp, backupPort, multicastIp, multicastPort);

            result = true;
        }
        return result;
    }

    public void stopPlayer() {
        // update restart times
        NativeSocket.restartCount++;

        // stop timer
        stopTimer();

        // stop multicast
        Logger2.debug("m3u8", "MCStop start");
        // Native receiving stops only after the timer has been stopped, so no tick reads from a
        // stopped receiver during the teardown.
        MCStop();
        Logger2.debug("m3u8", "MCStop end");

        // Reset default value
        writeOffset = 0;
        bufferIndex = 0;
        // Zeroing both counters marks the whole ring as free for the next session; the block
        // contents themselves are left as they are.
        NativeSocket.blockCount = 0;
        NativeSocket.consumedCount = 0;
        lastCheckTime = 0;
        firstPacketReceived = false;
        totalSamples = 0;
    }

}
