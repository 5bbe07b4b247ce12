package app.smart.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's half of the box protocol on a plain socket: framing both ways, a lost link, a box that isn't there. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final List<JSONObject> messages = new ArrayList<>();
    private Connection found;
    private boolean lost;
    private Exception error;
    private final Listener recorder = new Listener.ListenerAdapter() {
        @Override
        public void onMessage(JSONObject json) {
            messages.add(json);
        }

        @Override
        public void onDeviceFound(Connection device) {
            found = device;
        }

        @Override
        public void onDeviceLost(Connection device) {
            lost = true;
        }

        @Override
        public void onError(Exception exception) {
            error = exception;
        }
    };
    private ServerSocket box;

    @Before
    public void setUp() throws Exception {
        SmartApi.addListener(recorder);
        box = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        SmartApi.disconnect();
        SmartApi.removeListener(recorder);
        box.close();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ServerInfo at(int port) {
        ServerInfo server = new ServerInfo();
        server.host = "127.0.0.1";
        server.port = port;
        return server;
    }

    private static byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[4 + body.length];
        System.arraycopy(PacketUtils.intToBytes(body.length), 0, frame, 0, 4);
        System.arraycopy(body, 0, frame, 4, body.length);
        return frame;
    }

    @Test
    public void framesArriveWholeHoweverTheStreamSplitsThemAndTheBoxLeavingIsSeen() throws Exception {
        SmartApi.registerServer(at(box.getLocalPort()));
        Socket stb = box.accept();
        until(() -> found != null);

        SmartApi.sendMessage(new JSONObject().put("a", "pause"));
        DataInputStream in = new DataInputStream(stb.getInputStream());
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        JSONObject sent = new JSONObject(new String(body, StandardCharsets.UTF_8));
        assertEquals("pause", sent.getString("a"));
        assertEquals("1.0", sent.getString("v"));

        byte[] first = frame("{\"status\":1,\"position\":5000,\"duration\":60000}");
        byte[] second = frame("{\"vol\":40}");
        OutputStream out = stb.getOutputStream();
        out.write(first, 0, 2);
        out.flush();
        Thread.sleep(100);
        out.write(first, 2, 10);
        out.flush();
        Thread.sleep(100);
        byte[] rest = new byte[first.length - 12 + second.length];
        System.arraycopy(first, 12, rest, 0, first.length - 12);
        System.arraycopy(second, 0, rest, first.length - 12, second.length);
        out.write(rest);
        out.flush();
        until(() -> messages.size() == 2);
        assertEquals(5000, messages.get(0).getInt("position"));
        assertEquals(40, messages.get(1).getInt("vol"));

        stb.close();
        until(() -> lost);
    }

    @Test
    public void aBoxThatIsNotListeningIsReportedAsAnError() throws Exception {
        int port = box.getLocalPort();
        box.close();
        SmartApi.registerServer(at(port));
        until(() -> error != null);
        assertNotNull(error);
        assertTrue(found == null);
    }
}
