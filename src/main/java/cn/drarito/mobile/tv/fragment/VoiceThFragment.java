/*
 * Starts the platform speech recognizer from a mic button and switches the TV to a channel by
 * matching text against a loaded channel list. A tap first checks SmartManager's connection. When
 * connected, it asks for RECORD_AUDIO if needed, then launches the recognizer activity in the
 * language picked by detectLanguage, with the result returned to the host activity. switchChannel
 * takes a text key, looks it up with findChannelId (exact, then loose), and plays the matched id
 * through SmartManager. The channel list arrives through the ChannelListCallback methods after
 * onCreateView requests it.
 */
package cn.drarito.mobile.tv.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.itv.core.ItvFramework;
import app.launcher.data.ChannelListManager;
import app.launcher.data.MediaScanner;
import app.launcher.data.SmartManager;
import app.model.RemoteKeyCodes;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;

import java.util.List;

public class VoiceThFragment extends Fragment implements ChannelListManager.ChannelListCallback {
    public final String TAG = "itvapp.recognize";
    public LinearLayout toastLayout;
    public TextView toastText;

    /**
     * Recognizer language tag set by detectLanguage: "zh", "th" or "en".
     */
    public String language = null;
    /**
     * Null until onChannelsLoaded; switchChannel logs and does nothing while it is null.
     */
    public List<VedioDetailInfo> channelList = null;
    public String channelName = "";
    public Handler handler = new Handler();

    public View.OnClickListener micClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view.getId() == R.id.imageBtn) {
                // With no connection, MediaScanner.checkAccess is called instead and no
                // recognition starts.
                if(!SmartManager.getInstance().isConnected()){
                    MediaScanner.checkAccess(VoiceThFragment.this.getActivity());
                }else{
                    VoiceThFragment.this.startVoiceRecognition();
                }

            }
        }
    };

    /**
     * Shows msg and posts its own hide of the overlay 2000 ms later.
     */
    private void showToast(String msg) {
        this.toastText.setText(msg);
        this.toastLayout.setVisibility(View.VISIBLE);
        this.handler.postDelayed(new Runnable() {
            public void run() {
                VoiceThFragment.this.toastLayout.setVisibility(View.INVISIBLE);
            }
        }, 2000);
    }

    /**
     * Normalizes channel names before matching by removing separators, both bracket forms, spaces
     * and commas, then uppercasing. So "news-24 (hd)" becomes "NEWS24HD".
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
     * Only uppercases key to fit the stripped names. No numeral conversion is applied, so key must
     * already use the spelling found in names or numbers.
     */
    public void switchChannel(String key) {
        if (null == channelList) {
            Log.i(TAG, "allChannelList is null,cannot switChannel");
            return;
        }

        key = key.toUpperCase();

        String id = findChannelId(key, 1);
        if (null == id) {
            id = findChannelId(key, 2);
        }
        if (null != id) {

            // The id is passed to SmartManager.play, with the other arguments fixed at two empty
            // strings and "0".
            SmartManager.getInstance().play(id, "", "", "0");
            Activity activity = getActivity();
            if (activity != null) {
                showToast(activity.getResources().getString(R.string.push_switched_to) + " " + channelName);
            }
            Log.d("itvapp", "voice switch channel id="+id);
        } else {
            // When detached, no toast can be shown, so the miss is dropped silently.
            Activity activity1 = getActivity();
            if (activity1 == null) {
                return;
            }
            showToast(activity1.getResources().getString(R.string.push_no_content_matched));
        }

    }

    private void startVoiceRecognition() {
        //没有录音权限，动态获取
        if (ContextCompat.checkSelfPermission(this.getActivity(),
                android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Without RECORD_AUDIO, this call only requests it with code 1005 and returns; this
            // tap starts no recognition.
            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{android.Manifest.permission.RECORD_AUDIO}, 1005);
            return;
        }
        try {
            // onCreateView has already set language before the button can be tapped; this
            // re-detects only if it is empty.
            if (TextUtils.isEmpty(language)) {
                detectLanguage();
            }
            Intent rmIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
            rmIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");//语言模型
            rmIntent.putExtra("android.speech.extra.PROMPT", "Start Speech");//提示语
            rmIntent.putExtra("android.speech.extra.LANGUAGE", language);//设置语言
            // Started from the activity rather than the fragment, so the recognized text is
            // delivered to the activity's onActivityResult under VOICE_RECOGNITION.
            getActivity().startActivityForResult(rmIntent, RemoteKeyCodes.RequestCodes.VOICE_RECOGNITION);
        } catch (Exception e) {
            Log.d("itvapp", "voice error");
            Toast.makeText(this.getActivity(), "Please install Google Voice Search", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onChannelsLoaded(List<VedioDetailInfo> result) {
        channelList = result;
    }

    /**
     * Does nothing, so channelList stays null and switchChannel keeps declining.
     */
    @Override
    public void failure(Throwable e) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_voice, container, false);

        view.findViewById(R.id.imageBtn).setOnClickListener(this.micClickListener);
        toastLayout = (LinearLayout) view.findViewById(R.id.linearLayoutToast);
        toastText = (TextView) view.findViewById(R.id.textViewToast);

        // Sets language before the button can first be tapped.
        detectLanguage();
        // switchChannel matches against the channel list, which only this request delivers.
        ChannelListManager.getInstance().requestChannels(this);

        return view;
    }

    /**
     * Returns the first channel in list order whose stripped name or number matches, or null, and
     * stores its name in channelName. Match 1 compares only the full key exactly. Match 2 tries
     * ever shorter leading prefixes with contains, so "NEWS24HDLIVE" fails whole and then matches
     * "NEWS24HD" after four characters are dropped.
     */
    public String findChannelId(String key, int match) {

        for (int i = 0; i < key.length(); i++) {
            String temp = key.substring(0, key.length() - i);
            Log.d("itvapp", "result string temp="+temp);

            for (int j = 0; j < channelList.size(); j++) {
                String channelName_temp = channelList.get(j).getName();
                channelName_temp = stripSymbols(channelName_temp);

                if (match == 1) {
                    if (channelName_temp.equalsIgnoreCase(temp) || channelList.get(j).getNumber().equalsIgnoreCase(temp)) {
                        channelName = channelList.get(j).getName();
                        return channelList.get(j).getId();
                    }

                } else if (match == 2) {

                    if (channelName_temp.contains(temp) || channelList.get(j).getNumber().toUpperCase().contains(temp)) {
                        channelName = channelList.get(j).getName();
                        return channelList.get(j).getId();
                    }
                }

            }

            // The exact pass ends after the full key.
            if (match == 1) {
                return null;
            }

        }
        return null;
    }

    /**
     * Maps the framework's language name case-insensitively. Any other name, null included, falls
     * back to "en".
     */
    public void detectLanguage() {
        String languageName = ItvFramework.getLanguageName();

        if ("chinese".equalsIgnoreCase(languageName)) {
            this.language = "zh";
        } else if ("thailand".equalsIgnoreCase(languageName)) {
            this.language = "th";
        } else {
            this.language = "en";
        }

    }
}
