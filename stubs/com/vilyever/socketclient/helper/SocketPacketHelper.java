// Stand-in for vilyever SocketClient's SocketPacketHelper: the trailer that ends each received
// packet. Without one, every chunk read from the socket is a packet of its own.
package com.vilyever.socketclient.helper;

public class SocketPacketHelper {
    private volatile byte[] receiveTrailerData;

    public byte[] getReceiveTrailerData() {
        return receiveTrailerData;
    }

    public void setReceiveTrailerData(byte[] receiveTrailerData) {
        this.receiveTrailerData = receiveTrailerData;
    }
}
