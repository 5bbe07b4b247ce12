/*
 * Factory that keeps one LoggingWebSocketClient at a time and forwards each text it receives to a
 * single ReceivedListener.
 */
package app.hls;

import app.server.HttpServer.SocketRequest;
import app.websocket.WebSocketClient;
import app.websocket.WebSocketFactory;
import app.websocket.WebSocketFrame.CloseCode;

import java.io.IOException;

public class WebSocketSession extends WebSocketFactory {
    public LoggingWebSocketClient connection;

    @Override
    public WebSocketClient createWebSocket(SocketRequest httpRequest) {
        // A new request closes the previous connection with a normal-closure code before replacing
        // it, so only the latest client is held.
        if (connection != null) try {
            connection.close(CloseCode.NormalClosure, "被踢了"); // 踢除
        } catch (IOException e) {
            // the previous connection is replaced regardless
        }
        connection = new LoggingWebSocketClient(httpRequest, false);
        connection.setOnReceivedListener(new LoggingWebSocketClient.TextListener() {
            @Override
            public void onText(String message) {
                dispatchMessage(message);
            }
        });
        return connection;
    }

    public WebSocketSession(int timeout) {
        super(timeout);
    }

    /**
     * Receives text from whichever connection is current; setOnReceivedListener replaces it rather
     * than adding another.
     */
    public ReceivedListener listener;

    public void setOnReceivedListener(ReceivedListener listener) {
        this.listener = listener;
    }

    public void dispatchMessage(String message) {
        if (listener != null) {
            listener.onReceived(message);
        }
    }

    public static interface ReceivedListener {
        void onReceived(String message);
    }
}
