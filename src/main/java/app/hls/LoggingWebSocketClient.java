/*
 * WebSocket client that prints frames when debug is set. It logs each received text frame through
 * Logger2 and hands the text to a TextListener before the base class processes the frame.
 * onMessage echoes frames back, and sendFrame is synchronized so frames from different threads go
 * out one at a time.
 */
package app.hls;

import app.server.HttpServer.SocketRequest;
import app.server.Logger2;
import app.websocket.WebSocketClient;
import app.websocket.WebSocketFrame;
import app.websocket.WebSocketFrame.CloseCode;
import app.websocket.WebSocketFrame.FrameType;

import java.io.IOException;

public class LoggingWebSocketClient extends WebSocketClient {
    public final boolean debug;
    public TextListener listener;

    public LoggingWebSocketClient(SocketRequest request, boolean debug) {
        super(request);
        this.debug = debug;
    }

    @Override
    public void onFrameReceived(WebSocketFrame frame) throws IOException {
        if (debug) System.out.println("R " + frame);
        // Only text frames are logged and dispatched, but every frame still goes to the base
        // handler afterwards.
        if (frame.getFrameType() == FrameType.Text) {
            String message = frame.getTextPayload();
            Logger2.verbose("m3u8", message);
            dispatchText(message);
        }
        super.onFrameReceived(frame);
    }

    @Override
    public void onClose(CloseCode closeCode, String reason, boolean closedByRemote) {
        if (debug)
            System.out.println("C [" + (closedByRemote ? "Remote" : "Self") + "] " + (closeCode == null ? "UnknownCloseCode[" + closeCode + "]" : closeCode) + (reason != null && !reason.isEmpty() ? ": " + reason : ""));
    }

    @Override
    public void onException(IOException exception) {
        exception.printStackTrace();
    }

    @Override
    public void onMessage(WebSocketFrame frame) {
        // Unmasks the received frame and sends it back; a send failure is rethrown unchecked
        // because this method declares no IOException.
        try {
            frame.unmask();
            sendFrame(frame);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onPong(WebSocketFrame frame) {
        if (debug) System.out.println("P " + frame);
    }

    @Override
    public synchronized void sendFrame(WebSocketFrame frame) throws IOException {
        if (debug) System.out.println("S " + frame);
        super.sendFrame(frame);
    }


    public void dispatchText(String message) {
        if (listener != null) {
            listener.onText(message);
        }
    }

    public void setOnReceivedListener(TextListener listener) {
        this.listener = listener;
    }

    public static interface TextListener {
        public void onText(String message);
    }
}
