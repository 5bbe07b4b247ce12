package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.dialog.NetworkDisconnectDialog;
import app.launcher.data.SmartManager;

import cn.drarito.mobile.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.box.Phone;
import stubs.host.AppHost;

/** The remote control against the set-top box stand-in: finding the box, connecting, and each tab's commands. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone("alice", "alice123");
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void findsTheBoxAndConnectsFromTheList() {
        phone.discover();
        assertEquals("alice", SmartManager.getInstance().getDeviceList().get(0).getLabel());
        RemoteControlActivity remote = phone.connect();
        assertTrue(SmartManager.getInstance().isConnected());
        assertEquals(remote.getString(R.string.remote_control_connected),
                ((TextView) remote.findViewById(R.id.remote_control_choose_more)).getText().toString());
    }

    @Test
    public void aBoxWithTheUsersOwnPasswordIsConnectedOnceFound() throws Exception {
        phone.stop();
        phone = new Phone("alice", "alice123", "alice123", true);
        phone.login();
        phone.discover();
        assertTrue(phone.host.runUntil(() -> SmartManager.getInstance().isConnected(), 5000));
    }

    @Test
    public void eachTabSendsItsCommandFrame() {
        phone.discover();
        RemoteControlActivity remote = phone.connect();

        remote.findViewById(R.id.remote_up_btn).performClick();
        phone.frame("\"type\":\"remote.remote\"", "\"key\":\"19\"");

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.setProperty("baidu.speech.heard", "CCTV1");
        View mic = remote.findViewById(R.id.smart_voice_btn);
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        phone.frame("\"a\":\"voice\"", "\"txt\":\"voice_begin\"");
        phone.frame("\"a\":\"voice\"", "\"txt\":\"CCTV1\"");

        ((RadioGroup) remote.findViewById(R.id.remoteControl_navigationBar_radioGroup)).check(R.id.remoteControl_mouse_radioBtn);
        phone.host.step();
        View pad = remote.findViewById(R.id.remote_control_content_frame);
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 90));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 90));
        phone.frame("\"type\":\"remote.mouse\"", "\"x\":\"30\"", "\"y\":\"-10\"");

        ((RadioGroup) remote.findViewById(R.id.remoteControl_navigationBar_radioGroup)).check(R.id.remoteControl_jianpan_radioBtn);
        phone.host.step();
        ((EditText) remote.findViewById(R.id.remote_keyboard_send_etxt)).setText("hello box");
        remote.findViewById(R.id.remote_keyboard_send_btn).performClick();
        phone.frame("\"a\":\"push_txt_remote\"", "\"txt\":\"hello box\"");
    }

    @Test
    public void theVoiceTabSwitchesTheBoxToTheChannelItHears() {
        phone.discover();
        RemoteControlActivity remote = phone.connect();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.setProperty("baidu.speech.heard", "news 24");
        ((RadioGroup) remote.findViewById(R.id.remoteControl_navigationBar_radioGroup)).check(R.id.remoteControl_voice_radioBtn);
        assertTrue(phone.host.runUntil(() -> phone.host.server.log.contains("api/AllChannelList"), 5000));
        phone.host.step();
        View mic = remote.findViewById(R.id.imageBtn);
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        phone.frame("\"a\":\"play\"", "\"content_id\":\"ch000001\"", "\"start_time\":\"0\"");
    }

    @Test
    public void losingTheBoxShowsOnTheRemote() {
        phone.discover();
        RemoteControlActivity remote = phone.connect();
        phone.box.dropPhone();
        assertTrue(phone.host.runUntil(() -> !SmartManager.getInstance().isConnected(), 5000));
        assertEquals(remote.getString(R.string.remote_control_choose_more),
                ((TextView) remote.findViewById(R.id.remote_control_choose_more)).getText().toString());
    }

    @Test
    public void withNoBoxFoundAKeyAsksToConnectOne() {
        phone.box.stop();
        phone.networkUp();
        RemoteControlActivity remote = phone.host.start(new Intent(AppHost.app(), RemoteControlActivity.class));
        remote.findViewById(R.id.remote_up_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NetworkDisconnectDialog);
        assertTrue(phone.box.frames.isEmpty());
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
