// Stand-in for the game's web server (the SERVER_URL of gameConfig.json), run on this machine by the
// start command and the tests. It answers the server-info and version-list requests of UploadActivity,
// serves the resource zips and plain files, and the Killer endpoints that sign and place cloud uploads.
// What it serves comes from a folder it is given:
//   versions.properties  group name = version (names ending in .res.json are ResourceGroupInfo, "game"
//                        is the JSGameVersion, names ending in MC are ResourceGroupMC)
//   js/<group>.zip       the resource zips, fetched as JS_Path/<group>.zip?v=N
//   files/...            anything else, fetched as /files/...
// The signing endpoint signs for any user name with a non-empty password and answers an empty
// signature otherwise, as the real server refuses unknown users.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameWebServer {
    public static final String BUCKET = "werewolf-media";
    private static final String SIGN_KEY = "stub-oss-secret";

    private final File dir;
    private HttpServer server;

    public GameWebServer(File dir) {
        this.dir = dir;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] request = readAll(ex.getRequestBody());
        try {
            if (path.endsWith("/web/GetQbanKillTextMobileServerInfoH5.do")) {
                send(ex, 200, "<ROOT><serveUrl></serveUrl></ROOT>");
            } else if (path.endsWith("/web/GetQbanKillTextMobileNativeVersionInfo.do")) {
                send(ex, 200, versionList());
            } else if (path.endsWith("/web/Killer/GetOSSSign.do")) {
                JSONObject in = new JSONObject(new String(request, StandardCharsets.UTF_8));
                JSONObject out = new JSONObject();
                out.put("signStr", in.optString("password").isEmpty() ? "" : sign(in.optString("content")));
                send(ex, 200, out.toString());
            } else if (path.startsWith("/web/Killer/")) {
                send(ex, 200, placeUpload(path, new JSONObject(new String(request, StandardCharsets.UTF_8))).toString());
            } else if (path.startsWith("/js/") || path.startsWith("/files/")) {
                File file = new File(dir, path.substring(1));
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
                    send(ex, 404, "not found");
                    return;
                }
                ex.sendResponseHeaders(200, file.length());
                try (OutputStream out = ex.getResponseBody(); InputStream in = new FileInputStream(file)) {
                    in.transferTo(out);
                }
            } else {
                send(ex, 404, "not found");
            }
        } catch (JSONException e) {
            send(ex, 400, "bad request");
        }
    }

    private String versionList() throws IOException {
        Properties versions = new Properties();
        File file = new File(dir, "versions.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                versions.load(in);
            }
        }
        StringBuilder xml = new StringBuilder("<ROOT>");
        for (String name : versions.stringPropertyNames()) {
            String version = versions.getProperty(name).trim();
            if (name.equals("game")) {
                xml.append("<JSGameVersion><jsName>").append(name).append("</jsName><jsVersion>")
                        .append(version).append("</jsVersion></JSGameVersion>");
            } else {
                String tag = name.endsWith("MC") ? "ResourceGroupMC" : "ResourceGroupInfo";
                xml.append('<').append(tag).append("><groupName>").append(name).append("</groupName><groupVersion>")
                        .append(version).append("</groupVersion></").append(tag).append('>');
            }
        }
        return xml.append("</ROOT>").toString();
    }

    // The object key a cloud upload is stored under: moments videos, moments pictures, the
    // moments background and chat media each get their own folder.
    private JSONObject placeUpload(String path, JSONObject in) throws JSONException {
        String user = in.optString("userName", "guest");
        String type = in.optString("type", "Picture");
        String name = UUID.randomUUID().toString().replace("-", "");
        JSONObject out = new JSONObject();
        out.put("bucketName", BUCKET);
        if (path.endsWith("GetTieZiVideoInfo.do")) {
            out.put("mediaPath", "moments/video/" + user + "/" + name + "." + extension(type));
        } else if (path.endsWith("GetTieZiPicInfo.do")) {
            out.put("mediaPath", "moments/pic/" + user + "/" + name + "." + extension(type));
        } else if (path.endsWith("GetMzoneBgInfo.do")) {
            out.put("mediaPath", "moments/bg/" + user + "/" + name + ".jpg");
        } else if (path.endsWith("GetOSSFileInfo.do")) {
            String key = in.optString("key", name);
            out.put("key", key);
            out.put("mediaPath", "chat/" + user + "/" + key + "." + extension(type));
        } else {
            throw new JSONException("unknown endpoint");
        }
        return out;
    }

    private static String extension(String type) {
        String t = type.toLowerCase();
        if (t.contains("video")) {
            return "mp4";
        }
        if (t.contains("audio")) {
            return "mp3";
        }
        return "jpg";
    }

    static String sign(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return "OSS stub:" + Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
