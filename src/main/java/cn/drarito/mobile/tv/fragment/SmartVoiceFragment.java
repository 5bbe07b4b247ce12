/*
 * Hosts one voice button and a speech-recognition EventManager created under the name "asr", with
 * this fragment registered as its listener. Each touch first checks the RECORD_AUDIO permission.
 * If it is missing, the touch asks for it and is consumed. If it is granted, a press-down sends
 * "asr.cancel" to stop any recognition still running. The channel-list and recognition event
 * callbacks are empty.
 */
package cn.drarito.mobile.tv.fragment;

import android.Manifest;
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
import android.widget.Button;

import app.launcher.data.ChannelListManager;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 智能语音Fragment
 * */
public class SmartVoiceFragment extends Fragment implements  View.OnClickListener, ChannelListManager.ChannelListCallback, EventListener {

    /**
     * Tag passed to every Log.d call in this class.
     */
    public static final String logTag = "itvapp:recognize";

    public Button voiceButton;

    public Handler handler = new Handler();

    public EventManager eventManager;

    /**
     * Returns the fragment's recognizer, which is null until onCreateView has created it.
     */
    public static EventManager getEventManager(SmartVoiceFragment activity){
        return activity.eventManager;
    }
    @Override
    public void onClick(View view) {
        view.getId();
    }

    private void release() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.smart_voice_fragment, container, false);
        voiceButton = (Button) contentView.findViewById(R.id.smart_voice_btn);
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(logTag, "onTouch");
                // 检测权限
                int checkAudioPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
                // Returning true consumes the touch, so the button does not react until permission
                // is granted. The result comes back to the activity under request code 1005.
                if (checkAudioPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 1005);
                    return true;
                }
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Log.d(logTag, "ACTION_DOWN");
                        // Sends the cancel event with an empty JSON parameter object, no audio
                        // data, and offset and length 0.
                        getEventManager(SmartVoiceFragment.this).send("asr.cancel", "{}", null, 0, 0);
                        Map<String, Object> params = new LinkedHashMap<String, Object>();
                        params.put("accept-audio-volume", false);
                        break;
                    }
                }
                // Returning false lets the button handle the touch itself as well, for example its
                // pressed state.
                return false;
            }
        });
        // Created after the touch listener is set but before the view is returned, so no touch can
        // reach getEventManager while the field is still null.
        eventManager = EventManagerFactory.create(getActivity(), "asr");;//初始化EventManager对象
        // Registers this fragment so the recognizer's output events are delivered to onEvent.
        eventManager.registerListener(this);//注册自己的输出事件类

        return contentView;
    }


    @Override
    public void onChannelsLoaded(List<VedioDetailInfo> vedioDetailInfos) {

    }

    @Override
    public void failure(Throwable cause) {

    }

    @Override
    public void onEvent(String s, String s1, byte[] bytes, int i, int i1) {

    }
}
