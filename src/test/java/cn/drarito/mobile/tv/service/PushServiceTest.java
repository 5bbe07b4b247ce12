package cn.drarito.mobile.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import app.dialog.ConfirmDialog;
import app.launcher.data.AppPreferences;
import app.launcher.data.ConnectionType;
import app.launcher.data.MqttClient;
import app.launcher.data.PushRegistrar;
import app.launcher.data.SmartManager;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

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

    @Test
    public void aKickedMessageLogsTheUserOffAndSaysSoOnTheMainScreen() throws Exception {
        MainActivity main = phone.host.waitFor(MainActivity.class, 1000);
        phone.host.startServices(PushService.class);
        assertTrue("registered with the broker", phone.host.runUntil(() -> MqttClient.getInstance().isEnabled(), 10000));

        org.eclipse.paho.client.mqttv3.MqttClient server = new org.eclipse.paho.client.mqttv3.MqttClient(
                broker.uri(), "server", new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
        server.connect();
        String kicked = "{\"clientid\":\"*\",\"content\":{\"content\":\"" + AESCoder.encrypt("{\"ErrorCode\":\"2011\"}") + "\"}}";
        server.publish("ItvMqttToMobileUser" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID") + "_encrypt",
                new MqttMessage(kicked.getBytes(StandardCharsets.UTF_8)));
        server.disconnect();

        assertTrue("the kicked dialog shows", phone.host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof ConfirmDialog && dialog.isShowing();
        }, 10000));
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.error_kicked), dialog.contentView.getText().toString());
        assertEquals("", AppPreferences.getInstance(main).getString("user_name", null));
    }

    @Test
    public void aRegistrationThatThrowsWaitsBeforeItsNextTry() throws Exception {
        // An anonymous login leaves no password, so encrypting it throws on every try.
        ItvContext.setParm("cn.drarito.api.config.auth.USER_PWD", null);
        PushRegistrar.registered = false;
        ShadowLog.clear();
        Thread registering = new Thread(() -> new PushRegistrar(AppHost.app(), null).register());
        registering.start();
        Thread.sleep(500);
        PushRegistrar.stopped = true;
        registering.interrupt();
        registering.join(5000);
        assertEquals(1, ShadowLog.getLogsForTag(PushRegistrar.LOG_TAG).size());
    }
}
