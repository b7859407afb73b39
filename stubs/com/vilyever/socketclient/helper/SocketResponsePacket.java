// Stand-in for vilyever SocketClient's SocketResponsePacket: one received packet (trailer
// stripped), as bytes or as text in the client's charset.
package com.vilyever.socketclient.helper;

import java.io.UnsupportedEncodingException;

public class SocketResponsePacket {
    private final byte[] data;
    private final String charsetName;

    public SocketResponsePacket(byte[] data, String charsetName) {
        this.data = data;
        this.charsetName = charsetName;
    }

    public byte[] getData() {
        return data;
    }

    public String getMessage() {
        try {
            return new String(data, charsetName);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }
}
