/*
 * Robolectric tests that drive the app through a host harness, issuing bridge calls by name with
 * host.call and checking the events the app reports back, which host.calls() records as name and
 * argument pairs. Each test resets the app's statics, runs start() to bring up the engine and the
 * socket servers, then queues work in the order the case needs, sometimes before the file sockets
 * connect so the queue fills first. Media inputs are generated on the fly with ffmpeg and
 * inspected with ffprobe, and uploaded files are read back from host.files by their md5. Waiting
 * pumps the app's loop in 20 ms steps until a condition holds.
 */
package com.ralvatec.werewolf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Jobs 16-21, 25 and 26: game and common sockets, chat media over the file server, voice and video messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Argument for startUploadAndDownloadSocket naming the upload and download file servers, both
     * on localhost, with the ports written as JSON strings.
     */
    private static final String FILE_SOCKETS = "{\"uploadSocketIp\":\"localhost\",\"uploadSocketPort\":\"18083\","
            + "\"downloadSocketIp\":\"localhost\",\"downloadSocketPort\":\"18084\"}";

    /**
     * A fresh root per test, deleted afterwards; it holds the web folder, every ffmpeg output and
     * the files handed to ffprobe.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new test instance per test method, so each test gets its own harness.
     */
    private final Host host = new Host();

    /** The app's queues and flags are static: each test starts as a fresh process would. */
    @Before
    public void freshProcess() {
        // Static fields outlive a single test in the same JVM, so without this reset a queued
        // upload, a set busy flag or a counter from one test would change the next.
        AppConst.MediaCacheList.clear();
        AppConst.isCacheFlg = false;
        AppConst.jsonObject = new JSONObject();
        AppConst.compressJsonArray = new JSONArray();
        AppConst.isCompressFlg = false;
        AppConst.Video_Compress_Count = 0;
        OSSConst.uploadJsonArray = new JSONArray();
        OSSConst.isUploadingFlg = false;
        // Tests wait for these keys to become non-empty as the sign that a file socket is
        // connected, so they must start empty.
        OSSConst.uploadSyncKey = "";
        OSSConst.downloadSyncKey = "";
        OSSConst.uploadCacheBytes = null;
        OSSConst.videoErrorObj = null;
        // Cleared so no activity left over from an earlier test is reached through this field.
        AppConst.MAIN_ACTIVITY = null;
    }

    @After
    public void tearDown() {
        // A test that failed before start() never connected the file sockets, so there is nothing
        // to close; otherwise they are closed before the host stops.
        if (host.engineStarted()) {
            host.call("closeUploadSocket", "");
            host.call("closeDownloadServer", "");
        }
        host.stop();
    }

    /** Starts the app (resources up to date) and the socket servers. */
    private void start() throws Exception {
        // The minimal web layout: an empty js directory and a versions file declaring game=1, all
        // under the per-test temporary root.
        File web = tmp.newFolder("web");
        new File(web, "js").mkdirs();
        Files.write(new File(web, "versions.properties").toPath(), "game=1\n".getBytes());
        host.start(web);
        // The socket servers step is only taken once the engine reports it has started.
        await(host::engineStarted);
        host.step("sockets");
    }

    /**
     * Filters the recorded calls by name and keeps their arguments in recording order, so index 0
     * is the oldest.
     */
    private List<String> all(String name) {
        return host.calls().stream().filter(c -> c[0].equals(name)).map(c -> c[1]).collect(Collectors.toList());
    }

    /**
     * Parses the argument of the most recent call with that name; the test fails here if that
     * argument is not a JSON object.
     */
    private JSONObject json(String name) throws Exception {
        return new JSONObject(host.last(name));
    }

    /** Lets the app run until done (at most about a minute). */
    private void await(BooleanSupplier done) {
        // 3000 rounds of 20 ms give the minute of app time; the loop ends early as soon as done is
        // true, and the assert below fails the test on timeout.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            host.pump(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the app has called name count times. */
    private void await(String name, int count) {
        // Waits for at least count calls, then demands exactly count, so a duplicate report fails
        // the test: await("UploadOSSComplete", 2) fails if a third report is already there.
        await(() -> all(name).size() >= count);
        assertEquals(name, count, all(name).size());
    }

    /** A file made by Debian's ffmpeg from the given input arguments. */
    private File ffmpeg(String name, String... args) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // The -y flag overwrites an existing output, so a second clip() in one test rewrites the
        // same clip.mp4 rather than failing.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        Collections.addAll(cmd, args);
        cmd.add(out.getPath());
        DeviceMedia.run(cmd.toArray(new String[0]));
        // An empty or missing output means ffmpeg did not produce the file, which would make every
        // later check meaningless.
        assertTrue(name, out.length() > 0);
        return out;
    }

    private File photo() throws Exception {
        // A single 120x160 portrait frame; the camera test expects a height of 160 from it.
        return ffmpeg("photo.jpg", "-f", "lavfi", "-i", "mandelbrot=size=120x160", "-frames:v", "1");
    }

    private File picture() throws Exception {
        // A single 160x120 landscape frame; tests expect a width of 160 from it.
        return ffmpeg("pic.jpg", "-f", "lavfi", "-i", "testsrc2=size=160x120", "-frames:v", "1");
    }

    private File clip() throws Exception {
        // Five seconds at 5 fps, encoded as mpeg4; tests expect a time of 5000 ms and a total time
        // of 00:05 from it.
        return ffmpeg("clip.mp4", "-f", "lavfi", "-i", "testsrc2=size=160x120:rate=5", "-t", "5", "-c:v", "mpeg4");
    }

    private File sound() throws Exception {
        // Two seconds of mono sine at 8000 Hz; playback expects a time of 2 and voice upload
        // checks for mp3 at 8000 Hz.
        return ffmpeg("voice.mp3", "-f", "lavfi", "-i", "sine=frequency=330:sample_rate=8000", "-t", "2", "-ac", "1", "-b:a", "32k");
    }

    private static String picture(String md5, String key, String hashCode) throws Exception {
        // The url field carries the file's md5, and hashCode names the completion event, e.g. 41
        // is reported as GetPicComplete_41.
        return new JSONObject().put("url", md5).put("type", "Picture").put("key", key).put("hashCode", hashCode).toString();
    }

    private static String audio(String md5) {
        // cacheAudio takes an object of entries keyed "0", "1" and so on; this builds one Audio
        // entry with key v.
        return "{\"0\":{\"url\":\"" + md5 + "\",\"type\":\"Audio\",\"key\":\"v\"}}";
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    private static Bitmap decode(byte[] jpg) {
        // Gives null when the bytes are not a decodable image, so a width check or a non-null
        // check also proves the data is a real picture.
        return BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
    }

    private String probe(byte[] data, String entries) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        // With csv=p=0 ffprobe prints only the values, comma-separated, e.g. "640,360" for width
        // and height.
        return DeviceMedia.run("ffprobe", "-v", "quiet", "-show_entries", entries, "-of", "csv=p=0", f.getPath()).trim();
    }

    // ---- job 16, 17: game and common sockets ----

    /** Connect, send, reply, state, a drop by the server; then a deliberate close and a refused connection. */
    private void socketJob(int port, String[] call, String[] event) throws Exception {
        // call holds start, send, state query and close; event holds the matching connected, data,
        // state and closed reports, each by index.
        start();
        // The start argument is host and port joined by an underscore.
        host.call(call[0], "localhost_" + port);
        assertTrue(host.until(event[0], 5000));
        host.call(call[1], "<ROOT><vote seat=\"3\"/></ROOT>");
        assertTrue(host.until(event[1], 5000));
        // The test server answers by wrapping the received XML in a reply element inside ROOT.
        assertEquals("<ROOT><reply><ROOT><vote seat=\"3\"/></ROOT></reply></ROOT>", host.last(event[1]));
        host.call(call[2], "");
        assertEquals("Connected", host.last(event[2]));
        // The server drops the connection, which must yield exactly one close event.
        host.step("sockets drop");
        await(event[3], 1);
        host.call(call[2], "");
        assertEquals("Disconnected", host.last(event[2]));
        // Starting again after the drop gives a second connected event.
        host.call(call[0], "localhost_" + port);
        await(event[0], 2);
        // A close requested by the app must not report a close event: after 500 ms the count is
        // still one.
        host.call(call[3], "");
        host.pump(500);
        assertEquals(1, all(event[3]).size());
        // Nothing listens on port 18089, so the refusal reports a second close while the connected
        // count stays at two.
        host.call(call[0], "localhost_18089");
        await(event[3], 2);
        assertEquals(2, all(event[0]).size());
    }

    @Test
    public void gameSocketSendsHearsRepliesReportsStateDropCloseAndRefusal() throws Exception {
        socketJob(Host.GAME_PORT, new String[]{"startGameSocket", "sendXmltoServer", "gameSocketConnectFlg", "closeGameServer"},
                new String[]{"gameSocketConnectSuccess", "socketDataHandler", "gameSocketFlg", "socketClose"});
        // The common socket's close event never fires for the game socket, so the two sockets'
        // events stay separate.
        assertNull(host.last("commonSocketClose"));
    }

    @Test
    public void commonSocketDoesTheSameWithItsOwnEvents() throws Exception {
        socketJob(Host.COMMON_PORT, new String[]{"startCommonSocket", "sendXmltoCommonServer", "commonSocketConnectFlg", "closeCommonServer"},
                new String[]{"commonSocketConnectSuccess", "commonSocketDataHandler", "commonSocketFlg", "commonSocketClose"});
        // Likewise the game socket's close event never fires for the common socket.
        assertNull(host.last("socketClose"));
    }

    // ---- job 18: chat media upload ----

    @Test
    public void pickedPictureAndBigVideoAreUploadedTheVideoCompressedByFfmpegFirst() throws Exception {
        start();
        host.call("startUploadAndDownloadSocket", FILE_SOCKETS);
        // Quality 1 at 1280x720 and 25 fps for 4 s makes the file large enough to take the
        // compression path, which the next assert checks before anything else relies on it.
        File big = ffmpeg("big.mp4", "-f", "lavfi", "-i", "testsrc2=size=1280x720:rate=25", "-t", "4", "-c:v", "mpeg4", "-q:v", "1");
        assertTrue(big.length() > 5 * 1024 * 1024);
        // The media step supplies the picked picture and video as the picker's result.
        host.step("media " + picture() + " " + big);
        host.call("selectPicOrVideo", "fuid-a");
        await("UploadOSSComplete", 2);
        JSONObject picture = null, video = null;
        for (String s : all("UploadOSSComplete")) {
            JSONObject o = new JSONObject(s);
            assertEquals("0", o.getString("flg"));
            assertEquals("fuid-a", o.getString("fuid"));
            if (o.getString("type").equals("Picture")) {
                picture = o;
            } else {
                video = o;
            }
        }
        // One report each, once both halves (three parts for a video) are on the file server.
        assertEquals(160, picture.getInt("width"));
        assertEquals(160, decode(host.files.load(picture.getString("url"))).getWidth());
        assertNotNull(decode(host.files.load(picture.getString("smallUrl"))));
        // The preview picture keeps the full 1280 width even though the video itself is scaled.
        assertEquals(1280, decode(host.files.load(video.getString("picUrl"))).getWidth());
        assertEquals("4000", video.getString("time"));
        byte[] sent = host.files.load(video.getString("videoUrl"));
        assertTrue(sent.length < big.length());
        // The compressed video is smaller than the input and halved in each dimension, 1280x720 to
        // 640x360.
        assertEquals("640,360", probe(sent, "stream=width,height"));
        // Compression is the first half of the progress (from 0 of 200), the upload's parts the second.
        List<String> progress = all("UploadOSSProgress");
        assertTrue(progress.stream().anyMatch(p -> p.contains("\"currentSize\":\"0\",\"totalSize\":\"200\"")));
        JSONObject last = new JSONObject(progress.get(progress.size() - 1));
        // The last progress report is the finished one, with currentSize equal to totalSize.
        assertEquals(last.getString("totalSize"), last.getString("currentSize"));
    }

    @Test
    public void chatPhotoAndFiveSecondVideoFromTheCameraAreUploadedAndARefusalReportsFlagOne() throws Exception {
        start();
        host.call("startUploadAndDownloadSocket", FILE_SOCKETS);
        host.step("camera " + photo());
        host.call("openCameraForChat", "fuid-b");
        // Two calls are made yet exactly one UploadOSSComplete is expected, since await checks the
        // count exactly.
        host.call("openCameraForChat", "fuid-b");
        await("UploadOSSComplete", 1);
        // The photo is 120x160, so the reported height is 160.
        assertEquals(160, json("UploadOSSComplete").getInt("height"));
        File clip = clip();
        host.step("camera " + clip);
        host.call("openCameraPreview", "fuid-c");
        host.call("openCameraPreview", "fuid-c");
        await("UploadOSSComplete", 2);
        JSONObject video = json("UploadOSSComplete");
        assertEquals("Video", video.getString("type"));
        // A 5-second clip is reported as 5000 ms.
        assertEquals("5000", video.getString("time"));
        // Under 5 MB the camera's video is sent as it is.
        assertEquals(OSSConst.getFileMd5(clip), video.getString("videoUrl"));

        host.step("sockets refuse");
        host.call("openCameraForChat", "fuid-d");
        // The count jumps from two to four, so the refused photo yields two reports; the last
        // carries flg 1 and the same fuid.
        await("UploadOSSComplete", 4);
        JSONObject refused = json("UploadOSSComplete");
        assertEquals("1", refused.getString("flg"));
        assertEquals("fuid-d", refused.getString("fuid"));
    }

    @Test
    public void aVideoRefusedWhileCompressingDoesNotStopTheNextVideo() throws Exception {
        start();
        host.call("startUploadAndDownloadSocket", FILE_SOCKETS);
        // The file server refuses from the start, so the compressed video cannot be sent.
        host.step("sockets refuse");
        File big = ffmpeg("big.mp4", "-f", "lavfi", "-i", "testsrc2=size=1280x720:rate=25", "-t", "4", "-c:v", "mpeg4", "-q:v", "1");
        host.step("media " + big);
        host.call("selectPicOrVideo", "fuid-e");
        // A progress of 100 of 200 marks compression as finished, since compression fills the
        // first half of the bar.
        await(() -> all("UploadOSSProgress").stream().anyMatch(p -> p.contains("\"currentSize\":\"100\",\"totalSize\":\"200\"")));
        host.pump(500);
        assertEquals("1", json("UploadOSSComplete").getString("flg"));
        // With the server accepting again, a new video must still get through, so the refused one
        // left nothing blocking.
        host.step("sockets accept");
        host.step("camera " + clip());
        host.call("openCameraPreview", "fuid-f");
        host.call("openCameraPreview", "fuid-f");
        await(() -> all("UploadOSSComplete").stream().anyMatch(c -> c.contains("\"flg\":\"0\"") && c.contains("fuid-f")));
        assertEquals("Video", json("UploadOSSComplete").getString("type"));
    }

    @Test
    public void fileSocketsStartedAgainAfterACloseReconnectWhenTheServerDropsThem() throws Exception {
        start();
        host.call("startUploadAndDownloadSocket", FILE_SOCKETS);
        host.call("closeUploadSocket", "");
        host.call("closeDownloadServer", "");
        host.call("startUploadAndDownloadSocket", FILE_SOCKETS);
        // Both keys set means both sockets of the restarted pair are connected.
        await(() -> !OSSConst.uploadSyncKey.isEmpty() && !OSSConst.downloadSyncKey.isEmpty());
        host.pump(500);
        // The current keys are kept so the reconnect can be recognised by new ones.
        String upload = OSSConst.uploadSyncKey, download = OSSConst.downloadSyncKey;
        host.step("sockets drop");
        // Both keys must change, proving both sockets reconnected on their own after the drop.
        await(() -> !OSSConst.uploadSyncKey.equals(upload) && !OSSConst.downloadSyncKey.equals(download));
    }

    // ---- job 19: chat media download ----

    @Test
    public void audioPictureAndVideoAreDownloadedByMd5ThenServedFromTheCache() throws Exception {
        start();
        File voice = sound();
        File pic = picture();
        File clip = clip();
        // The server is given the three files to serve; clients ask for them by md5.
        host.step("sockets store " + voice + " " + pic + " " + clip);
        String voiceMd5 = OSSConst.getFileMd5(voice), picMd5 = OSSConst.getFileMd5(pic), clipMd5 = OSSConst.getFileMd5(clip);
        host.call("startUploadAndDownloadSocket", FILE_SOCKETS);
        await(() -> !OSSConst.downloadSyncKey.isEmpty());
        // An entry of a type with nothing to download does not hold up the queue.
        host.call("cacheAudio", "{\"0\":{\"url\":\"" + voiceMd5 + "\",\"type\":\"Text\",\"key\":\"t\"}}");
        host.call("cacheAudio", audio(voiceMd5));
        assertTrue(host.until("CacheAudioComplete", 10000));
        JSONObject audio = json("CacheAudioComplete");
        // The cached voice lands as <md5>.mp3 in the reported directory, byte for byte identical.
        assertArrayEquals(bytes(voice), bytes(new File(audio.getString("dir"), voiceMd5 + ".mp3")));

        host.call("getPicture", picture(picMd5, "p", "41"));
        assertTrue(host.until("GetPicComplete_41", 10000));
        assertEquals(160, decode(Base64.decode(json("GetPicComplete_41").getString("base64"), Base64.DEFAULT)).getWidth());
        // An md5 of 32 zeros names no stored file, so the download fails and reports the entry's
        // key q.
        host.call("getPicture", picture("0".repeat(32), "q", "43"));
        assertTrue(host.until("DownloadMediaFailed", 10000));
        assertEquals("q", json("DownloadMediaFailed").getString("key"));

        String play = "{\"videoUrl\":\"" + clipMd5 + "\",\"picUrl\":\"" + picMd5 + "\",\"key\":\"k\",\"fuid\":\"f\",\"itemRendererKey\":\"r\",\"playFlg\":\"1\"}";
        host.call("playVideo", play);
        // The first play of an uncached video only starts its download and echoes the argument as
        // setVideoDownloading.
        assertEquals(play, host.last("setVideoDownloading"));
        assertTrue(host.until("videoDownloadComplete", 10000));
        assertEquals(clipMd5, json("videoDownloadComplete").getString("videoUrl"));
        // Once cached, the same play starts playback, opens the video screen and leaves the cached
        // path in AppConst.videoUrl.
        host.call("playVideo", play);
        assertEquals(play, host.last("videoStartToPlay"));
        assertNotNull(host.find(NetVideoPlayActivity.class));
        File cached = new File(AppConst.videoUrl);
        assertArrayEquals(bytes(clip), bytes(cached));

        // Cancelling deletes both the cached video and its preview picture.
        host.call("cancelDownloadingVideo", "{\"videoUrl\":\"" + clipMd5 + "\",\"picUrl\":\"" + picMd5 + "\"}");
        assertFalse(cached.exists());
        assertFalse(new File(AppConst.videoReviewPicUrl).exists());
    }

    @Test
    public void aRepeatedPictureMovesToTheFrontOfTheDownloadQueue() throws Exception {
        start();
        File pic = picture();
        File photo = photo();
        host.step("sockets store " + pic + " " + photo);
        // Queued before the download socket is up: A, B, then A again.
        for (String[] p : new String[][]{{"a", "1", pic.getPath()}, {"b", "2", photo.getPath()}, {"a", "3", pic.getPath()}}) {
            host.call("getPicture", picture(OSSConst.getFileMd5(new File(p[2])), p[0], p[1]));
        }
        host.call("startUploadAndDownloadSocket", FILE_SOCKETS);
        // Only two events arrive, 3 and then 2: the repeated picture a went ahead of b, and its
        // first request with hashCode 1 is never reported.
        assertTrue(host.until("GetPicComplete_2", 10000));
        host.pump(500);
        assertEquals(List.of("GetPicComplete_3", "GetPicComplete_2"), host.calls().stream().map(c -> c[0])
                .filter(n -> n.startsWith("GetPic")).collect(Collectors.toList()));
    }

    // ---- the file-server protocol ----

    @Test
    public void framesDecodeWhetherReadsSplitOrJoinThemAndAFilePartLandsInTodaysCache() throws Exception {
        // The payload of 40000 bytes is far larger than any single read below, so the frame must
        // be rebuilt across reads.
        byte[] part = new byte[40000];
        Arrays.fill(part, (byte) 7);
        // The server's file part has the same layout as the client's.
        byte[] file = OSSConst.buildSendFileMessage(new JSONObject().put("md5", "abc").put("type", "mp3").put("partId", 1)
                .put("partCount", 1).put("expansionContent", "{\"type\":\"Audio\"}").toString(), part);
        // The type byte sits at offset 2, as the getType check on the decoded frame confirms.
        file[2] = OSSConst.PACEAGE_TYPE_SERVER_SEND_FILE;
        byte[] key = OSSConst.buildMessage(OSSConst.PACEAGE_TYPE_SERVER_SEND_SYNCKEY, "{\"synckey\":\"s\"}".getBytes());
        // Sync key frame, file frame, sync key frame, back to back in one byte stream.
        byte[] stream = OSSConst.join(key, file, key);
        ProtocolCodecSession session = new ProtocolCodecSession();
        ByteArrayDecoder decoder = new ByteArrayDecoder(StandardCharsets.UTF_8);
        decoder.setTransportMetadataFragmentation(false); // the test session claims none; TCP has it
        // The first read holds a frame and a bit of the next, the second splits the tail.
        for (int[] r : new int[][]{{0, key.length + 5}, {key.length + 5, key.length + file.length - 3}, {key.length + file.length - 3, stream.length}}) {
            decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(stream, r[0], r[1])), session.getDecoderOutput());
        }
        Object[] got = session.getDecoderOutputQueue().toArray();
        // All three frames come out whole and in stream order.
        assertEquals(3, got.length);
        assertEquals("{\"synckey\":\"s\"}", new String(((SocketMessage) got[2]).getBody()));
        assertEquals(OSSConst.PACEAGE_TYPE_SERVER_SEND_FILE, ((SocketMessage) got[1]).getType());
        JSONObject done = OSSConst.getDownloadJsonStr(((SocketMessage) got[1]).getBody());
        // With partCount 1 the only part completes the file, so completeFlg is true and the file
        // is written as <md5>.<type>.
        assertTrue(done.getBoolean("completeFlg"));
        assertEquals("Audio", done.getString("type"));
        assertArrayEquals(part, Files.readAllBytes(new File(done.getString("dir"), "abc.mp3").toPath()));
    }

    @Test
    public void uploadsGoOneAtATimeHeadFirstInSignedPartsOf32KiB() throws Exception {
        start();
        // Queued before the upload socket is up: 2 parts, an empty file (no part), 1 part.
        String[] keys = {"two", "none", "one"};
        // Exactly one byte over 32768 makes two parts, an empty file makes none, and 32768 exactly
        // makes one.
        int[] sizes = {32769, 0, 32768};
        List<byte[]> data = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            byte[] b = new byte[sizes[i]];
            // Seeded with the index, so each file's content is the same on every run.
            new java.util.Random(i).nextBytes(b);
            data.add(b);
            File f = tmp.newFile(keys[i] + ".mp3");
            Files.write(f.toPath(), b);
            // Queued through reflection, straight onto the upload queue, before the socket is up.
            ReflectionHelpers.callInstanceMethod(host.find(MainActivity.class), "addToUploadingArray",
                    ReflectionHelpers.ClassParameter.from(JSONObject.class, new JSONObject().put("type", "Audio")
                            .put("key", keys[i]).put("path", f.getPath()).put("time", "1").put("fuid", "f")));
        }
        host.call("startUploadAndDownloadSocket", FILE_SOCKETS);
        await("UploadOSSComplete", 3);
        List<String> order = new ArrayList<>();
        for (String[] c : host.calls()) {
            if (c[0].startsWith("UploadOSS")) {
                JSONObject o = new JSONObject(c[1]);
                // Progress entries become "key current/total" and completions just the key, giving
                // the order of all reports in one list.
                order.add(o.getString("key") + (c[0].endsWith("Progress") ? " " + o.getString("currentSize") + "/" + o.getString("totalSize") : ""));
            }
        }
        // Audio progress counts each part twice (the second half of the bar).
        assertEquals(List.of("two 3/4", "two 4/4", "two_1", "none_1", "one 2/2", "one_1"), order);
        List<String> done = all("UploadOSSComplete");
        for (int i = 0; i < 3; i++) {
            // Completions come in queue order, so each one's url returns the matching file's
            // bytes.
            assertArrayEquals(data.get(i), host.files.load(new JSONObject(done.get(i)).getString("url")));
        }
    }

    // ---- job 20: voice messages ----

    @Test
    public void recordingMakesARealMp3ThatIsQueuedAndUploaded() throws Exception {
        start();
        host.call("startUploadAndDownloadSocket", FILE_SOCKETS);
        host.call("getVoiceRecordPermission", "");
        // Two calls are made, and the success event must follow.
        host.call("getVoiceRecordPermission", "");
        assertNotNull(host.last("getVoiceRecordPermissionSuccess"));
        // The microphone step feeds audio at 8000 Hz, the rate checked in the mp3 below.
        host.step("microphone 8000");
        host.call("startRecording", "fuid-r");
        host.pump(2500);
        host.call("stopRecording", "complete");
        assertTrue(host.until("recordComplete", 5000));
        String key = host.last("recordComplete");
        await("UploadOSSComplete", 1);
        JSONObject sent = json("UploadOSSComplete");
        assertEquals("Audio", sent.getString("type"));
        assertEquals("fuid-r", sent.getString("fuid"));
        // The uploaded key is the recordComplete key, an underscore, then the length in
        // milliseconds, which for 2500 ms of pumping must fall between 2000 and 3000.
        String[] time = sent.getString("key").split("_");
        assertEquals(key, time[0]);
        assertTrue(time[1], Integer.parseInt(time[1]) >= 2000 && Integer.parseInt(time[1]) <= 3000);
        String[] mp3 = probe(host.files.load(sent.getString("url")), "stream=codec_name,sample_rate").split(",");
        assertEquals("mp3", mp3[0]);
        assertEquals("8000", mp3[1]);
    }

    @Test
    public void eachStopTypeIsReportedAndOnlyALongEnoughCompleteRecordingIsKept() throws Exception {
        start();
        host.call("getVoiceRecordPermission", "");
        // getSystemTimeString gives the recordings folder; its file count is taken so nothing kept
        // can go unnoticed.
        File folder = new File(host.find(MainActivity.class).getSystemTimeString());
        int kept = folder.list().length;
        // Each row is the stop type, milliseconds to record, and the event expected: 300 ms is too
        // short even for a complete stop, and an unknown type is an error.
        String[][] cases = {{"complete", "300", "recordTooShort"}, {"cancel", "1200", "recordCancel"},
                {"short", "1200", "recordTooShort"}, {"other", "1200", "recordError"}};
        for (String[] c : cases) {
            int before = all(c[2]).size();
            host.call("startRecording", "f");
            host.pump(Long.parseLong(c[1]));
            host.call("stopRecording", c[0]);
            await(c[2], before + 1);
        }
        assertNull(host.last("recordComplete"));
        // No case adds a file to the folder, so none of these recordings is kept.
        assertEquals(kept, folder.list().length);
    }

    // ---- job 21: voice playback ----

    private void cacheVoice() throws Exception {
        start();
        File voice = sound();
        host.step("sockets store " + voice);
        host.call("startUploadAndDownloadSocket", FILE_SOCKETS);
        host.call("cacheAudio", audio(OSSConst.getFileMd5(voice)));
        assertTrue(host.until("CacheAudioComplete", 10000));
        host.call("playRecording", "{\"url\":\"" + OSSConst.getFileMd5(voice) + "\",\"key\":\"voice-1\"}");
        assertTrue(host.until("MediaPlayerBegin", 20000));
        // The 2-second voice is reported with a time of 2, in seconds.
        assertEquals("{\"key\":\"voice-1\",\"time\":\"2\"}", host.last("MediaPlayerBegin"));
    }

    @Test
    public void aCachedRecordingPlaysPausesCompletesAndStopGoesToTheNextOrReportsStopSuccess() throws Exception {
        cacheVoice();
        host.call("pauseplayer", "");
        // While paused, 2500 ms pass, more than the clip's length, and no completion arrives.
        host.pump(2500);
        assertNull(host.last("MediaPlayerComplete"));
        host.call("pauseplayer", "");
        // The loading screen's timer keeps the main thread busy, so the clock may lag on a loaded machine.
        await("MediaPlayerComplete", 1);
        String url = new JSONObject(host.last("CacheAudioComplete")).getString("url");
        host.call("playRecording", "{\"url\":\"" + url + "\",\"key\":\"voice-1\"}");
        await("MediaPlayerBegin", 2);
        // Stopping with another entry starts that one, so a third MediaPlayerBegin with key
        // voice-2 follows.
        host.call("stopplayer", "{\"url\":\"" + url + "\",\"key\":\"voice-2\"}");
        await("MediaPlayerBegin", 3);
        assertEquals("voice-2", json("MediaPlayerBegin").getString("key"));
        // Stopping with an empty argument starts nothing and reports StopSuccess with an empty
        // argument.
        host.call("stopplayer", "");
        assertEquals("", host.last("StopSuccess"));
    }

    @Test
    public void proximityAndHeadsetRouteThePlayback() throws Exception {
        cacheVoice();
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // A proximity reading of 0 counts as near: the app reports it and turns the speaker off.
        host.step("proximity 0");
        assertNotNull(host.last("CloseToMobile"));
        assertFalse(audio.isSpeakerphoneOn());
        // The first reading away only keeps the screen lock; the next one goes back to the speaker.
        host.step("proximity 5");
        assertNull(host.last("AwaryFromMobile"));
        host.step("proximity 0");
        host.step("proximity 5");
        // After the second near and far pair the app reports both events and the speaker is on
        // again.
        assertNotNull(host.last("ChangeToSpeaker"));
        assertNotNull(host.last("AwaryFromMobile"));
        assertTrue(audio.isSpeakerphoneOn());
        // Plugging a headset turns the speaker off; unplugging it turns the speaker back on in
        // normal mode.
        host.step("headset 1");
        await(() -> !audio.isSpeakerphoneOn());
        host.step("headset 0");
        await(audio::isSpeakerphoneOn);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    // ---- job 25, 26: video screens ----

    @Test
    public void chatVideoScreenShowsThePreviewPlaysPausesSeeksReplaysAndCloses() throws Exception {
        start();
        // Both paths are set before the screen opens, since the screen reads them from these
        // fields.
        AppConst.videoUrl = clip().getPath();
        AppConst.videoReviewPicUrl = picture().getPath();
        host.step("open NetVideoPlayActivity");
        host.pump(300);
        NetVideoPlayActivity screen = host.find(NetVideoPlayActivity.class);
        VideoView video = screen.findViewById(R.id.netVideoView);
        TextView time = screen.findViewById(R.id.timeText);
        assertNotNull(((ImageView) screen.findViewById(R.id.reviewPic)).getDrawable());
        // The 5-second clip shows a total time of 00:05.
        assertEquals("00:05", ((TextView) screen.findViewById(R.id.totalTimeText)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loadingPic).getVisibility());
        assertTrue(video.isPlaying());
        // A tap shows the controls, which hide again after 3 s.
        host.click("reviewPic");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pauseBtn).getVisibility());
        host.click("pauseBtn");
        assertFalse(video.isPlaying());
        host.click("pauseBtn");
        assertTrue(video.isPlaying());
        View pause = screen.findViewById(R.id.pauseBtn);
        // After the 3 s the controls hide again, so the pause button becomes invisible.
        await(() -> pause.getVisibility() == View.INVISIBLE);
        SeekBar bar = screen.findViewById(R.id.sBar);
        // The bar's range is the clip's length in milliseconds.
        assertEquals(5000, bar.getMax());
        // Simulates a user dragging the bar to 4000 ms; the time text then begins with 00:04.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        host.pump(50);
        assertTrue(time.getText().toString().startsWith("00:04"));
        // At the end the preview comes back with the play button.
        await(() -> screen.findViewById(R.id.playBtn).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reviewPic).getVisibility());
        // The played time is reset to 00:00 when the preview returns.
        assertEquals("00:00", time.getText().toString());
        host.click("playBtn");
        assertTrue(video.isPlaying());
        // A tap shows the controls again before the close button is clicked.
        host.click("reviewPic");
        host.click("closeBtn");
        assertNull(host.find(NetVideoPlayActivity.class));
    }

    @Test
    public void reviewConfirmSendsTheVideoAndCancelDeletesItAndOpensTheCameraAgain() throws Exception {
        start();
        File clip = clip();
        host.step("review " + clip);
        host.click("confirmBtn");
        // Confirm sends the whole clip as one Base64 string without line breaks, then closes the
        // review screen.
        assertEquals(Base64.encodeToString(bytes(clip), Base64.NO_WRAP), host.last("recordVideoComplete"));
        assertNull(host.find(VideoPlayActivity.class));
        host.step("review " + clip);
        // The next camera result is set up before cancel, since cancel opens the camera again.
        host.step("camera " + ffmpeg("again.mp4", "-f", "lavfi", "-i", "testsrc2=size=160x120:rate=5", "-t", "2", "-c:v", "mpeg4"));
        host.click("cancelBtn");
        assertFalse(clip.exists());
        assertTrue(host.until("SelectPicOrVideoComplete", 10000));
        // The new 2-second clip from the camera is reported as 2000 ms.
        assertEquals("2000", json("SelectPicOrVideoComplete").getString("time"));

        // With no video there is nothing to confirm.
        host.step("review");
        host.click("confirmBtn");
        assertNotNull(host.find(VideoPlayActivity.class));
        // The review screen stays open and no second video is sent.
        assertEquals(1, all("recordVideoComplete").size());
    }
}
