package app.websocket;

import fi.iki.elonen.NanoWSD;

/**
 * A NanoWSD frame with the frame type and close codes under this package's names.
 */
public class WebSocketFrame extends NanoWSD.WebSocketFrame {

    public enum FrameType {
        Continuation, Text, Binary, Close, Ping, Pong
    }

    public enum CloseCode {
        NormalClosure, GoingAway, ProtocolError, UnsupportedData, NoStatusRcvd, AbnormalClosure,
        InvalidFramePayloadData, PolicyViolation, MessageTooBig, MandatoryExt, InternalServerError,
        TLSHandshake
    }

    public WebSocketFrame(NanoWSD.WebSocketFrame frame) {
        super(frame);
    }

    public FrameType getFrameType() {
        return FrameType.valueOf(getOpCode().name());
    }

    public void unmask() {
        setUnmasked();
    }
}
