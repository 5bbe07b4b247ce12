/*
 * The MQTT broker of the push tests: Moquette embedded, on a free port of 127.0.0.1, anonymous,
 * in memory, with its telemetry off (nothing leaves the machine).
 */
package stubs.box;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

public class Broker {
    public final int port;
    private final Server server = new Server();

    public Broker() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(config));
    }

    /** The broker's address, as MQTT_HOST_URL gives it. */
    public String uri() {
        return "tcp://127.0.0.1:" + port;
    }

    public void stop() {
        server.stopServer();
    }
}
