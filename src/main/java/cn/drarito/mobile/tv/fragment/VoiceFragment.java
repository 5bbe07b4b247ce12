/*
 * Runs push-to-talk speech input on the remote control screen. Holding the voice button starts a
 * recognition session from an EventManager created for "asr", and letting go stops it. Results
 * come back through onEvent and go to the hosting RemoteControlActivity through sendRemoteKey with
 * code 6. onCreateView supplies rootView before onActivityCreated looks up the button there.
 * onStop cancels any running session. The host activity is cast to RemoteControlActivity, so the
 * fragment only works inside one.
 */
package cn.drarito.mobile.tv.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.adverts.net.StringUtils;
import app.launcher.data.ConnectionType;
import app.launcher.data.SmartManager;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceFragment extends Fragment implements EventListener, View.OnClickListener {
    public static final String TAG = "itvapp.recognize";
    public Button smartVoiceButton;

    /**
     * Created in onActivityCreated with this fragment registered as its listener. The touch
     * handler, onStop and the events delivered to onEvent all use it.
     */
    public EventManager eventManager;

    public boolean speechEnabled = true;

    public View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView was set in onCreateView, which the fragment lifecycle runs before this method.
        smartVoiceButton = (Button) rootView.findViewById(R.id.smart_voice_btn);

        eventManager = EventManagerFactory.create(getActivity(), "asr");
        eventManager.registerListener(this);
        smartVoiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("itvapp.recognize", "onTouch");
                boolean flag = false;
                // True when RECORD_AUDIO is not granted. Then the permission is requested, using
                // 1005 as the request code, and the touch is used up without starting recognition.
                // The user has to press again once the permission is granted.
                flag = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED;
                final int REQUEST_CODE_FOR_RECORD_AUDIO = 1005;
                if (flag) {
                    final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                    ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_CODE_FOR_RECORD_AUDIO);
                    return true;
                } else {

                    int[] location = new int[2];
                    // The button's screen position is taken on every event so ACTION_MOVE can test
                    // whether the finger has left its bounds.
                    v.getLocationOnScreen(location);
                    //通知请求不要拦截触摸事件给TouchEvent,否则永远不能拿到Up和Cancel这样的触摸事件
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    float width = v.getRight() - v.getLeft();
                    float height = v.getBottom() - v.getTop();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            float x = v.getX();
                            float y = v.getY();
                            Log.d("itvapp.recognize", "ACTION_DOWN");
                            // Shows the speaking background, tells the activity that voice input
                            // began, and cancels any earlier session so only one runs.
                            update();
                            ((RemoteControlActivity) getActivity()).sendRemoteKey(6, "voice_begin");
                            eventManager.send("asr.cancel", "{}", null, 0, 0);


                            // The options go to asr.start as a JSON object string holding
                            // accept-audio-volume false and vad "dnn".
                            Map<String, Object> params = new LinkedHashMap<String, Object>();
                            params.put("accept-audio-volume", false);
                            params.put("vad", "dnn");
                            String json = new JSONObject(params).toString();
                            eventManager.send("asr.start", json, null, 0, 0);
                            break;
                        case MotionEvent.ACTION_UP:
                            Log.d("itvapp.recognize", "ACTION_UP");
                            // Letting go stops recording. The result arrives later through
                            // onEvent, and the button goes back to its idle background.
                            eventManager.send("asr.stop", null, null, 0, 0);

                            smartVoiceButton.setBackgroundResource(R.drawable.remote_please_speak);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float moveX = event.getRawX();
                            float moveY = event.getRawY();
                            // 手指移出按钮范围时恢复背景
                            if (moveX <= location[0] || moveX >= location[0] + width || moveY <= location[1] || moveY >= location[1] + height) {
                                smartVoiceButton.setBackgroundResource(R.drawable.remote_please_speak);
                            }

                            break;
                        case MotionEvent.ACTION_OUTSIDE:
                            smartVoiceButton.setBackgroundResource(R.drawable.remote_please_speak);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                    }
                    return true;

                }
            }
        });

    }

    /**
     * Shows the speaking background. setBackground exists from API 16, which SDK_INT > 15 selects;
     * older versions use setBackgroundDrawable.
     */
    private void update() {
        //改背景
        if (Build.VERSION.SDK_INT > 15) {
            smartVoiceButton.setBackground(getResources().getDrawable(R.drawable.remote_speaking));
        } else {
            smartVoiceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.remote_speaking));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.smart_voice_fragment, container, false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Only asr.partial and asr.finish events with non-blank params are handled. A partial result
     * whose result_type is final_result sends best_result to the activity, unless SmartManager
     * reports no connection. If parsing fails, key is sent as it stood at that moment. An
     * asr.finish event with a non-zero error sends null.
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        Log.d("itvapp.recognize", "onEvent:" + params);
        if (!StringUtils.isBlank(params)) {
            String key = null;
            if (name.equals("asr.partial")) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    String keyType = jsonObject.optString("result_type");
                    if ("final_result".equals(keyType)) {
                        key = jsonObject.optString("best_result");
                        if (SmartManager.getInstance().getState() == ConnectionType.NONE) {
                            return;
                        }
                        ((RemoteControlActivity) getActivity()).sendRemoteKey(6, key);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendRecognizedText(key);
                }
            } else if (name.equals("asr.finish")) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    int error = jsonObject.optInt("error");
                    Log.d("itvapp.recognize", jsonObject.toString());
                    if (error != 0) {
                        sendRecognizedText(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Forwards the recognized text, or null after a failed finish, using the same code as the
     * final results.
     */
    public void sendRecognizedText(String key) {
        ((RemoteControlActivity) getActivity()).sendRemoteKey(6, key);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any active session so that recognition does not go on after the fragment stops.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
    }


}
