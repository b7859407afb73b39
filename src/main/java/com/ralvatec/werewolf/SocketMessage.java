package com.ralvatec.werewolf;

/**
 * One message on the download (MINA) socket. ByteArrayDecoder fills in the frame's type byte and
 * its body; on the way out ByteArrayEncoder writes only the body, so sendMessageMina puts a whole
 * frame (built by OSSConst.build*Message) in it.
 */
public class SocketMessage {
    private byte type;
    private byte[] body;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "SocketMessage{type=" + type + ", bodyLength=" + (body == null ? 0 : body.length) + "}";
    }
}
