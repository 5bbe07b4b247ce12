package app.websocket;

import app.server.HttpServer.SocketRequest;
import app.websocket.WebSocketFrame.CloseCode;

import fi.iki.elonen.NanoWSD;

import java.io.IOException;

/**
 * One WebSocket connection on NanoWSD. Every received frame goes to onFrameReceived first;
 * NanoWSD then hands text/binary frames to onMessage and pongs to onPong.
 */
public abstract class WebSocketClient extends NanoWSD.WebSocket {

    public WebSocketClient(SocketRequest request) {
        super(request.session);
    }

    @Override
    protected void onOpen() {
    }

    @Override
    protected void debugFrameReceived(NanoWSD.WebSocketFrame frame) {
        try {
            onFrameReceived(new WebSocketFrame(frame));
        } catch (IOException e) {
            onException(e);
        }
    }

    public void onFrameReceived(WebSocketFrame frame) throws IOException {
    }

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        onClose(code == null ? null : CloseCode.valueOf(code.name()), reason, initiatedByRemote);
    }

    public abstract void onClose(CloseCode code, String reason, boolean initiatedByRemote);

    @Override
    public abstract void onException(IOException exception);

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame frame) {
        onMessage(new WebSocketFrame(frame));
    }

    public abstract void onMessage(WebSocketFrame frame);

    @Override
    protected void onPong(NanoWSD.WebSocketFrame frame) {
        onPong(new WebSocketFrame(frame));
    }

    public abstract void onPong(WebSocketFrame frame);

    public synchronized void sendFrame(WebSocketFrame frame) throws IOException {
        super.sendFrame(frame);
    }

    public void close(CloseCode code, String reason) throws IOException {
        close(NanoWSD.WebSocketFrame.CloseCode.valueOf(code.name()), reason, false);
    }
}
