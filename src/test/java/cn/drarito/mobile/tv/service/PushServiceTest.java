package cn.drarito.mobile.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import app.launcher.data.ConnectionType;
import app.launcher.data.MqttClient;
import app.launcher.data.SmartManager;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.box.Broker;
import stubs.box.Phone;
import stubs.host.AppHost;

/** MQTT push against a loopback broker: the box on another network answers over MQTT, and its answer brings the TCP link. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private Broker broker;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        broker = new Broker();
        phone = new Phone("alice", "alice123", "alice123", false);
        phone.box.mqtt(broker.uri());
        phone.host.server.mqtt = broker.uri();
        phone.login();
        phone.networkUp();
    }

    @After
    public void tearDown() {
        phone.stop();
        broker.stop();
    }

    @Test
    public void theBoxsMqttReplyConnectsThePhoneAndLaterRepliesAcknowledge() {
        phone.host.startServices(PushService.class);
        assertTrue("registered with the broker", phone.host.runUntil(() -> MqttClient.getInstance().isEnabled(), 10000));

        RemoteControlActivity remote = phone.host.start(new Intent(AppHost.app(), RemoteControlActivity.class));
        assertTrue("connected over TCP after the box's stb_info",
                phone.host.runUntil(() -> SmartManager.getInstance().isConnected(), 10000));
        assertTrue(phone.box.mqtt.get(0).contains("\"a\":\"stb_info\""));
        remote.findViewById(R.id.remote_ok_btn).performClick();
        phone.frame("\"type\":\"remote.remote\"", "\"key\":\"23\"");

        phone.box.dropPhone();
        assertTrue(phone.host.runUntil(() -> !SmartManager.getInstance().isConnected(), 5000));
        remote.findViewById(R.id.remote_control_choose_more).performClick();
        assertTrue("a second reply is an acknowledgement: remote control goes over MQTT",
                phone.host.runUntil(() -> SmartManager.getInstance().getState() == ConnectionType.MQTT, 5000));
        assertEquals(remote.getString(R.string.remote_control_connected),
                ((TextView) remote.findViewById(R.id.remote_control_choose_more)).getText().toString());
    }
}
