/*
 * Turns taps on on-screen remote buttons into commands sent through the hosting
 * RemoteControlActivity. One shared click listener maps each button id to a RemoteKeyCodes key
 * code, or to the text command "epg". The static sendKey and sendCommand forward to private
 * helpers that call sendRemoteKey with type 1 for key codes and type 2 for text. The power key is
 * sent only after a confirmation dialog, and the power button is shown only when AppConfig allows
 * remote shutdown. onCreateView wires every button, may embed a VoiceFragment, and requests the
 * channel list; the channel callbacks here do nothing.
 */
package cn.drarito.mobile.tv.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.config.AppConfig;
import app.launcher.data.ChannelListManager;
import app.dialog.ConfirmDialog;
import app.model.RemoteKeyCodes;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;

import java.util.List;

/**
 * 遥控器Fragment
 * */
public class RemoteFragment extends Fragment implements  ChannelListManager.ChannelListCallback{

    public Handler handler = new Handler();

    /**
     * 点击事件监听器
     * */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        // Compares the view id with each button id in order and sends at most one command per tap;
        // an id with no branch sends nothing. RemoteFragment.this is passed because this code runs
        // inside an anonymous class.
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.remote_home_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.HOME);
            }
            else if(v.getId() == R.id.remote_up_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.UP);
            }
            else if(v.getId() == R.id.remote_power_btn){
                // The power key is not sent on tap. This listener sends it only from onConfirm,
                // and both outcomes cancel the dialog.
                ConfirmDialog.ButtonListener l = new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        dialog.cancel();
                    }

                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        // The key is sent before the dialog is cancelled, so cancelling does not
                        // stop the send.
                        sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.POWER);
                        dialog.cancel();
                    }
                };
                // Both the dialog and its text use getActivity(), so the fragment must still be
                // attached when the power button is tapped.
                ConfirmDialog dialog = new ConfirmDialog(getActivity(),l);
                dialog.setContentText(getActivity().getString(R.string.remote_control_power_tip_txt));
                dialog.show();
            }
            else if(v.getId() == R.id.remote_left_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.LEFT);
            }
            else if(v.getId() == R.id.remote_ok_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.OK);
            }
            else if(v.getId() == R.id.remote_right_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.RIGHT);
            }
            else if(v.getId() == R.id.remote_down_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.DOWN);
            }
            else if(v.getId() == R.id.remote_volup_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.VOL_UP);
            }
            else if(v.getId() == R.id.remote_back_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.BACK);
            }
            else if(v.getId() == R.id.remote_channelup_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.CHANNEL_UP);
            }
            else if(v.getId() == R.id.remote_epg_btn){
                // EPG goes out as the text "epg" rather than a key code, so the helper sends it
                // with type 2 instead of 1.
                sendCommand(RemoteFragment.this, "epg");
            }
            else if(v.getId() == R.id.remote_voldown_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.VOL_DOWN);
            }
            else if(v.getId() == R.id.remote_menu_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.MENU);
            }
            else if(v.getId() == R.id.remote_channeldown_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.CHANNEL_DOWN);
            }
            else if(v.getId() == R.id.remote_num1_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_1);
            }
            else if(v.getId() == R.id.remote_num2_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_2);
            }
            else if(v.getId() == R.id.remote_num3_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_3);
            }
            else if(v.getId() == R.id.remote_num4_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_4);
            }
            else if(v.getId() == R.id.remote_num5_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_5);
            }
            else if(v.getId() == R.id.remote_num6_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_6);
            }
            else if(v.getId() == R.id.remote_num7_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_7);
            }
            else if(v.getId() == R.id.remote_num8_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_8);
            }
            else if(v.getId() == R.id.remote_num9_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_9);
            }
            else if(v.getId() == R.id.remote_numdot_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_DOT);
            }
            else if(v.getId() == R.id.remote_num0_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_0);
            }
            else if(v.getId() == R.id.remote_numdel_btn){
                sendKey(RemoteFragment.this, RemoteKeyCodes.KeyCode.NUM_DEL);
            }
        }
    };

    /**
     * 发送一条按键指令给主机端
     * */
    public static void sendKey(RemoteFragment remoteFragment, int keycode){
        // Static entry point that forwards to the instance helper. The helper casts getActivity()
        // to RemoteControlActivity. If the fragment is detached, the call on null throws a
        // NullPointerException. If the host is a different activity, the cast throws a
        // ClassCastException. The key code reaches the activity as its decimal string, for example
        // 3 becomes "3", with type 1.
        remoteFragment.sendKeyCode(keycode);
    }

    /**
     * 发送一条文本指令给主机端
     * */
    public static void sendCommand(RemoteFragment remoteFragment, String cmd){
        // Forwards to the text helper, which sends type 2. Because the helper wraps cmd in
        // String.valueOf, a null cmd reaches the activity as the text "null".
        remoteFragment.sendCommandText(cmd);
    }

    /**
     * 发送一个键代码给界面主机端
     * */
    private void sendKeyCode(int code){
        ((RemoteControlActivity)getActivity()).sendRemoteKey(1,String.valueOf(code));
    }

    /**
     * 发送一条文本指令代码给界面主机端
     * */
    private void sendCommandText(String cmd){
        ((RemoteControlActivity)getActivity()).sendRemoteKey(2,String.valueOf(cmd));
    }

    public RemoteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 显示语音识别Fragment
     * */
    private void showVoiceFragment(Fragment fragment){
        // Uses the child fragment manager, so the voice fragment is tied to this fragment's
        // lifecycle, not the activity's.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever fragment the container already holds, so repeated calls leave
        // only the newest one.
        ft.replace(R.id.remote_voice_fragmenet,fragment);
        // commit only schedules the transaction, so the voice fragment is added after onCreateView
        // returns, not at this line.
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot returns the inflated layout without adding it to
        // container; the fragment framework attaches it later.
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_remote, container, false);
        // All 26 buttons share buttonClickListener. A new button needs both a line here and a
        // matching branch in its onClick, or taps on it send nothing.
        contentView.findViewById(R.id.remote_home_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_up_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_power_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_left_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_ok_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_right_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_down_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_volup_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_back_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_channelup_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_epg_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_voldown_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_menu_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_channeldown_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_num1_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_num2_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_num3_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_num4_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_num5_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_num6_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_num7_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_num8_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_num9_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_numdot_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_num0_btn).setOnClickListener(buttonClickListener);
        contentView.findViewById(R.id.remote_numdel_btn).setOnClickListener(buttonClickListener);
        // The voice panel is shown and filled only when remote control is not prohibited and
        // newRemoteControl is set. Otherwise the container keeps its layout's default visibility.
        if(!AppConfig.remoteControlProhibited && AppConfig.newRemoteControl){
            contentView.findViewById(R.id.remote_voice_fragmenet).setVisibility(View.VISIBLE);
            // Fragment.instantiate builds VoiceFragment from its class name through its public
            // no-argument constructor.
            Fragment f = Fragment.instantiate(getActivity(), VoiceFragment.class.getName());
            showVoiceFragment(f);
        }
        // The power button follows AppConfig.remoteShutdownEnabled. When it is GONE, the power confirmation
        // path cannot be reached.
        if (AppConfig.remoteShutdownEnabled) {
            contentView.findViewById(R.id.remote_power_btn).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.remote_power_btn).setVisibility(View.GONE);
        }
        ChannelListManager.getInstance().requestChannels(null);
        return contentView;
    }

    @Override
    public void onChannelsLoaded(List<VedioDetailInfo> channels) {

    }

    @Override
    public void failure(Throwable cause) {

    }
}
