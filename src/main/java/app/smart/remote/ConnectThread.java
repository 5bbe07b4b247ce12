/*
 * Opens one outgoing TCP connection to a discovered server on its own thread. run copies the
 * ServerInfo into a new Connection, opens a blocking Socket, wraps it in a fresh ApiChannel with a
 * ReadThread, and installs that channel via SmartApi.setTransport. Success reaches listeners as
 * onDeviceFound and failure as onError, both posted to the main looper.
 */
package app.smart.remote;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.Socket;

public class ConnectThread extends Thread {

    /**
     * Posting through a main-looper Handler keeps listener callbacks on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public ServerInfo serverInfo = null;
    public Exception error = null;
    public Connection connection = null;

    public ConnectThread(ServerInfo serverInfo) {
        super();
        this.serverInfo = serverInfo;
    }

    @Override
    public void run() {
        try {
            connection = new Connection();
            connection.setId(serverInfo.getMcid());
            String ip = serverInfo.getHost();
            int port = serverInfo.getPort();
            // The server's status value is stored as the connection's local port.
            connection.setLocalPort(serverInfo.getStatus());

            // 建立Socket(可检测连接)
            connection.setIp(ip);
            connection.setPort(port);
            InetAddress address = InetAddress.getByName(ip);
            // The Socket constructor blocks until it connects or fails, which is why this work
            // runs on its own thread.
            connection.setSocket(new Socket(address, port));
            ApiChannel channel = new ApiChannel();
            channel.connection = connection;
            new ReadThread(channel, connection).start();
            // The reader is started before the channel is installed, so incoming messages can
            // already flow to dispatchMessage.
            SmartApi.setTransport(channel);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(Listener listener : SmartApi.getListeners()) {
                        try {
                            listener.onDeviceFound(connection);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        } catch (Exception e) {
            // close returns at once when no socket was set, so a refused connect reports only
            // onError and no onDeviceLost.
            connection.close();
            error = e;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(Listener listener : SmartApi.getListeners()) {
                        try {
                            listener.onError(error);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }
}
