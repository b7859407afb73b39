// Stand-in for the chat media file server (the upload and download sockets of
// "startUploadAndDownloadSocket"), run on this machine by the start command and the tests. It
// speaks the frame protocol of com.ralvatec.werewolf.OSSConst on two localhost ports:
//   upload port:   get sync key -> SERVER_SEND_SYNCKEY; request to send a file -> checks the sync
//                  key, the HMAC-SHA1 fileSign and the part count -> SERVER_ACCEPT_RECEIVE_FILE or
//                  SERVER_REFUSE_RECEIVE_FILE; each part -> part MD5 and order checked ->
//                  SERVER_RECEIVE_FILE_PROGRESS (or SERVER_REFUSE_CLIENT_SEND_FILE), and after the
//                  last part the whole file's MD5 -> SERVER_RECEIVE_FILE_COMPLETE.
//   download port: get sync key -> SERVER_SEND_SYNCKEY; get a file -> SERVER_SEND_FILE parts or
//                  SERVER_REFUSE_SEND_FILE ("-1" bad sync key, "-7" no such file).
// Files are kept by MD5 in the folder it is given, as <md5>.<ext> (or <md5> without an
// extension), so a download by the MD5 of an upload returns the same bytes. Refusal reasons:
// "-1" wrong sync key, "-2" bad fileSign, "-3" malformed request or part, "-4" uploads refused
// (refuseUploads), "-5" MD5 mismatch (a part or the whole file), "-6" part not expected (upload
// not accepted, wrong order, wrong length), "-7" file not found.
package stubserver;

import com.ralvatec.werewolf.OSSConst;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileServer {
    /** Largest body accepted from a client; a part is 32 KiB plus its JSON. */
    private static final int MAX_BODY = 1024 * 1024;
    private static final byte[] TAIL = OSSConst.packageTail.getBytes(StandardCharsets.US_ASCII);
    private static final String NAME = "[A-Za-z0-9]+";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File dir;
    private final String signKey;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean refuseUploads;
    private ServerSocket uploadServer;
    private ServerSocket downloadServer;

    /** Keeps files in dir (created when missing); signs with OSSConst.secretKey as the app does. */
    public FileServer(File dir) {
        this.dir = dir;
        this.signKey = OSSConst.secretKey;
        dir.mkdirs();
    }

    /** Listens on localhost; a port of 0 takes any free port (see the getters). */
    public synchronized void start(int uploadPort, int downloadPort) throws IOException {
        if (uploadServer != null) {
            throw new IllegalStateException("already started");
        }
        uploadServer = listen(uploadPort, true);
        try {
            downloadServer = listen(downloadPort, false);
        } catch (IOException e) {
            uploadServer.close();
            uploadServer = null;
            throw e;
        }
    }

    public synchronized int getUploadPort() {
        return uploadServer == null ? -1 : uploadServer.getLocalPort();
    }

    public synchronized int getDownloadPort() {
        return downloadServer == null ? -1 : downloadServer.getLocalPort();
    }

    public synchronized void stop() {
        for (ServerSocket s : new ServerSocket[] {uploadServer, downloadServer}) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
        uploadServer = null;
        downloadServer = null;
        dropClients();
    }

    /** Closes every connected client from the server side; the server keeps listening. */
    public void dropClients() {
        for (Socket c : clients) {
            closeQuietly(c);
        }
        clients.clear();
    }

    /** When on, every request to send a file is refused (reason "-4"). */
    public void refuseUploads(boolean refuse) {
        refuseUploads = refuse;
    }

    /** Puts data into the store as if uploaded; returns its MD5 (lower-case hex). */
    public String store(byte[] data, String ext) throws IOException {
        if (ext != null && !ext.isEmpty() && !ext.matches(NAME)) {
            throw new IllegalArgumentException("bad extension: " + ext);
        }
        String md5 = md5Hex(data);
        File tmp = File.createTempFile(".store-", ".tmp", dir);
        try {
            Files.write(tmp.toPath(), data);
            keep(tmp, md5, ext);
        } finally {
            tmp.delete();
        }
        return md5;
    }

    /** The stored bytes of md5, or null when there is no such file. */
    public byte[] load(String md5) throws IOException {
        File f = find(md5);
        return f == null ? null : Files.readAllBytes(f.toPath());
    }

    // ---- store ----

    private synchronized void keep(File tmp, String md5, String ext) throws IOException {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String n = f.getName();
            if (f.isFile() && (n.equals(md5) || n.startsWith(md5 + "."))) {
                f.delete();
            }
        }
        String name = ext == null || ext.isEmpty() ? md5 : md5 + "." + ext;
        Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private synchronized File find(String md5) {
        if (md5 == null || !md5.matches(NAME)) {
            return null;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File f : files) {
            String n = f.getName();
            if (f.isFile() && (n.equals(md5) || n.startsWith(md5 + "."))) {
                return f;
            }
        }
        return null;
    }

    // ---- connections ----

    private ServerSocket listen(int port, boolean upload) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    c.setTcpNoDelay(true);
                    clients.add(c);
                    Thread ct = new Thread(() -> new Connection(c, upload).run(),
                            "FileServer-" + (upload ? "upload" : "download") + "-" + c.getPort());
                    ct.setDaemon(true);
                    ct.start();
                } catch (IOException e) {
                    // closed by stop(), or one failed accept
                }
            }
        }, "FileServer-accept-" + s.getLocalPort());
        t.setDaemon(true);
        t.start();
        return s;
    }

    /** An upload in progress on one connection. */
    private static class Upload {
        String md5;
        String ext;
        long size;
        int partCount;
        int received;
        String expansionContent;
        File tmp;
        OutputStream out;
        MessageDigest digest;
    }

    private class Connection {
        final Socket socket;
        final boolean upload;
        final String syncKey;
        final Map<String, Upload> uploads = new HashMap<>();
        /** MD5s whose upload was dropped after a bad part: their further parts are ignored. */
        final Set<String> dropped = new HashSet<>();

        Connection(Socket socket, boolean upload) {
            this.socket = socket;
            this.upload = upload;
            byte[] b = new byte[8];
            RANDOM.nextBytes(b);
            this.syncKey = hex(b);
        }

        void run() {
            byte[] buf = new byte[65536];
            byte[] pending = new byte[0];
            try {
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(buf)) >= 0) {
                    byte[] joined = Arrays.copyOf(pending, pending.length + n);
                    System.arraycopy(buf, 0, joined, pending.length, n);
                    pending = frames(joined);
                }
            } catch (IOException e) {
                // dropped, closed or a bad frame
            } finally {
                for (Upload u : uploads.values()) {
                    discard(u);
                }
                clients.remove(socket);
                closeQuietly(socket);
            }
        }

        /** Handles every whole frame in data; returns the bytes of an unfinished one. */
        private byte[] frames(byte[] data) throws IOException {
            int pos = 0;
            while (true) {
                // Skip anything that does not start a frame.
                while (pos < data.length && data[pos] != OSSConst.PACEAGE_HEADER1) {
                    pos++;
                }
                if (data.length - pos < 7) {
                    break;
                }
                if (data[pos + 1] != OSSConst.PACEAGE_HEADER2) {
                    pos++;
                    continue;
                }
                int len = OSSConst.byte2int(data, pos + 3);
                if (len < 0 || len > MAX_BODY) {
                    throw new IOException("bad frame length " + len);
                }
                int end = pos + 7 + len + TAIL.length;
                if (data.length < end) {
                    break;
                }
                if (!Arrays.equals(data, end - TAIL.length, end, TAIL, 0, TAIL.length)) {
                    throw new IOException("frame without its tail");
                }
                handle(data[pos + 2], Arrays.copyOfRange(data, pos + 7, pos + 7 + len));
                pos = end;
            }
            return Arrays.copyOfRange(data, pos, data.length);
        }

        private void handle(byte type, byte[] body) throws IOException {
            if (type == OSSConst.PACEAGE_TYPE_CLIENT_GET_SYNCKEY) {
                JSONObject out = new JSONObject();
                put(out, "synckey", syncKey);
                send(OSSConst.PACEAGE_TYPE_SERVER_SEND_SYNCKEY, out);
            } else if (upload && type == OSSConst.PACEAGE_TYPE_CLIENT_REQUEST_SEND_FILE) {
                requestSendFile(new String(body, StandardCharsets.UTF_8));
            } else if (upload && type == OSSConst.PACEAGE_TYPE_CLIENT_SEND_FILE) {
                filePart(body);
            } else if (!upload && type == OSSConst.PACEAGE_TYPE_CLIENT_GET_FILE) {
                getFile(new String(body, StandardCharsets.UTF_8));
            }
            // CLIENT_ACTIVE (heartbeat) and anything else: no reply.
        }

        // ---- upload ----

        private void requestSendFile(String text) throws IOException {
            JSONObject req;
            try {
                req = new JSONObject(text);
            } catch (JSONException e) {
                refuseReceive("-3", "", "");
                return;
            }
            String expansion = req.optString("expansionContent", "");
            String md5 = req.optString("md5", "");
            if (refuseUploads) {
                refuseReceive("-4", expansion, md5);
                return;
            }
            if (!syncKey.equals(req.optString("synckey", null))) {
                refuseReceive("-1", expansion, md5);
                return;
            }
            String fileName = req.optString("fileName", "");
            String ext = req.optString("fileType", "");
            long size;
            int count;
            try {
                size = req.getLong("size");
                count = req.getInt("filePartCount");
            } catch (JSONException e) {
                refuseReceive("-3", expansion, md5);
                return;
            }
            String message = fileName + "&" + md5 + "&" + ext + "&" + size + "&" + count;
            String expected = Base64.getEncoder().encodeToString(OSSConst.getHmacSHA1(message, signKey));
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    req.optString("fileSign", "").getBytes(StandardCharsets.UTF_8))) {
                refuseReceive("-2", expansion, md5);
                return;
            }
            long partSize = OSSConst.PACEAGE_MAX_FILE_LENGTH;
            if (!md5.matches("[0-9a-f]{32}") || !(ext.isEmpty() || ext.matches(NAME)) || size < 0
                    || count != (size + partSize - 1) / partSize) {
                refuseReceive("-3", expansion, md5);
                return;
            }
            Upload u = new Upload();
            u.md5 = md5;
            u.ext = ext;
            u.size = size;
            u.partCount = count;
            u.expansionContent = expansion;
            u.tmp = File.createTempFile(".upload-", ".tmp", dir);
            u.out = new FileOutputStream(u.tmp);
            u.digest = md5Digest();
            Upload old = uploads.put(md5, u);
            if (old != null) {
                discard(old);
            }
            dropped.remove(md5);
            JSONObject out = new JSONObject();
            put(out, "synckey", syncKey);
            put(out, "expansionContent", expansion);
            send(OSSConst.PACEAGE_TYPE_SERVER_ACCEPT_RECEIVE_FILE, out);
            if (count == 0) {
                finish(u);
            }
        }

        private void refuseReceive(String reason, String expansion, String md5) throws IOException {
            JSONObject out = new JSONObject();
            put(out, "synckey", syncKey);
            put(out, "reason", reason);
            put(out, "expansionContent", expansion);
            put(out, "md5", md5);
            put(out, "filePartMd5", "");
            put(out, "partId", "");
            send(OSSConst.PACEAGE_TYPE_SERVER_REFUSE_RECEIVE_FILE, out);
        }

        private void filePart(byte[] body) throws IOException {
            JSONObject part;
            int jsonLen = body.length >= 4 ? OSSConst.byte2int(body, 0) : -1;
            try {
                if (jsonLen < 0 || jsonLen > body.length - 4) {
                    throw new JSONException("bad part body");
                }
                part = new JSONObject(new String(body, 4, jsonLen, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                refusePart("-3", "");
                return;
            }
            String md5 = part.optString("md5", "");
            if (dropped.contains(md5)) {
                return;
            }
            Upload u = uploads.get(md5);
            String expansion = u != null ? u.expansionContent : part.optString("expansionContent", "");
            String reason = null;
            byte[] data = Arrays.copyOfRange(body, 4 + jsonLen, body.length);
            if (!syncKey.equals(part.optString("synckey", null))) {
                reason = "-1";
            } else if (u == null) {
                reason = "-6";
            } else if (!String.valueOf(u.received + 1).equals(part.optString("partId", ""))) {
                reason = "-6";
            } else if (data.length != partLength(u, u.received + 1)) {
                reason = "-6";
            } else if (!md5Hex(data).equals(part.optString("filePartMd5", ""))) {
                reason = "-5";
            }
            if (reason != null) {
                if (u != null) {
                    uploads.remove(md5);
                    discard(u);
                }
                dropped.add(md5);
                refusePart(reason, expansion);
                return;
            }
            u.out.write(data);
            u.digest.update(data);
            u.received++;
            JSONObject out = new JSONObject();
            put(out, "currentUploadedFileCount", String.valueOf(u.received));
            put(out, "uploadFilePartCount", String.valueOf(u.partCount));
            put(out, "expansionContent", u.expansionContent);
            send(OSSConst.PACEAGE_TYPE_SERVER_RECEIVE_FILE_PROGRESS, out);
            if (u.received == u.partCount) {
                finish(u);
            }
        }

        private long partLength(Upload u, int partId) {
            long partSize = OSSConst.PACEAGE_MAX_FILE_LENGTH;
            return partId < u.partCount ? partSize : u.size - partSize * (u.partCount - 1);
        }

        /** All parts are in: checks the whole file and keeps it, or refuses it. */
        private void finish(Upload u) throws IOException {
            uploads.remove(u.md5);
            u.out.close();
            if (!hex(u.digest.digest()).equals(u.md5)) {
                discard(u);
                dropped.add(u.md5);
                refusePart("-5", u.expansionContent);
                return;
            }
            try {
                keep(u.tmp, u.md5, u.ext);
            } finally {
                u.tmp.delete();
            }
            JSONObject out = new JSONObject();
            put(out, "synckey", syncKey);
            put(out, "expansionContent", u.expansionContent);
            send(OSSConst.PACEAGE_TYPE_SERVER_RECEIVE_FILE_COMPLETE, out);
        }

        private void refusePart(String reason, String expansion) throws IOException {
            JSONObject out = new JSONObject();
            put(out, "reason", reason);
            put(out, "synckey", syncKey);
            put(out, "expansionContent", expansion);
            send(OSSConst.PACEAGE_TYPE_SERVER_REFUSE_CLIENT_SEND_FILE, out);
        }

        private void discard(Upload u) {
            try {
                u.out.close();
            } catch (IOException ignored) {
                // removed below
            }
            u.tmp.delete();
        }

        // ---- download ----

        private void getFile(String text) throws IOException {
            JSONObject req;
            try {
                req = new JSONObject(text);
            } catch (JSONException e) {
                refuseSend("-7", "", "");
                return;
            }
            String md5 = req.optString("md5", "");
            String type = req.optString("type", "");
            String expansion = req.optString("expansionContent", "");
            if (!syncKey.equals(req.optString("synckey", null))) {
                refuseSend("-1", expansion, md5);
                return;
            }
            byte[] data = load(md5);
            if (data == null) {
                refuseSend("-7", expansion, md5);
                return;
            }
            int partSize = OSSConst.PACEAGE_MAX_FILE_LENGTH;
            int count = Math.max(1, (data.length + partSize - 1) / partSize);
            for (int i = 1; i <= count; i++) {
                JSONObject head = new JSONObject();
                put(head, "synckey", syncKey);
                put(head, "md5", md5);
                put(head, "type", type);
                put(head, "partId", i);
                put(head, "partCount", count);
                put(head, "expansionContent", expansion);
                byte[] json = head.toString().getBytes(StandardCharsets.UTF_8);
                int from = (i - 1) * partSize;
                int to = Math.min(data.length, from + partSize);
                ByteArrayOutputStream b = new ByteArrayOutputStream(4 + json.length + to - from);
                b.write(OSSConst.int2byte(json.length));
                b.write(json);
                b.write(data, from, to - from);
                send(OSSConst.PACEAGE_TYPE_SERVER_SEND_FILE, b.toByteArray());
            }
        }

        private void refuseSend(String reason, String expansion, String md5) throws IOException {
            JSONObject out = new JSONObject();
            put(out, "synckey", syncKey);
            put(out, "reason", reason);
            put(out, "expansionContent", expansion);
            put(out, "fileMd5", md5);
            send(OSSConst.PACEAGE_TYPE_SERVER_REFUSE_SEND_FILE, out);
        }

        // ---- frames ----

        private void send(byte type, JSONObject json) throws IOException {
            send(type, json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Header bytes, type, big-endian body length, body, then the tail. */
        private void send(byte type, byte[] body) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream(7 + body.length + TAIL.length);
            frame.write(OSSConst.PACEAGE_HEADER1);
            frame.write(OSSConst.PACEAGE_HEADER2);
            frame.write(type);
            frame.write(OSSConst.int2byte(body.length));
            frame.write(body);
            frame.write(TAIL);
            OutputStream out = socket.getOutputStream();
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    // ---- helpers ----

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(byte[] data) {
        return hex(md5Digest().digest(data));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    private static void closeQuietly(Socket c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
