package com.ralvatec.werewolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Jobs 11-15 and 22-24: pictures, camera, crops, saved pictures, location, moments media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureJobsTest {
    private static final String FILES = "http://localhost:18080/files/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Host host = new Host();
    private final Set<Integer> seen = new HashSet<>();
    private File oss;

    @After
    public void tearDown() {
        host.stop();
        System.clearProperty("oss.stub.root");
    }

    /** Starts the app against an up-to-date server whose files/ folder holds the given files. */
    MainActivity start(File... files) throws Exception {
        File dir = tmp.newFolder("server");
        new File(dir, "files").mkdirs();
        Files.write(new File(dir, "versions.properties").toPath(), "game=1\n".getBytes("UTF-8"));
        for (File f : files) {
            Files.copy(f.toPath(), new File(dir, "files/" + f.getName()).toPath());
        }
        oss = tmp.newFolder("oss");
        System.setProperty("oss.stub.root", oss.getPath());
        for (int i = 0; ; i++) {
            try {
                host.start(dir);
                break;
            } catch (java.net.BindException portTakenByAnotherRun) {
                host.stop();
                if (i == 100) {
                    throw portTakenByAnotherRun;
                }
                Thread.sleep(1000);
            }
        }
        for (int i = 0; i < 1000 && !host.engineStarted(); i++) {
            host.pump(20);
        }
        assertTrue(host.engineStarted());
        // The app's folder exists once it has had storage permission (it is made on the first grant).
        new File(AppConst.rootPath).mkdirs();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        return host.find(MainActivity.class);
    }

    /** A w x h picture whose quarters are red, green (top), blue, white (bottom). */
    static Bitmap quarters(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            c.drawRect((i % 2) * w / 2f, (i / 2) * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, p);
        }
        return b;
    }

    static byte[] jpeg(Bitmap b, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    File picture(String name, int w, int h) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), jpeg(quarters(w, h), 90));
        return f;
    }

    /** A 2 s 320x240 test video made by ffmpeg. */
    File video(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        DeviceMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-t", "2", "-pix_fmt", "yuv420p", f.getPath());
        assertTrue(f.length() > 0);
        return f;
    }

    static String base64(File f) throws Exception {
        return Base64.encodeToString(Files.readAllBytes(f.toPath()), Base64.NO_WRAP);
    }

    static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Colour of a pixel, each channel rounded to 0 or 255 (JPEG shifts them a little). */
    static int color(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        return Color.rgb(Color.red(p) > 127 ? 255 : 0, Color.green(p) > 127 ? 255 : 0, Color.blue(p) > 127 ? 255 : 0);
    }

    /** The value of the first call back named name not yet taken. */
    String await(String name) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            List<String[]> calls = host.calls();
            for (int i = 0; i < calls.size(); i++) {
                if (calls.get(i)[0].equals(name) && seen.add(i)) {
                    return calls.get(i)[1];
                }
            }
            host.pump(20);
        }
        fail("no " + name);
        return null;
    }

    void none(String name, long ms) {
        host.pump(ms);
        List<String[]> calls = host.calls();
        for (int i = 0; i < calls.size(); i++) {
            assertFalse(name + " came", calls.get(i)[0].equals(name) && !seen.contains(i));
        }
    }

    File saved(File before) {
        File[] files = new File(AppConst.rootPath, "savePic").listFiles();
        File last = null;
        for (File f : files) {
            if (last == null || f.lastModified() >= last.lastModified() && !f.equals(before)) {
                last = f;
            }
        }
        return last;
    }

    @Test
    public void mediaSelectSendsEachCallersPickedPictureAndCancelsForOtherFiles() throws Exception {
        // Not armeabi: the Tantan pair is the picture twice.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "arm64-v8a"});
        start();
        host.step("media " + picture("a.jpg", 640, 480));
        for (String caller : new String[]{"ZoneBg", "UploadPic", "UploadAvatar"}) {
            host.call("mediaSelect", caller);
            Bitmap b = decode(await("mediaSelect" + caller + "Success"));
            assertEquals(640, b.getWidth());
            assertEquals(Color.RED, color(b, 10, 10));
        }
        host.call("mediaSelect", "UploadTantanPic");
        String[] pair = await("mediaSelectUploadTantanPicSuccess").split("_");
        assertTrue(pair[0].equals(pair[1]));
        host.call("mediaSelect", "UploadTantanPic1");
        pair = await("mediaSelectUploadTantanPicSuccess1").split("_");
        assertTrue(pair[0].equals(pair[1]));

        File gif = new File(tmp.getRoot(), "b.gif");
        Files.write(gif.toPath(), "GIF89a".getBytes("UTF-8"));
        host.step("media " + gif);
        for (String caller : new String[]{"ZoneBg", "UploadPic", "UploadAvatar", "UploadTantanPic"}) {
            host.call("mediaSelect", caller);
            assertEquals("", await("mediaSelect" + caller + "Cancel"));
        }
        host.call("mediaSelect", "UploadTantanPic1");
        await("mediaSelectUploadTantanPicCancel1");
    }

    @Test
    public void tantanPictureOnArmeabiComesBackOriginalAndBilateralFiltered() throws Exception {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        start();
        host.step("media " + picture("a.jpg", 320, 240));
        host.call("mediaSelect", "UploadTantanPic");
        String[] pair = await("mediaSelectUploadTantanPicSuccess").split("_");
        Bitmap original = decode(pair[0]);
        Bitmap filtered = decode(pair[1]);
        assertEquals(original.getWidth(), filtered.getWidth());
        // The filter smooths and brightens: the green quarter gains red and blue.
        int o = original.getPixel(240, 40);
        int f = filtered.getPixel(240, 40);
        assertTrue(Color.red(f) > Color.red(o) + 5 && Color.blue(f) > Color.blue(o) + 5);
    }

    @Test
    public void openCameraRotatesSavesAndSendsThePhotoOrCancelsOrFailsWithoutStorage() throws Exception {
        start();
        File photo = picture("p.jpg", 640, 480);
        host.step("camera " + photo);
        for (String caller : new String[]{"ZoneBg", "UploadPic", "UploadAvatar"}) {
            host.call("openCamera", caller);
            Bitmap b = decode(await("openCamera" + caller + "Success"));
            assertEquals(640, b.getWidth());
            Bitmap kept = BitmapFactory.decodeFile(saved(null).getPath());
            assertEquals(480, kept.getHeight());
        }
        host.step("camera cancel");
        for (String caller : new String[]{"ZoneBg", "UploadPic", "UploadAvatar"}) {
            host.call("openCamera", caller);
            await("openCamera" + caller + "Cancel");
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (String caller : new String[]{"ZoneBg", "UploadPic", "UploadAvatar"}) {
            host.call("openCamera", caller);
            await("openCamera" + caller + "Error");
        }
    }

    @Test
    public void exifOrientationTurnsThePhotoUprightAndFlipsCountAsNone() throws Exception {
        start();
        File photo = picture("p.jpg", 640, 480);
        // orientation -> the corner the red quarter ends in
        int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 1, 0}, {ExifInterface.ORIENTATION_ROTATE_180, 1, 1},
                {ExifInterface.ORIENTATION_ROTATE_270, 0, 1}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0, 0}};
        for (int[] c : cases) {
            ExifInterface exif = new ExifInterface(photo.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            host.step("camera " + photo);
            host.call("openCamera", "ZoneBg");
            Bitmap b = decode(await("openCameraZoneBgSuccess"));
            boolean turned = c[0] == ExifInterface.ORIENTATION_ROTATE_90 || c[0] == ExifInterface.ORIENTATION_ROTATE_270;
            assertEquals(turned ? 480 : 640, b.getWidth());
            assertEquals(Color.RED, color(b, c[1] * (b.getWidth() - 10) + 5, c[2] * (b.getHeight() - 10) + 5));
        }
    }

    @Test
    public void cutBgCutAvatarAndCutTantanAvatarCropAndScale() throws Exception {
        start();
        String pic = Base64.encodeToString(jpeg(quarters(400, 300), 95), Base64.NO_WRAP);
        host.call("CutBg", "200,150,200,150," + pic);
        Bitmap bg = decode(await("CutBgSuccess"));
        assertEquals(200, bg.getWidth());
        assertEquals(150, bg.getHeight());
        assertEquals(Color.WHITE, color(bg, 100, 75));

        host.call("CutAvatar", "0,0,200,150," + pic);
        Bitmap avatar = decode(await("CutAvatarSuccess"));
        assertEquals(150, avatar.getWidth());
        assertEquals(113, avatar.getHeight());
        assertEquals(Color.RED, color(avatar, 75, 56));

        host.call("CutTantanAvatar", "0,150,200,150," + pic + ",CutTantanAvatar");
        Bitmap tantan = decode(await("CutTantanAvatarSuccess"));
        assertEquals(675, tantan.getWidth());
        assertEquals(506, tantan.getHeight());
        assertEquals(Color.BLUE, color(tantan, 300, 250));
        host.call("CutTantanAvatar", "200,0,200,150," + pic + ",CutTantanAvatar1");
        assertEquals(Color.GREEN, color(decode(await("CutTantanAvatarSuccess1")), 300, 250));
    }

    @Test
    public void cropsTruncateFractionsScaleByTheRawWidthAndIgnoreOtherFieldCounts() throws Exception {
        start();
        String pic = Base64.encodeToString(jpeg(quarters(400, 300), 95), Base64.NO_WRAP);
        host.call("CutBg", "0.9,10.99,100.7,50.2," + pic);
        Bitmap bg = decode(await("CutBgSuccess"));
        assertEquals(100, bg.getWidth());
        assertEquals(50, bg.getHeight());
        // 100 px scaled by 150 / 100.5
        host.call("CutAvatar", "0,0,100.5,100," + pic);
        assertEquals(149, decode(await("CutAvatarSuccess")).getWidth());
        host.call("CutTantanAvatar", "0,0,100,100," + pic + ",Other");
        host.call("CutBg", "0,0,10,10," + pic + ",extra");
        host.call("CutAvatar", "0,0,10," + pic);
        host.call("CutTantanAvatar", "0,0,10,10," + pic);
        none("CutBgSuccess", 300);
        none("CutAvatarSuccess", 0);
        none("CutTantanAvatarSuccess", 0);
        none("CutTantanAvatarSuccess1", 0);
    }

    @Test
    public void savePicWritesTheCachedFriendPictureOrTheDownloadedMomentsPicture() throws Exception {
        File pyq = picture("pyq.jpg", 300, 200);
        start(pyq);
        File cached = picture("cached.jpg", 120, 90);
        Host.app().getSharedPreferences(OSSConst.MEDIA_CACHE_LIST_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("md5-of-friend-pic", cached.getPath()).commit();
        host.call("savePic", "{\"url\":\"md5-of-friend-pic\",\"type\":\"friend\"}");
        await("saveFriendPicSuccess");
        File friend = saved(null);
        assertEquals(120, BitmapFactory.decodeFile(friend.getPath()).getWidth());

        host.call("savePic", "{\"url\":\"" + FILES + "pyq.jpg\",\"type\":\"pyq\"}");
        await("savePicSuccess");
        File moments = saved(friend);
        assertNotEquals(friend, moments);
        assertEquals(300, BitmapFactory.decodeFile(moments.getPath()).getWidth());

        host.call("savePic", "{\"url\":\"" + FILES + "missing.jpg\",\"type\":\"pyq\"}");
        await("savePicFailed");
    }

    @Test
    public void locationSendsTheProvidersPlaceOrTheFailure() throws Exception {
        start();
        host.step("location network");
        host.call("location", "");
        assertTrue(await("locationFailed").contains("network"));
        host.step("location network 52.52 13.405");
        host.call("location", "");
        JSONObject place = new JSONObject(await("locationSuccess"));
        assertEquals(52.52, place.getDouble("latitude"), 1e-9);
        assertEquals(13.405, place.getDouble("longitude"), 1e-9);
        assertEquals("network", place.getString("provider"));
    }

    @Test
    public void openVideoSendsTheShotVideoOrCancelOrTooBig() throws Exception {
        start();
        host.step("camera " + video("clip.mp4"));
        host.call("openVideo", "");
        JSONObject shot = new JSONObject(await("shootVideoSuccess"));
        assertEquals(320, decode(shot.getString("videoPic")).getWidth());
        assertTrue(new File(shot.getString("videoPath")).isFile());
        long time = shot.getLong("videoTime");
        assertTrue(time >= 1000 && time <= 3000);
        host.step("camera cancel");
        host.call("openVideo", "");
        await("shootVideoCancel");
    }

    @Test
    public void videosOverFiftyMegabytesAreRefusedAtFiftyTheyPass() throws Exception {
        start();
        for (long size : new long[]{50L << 20, (50L << 20) + 1}) {
            File big = new File(tmp.getRoot(), size + ".mp4");
            try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
                f.setLength(size);
            }
            host.step("camera " + big);
            host.call("openVideo", "");
            if (size == 50L << 20) {
                none("shootVideoImageMaxSize", 1000);
            } else {
                await("shootVideoImageMaxSize");
            }
        }
    }

    @Test
    public void uploadPicOrVideoPickSendsThePictureTheVideoOrCancel() throws Exception {
        start();
        host.step("media " + picture("a.jpg", 640, 480));
        host.call("mediaSelect", "UploadPicOrVideo");
        assertEquals(640, decode(await("mediaSelectPYQUploadPicSuccess")).getWidth());
        File clip = video("clip.mp4");
        host.step("media " + clip);
        host.call("mediaSelect", "UploadPicOrVideo");
        JSONObject chosen = new JSONObject(await("choseVideoSuccess"));
        assertEquals(clip.getPath(), chosen.getString("videoPath"));
        assertEquals(240, decode(chosen.getString("videoPic")).getHeight());
        File gif = new File(tmp.getRoot(), "b.gif");
        Files.write(gif.toPath(), "GIF89a".getBytes("UTF-8"));
        host.step("media " + gif);
        host.call("mediaSelect", "UploadPicOrVideo");
        await("mediaSelectPYQUploadPicCancel");
    }

    File stored(String key) {
        return new File(oss, GameWebServerBucket() + "/" + key);
    }

    static String GameWebServerBucket() {
        return stubserver.GameWebServer.BUCKET;
    }

    @Test
    public void momentsVideoUploadsItsPicturesAndTheCompressedVideoWithProgress() throws Exception {
        start();
        File clip = video("clip.mp4");
        host.step("media " + clip);
        host.call("saveUserInfoFromJS", "{\"userName\":\"ann\",\"passWord\":\"pw\"}");
        String pic = base64(picture("cover.jpg", 320, 240));
        host.call("uploadPYQFileToAli", new JSONObject().put("uploadFlg", "UploadMomentsVideo")
                .put("videoPath", clip.getPath()).put("videoPic", pic).put("deleteFlg", "2").toString());
        JSONObject keys = new JSONObject(await("uploadMomentVideoToAliSuccess"));
        JSONObject progress = new JSONObject(await("uploadVideoProgress"));
        File stored = stored(keys.getString("videoKey"));
        assertEquals(stored.length(), progress.getLong("totalSize"));
        assertTrue(keys.getString("videoKey").startsWith("moments/video/ann/"));
        String width = DeviceMedia.run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "stream=width,codec_name", "-of", "csv=p=0", stored.getPath()).trim();
        assertEquals("mpeg4,160", width);
        assertEquals(320, BitmapFactory.decodeFile(stored(keys.getString("videoPicKey")).getPath()).getWidth());
        assertTrue(BitmapFactory.decodeFile(stored(keys.getString("smallVideoPicKey")).getPath()).getWidth() < 320);
        assertTrue(clip.isFile());
    }

    @Test
    public void momentsPicturesUploadEveryFilledSlotAndTheBackgroundItsPicture() throws Exception {
        start();
        host.call("saveUserInfoFromJS", "{\"userName\":\"ann\",\"passWord\":\"pw\"}");
        String pic = base64(picture("a.jpg", 400, 300));
        JSONObject slots = new JSONObject().put("uploadFlg", "UploadMomentsPic");
        for (int i = 1; i <= 9; i++) {
            slots.put("pic" + i, i == 1 || i == 4 ? pic : "");
        }
        host.call("uploadPYQFileToAli", slots.toString());
        JSONObject keys = new JSONObject(await("uploadMomentPicToAliSuccess"));
        for (int i = 1; i <= 9; i++) {
            boolean filled = i == 1 || i == 4;
            assertEquals(filled, stored(keys.getString("pic" + i + "Key")).isFile());
            assertEquals(filled, stored(keys.getString("smallPic" + i + "Key")).isFile());
        }
        assertEquals(400, BitmapFactory.decodeFile(stored(keys.getString("pic4Key")).getPath()).getWidth());
        assertTrue(BitmapFactory.decodeFile(stored(keys.getString("smallPic4Key")).getPath()).getWidth() <= 200);

        host.call("uploadPYQFileToAli", new JSONObject().put("uploadFlg", "UploadMomentsMoneBG").put("bgPic", pic).toString());
        String bgKey = new JSONObject(await("uploadMomentBgPicToAliSuccess")).getString("bgPicKey");
        assertTrue(bgKey.startsWith("moments/bg/ann/"));
        assertTrue(stored(bgKey).isFile());
    }

    @Test
    public void emptyInputOrARefusedSignatureSendTheFailures() throws Exception {
        start();
        String pic = base64(picture("a.jpg", 100, 100));
        host.call("uploadPYQFileToAli", "{\"uploadFlg\":\"UploadMomentsVideo\",\"videoPath\":\"\",\"videoPic\":\"x\",\"deleteFlg\":\"2\"}");
        await("uploadMomentFileToAliFailed");
        host.call("uploadPYQFileToAli", "{\"uploadFlg\":\"UploadMomentsMoneBG\",\"bgPic\":\"\"}");
        await("uploadMomentBgPicToAliFailed");

        host.call("saveUserInfoFromJS", "{\"userName\":\"ann\",\"passWord\":\"\"}");
        host.call("uploadPYQFileToAli", new JSONObject().put("uploadFlg", "UploadMomentsMoneBG").put("bgPic", pic).toString());
        await("uploadMomentBgPicToAliFailed");
        JSONObject slots = new JSONObject().put("uploadFlg", "UploadMomentsPic");
        for (int i = 1; i <= 9; i++) {
            slots.put("pic" + i, i == 1 ? pic : "");
        }
        host.call("uploadPYQFileToAli", slots.toString());
        await("uploadMomentFileToAliFailed");
        none("uploadMomentPicToAliSuccess", 1000);
        assertNull(new File(oss, GameWebServerBucket()).list());
    }

    @Test
    public void stopUploadProgressSilencesTheRestOfTheUpload() throws Exception {
        start();
        File clip = video("clip.mp4");
        host.step("media " + clip);
        host.call("saveUserInfoFromJS", "{\"userName\":\"ann\",\"passWord\":\"pw\"}");
        host.call("uploadPYQFileToAli", new JSONObject().put("uploadFlg", "UploadMomentsVideo").put("videoPath", clip.getPath())
                .put("videoPic", base64(picture("cover.jpg", 320, 240))).put("deleteFlg", "2").toString());
        host.call("stopUploadProgress", "");
        none("uploadMomentVideoToAliSuccess", 5000);
        none("uploadVideoProgress", 0);
        none("uploadMomentFileToAliFailed", 0);
    }

    @Test
    public void uploadFileToAliStoresTheBytesAndReportsTheUrlOrTheRefusal() throws Exception {
        MainActivity main = start();
        byte[] audio = "ID3 not really audio".getBytes("UTF-8");
        host.call("saveUserInfoFromJS", "{\"userName\":\"ann\",\"passWord\":\"pw\"}");
        main.uploadFileToAli(new JSONObject().put("byteAry", audio).put("type", "Audio").put("key", "k1")
                .put("time", "3").put("fuid", "f9"));
        JSONObject done = new JSONObject(await("UploadOSSComplete"));
        assertEquals("0", done.getString("flg"));
        assertEquals("k1_3", done.getString("key"));
        assertEquals("f9", done.getString("fuid"));
        String prefix = "https://" + GameWebServerBucket() + ".oss-ap-southeast-1.aliyuncs.com/";
        String key = done.getString("url").substring(prefix.length());
        assertEquals("chat/ann/k1.mp3", key);
        assertEquals("ID3 not really audio", new String(Files.readAllBytes(stored(key).toPath()), "UTF-8"));

        host.call("saveUserInfoFromJS", "{\"userName\":\"ann\",\"passWord\":\"\"}");
        main.uploadFileToAli(new JSONObject().put("byteAry", audio).put("type", "Audio").put("key", "k2")
                .put("time", "3").put("fuid", "f9"));
        JSONObject refused = new JSONObject(await("UploadOSSComplete"));
        assertEquals("1", refused.getString("flg"));
        assertEquals("Audio", refused.getString("type"));
    }

    @Test
    public void momentsSuccessWaitsForEveryPartOfTheVideoOrEveryFilledSlot() throws Exception {
        MainActivity main = start();
        JSONObject flags = new JSONObject();
        for (int i = 1; i <= 9; i++) {
            flags.put("pic" + i + "Flg", i == 2 ? "0" : "1").put("smallPic" + i + "Flg", i == 2 ? "0" : "1");
        }
        AppConst.pyqJsonObject.put("UploadMomentsPic", flags);
        AppConst.picKeyJson.put("UploadMomentsPic", new JSONObject().put("pic2Key", "").put("smallPic2Key", ""));
        main.tryUploadPYQPicResultToH5("UploadMomentsPic", "pic2Flg", "pic2Key", "p/2.jpg");
        none("uploadMomentPicToAliSuccess", 100);
        main.tryUploadPYQPicResultToH5("UploadMomentsPic", "smallPic2Flg", "smallPic2Key", "p/2s.jpg");
        JSONObject keys = new JSONObject(await("uploadMomentPicToAliSuccess"));
        assertEquals("p/2.jpg", keys.getString("pic2Key"));
        assertEquals("p/2s.jpg", keys.getString("smallPic2Key"));

        AppConst.pyqJsonObject.put("UploadMomentsVideo", new JSONObject().put("videoKey", "").put("videoPicKey", "").put("smallVideoPicKey", ""));
        String[] parts = {"SmallPicture", "Video", "Picture"};
        for (int i = 0; i < parts.length; i++) {
            main.uploadPYQFileToAliComplete(new JSONObject().put("uploadFlg", "UploadMomentsVideo").put("type", parts[i])
                    .put("key", "").put("mediaPath", "v/" + i));
            if (i < 2) {
                none("uploadMomentVideoToAliSuccess", 100);
            }
        }
        JSONObject video = new JSONObject(await("uploadMomentVideoToAliSuccess"));
        assertEquals("v/1", video.getString("videoKey"));
        assertEquals("v/2", video.getString("videoPicKey"));
        assertEquals("v/0", video.getString("smallVideoPicKey"));
    }

    @Test
    public void pictureSamplingKeepsTheLongSideNearItsLimitAndTheQualityLoopStopsUnder101KB() throws Exception {
        MainActivity main = start();
        int[][] sizes = {{1920, 1080, 480, 270}, {1080, 1920, 540, 960}, {300, 200, 300, 200}, {1000, 1000, 500, 500}};
        for (int[] s : sizes) {
            Bitmap b = MainActivity.getBitmapFormUri(main, Uri.fromFile(picture("s.jpg", s[0], s[1])));
            assertEquals(s[2], b.getWidth());
            assertEquals(s[3], b.getHeight());
        }
        Bitmap noise = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 500; y++) {
            for (int x = 0; x < 500; x++) {
                noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        int quality = 100;
        while (jpeg(noise, quality).length / 1024 > 100) {
            quality -= 10;
        }
        assertTrue(quality < 100);
        byte[] kept = jpeg(noise, quality);
        assertTrue(MainActivity.compressImage(noise).sameAs(BitmapFactory.decodeByteArray(kept, 0, kept.length)));
    }

    @Test
    public void playPYQVideoShowsTheBase64PreviewAndPlaysTheLocalVideo() throws Exception {
        start();
        File clip = video("clip.mp4");
        host.call("playPYQVideo", new JSONObject().put("videoPath", clip.getPath())
                .put("videoPic", base64(picture("prev.jpg", 320, 240))).put("videoFlg", "1").toString());
        host.pump(200);
        PYQVideoPlayActivity player = host.find(PYQVideoPlayActivity.class);
        ImageView preview = player.findViewById(R.id.reviewPic);
        assertEquals(320, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        VideoView view = player.findViewById(R.id.netVideoView);
        assertEquals(clip.getPath(), shadowOf(view).getVideoURIString());
    }

    @Test
    public void playPYQVideoDownloadsThePreviewAndPlaysFromTheCacheOnceComplete() throws Exception {
        File clip = video("clip.mp4");
        start(clip, picture("prev.jpg", 320, 240));
        String message = new JSONObject().put("videoPath", FILES + "clip.mp4").put("videoPic", FILES + "prev.jpg")
                .put("videoFlg", "0").toString();
        host.call("playPYQVideo", message);
        host.pump(1000);
        PYQVideoPlayActivity player = host.find(PYQVideoPlayActivity.class);
        ImageView preview = player.findViewById(R.id.reviewPic);
        assertEquals(320, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        VideoView view = player.findViewById(R.id.netVideoView);
        assertEquals(FILES + "clip.mp4", shadowOf(view).getVideoURIString());
        File cache = App.getProxy(Host.app()).getCacheFile(FILES + "clip.mp4");
        for (int i = 0; i < 500 && !cache.isFile(); i++) {
            host.pump(20);
        }
        assertTrue(Files.readAllBytes(cache.toPath()).length == clip.length());
        player.finish();
        host.call("playPYQVideo", message);
        host.pump(1000);
        view = host.find(PYQVideoPlayActivity.class).findViewById(R.id.netVideoView);
        assertEquals(Uri.fromFile(cache).toString(), shadowOf(view).getVideoURIString());
    }
}
