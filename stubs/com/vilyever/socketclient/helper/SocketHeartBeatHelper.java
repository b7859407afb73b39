// Stand-in for vilyever SocketClient's SocketHeartBeatHelper: the bytes a connected client sends
// every interval (ms). Nothing is sent while no data or no positive interval is set.
package com.vilyever.socketclient.helper;

public class SocketHeartBeatHelper {
    private volatile byte[] sendData;
    private volatile long heartBeatInterval;

    public byte[] getSendData() {
        return sendData;
    }

    public void setSendData(byte[] sendData) {
        this.sendData = sendData;
    }

    public long getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(long heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }
}
