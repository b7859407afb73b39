// Stand-in for vilyever SocketClient: a real TCP client. connect() opens a java.net.Socket on its
// own thread; a reader thread splits what arrives into packets (on the receive trailer, which is
// stripped, or one packet per read without a trailer); a sender thread writes sendData's bytes;
// a heartbeat thread queues the heartbeat data every interval. Delegates hear onConnected,
// onDisconnected and onResponse on the Android main thread.
package com.vilyever.socketclient;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vilyever.socketclient.helper.SocketClientAddress;
import com.vilyever.socketclient.helper.SocketClientDelegate;
import com.vilyever.socketclient.helper.SocketHeartBeatHelper;
import com.vilyever.socketclient.helper.SocketPacketHelper;
import com.vilyever.socketclient.helper.SocketResponsePacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SocketClient {
    private static final String TAG = "SocketClient";
    /** Pause before a new attempt when the previous attempt could not connect. */
    private static final long RETRY_PAUSE_MS = 1000;

    /** The default toString (the constant's name) is what callers compare against. */
    public enum State {
        Disconnected, Connecting, Connected
    }

    private final SocketClientAddress address = new SocketClientAddress();
    private final SocketHeartBeatHelper heartBeatHelper = new SocketHeartBeatHelper();
    private final SocketPacketHelper socketPacketHelper = new SocketPacketHelper();
    private final CopyOnWriteArrayList<SocketClientDelegate> delegates = new CopyOnWriteArrayList<>();
    private volatile String charsetName = "UTF-8";
    private volatile State state = State.Disconnected;
    private Connection connection; // guarded by this
    private int failedAttempts; // guarded by this

    public SocketClientAddress getAddress() {
        return address;
    }

    public SocketHeartBeatHelper getHeartBeatHelper() {
        return heartBeatHelper;
    }

    public SocketPacketHelper getSocketPacketHelper() {
        return socketPacketHelper;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public State getState() {
        return state;
    }

    public boolean isConnected() {
        return state == State.Connected;
    }

    public void registerSocketClientDelegate(SocketClientDelegate delegate) {
        if (delegate != null && !delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    public void removeSocketClientDelegate(SocketClientDelegate delegate) {
        delegates.remove(delegate);
    }

    /** Starts connecting unless already connecting or connected; returns at once. */
    public synchronized void connect() {
        if (state != State.Disconnected) {
            return;
        }
        state = State.Connecting;
        connection = new Connection(address.getRemoteIP(), address.getRemotePort(),
                address.getConnectionTimeout(), failedAttempts > 0 ? RETRY_PAUSE_MS : 0);
        connection.start();
    }

    /** Closes the connection (or the attempt); the delegates then hear onDisconnected. */
    public void disconnect() {
        Connection c;
        synchronized (this) {
            c = connection;
        }
        if (c != null) {
            c.close();
        }
    }

    /** Queues the bytes for the sender thread; dropped unless connected. */
    public void sendData(byte[] data) {
        Connection c;
        synchronized (this) {
            c = state == State.Connected ? connection : null;
        }
        if (c != null && data != null) {
            c.outgoing.offer(data);
        }
    }

    private void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void postConnected() {
        postToMain(() -> {
            for (SocketClientDelegate d : delegates) {
                d.onConnected(this);
            }
        });
    }

    private void postDisconnected() {
        postToMain(() -> {
            for (SocketClientDelegate d : delegates) {
                d.onDisconnected(this);
            }
        });
    }

    private void postResponse(SocketResponsePacket packet) {
        postToMain(() -> {
            for (SocketClientDelegate d : delegates) {
                d.onResponse(this, packet);
            }
        });
    }

    /** One connection attempt and, once connected, its reader, sender and heartbeat threads. */
    private class Connection {
        final String host;
        final int port;
        final int timeout;
        final long pauseBefore;
        final Socket socket = new Socket();
        final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
        final AtomicBoolean closed = new AtomicBoolean();
        final CountDownLatch closedLatch = new CountDownLatch(1);
        volatile Thread readerThread;
        volatile Thread senderThread;
        volatile Thread heartBeatThread;
        byte[] pending = new byte[8192];
        int pendingLength;

        Connection(String host, int port, int timeout, long pauseBefore) {
            this.host = host;
            this.port = port;
            this.timeout = timeout;
            this.pauseBefore = pauseBefore;
        }

        void start() {
            readerThread = daemon(this::run, "SocketClient-" + host + ":" + port);
            readerThread.start();
        }

        private Thread daemon(Runnable r, String name) {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }

        private void run() {
            try {
                if (pauseBefore > 0 && closedLatch.await(pauseBefore, TimeUnit.MILLISECONDS)) {
                    return;
                }
                if (host == null || host.isEmpty()) {
                    throw new IOException("no remote address");
                }
                socket.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
                socket.setTcpNoDelay(true);
            } catch (Exception e) {
                if (!closed.get()) {
                    Log.w(TAG, "connect to " + host + ":" + port + " failed: " + e);
                }
                synchronized (SocketClient.this) {
                    if (connection == this) {
                        failedAttempts++;
                    }
                }
                close();
                return;
            }
            synchronized (SocketClient.this) {
                if (closed.get()) {
                    return;
                }
                state = State.Connected;
                failedAttempts = 0;
                postConnected();
            }
            senderThread = daemon(this::sendLoop, "SocketClient-send-" + host + ":" + port);
            senderThread.start();
            heartBeatThread = daemon(this::heartBeatLoop, "SocketClient-heartbeat-" + host + ":" + port);
            heartBeatThread.start();
            readLoop();
        }

        private void readLoop() {
            byte[] buffer = new byte[8192];
            try {
                InputStream in = socket.getInputStream();
                while (!closed.get()) {
                    int n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    if (n > 0) {
                        received(buffer, n);
                    }
                }
            } catch (IOException e) {
                if (!closed.get()) {
                    Log.w(TAG, "read from " + host + ":" + port + " failed: " + e);
                }
            }
            close();
        }

        private void received(byte[] buffer, int n) {
            byte[] trailer = socketPacketHelper.getReceiveTrailerData();
            if (trailer == null || trailer.length == 0) {
                deliver(Arrays.copyOf(buffer, n));
                return;
            }
            if (pendingLength + n > pending.length) {
                pending = Arrays.copyOf(pending, Math.max(pending.length * 2, pendingLength + n));
            }
            System.arraycopy(buffer, 0, pending, pendingLength, n);
            int oldLength = pendingLength;
            pendingLength += n;
            int start = 0;
            int searchFrom = Math.max(0, oldLength - trailer.length + 1);
            int at;
            while ((at = indexOf(pending, searchFrom, pendingLength, trailer)) >= 0) {
                deliver(Arrays.copyOfRange(pending, start, at));
                start = at + trailer.length;
                searchFrom = start;
            }
            if (start > 0) {
                System.arraycopy(pending, start, pending, 0, pendingLength - start);
                pendingLength -= start;
            }
        }

        private void deliver(byte[] data) {
            if (!closed.get()) {
                postResponse(new SocketResponsePacket(data, charsetName));
            }
        }

        private void sendLoop() {
            try {
                OutputStream out = socket.getOutputStream();
                while (!closed.get()) {
                    byte[] data = outgoing.take();
                    out.write(data);
                    out.flush();
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                if (!closed.get()) {
                    Log.w(TAG, "write to " + host + ":" + port + " failed: " + e);
                }
            }
            close();
        }

        private void heartBeatLoop() {
            try {
                while (!closed.get()) {
                    long interval = heartBeatHelper.getHeartBeatInterval();
                    if (closedLatch.await(interval > 0 ? interval : 1000, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                    byte[] data = heartBeatHelper.getSendData();
                    if (interval > 0 && data != null && data.length > 0) {
                        outgoing.offer(data);
                    }
                }
            } catch (InterruptedException e) {
                // closing
            }
        }

        /** Ends this connection once; the client becomes Disconnected and reports it. */
        void close() {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            closedLatch.countDown();
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            if (senderThread != null) {
                senderThread.interrupt();
            }
            synchronized (SocketClient.this) {
                if (connection == this) {
                    connection = null;
                    state = State.Disconnected;
                }
                postDisconnected();
            }
        }
    }

    private static int indexOf(byte[] data, int from, int to, byte[] pattern) {
        outer:
        for (int i = from; i <= to - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
