/*
 * Declares static native calls that report loss rates and speed, and that start or stop playback
 * for a UDP address and a multicast address. setFlag and feedData ignore their arguments.
 */
package com.jaldelio.playProxy.utils;

public class NativeSocketDrmW {

    public static void setFlag(int flag) {
        // 空实现
    }

    public static void feedData(byte[] share, int len) {
        // 空实现
    }

    // 获取DRM后流相关信息
    public static native float getLostRateMax();	// 获取最大丢包率
    public static native float getLostRateAvg();	// 获取平均丢包率
    public static native float getLostRateLastSecond();
    public static native int getSpeed();			// 获取速率

    // 多组播播放
    public native static int startMultiDrm(
            String ip, int port,				// udp地址
            String mip, int mport,				// 组播地址
            float playRate,
            String nkId,
            String nkUrl,
            byte[] hdrBuff
    );
    public native static int stopMultiDrm();		// 停止播放
}
