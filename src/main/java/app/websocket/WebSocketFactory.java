package app.websocket;

import app.server.HttpServer.SocketRequest;

import fi.iki.elonen.NanoWSD;

/**
 * WebSocket server on NanoWSD: every handshake on its port gets the client that
 * createWebSocket returns.
 */
public abstract class WebSocketFactory extends NanoWSD {

    public WebSocketFactory(int port) {
        super(port);
    }

    public abstract WebSocketClient createWebSocket(SocketRequest request);

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return createWebSocket(new SocketRequest(handshake, null));
    }
}
