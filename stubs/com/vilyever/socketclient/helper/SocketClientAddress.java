// Stand-in for vilyever SocketClient's SocketClientAddress: where a SocketClient connects to and
// how long it waits for the connection.
package com.vilyever.socketclient.helper;

public class SocketClientAddress {
    private volatile String remoteIP;
    private volatile int remotePort;
    private volatile int connectionTimeout = 15 * 1000;

    public String getRemoteIP() {
        return remoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }
}
