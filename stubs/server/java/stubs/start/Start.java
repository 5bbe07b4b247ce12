/*
 * The start: brings up the stand-ins on 127.0.0.1 (the back end, an MQTT broker, and the set-top
 * box as its own process), points the app at them through its own preferences and config, creates
 * the real Application and launches the launcher activity under Robolectric, then plays the host
 * until the main screen has loaded and the network has come up, printing Android's log. Run it with
 * the README's start command; -Dstart.user, -Dstart.password, -Dstart.port and -Dstart.seconds
 * change its defaults.
 */
package stubs.start;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.backend.BackendServer;
import stubs.box.Broker;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The Paho jar that the box's MQTT client runs on, as the build resolved it. */
    private static String pahoJar() {
        String url = ClassLoader.getSystemResource("org/eclipse/paho/client/mqttv3/MqttClient.class").toString();
        return url.substring("jar:file:".length(), url.indexOf("!/"));
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String user = System.getProperty("start.user", "alice");
        String password = System.getProperty("start.password", "alice123");
        AppHost host = new AppHost(Integer.getInteger("start.port", 18080)).savedUser(user, password);
        Broker broker = new Broker();
        BackendServer server = host.server;
        server.mqtt = broker.uri();
        Process box = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", pahoJar(),
                "stubs/server/java/stubs/box/Box.java", "--port", "45300", "--user", user, "--password", password,
                "--login-server", server.host(), "--mqtt", broker.uri())
                .inheritIO().start();
        System.out.println("== back end stand-in on " + server.host() + ", MQTT broker on " + broker.uri()
                + ", set-top box on 127.0.0.1:45300");
        try {
            host.launch(SplashActivity.class);
            MainActivity main = host.waitFor(MainActivity.class, 60000);
            // The network comes up, as Android tells the receivers that the main screen registered.
            ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
            // The services that the app starts run too: push (MQTT) and the update check.
            host.runUntil(() -> {
                host.startServices(cn.drarito.mobile.tv.service.PushService.class);
                host.startServices(cn.drarito.update.core.backstage.UpdateService.class);
                return false;
            }, Long.getLong("start.seconds", 10) * 1000);
            System.out.println("== the main screen is up: " + main.getClass().getName()
                    + "; requests served: " + server.log);
        } finally {
            host.stopServices();
            box.destroy();
            broker.stop();
            host.stop();
        }
    }
}
