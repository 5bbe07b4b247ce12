/*
 * Turns remote-control digit keys and next/previous requests into channel opens delivered to a
 * Callback. Each digit key goes into digitBuffer and restarts a 2-second timer on numberHandler.
 * When the timer fires, the buffered number is looked up through VedioMapping and passed to
 * openWithDelay. next and previous look up the neighbour of the static currentInfo, which
 * setCurrent must have set beforehand. Every open goes through openHandler, which keeps only the
 * latest pending channel and allows at most one immediate open per second; currentInfo and
 * recentChannels are static and shared by all instances.
 */
package app.player.control;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.VedioMapping;

import app.base.DebugMode;
import app.itv.core.ItvFramework;
import app.itv.core.types.ProgramKind;
import app.player.control.PlayReport.PlayType;

import java.util.LinkedList;
import java.util.List;

/**
 * 频道切换控制类
 */
public class ChannelController
{
    /**
     * 当前频道
     */
    public static VedioBaseInfo currentInfo;
    /**
     * 最近播放的直播频道
     */
    public static LinkedList<VedioBaseInfo> recentChannels
            = new LinkedList<VedioBaseInfo>();

    /**
     * Filled from ItvFramework in the constructor and only used in the log line of openWithDelay.
     */
    public String appVersion = null;

    /**
     * Receives input feedback: the digits typed so far, or null after clearInput, and the
     * no-channel case from number lookup, next and previous.
     */
    public interface Listener
    {
        /**
         * 已输入的频道号变化，null 表示清空
         */
        public void onDigitsChanged(String digits);
        /**
         * 没有可播放的频道
         */
        public void onNoChannel();
    }
    public Listener listener = null;

    /**
     * Each open from openHandler calls onChannelOpen and then onChannelChanged with the same
     * channel; next and previous replace the instance held here.
     */
    public static interface Callback
    {
        /**
         * 打开频道
         */
        public void onChannelOpen(VedioBaseInfo channelInfo, PlayType openType);
        /**
         * 频道已切换
         */
        public void onChannelChanged(VedioBaseInfo channel);
    }
    public Callback callback = null;

    /**
     * Digits typed so far, oldest first; onKeyEvent keeps it at four entries or fewer.
     */
    public List<String> digitBuffer = new LinkedList<String>();

    public ChannelController(Callback callback)
    {
        this.callback = callback;
        this.appVersion = ItvFramework.resolveAppVersion();
    }

    /**
     * 清空已输入的频道号
     */
    private void clearInput()
    {
        // Also runs before every number lookup, next and previous, so a partial number never
        // survives a channel change.
        digitBuffer.clear();
        if (listener != null) listener.onDigitsChanged(null);
    }

    /**
     * 记录最近播放的直播频道
     */
    public static void rememberChannel(VedioBaseInfo channelInfo)
    {
        // Because && binds tighter than ||, this returns for null or for any type other than LIVE
        // and VIRTUAL_LIVE.
        if (channelInfo == null || (channelInfo.getType()
                != ProgramKind.VIRTUAL_LIVE) && channelInfo.getType()
                != ProgramKind.LIVE)
        {
            return;
        }
        VedioBaseInfo last = null;
        if (recentChannels.size() != 0)
        {
            last = recentChannels.getLast();
        }
        // Keeps at most two entries: with two stored and a different channel arriving, the older
        // is dropped, so [A, B] plus C becomes [B, C], while B again leaves [A, B] untouched
        // because the add below is skipped too.
        if (recentChannels.size() < 2
                || channelInfo.getId().equalsIgnoreCase(last.getId()))
        {
        }
        else
        {
            recentChannels.removeFirst();
        }
        if (last == null || !channelInfo.getId().equalsIgnoreCase(last.getId()))
            recentChannels.add(channelInfo);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this controller, so
     * handleMessage runs on that thread.
     */
    @SuppressWarnings("deprecation")
    public Handler numberHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Every message here carries the buffered digits as obj; the buffer is cleared first
            // so the next key press starts a new number.
            ChannelController.this.clearInput();
            String digits = (String) msg.obj;
            VedioDetailInfo info = VedioMapping.findByNumber(digits);
            if (info != null)
            {
                if (DebugMode.isDebug())
                    Log.d(ChannelController.class.getSimpleName(),
                            "===输入频道号播放===");
                // A typed number opens with ACTIVE, while next, previous and playIfSingle use
                // PREVIEW.
                ChannelController.this.openWithDelay(info, PlayType.ACTIVE);
            }
            else
            {
                if (ChannelController.this.listener != null)
                {
                    ChannelController.this.listener.onNoChannel();
                }
            }
        }
    };

    public boolean onKeyEvent(KeyEvent event, boolean isPlaying)
    {
        // Non-digit keys return false so the caller can handle them, and they discard any partial
        // number.
        String digit = keyCodeToDigit(event.getKeyCode());
        if (digit == null)
        {
            clearInput();
            return false;
        }

        // drop the oldest digit once 4 are buffered.
        if (digitBuffer.size() == 4) digitBuffer.remove(0);
        // Typing 1, 2, 3, 4, 5 leaves [2, 3, 4, 5], so the lookup uses "2345".
        digitBuffer.add(digit);

        StringBuffer buffer = new StringBuffer();
        for (String digit1 : digitBuffer)
        {
            buffer.append(digit1);
        }
        String digits = buffer.toString();

        if (listener != null) listener.onDigitsChanged(digits);

        // 停止输入 2 秒后按频道号切换
        Message numberMsg = numberHandler.obtainMessage(10101, digits);
        // Removing the pending 10101 first means only the last key press fires the lookup, two
        // seconds after it; the message obtained above is not yet queued, so this removal leaves
        // it intact.
        numberHandler.removeMessages(10101);
        numberHandler.sendMessageDelayed(numberMsg, 2000L);
        return true;
    }

    public Handler openHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Message 110 is only a one-second marker checked by hasMessages in openWithDelay, so
            // it is ignored here.
            if (msg.what == 10102)
            {
                VedioDetailInfo channel = (VedioDetailInfo) msg.obj;
                if (callback != null)
                {
                    // The play type travels in the message Bundle under "openType", put there by
                    // openWithDelay.
                    PlayType openType = (PlayType) msg.getData()
                                                      .getSerializable("openType");
                    callback.onChannelOpen(channel, openType);
                    callback.onChannelChanged(channel);
                }
            }
        }
    };

    private void openWithDelay(VedioDetailInfo channel, PlayType openType)
    {
        Log.d("playerapp", "CHANNEL 1 " + (channel != null ? channel.getName() : null)
                + "(application version : " + appVersion + ")");
        // With no callback or no channel, nothing is queued.
        if (callback != null && channel != null)
        {
            if (openHandler != null)
            {
                // Dropping any queued open first means that, of rapid requests, only the newest
                // channel is opened.
                openHandler.removeMessages(10102);
                Message msg = openHandler.obtainMessage(10102, channel);
                Bundle bundle = new Bundle();
                bundle.putSerializable("openType", openType);
                msg.setData(bundle);
                // 消息 110 在 1 秒内存在表示刚切换过频道，此时延迟打开
                if (openHandler.hasMessages(110))
                {
                    // An open at t=0 runs at once and posts marker 110 until t=1; requests at
                    // t=0.3 and t=0.6 each replace the pending open, so only the second runs, at
                    // t=1.6. A delayed open posts no new marker.
                    openHandler.sendMessageDelayed(msg, 1000l);
                }
                else
                {
                    openHandler.sendMessage(msg);
                    openHandler.sendEmptyMessageDelayed(110, 1000l);
                }
            }
        }
    }

    public void next(Callback callback)
    {
        if (DebugMode.isDebug())
            Log.d(ChannelController.class.getSimpleName(), "===next===");
        this.callback = callback;
        this.clearInput();
        // Without a current channel set through setCurrent there is no neighbour to look up, and
        // the listener is not called.
        if (currentInfo == null) return;
        // VedioMapping.next decides which channel follows; null is reported to the listener as no
        // channel.
        VedioDetailInfo next = VedioMapping.next(currentInfo);
        if (next != null)
        {
            openWithDelay(next, PlayType.PREVIEW);
        }
        else
        {
            if (listener != null) listener.onNoChannel();
        }
    }

    public void previous(Callback callback)
    {
        if (DebugMode.isDebug())
            Log.d(ChannelController.class.getSimpleName(), "===previous===");
        this.callback = callback;
        this.clearInput();
        if (currentInfo == null) return;
        // Mirrors next, using the preceding channel from VedioMapping.prev.
        VedioDetailInfo prev = VedioMapping.prev(currentInfo);
        if (prev != null)
        {
            openWithDelay(prev, PlayType.PREVIEW);
        }
        else
        {
            if (listener != null) listener.onNoChannel();
        }
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void setCurrent(VedioBaseInfo info)
    {
        // The field is static, so the value set here is the starting point for next and previous
        // on every controller instance.
        currentInfo = info;
    }

    /**
     * 数字键转为对应数字，非数字键返回 null
     */
    public static final String keyCodeToDigit(int keyCode)
    {
        // Only KEYCODE_0 to KEYCODE_9 map to digits; any other code, including numeric keypad
        // codes, yields null.
        String digit = null;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_0:
                digit = "0";
                break;
            case KeyEvent.KEYCODE_1:
                digit = "1";
                break;
            case KeyEvent.KEYCODE_2:
                digit = "2";
                break;
            case KeyEvent.KEYCODE_3:
                digit = "3";
                break;
            case KeyEvent.KEYCODE_4:
                digit = "4";
                break;
            case KeyEvent.KEYCODE_5:
                digit = "5";
                break;
            case KeyEvent.KEYCODE_6:
                digit = "6";
                break;
            case KeyEvent.KEYCODE_7:
                digit = "7";
                break;
            case KeyEvent.KEYCODE_8:
                digit = "8";
                break;
            case KeyEvent.KEYCODE_9:
                digit = "9";
                break;
        }
        return digit;
    }

    public void playIfSingle(List<VedioBaseInfo> children)
    {
        // A null or empty list does nothing.
        if (children == null || children.size() <= 0) return;
        VedioBaseInfo info = children.get(0);
        if (info instanceof VedioDetailInfo)
        {
            // The first child is opened only when it is a VedioDetailInfo and the list holds
            // exactly two entries; any other size returns without opening.
            if (children.size() != 2) return;
            VedioDetailInfo detailInfo = (VedioDetailInfo) info;
            openWithDelay(detailInfo, PlayType.PREVIEW);
        }
    }

}
