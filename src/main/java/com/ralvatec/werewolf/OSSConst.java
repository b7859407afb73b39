package com.ralvatec.werewolf;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client side of the file-server protocol (upload and download sockets).
 *
 * Frame (both directions):
 *   PACEAGE_HEADER1 (1 byte) | PACEAGE_HEADER2 (1 byte) | type (1 byte)
 *   | body length N (4 bytes, big-endian, unsigned in practice) | body (N bytes)
 *   | packageTail's bytes (ASCII)
 * JSON bodies are UTF-8 text. The header bytes 0xFE 0xFD never occur in UTF-8 text, so they
 * cannot show up inside a JSON body.
 *
 * File-part bodies (CLIENT_SEND_FILE and SERVER_SEND_FILE) carry JSON and raw bytes:
 *   JSON length J (4 bytes, big-endian) | JSON (J bytes, UTF-8) | the part's bytes (N - 4 - J)
 * Their first byte is 0 (J is far below 16 MiB), so such a body never starts with
 * PACEAGE_HEADER1; getDownloadJsonStr relies on that to accept a body or a whole frame.
 */
public class OSSConst {

    public static final byte PACEAGE_HEADER1 = (byte) 0xFE;
    public static final byte PACEAGE_HEADER2 = (byte) 0xFD;

    // client -> server
    /** Heartbeat; empty body. */
    public static final byte PACEAGE_TYPE_CLIENT_ACTIVE = 0x01;
    /** Asks for a sync key; empty body. */
    public static final byte PACEAGE_TYPE_CLIENT_GET_SYNCKEY = 0x02;
    /** Asks to upload a file; JSON body. */
    public static final byte PACEAGE_TYPE_CLIENT_REQUEST_SEND_FILE = 0x03;
    /** One part of an accepted upload; JSON-and-bytes body. */
    public static final byte PACEAGE_TYPE_CLIENT_SEND_FILE = 0x04;
    /** Asks to download a file; JSON body. */
    public static final byte PACEAGE_TYPE_CLIENT_GET_FILE = 0x05;

    // server -> client
    public static final byte PACEAGE_TYPE_SERVER_SEND_SYNCKEY = 0x11;
    public static final byte PACEAGE_TYPE_SERVER_ACCEPT_RECEIVE_FILE = 0x12;
    public static final byte PACEAGE_TYPE_SERVER_REFUSE_RECEIVE_FILE = 0x13;
    /** Per-part acknowledgement; the app ignores it (optional for the server). */
    public static final byte PACEAGE_TYPE_SERVER_RECEIVE_FILE_PART = 0x14;
    public static final byte PACEAGE_TYPE_SERVER_RECEIVE_FILE_PROGRESS = 0x15;
    public static final byte PACEAGE_TYPE_SERVER_REFUSE_CLIENT_SEND_FILE = 0x16;
    public static final byte PACEAGE_TYPE_SERVER_RECEIVE_FILE_COMPLETE = 0x17;
    public static final byte PACEAGE_TYPE_SERVER_SEND_FILE = 0x18;
    public static final byte PACEAGE_TYPE_SERVER_REFUSE_SEND_FILE = 0x19;

    /** Ends every frame; ASCII only, so its byte count is the same in every charset. */
    public static final String packageTail = "\r\n#WWPKGEND#\r\n";

    /** Size of one uploaded file part in bytes (the last part may be shorter). */
    public static final int PACEAGE_MAX_FILE_LENGTH = 32 * 1024;

    /** Key of the HMAC-SHA1 fileSign of an upload request; the file server holds the same key. */
    public static String secretKey = "ralvatec-werewolf-oss-sign";

    /** Sync keys handed out by the server; "" until one has arrived. */
    public static volatile String uploadSyncKey = "";
    public static volatile String downloadSyncKey = "";

    /** Queue of uploads waiting (JSON objects with key, path, type, ...). */
    public static JSONArray uploadJsonArray = new JSONArray();
    public static volatile boolean isUploadingFlg = false;

    /** Bytes received but not yet split into frames. */
    public static byte[] uploadCacheBytes = null;
    public static byte[] downloadCacheBytes = null;

    /** Failed video-picture uploads by key; null until the first one. */
    public static JSONObject videoErrorObj = null;

    /** SharedPreferences file: url or md5 -> local path of the cached file. */
    public static final String MEDIA_CACHE_LIST_FILE_NAME = "MediaCacheList";
    /** SharedPreferences file: one entry whose value maps "year-month-day" -> cache folder. */
    public static final String MEDIA_CACHE_DATE_FILE_NAME = "MediaCacheDate";
    /** Cache folders older than this many days are deleted. */
    public static final int EXPIRED_FILE_DATE = 7;

    private static final String TAG = "OSSConst";

    // ---- frames ----

    /** A whole frame: headers, type, big-endian body length, body, tail. */
    public static byte[] buildMessage(byte type, byte[] body) {
        if (body == null) {
            body = new byte[0];
        }
        byte[] head = new byte[] {PACEAGE_HEADER1, PACEAGE_HEADER2, type};
        return join(head, int2byte(body.length), body, packageTail.getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] buildActiveMessage() {
        return buildMessage(PACEAGE_TYPE_CLIENT_ACTIVE, new byte[0]);
    }

    public static byte[] buildGetSyncKeyMessage() {
        return buildMessage(PACEAGE_TYPE_CLIENT_GET_SYNCKEY, new byte[0]);
    }

    /**
     * JSON: synckey, fileName, md5, fileType, size, filePartCount, fileSign, expansionContent.
     */
    public static byte[] buildRequestSendFileMessage(String json) {
        return buildMessage(PACEAGE_TYPE_CLIENT_REQUEST_SEND_FILE, utf8(json));
    }

    /**
     * One file part. JSON: synckey, md5, filePartMd5, partId, expansionContent. Body: 4-byte
     * big-endian JSON length, the JSON, then the part's bytes.
     */
    public static byte[] buildSendFileMessage(String json, byte[] part) {
        byte[] jsonBytes = utf8(json);
        if (part == null) {
            part = new byte[0];
        }
        return buildMessage(PACEAGE_TYPE_CLIENT_SEND_FILE, join(int2byte(jsonBytes.length), jsonBytes, part));
    }

    /** JSON: synckey, md5, type (the extension), expansionContent. */
    public static byte[] buildGetFileMessage(String json) {
        return buildMessage(PACEAGE_TYPE_CLIENT_GET_FILE, utf8(json));
    }

    private static byte[] utf8(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    // ---- bytes ----

    public static byte[] join(byte[]... parts) {
        int total = 0;
        for (byte[] p : parts) {
            if (p != null) {
                total += p.length;
            }
        }
        byte[] out = new byte[total];
        int pos = 0;
        for (byte[] p : parts) {
            if (p != null) {
                System.arraycopy(p, 0, out, pos, p.length);
                pos += p.length;
            }
        }
        return out;
    }

    /** Big-endian: {0, 0, 1, 2} gives 258. */
    public static int byte2int(byte[] b) {
        return byte2int(b, 0);
    }

    /** Big-endian int from the four bytes at offset. */
    public static int byte2int(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    /** Big-endian four bytes of value. */
    public static byte[] int2byte(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** True when b starts with the two header bytes and holds the whole body its length names. */
    private static boolean isFrame(byte[] b) {
        if (b == null || b.length < 7 || b[0] != PACEAGE_HEADER1 || b[1] != PACEAGE_HEADER2) {
            return false;
        }
        int len = byte2int(b, 3);
        return len >= 0 && len <= b.length - 7;
    }

    /** The body of a frame (with or without its tail); anything else is taken as a body already. */
    private static byte[] bodyOf(byte[] b) {
        if (!isFrame(b)) {
            return b;
        }
        int len = byte2int(b, 3);
        byte[] body = new byte[len];
        System.arraycopy(b, 7, body, 0, len);
        return body;
    }

    /** The JSON text (UTF-8) of a whole frame's body. */
    public static String getJsonStr(byte[] frame) {
        if (frame == null) {
            return "";
        }
        return new String(bodyOf(frame), StandardCharsets.UTF_8);
    }

    /**
     * Takes a SERVER_SEND_FILE part (its body, or the whole frame), appends the part's bytes to
     * <today's cache folder>/<md5>.<type> (part 1 starts the file afresh) and returns the
     * request's expansionContent fields plus dir (the folder, ending in "/"), url (the md5),
     * partId, partCount (strings) and completeFlg (true on the last part). The part's JSON holds
     * md5, type (the extension), partId, partCount and expansionContent. Returns null when the
     * part cannot be read or written.
     */
    public static JSONObject getDownloadJsonStr(byte[] data) {
        try {
            byte[] body = bodyOf(data);
            if (body == null || body.length < 4) {
                return null;
            }
            int jsonLen = byte2int(body, 0);
            if (jsonLen < 0 || jsonLen > body.length - 4) {
                return null;
            }
            JSONObject head = new JSONObject(new String(body, 4, jsonLen, StandardCharsets.UTF_8));
            String md5 = head.getString("md5");
            String ext = head.getString("type");
            int partId = head.getInt("partId");
            int partCount = head.getInt("partCount");
            // Names come from the server: keep them to plain file-name characters.
            if (!md5.matches("[A-Za-z0-9]+") || !ext.matches("[A-Za-z0-9]+")) {
                Log.w(TAG, "bad file name in download part: " + md5 + "." + ext);
                return null;
            }
            String dir = cacheFolder();
            File file = new File(dir, md5 + "." + ext);
            int dataStart = 4 + jsonLen;
            OutputStream out = new FileOutputStream(file, partId > 1);
            try {
                out.write(body, dataStart, body.length - dataStart);
            } finally {
                out.close();
            }

            String expansionContent = head.optString("expansionContent", "");
            JSONObject result = expansionContent.isEmpty() ? new JSONObject() : new JSONObject(expansionContent);
            result.put("dir", dir);
            result.put("url", md5);
            result.put("partId", String.valueOf(partId));
            result.put("partCount", String.valueOf(partCount));
            result.put("completeFlg", partId >= partCount);
            return result;
        } catch (JSONException | IOException | RuntimeException e) {
            Log.w(TAG, "download part not handled", e);
            return null;
        }
    }

    /** Today's cache folder, as MainActivity.getSystemTimeString() makes it. */
    private static String cacheFolder() {
        MainActivity main = AppConst.MAIN_ACTIVITY;
        if (main != null) {
            return main.getSystemTimeString();
        }
        Calendar ca = Calendar.getInstance();
        String path = AppConst.rootPath + "cache/" + ca.get(Calendar.YEAR) + "/"
                + (ca.get(Calendar.MONTH) + 1) + "/" + ca.get(Calendar.DATE) + "/";
        new File(path).mkdirs();
        return path;
    }

    // ---- signatures, digests, files ----

    /** HMAC-SHA1 of msg (UTF-8) with key (UTF-8). */
    public static byte[] getHmacSHA1(String msg, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA1 unavailable", e);
        }
    }

    /** Lower-case hex MD5 (32 digits) of the file's content; null when it cannot be read. */
    public static String getFileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "md5 of " + file + " failed", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Writes bytes to AppConst.rootPath/name and returns that path; null on failure. */
    public static String createFileWithByte(byte[] bytes, String name) {
        File dir = new File(AppConst.rootPath);
        dir.mkdirs();
        File file = new File(dir, new File(name).getName());
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (bytes != null) {
                out.write(bytes);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + file, e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Empties the array in place. */
    public static void clearJsonArray(JSONArray array) {
        if (array == null) {
            return;
        }
        while (array.length() > 0) {
            array.remove(array.length() - 1);
        }
    }
}
