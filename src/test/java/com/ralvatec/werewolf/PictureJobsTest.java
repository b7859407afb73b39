/*
 * Robolectric tests that drive the picture, camera, crop, save, location and moments-media jobs
 * through calls from the game page. Each test calls start(), which writes a stub server folder,
 * starts Host with it, waits for the engine and grants permissions. Tests then script device
 * answers with host.step, fire page calls with host.call, and read callbacks through await() and
 * none(). Those two share the taken set, so each callback is used once. Uploaded objects land
 * under the folder named by the "oss.stub.root" property, which stored() resolves and tearDown
 * clears.
 */
package com.ralvatec.werewolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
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
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import stubserver.GameWebServer;

/** Jobs 11-15 and 22-24: pictures, camera, crops, saved pictures, location, moments media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureJobsTest {
    /**
     * Base URL of the stub server's files/ folder, which start() fills with the files passed to
     * it.
     */
    private static final String FILES = "http://localhost:18080/files/";
    /**
     * Callers that get a single picture back, with callbacks named "mediaSelect" or "openCamera"
     * plus the caller plus "Success", "Cancel" or "Error".
     */
    private static final String[] CALLERS = {"ZoneBg", "UploadPic", "UploadAvatar"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new Host is made for each test instance and is stopped in tearDown.
     */
    private final Host host = new Host();
    /**
     * Indexes into host.calls() already returned by await, so a second await for the same name
     * gets a later callback, and none() ignores callbacks already consumed.
     */
    private final Set<Integer> taken = new HashSet<>();
    /**
     * Root that start() sets as "oss.stub.root"; stored() finds uploaded keys under its bucket
     * subfolder.
     */
    private File oss;

    @After
    public void tearDown() {
        host.stop();
        // Cleared so that the next test's start() sets its own fresh folder.
        System.clearProperty("oss.stub.root");
    }

    /** Starts the app against an up-to-date server whose files/ folder holds the given files. */
    MainActivity start(File... files) throws Exception {
        File dir = tmp.newFolder("server");
        new File(dir, "files").mkdirs();
        // A game version of 1, which the javadoc calls up to date, so start-up does not download
        // an update.
        Files.write(new File(dir, "versions.properties").toPath(), "game=1\n".getBytes("UTF-8"));
        for (File f : files) {
            Files.copy(f.toPath(), new File(dir, "files/" + f.getName()).toPath());
        }
        oss = tmp.newFolder("oss");
        System.setProperty("oss.stub.root", oss.getPath());
        // A BindException means another run holds the server port. The host is stopped and retried
        // one second later, for 101 attempts in all, and the exception is rethrown when attempt i
        // == 100 fails.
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
        // Pumps at most 1000 times 20 ms, about 20 s of loop time, for the engine to come up; the
        // assertion below fails the test if it never does.
        for (int i = 0; i < 1000 && !host.engineStarted(); i++) {
            host.pump(20);
        }
        assertTrue(host.engineStarted());
        // Grants the storage, camera, audio and location permissions so the jobs' permission
        // checks pass without a dialog.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        return host.find(MainActivity.class);
    }

    /** Quarters red, green (top), blue, white (bottom). */
    static Bitmap quarters(int w, int h) {
        // Quarter i takes column i % 2 and row i / 2. For 640x480, i = 1 (green) fills x 320..640
        // and y 0..240, and i = 3 (white) fills the bottom-right quarter.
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

    /**
     * Encodes the bitmap as a JPEG at the given quality, from 0 to 100.
     */
    static byte[] jpeg(Bitmap b, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    File picture(String name, int w, int h) throws Exception {
        // A quarters picture saved as a JPEG at quality 90 in the temporary root, so the test can
        // check its orientation by colour.
        return file(name, jpeg(quarters(w, h), 90));
    }

    File file(String name, byte[] bytes) throws Exception {
        // The file goes in the temporary root and overwrites an earlier file of the same name.
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** A 2 s 320x240 test video made by ffmpeg. */
    File video(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // The lavfi testsrc pattern runs at 25 frames per second for 2 s, and -y lets a second
        // call overwrite the clip.
        DeviceMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-t", "2", "-pix_fmt", "yuv420p", f.getPath());
        assertTrue(f.length() > 0);
        return f;
    }

    static String base64(File f) throws Exception {
        // NO_WRAP leaves out line breaks, so the text can sit inside a JSON string or a
        // comma-separated argument.
        return Base64.encodeToString(Files.readAllBytes(f.toPath()), Base64.NO_WRAP);
    }

    static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a picture, so a non-image reply fails
        // at the first use of the bitmap.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Colour of a pixel, each channel rounded to 0 or 255 (JPEG shifts them a little). */
    static int color(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        // Each channel above 127 becomes 255, so a slightly shifted red such as (250, 3, 8)
        // compares equal to Color.RED.
        return Color.rgb(Color.red(p) > 127 ? 255 : 0, Color.green(p) > 127 ? 255 : 0, Color.blue(p) > 127 ? 255 : 0);
    }

    /** The value of the first call back named name not yet taken. */
    String await(String name) {
        // The 30 s limit is wall-clock time; each round rescans every call from the start and then
        // pumps 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            List<String[]> calls = host.calls();
            for (int i = 0; i < calls.size(); i++) {
                // taken.add returns false for an index already used, so earlier matches are
                // skipped and the returned one is marked.
                if (calls.get(i)[0].equals(name) && taken.add(i)) {
                    return calls.get(i)[1];
                }
            }
            host.pump(20);
        }
        fail("no " + name);
        return null;
    }

    /** After ms, no call back with one of these names that was not taken yet. */
    void none(long ms, String... names) {
        // Pumps the full time first, then checks every callback so far; matches already consumed
        // by await do not count.
        host.pump(ms);
        List<String[]> calls = host.calls();
        for (int i = 0; i < calls.size(); i++) {
            assertFalse(calls.get(i)[0] + " came", Arrays.asList(names).contains(calls.get(i)[0]) && !taken.contains(i));
        }
    }

    /** The newest picture in the savePic folder (named by the millisecond). */
    static Bitmap saved() {
        // File names are millisecond times, so after sorting by name the last file is the newest
        // save. The folder must already exist, because a save makes it.
        File[] files = new File(AppConst.rootPath, "savePic").listFiles();
        Arrays.sort(files);
        return BitmapFactory.decodeFile(files[files.length - 1].getPath());
    }

    File stored(String key) {
        // Objects are stored under the bucket folder by key, so a key with slashes maps to
        // subfolders.
        return new File(oss, GameWebServer.BUCKET + "/" + key);
    }

    void login(String password) {
        // The password is placed in the JSON unescaped. Tests pass "pw" for accepted uploads and
        // "" to get the refused-signature failures.
        host.call("saveUserInfoFromJS", "{\"userName\":\"ann\",\"passWord\":\"" + password + "\"}");
    }

    @Test
    public void mediaSelectSendsEachCallersPickedPictureAndCancelsForOtherFiles() throws Exception {
        // Not armeabi: the Tantan pair is the picture twice.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "arm64-v8a"});
        // The ABI list is set before start() so the app sees it from launch.
        start();
        // Nothing on the device: the picker hands back an empty list, which cancels.
        host.call("mediaSelect", "ZoneBg");
        assertEquals("", await("mediaSelectZoneBgCancel"));
        // From here the picker hands back this 640x480 picture.
        host.step("media " + picture("a.jpg", 640, 480));
        for (String caller : CALLERS) {
            host.call("mediaSelect", caller);
            // Full width and red in the top-left corner show the picture came back neither scaled
            // nor turned.
            Bitmap b = decode(await("mediaSelect" + caller + "Success"));
            assertEquals(640, b.getWidth());
            assertEquals(Color.RED, color(b, 10, 10));
        }
        host.call("mediaSelect", "UploadTantanPic");
        // The Tantan reply is two base64 pictures joined by "_", and off armeabi both halves are
        // the same.
        String[] pair = await("mediaSelectUploadTantanPicSuccess").split("_");
        assertTrue(pair[0].equals(pair[1]));
        host.call("mediaSelect", "UploadTantanPic1");
        // A caller name ending in 1 gets callback names with a trailing 1.
        pair = await("mediaSelectUploadTantanPicSuccess1").split("_");
        assertTrue(pair[0].equals(pair[1]));

        // Only a GIF header, which does not decode as a picture, so every caller gets its cancel
        // callback.
        host.step("media " + file("b.gif", "GIF89a".getBytes("UTF-8")));
        for (String caller : new String[]{"ZoneBg", "UploadPic", "UploadAvatar", "UploadTantanPic"}) {
            host.call("mediaSelect", caller);
            assertEquals("", await("mediaSelect" + caller + "Cancel"));
        }
        host.call("mediaSelect", "UploadTantanPic1");
        await("mediaSelectUploadTantanPicCancel1");
    }

    @Test
    public void realPathOfAContentOrDocumentUriOrNoneWhenTheStoreHasNoRow() throws Exception {
        MainActivity main = start();
        // With no store row behind the content URI the lookup gives null.
        assertNull(main.getRealPathFromUri(main, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        File pic = picture("doc.jpg", 40, 30);
        host.step("media " + pic);
        // Once a picture is on the device, the images URI resolves to its file path.
        assertEquals(pic.getPath(), main.getRealPathFromUri(main, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // A document of the media documents provider is looked up by its id in the store.
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = "com.android.providers.media.documents";
        // The resolve info for the documents provider interface, with the media documents
        // authority, lets DocumentsContract recognise the URI below as a document.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        assertEquals(pic.getPath(), main.getRealPathFromUri(main,
                DocumentsContract.buildDocumentUri(documents.providerInfo.authority, "image:0")));
    }

    @Test
    public void tantanPictureOnArmeabiComesBackOriginalAndBilateralFiltered() throws Exception {
        // With armeabi-v7a listed, the second picture of the pair is filtered instead of being a
        // copy.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        start();
        host.step("media " + picture("a.jpg", 320, 240));
        host.call("mediaSelect", "UploadTantanPic");
        String[] pair = await("mediaSelectUploadTantanPicSuccess").split("_");
        // Smoothed and brightened: the green quarter gains red and blue.
        int o = decode(pair[0]).getPixel(240, 40);
        int f = decode(pair[1]).getPixel(240, 40);
        assertTrue(Color.red(f) > Color.red(o) + 5 && Color.blue(f) > Color.blue(o) + 5);
    }

    @Test
    public void openCameraSavesAndSendsThePhotoOrCancelsOrFailsWithoutStorage() throws Exception {
        start();
        // Nothing has been saved yet, so the app's root folder does not exist at this point.
        assertFalse(new File(AppConst.rootPath).exists());
        host.step("camera " + picture("p.jpg", 640, 480));
        for (String caller : CALLERS) {
            host.call("openCamera", caller);
            assertEquals(640, decode(await("openCamera" + caller + "Success")).getWidth());
            // Each photo is also written to savePic, and saved() reads the newest one.
            assertEquals(640, saved().getWidth());
        }
        host.step("camera cancel");
        for (String caller : CALLERS) {
            host.call("openCamera", caller);
            await("openCamera" + caller + "Cancel");
        }
        // With external storage unmounted, the photo cannot be saved, so each caller gets its
        // Error callback.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (String caller : CALLERS) {
            host.call("openCamera", caller);
            await("openCamera" + caller + "Error");
        }
    }

    @Test
    public void exifOrientationTurnsThePhotoUprightAndFlipsCountAsNone() throws Exception {
        start();
        File photo = picture("p.jpg", 640, 480);
        // orientation, then the corner (x, y) the red quarter ends in
        int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 1, 0}, {ExifInterface.ORIENTATION_ROTATE_180, 1, 1},
                {ExifInterface.ORIENTATION_ROTATE_270, 0, 1}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0, 0}};
        for (int[] c : cases) {
            // The orientation tag is rewritten in the same file before each round, so every case
            // starts from the same pixels.
            ExifInterface exif = new ExifInterface(photo.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            host.step("camera " + photo);
            host.call("openCamera", "ZoneBg");
            Bitmap b = decode(await("openCameraZoneBgSuccess"));
            // Only the 90 and 270 turns swap the sides, giving 480 wide. The horizontal flip is
            // left as is, so red stays top-left.
            boolean turned = c[0] == ExifInterface.ORIENTATION_ROTATE_90 || c[0] == ExifInterface.ORIENTATION_ROTATE_270;
            assertEquals(turned ? 480 : 640, b.getWidth());
            // Samples 5 px in from the expected corner. For ROTATE_90 at width 480 this is x = 1 *
            // 470 + 5 = 475 and y = 5, the top-right corner.
            assertEquals(Color.RED, color(b, c[1] * (b.getWidth() - 10) + 5, c[2] * (b.getHeight() - 10) + 5));
        }
    }

    @Test
    public void cutBgCutAvatarAndCutTantanAvatarCropAndScale() throws Exception {
        start();
        // The base64 text has no commas, so the comma-separated arguments split into fixed fields
        // with the picture as the fifth.
        String pic = Base64.encodeToString(jpeg(quarters(400, 300), 95), Base64.NO_WRAP);
        // Arguments are x, y, width and height, then the picture. Cropping 200x150 at (200, 150)
        // leaves the white bottom-right quarter at its own size.
        host.call("CutBg", "200,150,200,150," + pic);
        Bitmap bg = decode(await("CutBgSuccess"));
        assertEquals(200, bg.getWidth());
        assertEquals(150, bg.getHeight());
        assertEquals(Color.WHITE, color(bg, 100, 75));

        // The red top-left quarter is scaled to 150 wide; the height 150 * 150 / 200 = 112.5 comes
        // back as 113.
        host.call("CutAvatar", "0,0,200,150," + pic);
        Bitmap avatar = decode(await("CutAvatarSuccess"));
        assertEquals(150, avatar.getWidth());
        assertEquals(113, avatar.getHeight());
        assertEquals(Color.RED, color(avatar, 75, 56));

        // The sixth field is the callback's caller. The blue bottom-left quarter is scaled by
        // 3.375 to 675 x 506.25, read back as 675x506.
        host.call("CutTantanAvatar", "0,150,200,150," + pic + ",CutTantanAvatar");
        Bitmap tantan = decode(await("CutTantanAvatarSuccess"));
        assertEquals(675, tantan.getWidth());
        assertEquals(506, tantan.getHeight());
        assertEquals(Color.BLUE, color(tantan, 300, 250));
        // The caller with a trailing 1 gets CutTantanAvatarSuccess1, here from the green top-right
        // crop.
        host.call("CutTantanAvatar", "200,0,200,150," + pic + ",CutTantanAvatar1");
        assertEquals(Color.GREEN, color(decode(await("CutTantanAvatarSuccess1")), 300, 250));
    }

    @Test
    public void cropsTruncateFractionsScaleByTheRawWidthAndIgnoreOtherFieldCounts() throws Exception {
        start();
        String pic = Base64.encodeToString(jpeg(quarters(400, 300), 95), Base64.NO_WRAP);
        // The fractions are truncated: a 100.7 by 50.2 crop gives 100x50.
        host.call("CutBg", "0.9,10.99,100.7,50.2," + pic);
        Bitmap bg = decode(await("CutBgSuccess"));
        assertEquals(100, bg.getWidth());
        assertEquals(50, bg.getHeight());
        // 100 px scaled by 150 / 100.5
        host.call("CutAvatar", "0,0,100.5,100," + pic);
        assertEquals(149, decode(await("CutAvatarSuccess")).getWidth());
        // An unknown caller, a sixth field for CutBg, only four fields for CutAvatar and only five
        // for CutTantanAvatar all send no success within the wait below.
        host.call("CutTantanAvatar", "0,0,100,100," + pic + ",Other");
        host.call("CutBg", "0,0,10,10," + pic + ",extra");
        host.call("CutAvatar", "0,0,10," + pic);
        host.call("CutTantanAvatar", "0,0,10,10," + pic);
        none(300, "CutBgSuccess", "CutAvatarSuccess", "CutTantanAvatarSuccess", "CutTantanAvatarSuccess1");
    }

    @Test
    public void savePicWritesTheCachedFriendPictureOrTheDownloadedMomentsPicture() throws Exception {
        // The server serves pyq.jpg at 300x200 for the moments download.
        start(picture("pyq.jpg", 300, 200));
        // The media cache preferences map the friend picture's key to a local file, and a friend
        // save looks the url up as that key.
        Host.app().getSharedPreferences(OSSConst.MEDIA_CACHE_LIST_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("md5-of-friend-pic", picture("cached.jpg", 120, 90).getPath()).commit();
        host.call("savePic", "{\"url\":\"md5-of-friend-pic\",\"type\":\"friend\"}");
        await("saveFriendPicSuccess");
        assertEquals(120, saved().getWidth());
        // A moments picture is fetched from the url itself; the missing file below ends in
        // savePicFailed.
        host.call("savePic", "{\"url\":\"" + FILES + "pyq.jpg\",\"type\":\"pyq\"}");
        await("savePicSuccess");
        assertEquals(300, saved().getWidth());
        host.call("savePic", "{\"url\":\"" + FILES + "missing.jpg\",\"type\":\"pyq\"}");
        await("savePicFailed");
    }

    @Test
    public void locationSendsTheProvidersPlaceOrTheFailure() throws Exception {
        start();
        // With no coordinates scripted, the provider fails and the failure text names it.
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
    public void openVideoSendsTheShotVideoOrCancel() throws Exception {
        start();
        host.step("camera " + video("clip.mp4"));
        host.call("openVideo", "");
        // The reply holds a base64 frame the width of the clip, the saved video's path and its
        // length in milliseconds.
        JSONObject shot = new JSONObject(await("shootVideoSuccess"));
        assertEquals(320, decode(shot.getString("videoPic")).getWidth());
        assertTrue(new File(shot.getString("videoPath")).isFile());
        // The 2 s clip may be reported up to a second off.
        assertEquals(2000, shot.getLong("videoTime"), 1000);
        host.step("camera cancel");
        host.call("openVideo", "");
        await("shootVideoCancel");
    }

    @Test
    public void videosOverFiftyMegabytesAreRefusedAtFiftyTheyPass() throws Exception {
        start();
        // 50L << 20 is 52,428,800 bytes. The file at that exact size passes and one byte more is
        // refused.
        for (long size : new long[]{50L << 20, (50L << 20) + 1}) {
            File big = new File(tmp.getRoot(), size + ".mp4");
            try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
                // setLength gives a file of exactly that size without writing content.
                f.setLength(size);
            }
            host.step("camera " + big);
            host.call("openVideo", "");
            if (size == 50L << 20) {
                // The size at the limit gets no refusal within a second.
                none(1000, "shootVideoImageMaxSize");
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
        // A picture from this caller answers under the PYQ name, not under UploadPicOrVideo.
        assertEquals(640, decode(await("mediaSelectPYQUploadPicSuccess")).getWidth());
        File clip = video("clip.mp4");
        host.step("media " + clip);
        host.call("mediaSelect", "UploadPicOrVideo");
        // A picked video answers with its own path and a frame 240 high taken from it.
        JSONObject chosen = new JSONObject(await("choseVideoSuccess"));
        assertEquals(clip.getPath(), chosen.getString("videoPath"));
        assertEquals(240, decode(chosen.getString("videoPic")).getHeight());
        host.step("media " + file("b.gif", "GIF89a".getBytes("UTF-8")));
        host.call("mediaSelect", "UploadPicOrVideo");
        await("mediaSelectPYQUploadPicCancel");
    }

    @Test
    public void momentsVideoUploadsItsPicturesAndTheCompressedVideoWithProgress() throws Exception {
        start();
        // The root folder is still absent, so the upload must make whatever working files it
        // needs.
        assertFalse(new File(AppConst.rootPath).exists());
        File clip = video("clip.mp4");
        host.step("media " + clip);
        login("pw");
        host.call("uploadPYQFileToAli", new JSONObject().put("uploadFlg", "UploadMomentsVideo").put("videoPath", clip.getPath())
                .put("videoPic", base64(picture("cover.jpg", 320, 240))).put("deleteFlg", "2").toString());
        // await scans every call, so the success and the progress report can arrive in either
        // order.
        JSONObject keys = new JSONObject(await("uploadMomentVideoToAliSuccess"));
        JSONObject progress = new JSONObject(await("uploadVideoProgress"));
        File stored = stored(keys.getString("videoKey"));
        // The reported total matches the bytes stored, that is the compressed video and not the 2
        // s source.
        assertEquals(stored.length(), progress.getLong("totalSize"));
        // ffprobe reads the stored video's codec and width, which show it was re-encoded to mpeg4
        // at 160 wide.
        assertEquals("mpeg4,160", DeviceMedia.run("ffprobe", "-v", "quiet", "-select_streams", "v", "-show_entries",
                "stream=codec_name,width", "-of", "csv=p=0", stored.getPath()).trim());
        assertEquals(320, BitmapFactory.decodeFile(stored(keys.getString("videoPicKey")).getPath()).getWidth());
        // The small cover is stored narrower than the 320-wide full cover.
        assertTrue(BitmapFactory.decodeFile(stored(keys.getString("smallVideoPicKey")).getPath()).getWidth() < 320);
    }

    @Test
    public void momentsPicturesUploadEveryFilledSlotAndTheBackgroundItsPicture() throws Exception {
        start();
        login("pw");
        String pic = base64(picture("a.jpg", 400, 300));
        JSONObject slots = new JSONObject().put("uploadFlg", "UploadMomentsPic");
        for (int i = 1; i <= 9; i++) {
            // Only slots 1 and 4 hold a picture; the rest are empty strings.
            slots.put("pic" + i, i == 1 || i == 4 ? pic : "");
        }
        host.call("uploadPYQFileToAli", slots.toString());
        JSONObject keys = new JSONObject(await("uploadMomentPicToAliSuccess"));
        for (int i = 1; i <= 9; i++) {
            boolean filled = i == 1 || i == 4;
            // Every slot gets both key fields, but files are stored only for filled slots.
            assertEquals(filled, stored(keys.getString("pic" + i + "Key")).isFile());
            assertEquals(filled, stored(keys.getString("smallPic" + i + "Key")).isFile());
        }
        assertTrue(BitmapFactory.decodeFile(stored(keys.getString("smallPic4Key")).getPath()).getWidth() <= 200);

        // UploadMomentsMoneBG takes a single bgPic and answers with its own key.
        host.call("uploadPYQFileToAli", new JSONObject().put("uploadFlg", "UploadMomentsMoneBG").put("bgPic", pic).toString());
        String bgKey = new JSONObject(await("uploadMomentBgPicToAliSuccess")).getString("bgPicKey");
        assertTrue(stored(bgKey).isFile());
    }

    @Test
    public void emptyInputOrARefusedSignatureSendTheFailures() throws Exception {
        start();
        String pic = base64(picture("a.jpg", 100, 100));
        // An empty videoPath fails before any upload, even with a cover and deleteFlg set.
        host.call("uploadPYQFileToAli", "{\"uploadFlg\":\"UploadMomentsVideo\",\"videoPath\":\"\",\"videoPic\":\"x\",\"deleteFlg\":\"2\"}");
        await("uploadMomentFileToAliFailed");
        host.call("uploadPYQFileToAli", "{\"uploadFlg\":\"UploadMomentsMoneBG\",\"bgPic\":\"\"}");
        await("uploadMomentBgPicToAliFailed");

        // From here the empty password makes the signature refused, so the uploads fail even
        // though the input is valid.
        login("");
        host.call("uploadPYQFileToAli", new JSONObject().put("uploadFlg", "UploadMomentsMoneBG").put("bgPic", pic).toString());
        await("uploadMomentBgPicToAliFailed");
        JSONObject slots = new JSONObject().put("uploadFlg", "UploadMomentsPic");
        for (int i = 1; i <= 9; i++) {
            slots.put("pic" + i, i == 1 ? pic : "");
        }
        host.call("uploadPYQFileToAli", slots.toString());
        await("uploadMomentFileToAliFailed");
        // Pumps a second longer so late uploads would show; list() returns null because the bucket
        // folder was never made.
        host.pump(1000);
        assertNull(new File(oss, GameWebServer.BUCKET).list());
    }

    @Test
    public void stopUploadProgressSilencesTheRestOfTheUpload() throws Exception {
        start();
        File clip = video("clip.mp4");
        host.step("media " + clip);
        login("pw");
        host.call("uploadPYQFileToAli", new JSONObject().put("uploadFlg", "UploadMomentsVideo").put("videoPath", clip.getPath())
                .put("videoPic", base64(picture("cover.jpg", 320, 240))).put("deleteFlg", "2").toString());
        // Called right after the upload starts, so all later success, progress and failure
        // callbacks for it are held back.
        host.call("stopUploadProgress", "");
        none(5000, "uploadMomentVideoToAliSuccess", "uploadVideoProgress", "uploadMomentFileToAliFailed");
    }

    @Test
    public void uploadFileToAliStoresTheBytesAndReportsTheUrlOrTheRefusal() throws Exception {
        MainActivity main = start();
        byte[] audio = "ID3 not really audio".getBytes("UTF-8");
        login("pw");
        // The Audio type stores the bytes under chat/<user>/<key>.mp3 for the logged-in user ann.
        main.uploadFileToAli(new JSONObject().put("byteAry", audio).put("type", "Audio").put("key", "k1")
                .put("time", "3").put("fuid", "f9"));
        JSONObject done = new JSONObject(await("UploadOSSComplete"));
        assertEquals("0", done.getString("flg"));
        // On success the key is the given key, then "_", then the time field.
        assertEquals("k1_3", done.getString("key"));
        assertEquals("https://" + GameWebServer.BUCKET + ".oss-ap-southeast-1.aliyuncs.com/chat/ann/k1.mp3", done.getString("url"));
        assertTrue(Arrays.equals(audio, Files.readAllBytes(stored("chat/ann/k1.mp3").toPath())));

        login("");
        main.uploadFileToAli(new JSONObject().put("byteAry", audio).put("type", "Audio").put("key", "k2")
                .put("time", "3").put("fuid", "f9"));
        // flg "1" means the upload failed, here because the empty password is refused.
        assertEquals("1", new JSONObject(await("UploadOSSComplete")).getString("flg"));

        // Without the server the failure still names the upload's key.
        host.step("server down");
        main.uploadFileToAli(new JSONObject().put("byteAry", audio).put("type", "Audio").put("key", "k3")
                .put("time", "3").put("fuid", "f9"));
        JSONObject failed = new JSONObject(await("UploadOSSComplete"));
        assertEquals("1", failed.getString("flg"));
        // The failure reply carries the bare key without the time suffix.
        assertEquals("k3", failed.getString("key"));
    }

    @Test
    public void nineSlotSuccessWaitsForBothPicturesOfEveryFilledSlot() throws Exception {
        MainActivity main = start();
        JSONObject flags = new JSONObject();
        for (int i = 1; i <= 9; i++) {
            // Flags "1" mark slots as finished; slot 2 starts unfinished for both of its pictures.
            flags.put("pic" + i + "Flg", i == 2 ? "0" : "1").put("smallPic" + i + "Flg", i == 2 ? "0" : "1");
        }
        // The test writes the shared state in AppConst directly, the state the upload callbacks
        // fill.
        AppConst.pyqJsonObject.put("UploadMomentsPic", flags);
        AppConst.picKeyJson.put("UploadMomentsPic", new JSONObject().put("pic2Key", "").put("smallPic2Key", ""));
        // Marks the large picture of slot 2 done and records its key; the small one is still
        // pending, so nothing is sent yet.
        main.tryUploadPYQPicResultToH5("UploadMomentsPic", "pic2Flg", "pic2Key", "p/2.jpg");
        none(100, "uploadMomentPicToAliSuccess");
        // The small picture completes the last pending slot, so the success callback carries both
        // slot 2 keys.
        main.tryUploadPYQPicResultToH5("UploadMomentsPic", "smallPic2Flg", "smallPic2Key", "p/2s.jpg");
        JSONObject keys = new JSONObject(await("uploadMomentPicToAliSuccess"));
        assertEquals("p/2.jpg", keys.getString("pic2Key"));
        assertEquals("p/2s.jpg", keys.getString("smallPic2Key"));
    }

    @Test
    public void pictureSamplingDividesByTheLongSidesLimitAndTheQualityLoopStopsUnder101KB() throws Exception {
        MainActivity main = start();
        // width, height, then the decoded width and height (limits 480 wide, 800 high)
        int[][] sizes = {{1920, 1080, 480, 270}, {1080, 1920, 540, 960}, {300, 200, 300, 200}, {1000, 1000, 500, 500}};
        for (int[] s : sizes) {
            Bitmap b = MainActivity.getBitmapFormUri(main, Uri.fromFile(picture("s.jpg", s[0], s[1])));
            assertEquals(s[2], b.getWidth());
            assertEquals(s[3], b.getHeight());
        }
        Bitmap noise = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        // A seeded random gives the same noise every run, so the quality the loop reaches is
        // fixed.
        Random random = new Random(1);
        for (int y = 0; y < 500; y++) {
            for (int x = 0; x < 500; x++) {
                noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        int quality = 100;
        // Mirrors the loop: lower the quality by 10 while the whole kilobytes exceed 100, so it
        // stops below 103,424 bytes.
        while (jpeg(noise, quality).length / 1024 > 100) {
            quality -= 10;
        }
        assertTrue(quality < 100);
        byte[] kept = jpeg(noise, quality);
        // sameAs compares the pixels of compressImage's result with the JPEG decoded at the
        // quality found above.
        assertTrue(MainActivity.compressImage(noise).sameAs(BitmapFactory.decodeByteArray(kept, 0, kept.length)));
    }

    /** The video the player screen plays, after checking the width of the preview it shows. */
    String played(int previewWidth) {
        // Waits a second of loop time so the player screen can open and load its preview.
        host.pump(1000);
        PYQVideoPlayActivity player = host.find(PYQVideoPlayActivity.class);
        ImageView preview = player.findViewById(R.id.reviewPic);
        assertEquals(previewWidth, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // Returns the URI string handed to the VideoView, either a path, a url or a file URI.
        return shadowOf((VideoView) player.findViewById(R.id.netVideoView)).getVideoURIString();
    }

    @Test
    public void playPYQVideoWithFlag1ShowsTheBase64PreviewAndPlaysTheLocalVideo() throws Exception {
        start();
        File clip = video("clip.mp4");
        host.call("playPYQVideo", new JSONObject().put("videoPath", clip.getPath())
                .put("videoPic", base64(picture("prev.jpg", 320, 240))).put("videoFlg", "1").toString());
        // With flag "1" the video plays from the local path and the preview comes from the base64
        // picture.
        assertEquals(clip.getPath(), played(320));

        // A preview that does not decode leaves the video filling the screen.
        host.key(KeyEvent.KEYCODE_BACK);
        host.call("playPYQVideo", new JSONObject().put("videoPath", clip.getPath())
                .put("videoPic", "bm90IGEgcGljdHVyZQ==").put("videoFlg", "1").toString());
        host.pump(1000);
        VideoView view = host.find(PYQVideoPlayActivity.class).findViewById(R.id.netVideoView);
        assertEquals(clip.getPath(), shadowOf(view).getVideoURIString());
    }

    /**
     * With flag "0", the video and the preview are urls on the stub server.
     */
    @Test
    public void playPYQVideoDownloadsThePreviewAndPlaysFromTheCacheOnceComplete() throws Exception {
        File clip = video("clip.mp4");
        start(clip, picture("prev.jpg", 320, 240));
        String message = new JSONObject().put("videoPath", FILES + "clip.mp4").put("videoPic", FILES + "prev.jpg")
                .put("videoFlg", "0").toString();
        host.call("playPYQVideo", message);
        // The first play streams from the url while the app's proxy fills its cache.
        assertEquals(FILES + "clip.mp4", played(320));
        // The cache file the app's proxy keeps for this url.
        File cache = App.getProxy(Host.app()).getCacheFile(FILES + "clip.mp4");
        // Waits up to 500 pumps of 20 ms for the cached copy to be complete.
        for (int i = 0; i < 500 && !cache.isFile(); i++) {
            host.pump(20);
        }
        assertEquals(clip.length(), cache.length());
        host.key(KeyEvent.KEYCODE_BACK);
        host.call("playPYQVideo", message);
        // Once the cache is complete, a new play uses the file URI of the cached copy instead of
        // the url.
        assertEquals(Uri.fromFile(cache).toString(), played(320));
    }
}
