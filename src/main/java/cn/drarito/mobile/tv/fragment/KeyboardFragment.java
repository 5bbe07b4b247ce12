/*
 * Remote-keyboard page: typed text and the arrow, OK and back buttons are forwarded to the hosting
 * RemoteControlActivity through sendRemoteKey, using type 1 for key codes and 3 for text. All
 * buttons share one listener that switches on view id. The soft keyboard is forced open while the
 * view is built and hidden again before text is sent. The casts in the send helpers require the
 * host activity to be a RemoteControlActivity.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.model.RemoteKeyCodes;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;

public class KeyboardFragment extends Fragment {
    public EditText keyboardInput;

    public View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.remote_keyboard_send_btn) {
                // The decor view's window token is used to hide the soft keyboard; nothing is
                // hidden if the window has no decor view yet.
                View focus = getActivity().getWindow().peekDecorView();
                if (focus != null) {
                    InputMethodManager imr = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imr.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                // Empty input sends nothing; otherwise the text goes out as one message and the
                // field is cleared for the next entry.
                if (!TextUtils.isEmpty(keyboardInput.getText())) {
                    sendText(keyboardInput.getText().toString());
                    keyboardInput.setText("");
                }
            } else if (v.getId() == R.id.remote_keyboard_left_btn) {
                sendKeyCode(RemoteKeyCodes.KeyCode.KEY_LEFT);
            } else if (v.getId() == R.id.remote_keyboard_up_btn) {
                sendKeyCode(RemoteKeyCodes.KeyCode.KEY_UP);
            } else if (v.getId() == R.id.remote_keyboard_right_btn) {
                sendKeyCode(RemoteKeyCodes.KeyCode.KEY_RIGHT);
            } else if (v.getId() == R.id.remote_keyboard_ok_btn) {
                sendKeyCode(RemoteKeyCodes.KeyCode.KEY_OK);
            } else if (v.getId() == R.id.remote_keyboard_down_btn) {
                sendKeyCode(RemoteKeyCodes.KeyCode.KEY_DOWN);
            } else if (v.getId() == R.id.remote_keyboard_back_btn) {
                sendKeyCode(RemoteKeyCodes.KeyCode.KEY_BACK);
            }
        }
    };

    /**
     * Key codes are sent as their decimal string form, tagged with type 1.
     */
    private void sendKeyCode(int keyCode) {
        RemoteControlActivity activity = (RemoteControlActivity) getActivity();
        activity.sendRemoteKey(1, String.valueOf(keyCode));
    }

    private void sendText(String text) {
        RemoteControlActivity activity = (RemoteControlActivity) getActivity();
        activity.sendRemoteKey(3, text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_keyboard, container, false);
        keyboardInput = (EditText) root.findViewById(R.id.remote_keyboard_send_etxt);
        // The input is focused and the soft keyboard forced open so the user can type at once;
        // toggleSoftInput is called in addition to showSoftInput.
        keyboardInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(keyboardInput, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);

        root.findViewById(R.id.remote_keyboard_send_btn).setOnClickListener(buttonListener);
        root.findViewById(R.id.remote_keyboard_left_btn).setOnClickListener(buttonListener);
        root.findViewById(R.id.remote_keyboard_up_btn).setOnClickListener(buttonListener);
        root.findViewById(R.id.remote_keyboard_right_btn).setOnClickListener(buttonListener);
        root.findViewById(R.id.remote_keyboard_ok_btn).setOnClickListener(buttonListener);
        root.findViewById(R.id.remote_keyboard_down_btn).setOnClickListener(buttonListener);
        root.findViewById(R.id.remote_keyboard_back_btn).setOnClickListener(buttonListener);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
