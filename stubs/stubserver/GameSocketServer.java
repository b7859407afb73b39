// Stand-in for a game's socket server: the game socket ("startGameSocket") and the common socket
// ("startCommonSocket") each talk to one of these, run on this machine by the start command and
// the tests. It is a plain TCP server on localhost with a thread per client. The app sends XML
// text (sendXmltoServer / sendXmltoCommonServer) and hands every packet it reads to the game, so
// for every chunk of text it reads the server writes one reply:
//   <ROOT><reply>the text received</reply></ROOT>
// dropClients() closes every client from the server side, so the app sees the connection drop
// (socketClose / commonSocketClose); broadcast(text) pushes a message to every client.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameSocketServer {
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;

    /** Listens on localhost; port 0 takes any free port (see getPort). */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = s;
        Thread t = new Thread(() -> acceptLoop(s), "GameSocketServer-accept-" + s.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** The bound port; -1 when not started. */
    public synchronized int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    public synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            server = null;
        }
        dropClients();
    }

    /** Closes every connected client from the server side; the server keeps listening. */
    public void dropClients() {
        for (Socket c : clients) {
            closeQuietly(c);
        }
        clients.clear();
    }

    /** Number of clients connected now. */
    public int getClientCount() {
        return clients.size();
    }

    /** Every chunk of text received so far, in order. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Sends text (UTF-8) to every connected client, as a message the server starts itself. */
    public void broadcast(String text) {
        for (Socket c : clients) {
            write(c, text);
        }
    }

    private void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                c.setTcpNoDelay(true);
                clients.add(c);
                Thread t = new Thread(() -> serve(c), "GameSocketServer-client-" + c.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(), or one failed accept
            }
        }
    }

    private void serve(Socket c) {
        // Keeps a multi-byte character split across two reads whole.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer bytes = ByteBuffer.allocate(16384);
        byte[] buffer = new byte[8192];
        try {
            InputStream in = c.getInputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                if (bytes.remaining() < n) {
                    ByteBuffer bigger = ByteBuffer.allocate(bytes.capacity() * 2 + n);
                    bytes.flip();
                    bigger.put(bytes);
                    bytes = bigger;
                }
                bytes.put(buffer, 0, n);
                bytes.flip();
                CharBuffer chars = CharBuffer.allocate(bytes.remaining() + 1);
                decoder.decode(bytes, chars, false);
                bytes.compact();
                chars.flip();
                if (chars.length() == 0) {
                    continue;
                }
                String text = chars.toString();
                received.add(text);
                write(c, "<ROOT><reply>" + text + "</reply></ROOT>");
            }
        } catch (IOException e) {
            // dropped or closed
        } finally {
            clients.remove(c);
            closeQuietly(c);
        }
    }

    private static void write(Socket c, String text) {
        try {
            synchronized (c) {
                OutputStream out = c.getOutputStream();
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            closeQuietly(c);
        }
    }

    private static void closeQuietly(Socket c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
