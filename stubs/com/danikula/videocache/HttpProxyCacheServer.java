// Stand-in for danikula's videocache HttpProxyCacheServer. Instead of a local HTTP proxy it keeps
// a file cache under getCacheDir()/video-cache: getProxyUrl hands out the cached copy (a file://
// URI) once it is complete, and otherwise starts downloading it in the background and returns
// the original URL so playback can stream it meanwhile.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final File cacheDir;
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    /**
     * The cached copy's file:// URI when it is complete; otherwise the url itself, after starting
     * a background download of it (one at a time per url).
     */
    public String getProxyUrl(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        File cached = getCacheFile(url);
        if (cached.isFile()) {
            return Uri.fromFile(cached).toString();
        }
        startDownload(url, cached);
        return url;
    }

    public boolean isCached(String url) {
        return url != null && getCacheFile(url).isFile();
    }

    /** Where the complete copy of url is (or will be) kept. */
    public File getCacheFile(String url) {
        return new File(cacheDir, md5(url) + extensionOf(url));
    }

    private void startDownload(final String url, final File target) {
        if (!downloading.add(url)) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, target);
                } catch (IOException e) {
                    Log.w(TAG, "caching " + url + " failed: " + e);
                } finally {
                    downloading.remove(url);
                }
            }
        }, "video-cache");
        t.setDaemon(true);
        t.start();
    }

    private void download(String url, File target) throws IOException {
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("cannot make " + cacheDir);
        }
        File temp = new File(target.getPath() + ".download");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        boolean done = false;
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long expected = conn.getContentLengthLong();
            long written = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    written += n;
                }
            }
            if (expected >= 0 && written != expected) {
                throw new IOException("got " + written + " of " + expected + " bytes");
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp + " to " + target);
            }
            done = true;
            Log.i(TAG, "cached " + url + " as " + target);
        } finally {
            conn.disconnect();
            if (!done) {
                temp.delete();
            }
        }
    }

    private static String extensionOf(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || path.length() - dot > 6) {
            return "";
        }
        String ext = path.substring(dot);
        return ext.matches("\\.[A-Za-z0-9]+") ? ext : "";
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
