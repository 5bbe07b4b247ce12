/*
 * Turns press-to-talk speech into a channel change on a remote TV. Pressing the mic button starts
 * a Baidu speech session through eventManager, and releasing it stops the session; recognizer
 * output comes back through onEvent. A final result has its Chinese digits turned into Arabic
 * ones. It is then matched against channelList by findChannelId, first exactly and then loosely,
 * and the matched id is sent to the host RemoteControlActivity as a remote key. Matching needs the
 * channel list that onCreateView requests from ChannelListManager, and every event is dropped
 * until that list arrives. findChannelId also sets channelName, which the success toast reads.
 */
package cn.drarito.mobile.tv.fragment;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adverts.net.StringUtils;
import app.launcher.data.ChannelListManager;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceFragment_2 extends Fragment implements EventListener, ChannelListManager.ChannelListCallback {

    public static final String TAG = "itvapp.recognize";
    public EventManager eventManager;
    public ImageView micButton;
    public LinearLayout toastLayout;
    public TextView toastText;
    /**
     * Null until onChannelsLoaded stores the list. onEvent ignores every recognizer event while it
     * is null, and a failed load leaves it null.
     */
    public List<VedioDetailInfo> channelList = null;
    public Handler handler = new Handler();
    /**
     * Name of the channel the last successful findChannelId call matched, kept with its original
     * symbols and case. The success toasts read it, so it must come from the same lookup that
     * produced the id.
     */
    public String channelName = "";

    /**
     * Parallel to digitValues: the character at index i stands for digitValues[i], so 十 at index
     * 10 maps to 10. Only these eleven characters count as digits, so 一百 becomes "1百".
     */
    public String[] chineseDigits = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    public int[] digitValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10};
    /**
     * Scratch buffer for convertChineseNumerals, holding at most two digit values in spoken order.
     */
    public List<Integer> numberList = new ArrayList();

    /**
     * Moves Chinese digits out of the recognized text into Arabic form. Text before the first
     * digit is kept as is; the first run of at most two digits becomes one number placed after
     * that text. Everything after the run stays as text, even later digits. The two digits are
     * read by place value: "中央十五" gives "中央15", "二十" gives "20". Empty input gives "". numberList is a shared field, so
     * it is cleared on every call.
     */
    private String convertChineseNumerals(String inputString) {
        numberList.clear(); // 每次调用函数清空 numberList
        String convertedString = "";
        String otherText = "";
        boolean digitFound = false;
        boolean otherTextFound = false;
        int result = -1;

        // Each character goes to one of three places: the prefix before any digit, the digit run,
        // or otherText after the run.
        for (int i = 0; i < inputString.length(); i++) {
            String currentChar = inputString.substring(i, i + 1).toString();
            int digit = getChineseDigitValue(currentChar);

            // A digit joins the run only while no non-digit has followed the run and fewer than
            // two digits are held. So in "一二三" the third digit goes to otherText and the result is
            // "12三".
            if (digit != -1 && !otherTextFound && numberList.size() < 2) {
                numberList.add(digit);
                digitFound = true;
            } else {
                // Once the run has started, a non-digit ends it by setting otherTextFound. So
                // "一台二" gives "1台二", with the later 二 kept as text.
                if (digitFound) {
                    otherText += inputString.substring(i, i + 1);
                    otherTextFound = true;
                } else {
                    convertedString += inputString.substring(i, i + 1);
                }
            }
        }

        if (numberList.size() == 2) {
            // The digits are read by place value.
            if (numberList.get(1) == 10) {
                result = numberList.get(0) * 10;
            } else if (numberList.get(0) == 10) {
                result = 10 + numberList.get(1);
            } else {
                // Two plain digits are read as tens and units, so "五一" gives 51; "十十" takes the
                // first branch and gives 100.
                result = numberList.get(0) * 10 + numberList.get(1);
            }
        } else if (numberList.size() == 1) {
            result = numberList.get(0);
        }

        // With no digit found, result stays -1 and convertedString already holds the whole input,
        // so nothing is appended.
        if (result != -1) {
            convertedString += String.valueOf(result) + otherText;
        }

        Log.d("itvapp", "voiceframent strconvertnum="+convertedString);
        return convertedString;
    }

    /**
     * Linear search of the parallel arrays. -1 is the "not a digit" signal convertChineseNumerals
     * tests for, and 零 still counts as a digit because it yields 0.
     */
    private int getChineseDigitValue(String digit) {
        for (int i = 0; i < chineseDigits.length; i++) {
            if (chineseDigits[i].equals(digit)) {
                Log.d("itvapp",digit);
                return digitValues[i];
            }
        }
        return -1;
    }
    /**
     * Shows msg in the overlay and posts a hide 2000 ms later; each call posts its own hide
     * runnable.
     */
    private void showToast(String msg) {
        this.toastText.setText(msg);
        this.toastLayout.setVisibility(View.VISIBLE);
        this.handler.postDelayed(new Runnable() {
            public void run() {
                VoiceFragment_2.this.toastLayout.setVisibility(View.INVISIBLE);
            }
        }, 2000);
    }

    /**
     * Normalizes a channel name for matching by removing hyphens, underscores, ASCII and
     * full-width brackets and commas, and spaces, then uppercasing. So "cctv-5 (体育)" becomes
     * "CCTV5体育". The spoken key is only uppercased by the caller, never stripped.
     */
    private String stripSymbols(String str){
        String result = str;

        result = result.replace("-", "");
        result = result.replace("_", "");
        result = result.replace("(", "");
        result = result.replace(")", "");
        result = result.replace("（", "");
        result = result.replace("）", "");
        result = result.replace(" ", "");
        result = result.replace(",", "");
        result = result.replace("，", "");
        result = result.toUpperCase();

        return result;
    }

    /**
     * Returns silently when detached. A blank key gives the generic no-match text; otherwise the
     * key is inserted into the push_not_find format string.
     */
    public void showNotFound(String key) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (StringUtils.isBlank(key)) {
            showToast(activity.getResources().getString(R.string.push_no_content_matched));
        } else {
            showToast(String.format(activity.getResources().getString(R.string.push_not_find), key));
        }
    }

    /**
     * Relies on channelName from the most recent successful findChannelId call.
     */
    public void showSwitchedTo() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        showToast(activity.getResources().getString(R.string.push_switched_to) + " " + channelName);
    }

    /**
     * Cancels any session started before the list arrived, since onEvent dropped its results
     * anyway.
     */
    @Override
    public void onChannelsLoaded(List<VedioDetailInfo> result) {
        eventManager.send("asr.cancel", "{}", null, 0, 0);
        channelList = result;
    }

    /**
     * channelList stays null, so every later recognition result is ignored; the open session is
     * cancelled.
     */
    @Override
    public void failure(Throwable e) {
        eventManager.send("asr.cancel", "{}", null, 0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_voice, container, false);

        micButton = (ImageView) view.findViewById(R.id.imageBtn);
        toastLayout = (LinearLayout) view.findViewById(R.id.linearLayoutToast);
        toastText = (TextView) view.findViewById(R.id.textViewToast);

        // A new manager is created on each onCreateView. Registering this routes every recognizer
        // event to onEvent.
        eventManager = EventManagerFactory.create(getActivity(), "asr");//创建语音识别事件管理器EventManager，并初始化实例
        eventManager.registerListener(this);//注册自己的输出事件类

        micButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "onTouch");
                // 没有录音权限，动态获取
                if (ContextCompat.checkSelfPermission(VoiceFragment_2.this.getActivity(),
                        android.Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Without RECORD_AUDIO, the press only asks for it with request code 1005 and
                    // is consumed; no session starts from this touch.
                    ActivityCompat.requestPermissions(VoiceFragment_2.this.getActivity(),
                            new String[]{android.Manifest.permission.RECORD_AUDIO}, 1005);
                    return true;
                }


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {//按下
                        Log.d(TAG, "ACTION_DOWN");
                        // Cancelling first ends any session still open from an earlier press
                        // before the new one starts.
                        eventManager.send("asr.cancel", "{}", null, 0, 0);
                        Map params = new LinkedHashMap<String, Object>();
                        params.put("accept-audio-volume", false);
                        params.put("vad", "dnn");
                        String json = new JSONObject(params).toString();
                        eventManager.send("asr.start", json, null, 0, 0);
                        micButton.setBackgroundResource(R.drawable.voice_bit_btn_pressed);
                        // Returning true consumes ACTION_DOWN, which is what lets the view receive
                        // the ACTION_UP that stops the session.
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {//抬起
                        Log.d(TAG, "ACTION_UP");
                        // Only ACTION_DOWN and ACTION_UP are handled. Other actions such as
                        // ACTION_MOVE or ACTION_CANCEL fall through and return false without
                        // touching the session.
                        eventManager.send("asr.stop", null, null, 0, 0);
                        micButton.setBackgroundResource(R.drawable.voice_big_btn_normal);
                        break;
                    }
                }
                return false;
            }
        });

        ChannelListManager channelListManager = ChannelListManager.getInstance();
        // The callback fills channelList, and until then onEvent drops every result.
        channelListManager.requestChannels(this);
        return view;
    }

    @Override
    public void onEvent(String name, String json, byte[] byteData, int i1, int i2) {
        // Checked before the event name, so every event, errors included, is dropped until the
        // list has arrived.
        if (null == channelList) {
            Log.d(TAG, "allChannelList is null,cannot switch channel!");
            return;
        }
        Log.d(TAG, "onEvent:" + json);
        if (!StringUtils.isBlank(json)) {
            if (name.equals("asr.partial")) {
                //识别结果
                String key = null;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // asr.partial events whose result_type is anything but final_result are
                    // skipped, so only the final text is matched.
                    if ("final_result".equals(jsonObject.optString("result_type"))) {
                        Log.d(TAG, jsonObject.toString() + ", allChannelList：" + channelList.size());
                        key = jsonObject.optString("best_result");
                        //将识别结果中含有数字的中文字符转化成数字字符
                        String converted = convertChineseNumerals(key);
                        //先精确匹配频道名或频道编号，如果匹配不成功，再模糊查找
                        String id = findChannelId(converted.toUpperCase(), 1);
                        if (null == id) {
                            id = findChannelId(converted.toUpperCase(), 2);
                        }
                        if (null != id) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                ((RemoteControlActivity) activity).sendRemoteKey(5, id + ",,,0");
                                if (("" != id))
                                    showToast(activity.getResources().getString(R.string.push_switched_to) + " " + channelName);
                            }
                            Log.d(TAG, "id=" + id);
                        } else {
                            // key is the raw recognized text from before numeral conversion, so
                            // the toast shows what was heard.
                            showNotFound(key);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // If parsing failed before best_result was read, key is still null and the
                    // generic message is shown.
                    showNotFound(key);
                }

            } else if (name.equals("asr.finish")) {
                //识别结束
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // optInt yields 0 when error is absent, which counts as success.
                    int error = jsonObject.optInt("error");
                    Log.d(TAG, jsonObject.toString());
                    if (0 != error) {
                        showNotFound(null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any open session so recognition does not keep running while the fragment is
        // stopped.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
    }


    /**
     * Returns the id of the first channel in list order that matches key, or null, and records
     * that channel's name in channelName. channelList must be non-null, and key should already be
     * uppercased like the stripped names. An empty key skips the loop and returns null.
     */
    public String findChannelId(String key, int match) {

        for (int i = 0; i < key.length(); i++) {
            // Prefixes run from longest to shortest: for "CCTV5体育台" the first pass tries the whole
            // text, the next "CCTV5体育", and so on down to "C".
            String temp = key.substring(0, key.length() - i);


            for (int j = 0; j < channelList.size(); j++) {
                String channelName_temp = channelList.get(j).getName();
                channelName_temp = stripSymbols(channelName_temp);

                if (match == 1) {
                    // Exact pass: the stripped name or the channel number equals the prefix,
                    // ignoring case.
                    if (channelName_temp.equalsIgnoreCase(temp) || channelList.get(j).getNumber().equalsIgnoreCase(temp)) {
                        channelName = channelList.get(j).getName();
                        return channelList.get(j).getId();
                    }

                } else if (match == 2) {

                    // Loose pass: the prefix appears anywhere in the stripped name or the
                    // uppercased number. So "CCTV5体育" is found in a channel named "CCTV-5 (体育)"
                    // unless an earlier channel also contains it.
                    if (channelName_temp.contains(temp) || channelList.get(j).getNumber().toUpperCase().contains(temp)) {
                        channelName = channelList.get(j).getName();
                        return channelList.get(j).getId();
                    }
                }

            }

            // The exact pass stops after the full key and never tries shorter prefixes.
            if (match == 1) {
                return null;
            }

        }
        return null;
    }
}
