/*
 * Drives the app's start path in Robolectric through a Host object. Each update test uses server()
 * to build a throwaway server folder holding versions.properties and group zips. It then starts
 * the host on that folder and pumps it until the engine reports started, or until a reconnect
 * dialog appears. The tests then check the files unpacked under the preload path, the activities
 * on screen, the loading-screen text and the replies to calls made with host.call. JUnit builds a
 * fresh test object for each method, so every test gets its own Host and TemporaryFolder, and
 * tearDown stops the Host afterwards. The last two tests call UploadActivity.checkWebWithLocalInfo
 * and Misc.getDaysBetween directly, without starting the host.
 */
package com.ralvatec.werewolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralvatec.werewolf.util.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs 1-4, 9, 10, 30 and 31: start and update, the loading screen, keys, web pages, taps, cache. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    private static final String GAME_URL = "http://localhost:18080/werewolfH5Native/index.html";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * New for every test, because JUnit creates one test object per method. It is stopped in
     * tearDown so that no engine or activity carries over into the next test.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        // @After runs even when the test failed, so a test that stops halfway still shuts its host
        // down.
        host.stop();
    }

    /** A web server folder listing the given "group=version" lines, with a zip for each group in zips. */
    File server(String versions, String... zips) throws Exception {
        // For example, server("game=2\n", "game") writes versions.properties containing "game=2"
        // and js/game.zip. Each zip holds group/data.json plus an entry named "../escaped.txt"
        // that climbs one folder up, so a test can check that unpacking keeps entries inside the
        // target folder.
        File dir = tmp.newFolder();
        // The js folder must exist before the zips are written, because FileOutputStream does not
        // create missing parent folders.
        new File(dir, "js").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "versions.properties"))) {
            out.write(versions.getBytes("UTF-8"));
        }
        for (String group : zips) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "js/" + group + ".zip")))) {
                zip.putNextEntry(new ZipEntry(group + "/data.json"));
                zip.write("{\"ok\":1}".getBytes("UTF-8"));
                zip.putNextEntry(new ZipEntry("../escaped.txt"));
                zip.write("out".getBytes("UTF-8"));
            }
        }
        return dir;
    }

    /**
     * Polls in 20 ms pumps for up to 20 seconds of wall-clock time. The final assert makes a start
     * that never happens fail here, rather than later as a null from host.engine().
     */
    void startEngine(File dir) throws Exception {
        host.start(dir);
        long end = System.currentTimeMillis() + 20000;
        while (!host.engineStarted() && System.currentTimeMillis() < end) {
            host.pump(20);
        }
        assertTrue("engine started", host.engineStarted());
    }

    @Test
    public void updateDownloadsAndUnzipsEachNewerGroupThenStartsTheEngineWithThePreloadPath() throws Exception {
        // Three groups are listed but only two zips exist. Fetching task.res.json would therefore
        // fail, so this test passes only if the update leaves that group alone while it fetches
        // alliance.res.json at 2 and game at 3.
        startEngine(server("alliance.res.json=2\ngame=3\ntask.res.json=1\n", "alliance.res.json", "game"));
        String preload = host.engine().getInitPreloadPath();
        assertTrue(preload.endsWith("/WerewolfGame/"));
        assertEquals(GAME_URL, host.engine().getGameUrl());
        // The folder under the preload path that each group's zip contents are unpacked into.
        File target = new File(preload, "http/localhost#0A18080/werewolfH5Native/");
        assertTrue(new File(target, "alliance.res.json/data.json").isFile());
        assertTrue(new File(target, "game/data.json").isFile());
        // The downloaded zip is not left beside its unpacked folder.
        assertFalse(new File(target, "game.zip").exists());
        // An entry that climbs out of the folder is not written.
        assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
        assertTrue(UploadActivity.uploadActivity.isFinishing());
        assertNotNull(host.find(MainActivity.class).findViewById(R.id.loading_clip));
    }

    @Test
    public void upToDateStartsTheEngineWithoutDownloadingOrPreloadPath() throws Exception {
        startEngine(server("alliance.res.json=1\ngame=1\n", "game"));
        // When nothing is downloaded, the engine gets an empty preload path rather than the
        // WerewolfGame folder.
        assertEquals("", host.engine().getInitPreloadPath());
        assertEquals(GAME_URL, host.engine().getGameUrl());
        File preload = new File(UploadActivity.getFilePath(Host.app(), "WerewolfGame"));
        // A game zip is on the server, but its listed version of 1 is not fetched, so no game data
        // appears in the default folder.
        assertFalse(new File(preload, "http/localhost#0A18080/werewolfH5Native/game/data.json").exists());
    }

    @Test
    public void refusedStoragePermissionShowsTheMessageAndNoEngine() throws Exception {
        // The step is queued before start so that the app's own permission request is the one
        // refused.
        host.step("deny");
        host.start(server("game=1\n"));
        host.pump(3000);
        TextView text = UploadActivity.uploadActivity.findViewById(R.id.launchMessageText);
        assertEquals("Reading permission is denied,\nplease check your settings.", text.getText().toString());
        assertFalse(host.engineStarted());
    }

    @Test
    public void unreachableServerOpensReconnectTipsAndReconnectRetries() throws Exception {
        File dir = server("game=2\n", "game");
        host.start(dir);
        host.step("server down");
        host.pump(3000);
        assertNotNull(host.find(VersionTipsActivity.class));
        assertEquals("Please check your internet connection", AppConst.warnStr);
        // The server comes back before the dialog is used, so the reconnect it triggers can reach
        // it. The loop below waits at most 500 × 20 ms.
        host.step("server up");
        host.step("dialog");
        for (int i = 0; i < 500 && !host.engineStarted(); i++) {
            host.pump(20);
        }
        assertTrue(host.engineStarted());
    }

    @Test
    public void failedZipOpensReconnectTipsAndReconnectSearchesAgain() throws Exception {
        // Both groups are newer, but only the game zip exists, so the missing alliance zip
        // surfaces as "Parsing data error" rather than as a network message.
        File dir = server("game=2\nalliance.res.json=2\n", "game");
        host.start(dir);
        host.pump(3000);
        assertNotNull(host.find(VersionTipsActivity.class));
        assertEquals("Parsing data error", AppConst.warnStr);
        assertFalse(host.engineStarted());
        // Builds a second server folder only to produce a valid alliance zip, then moves it into
        // the first folder. The same running server now has both groups.
        server("alliance.res.json=2\n", "alliance.res.json").toPath().resolve("js/alliance.res.json.zip").toFile()
                .renameTo(new File(dir, "js/alliance.res.json.zip"));
        host.step("dialog");
        for (int i = 0; i < 500 && !host.engineStarted(); i++) {
            host.pump(20);
        }
        // The retry fetches only the group still missing.
        assertTrue(host.engineStarted());
        assertTrue(new File(host.engine().getInitPreloadPath(), "http/localhost#0A18080/werewolfH5Native/alliance.res.json/data.json").isFile());
    }

    @Test
    public void aZipThatCannotBeUnpackedOpensReconnectTips() throws Exception {
        File dir = server("game=2\n", "game");
        File zip = new File(dir, "js/game.zip");
        // Keeps only the first 50 bytes, so the file still exists and downloads but is not a
        // complete zip.
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 50));
        host.start(dir);
        host.pump(3000);
        assertNotNull(host.find(VersionTipsActivity.class));
        assertEquals("Parsing data error", AppConst.warnStr);
    }

    @Test
    public void anEmptyStoredGameInfoIsWrittenAnewAndTheUpdateRuns() throws Exception {
        // An empty gameInfo.json is placed where the update keeps its local versions.
        File info = new File(Host.app().getExternalFilesDir("WerewolfGame"), "http/localhost#0A18080/werewolfH5Native/gameInfo.json");
        info.getParentFile().mkdirs();
        info.createNewFile();
        // Left empty by an earlier run of this version, whose start does not clear the folder.
        Host.app().getSharedPreferences("gameVersion", Context.MODE_PRIVATE).edit().putInt("old_install_Code", 1).commit();
        startEngine(server("game=2\n", "game"));
        // The update still unpacked into that same folder, so the empty info file did not block
        // it.
        assertTrue(new File(info.getParentFile(), "game/data.json").isFile());
    }

    @Test
    public void loadingScreenFollowsTheGameStateMessagesAndHidesAfterGameStart() throws Exception {
        startEngine(server("game=1\n"));
        MainActivity main = host.find(MainActivity.class);
        TextView text = main.findViewById(R.id.launchMessageText);
        assertEquals("Initializing Environment...", text.getText().toString());
        // A running state replaces the initial text.
        host.call("@onState", "{\"state\":\"running\"}");
        assertEquals("Environment has been built...", text.getText().toString());
        host.call("gameMessage", "Loading map");
        assertEquals("Loading map", text.getText().toString());
        host.call("errorMessage", "Failed");
        assertEquals("Failed", text.getText().toString());
        // These three calls, including a state that is not JSON, are only checked for not
        // throwing; the text is not checked after them.
        host.call("@onError", "{\"error\":\"load\"}");
        host.call("gameProgress", "{\"loaded\":1,\"totalLoaded\":2,\"progress\":50}");
        host.call("@onState", "not json");
        host.call("gameStart", "");
        // The clip is still there 1000 ms after gameStart and gone by 2500 ms, so it hides
        // somewhere in that window.
        host.pump(1000);
        assertNotNull(main.findViewById(R.id.loading_clip));
        host.pump(1500);
        assertNull(main.findViewById(R.id.loading_clip));
    }

    @Test
    public void backGoesToTheGameAfterLoadingButNotWhileRecordingAndVolumeKeysStep() throws Exception {
        startEngine(server("game=1\n"));
        MainActivity main = host.find(MainActivity.class);
        host.call("gameStart", "");
        // Pumping past the 2.5 s hiding window takes the loading screen away. While that screen is
        // up, back finishes the activity instead (see the next test).
        host.pump(2500);
        host.call("getVoiceRecordPermission", "");
        host.call("startRecording", "fuid1");
        host.key(KeyEvent.KEYCODE_BACK);
        // host.last returns null when the game was never sent that call.
        assertNull("ignored while recording", host.last("backButtonPressed"));
        host.call("stopRecording", "cancel");
        host.key(KeyEvent.KEYCODE_BACK);
        // Once recording stops, back is passed to the game as "true", and the activity stays open
        // until the game answers.
        assertEquals("true", host.last("backButtonPressed"));
        assertFalse(main.isFinishing());

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        host.key(KeyEvent.KEYCODE_VOLUME_UP);
        // Each volume key moves the music stream by exactly one step.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Only "true" finishes the activity; any other answer leaves it open.
        host.call("backButtonQD", "no");
        assertFalse(main.isFinishing());
        host.call("backButtonQD", "true");
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWhileTheLoadingScreenIsUpFinishes() throws Exception {
        startEngine(server("game=1\n"));
        MainActivity main = host.find(MainActivity.class);
        // No gameStart was sent, so the loading screen is still up. onKeyDown is called directly,
        // and back then finishes the activity without telling the game.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertNull(host.last("backButtonPressed"));
    }

    @Test
    public void openWebAndGotoUpdateGameStartAViewIntentAndSetMouseClickTaps() throws Exception {
        startEngine(server("game=1\n"));
        MainActivity main = host.find(MainActivity.class);
        host.call("openWeb", "https://example.org/help");
        // host.systemIntents keeps the intents sent out, in order, so index 0 is openWeb and index
        // 1 is gotoUpdateGame.
        Intent view = host.systemIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
        host.call("gotoUpdateGame", "market://details?id=x");
        assertEquals("market://details?id=x", host.systemIntents.get(1).getDataString());

        List<Integer> touches = new ArrayList<>();
        // Records the action of every touch event that reaches the root layout. The lambda returns
        // the result of add, which is true, so each event counts as consumed.
        host.engine().getRootFrameLayout().setOnTouchListener((v, e) -> touches.add(e.getAction()));
        host.call("setMouseClick", "");
        host.call("recordVoid", "");
        // setMouseClick and recordVoid each produce one down-then-up pair, in call order.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);
    }

    @Test
    public void storagePermissionDeletesExpiredCacheFoldersAndMakesNomedia() throws Exception {
        // Clearing the file first means only the two entries written below exist.
        Host.app().getSharedPreferences(OSSConst.MEDIA_CACHE_DATE_FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        // A folder keyed to 2020-1-1 is old enough to be deleted, while the folder keyed to today
        // must survive.
        File old = new File(AppConst.rootPath + "cache/2020/1/1/");
        old.mkdirs();
        new File(old, "a.mp3").createNewFile();
        File recent = new File(AppConst.rootPath + "cache/recent/");
        recent.mkdirs();
        String today = Misc.getFormatSystemDate();
        Host.app().getSharedPreferences(OSSConst.MEDIA_CACHE_DATE_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(OSSConst.MEDIA_CACHE_DATE_FILE_NAME,
                        "{\"2020-1-1\":\"" + old.getPath() + "/\",\"" + today + "\":\"" + recent.getPath() + "/\"}")
                .commit();
        // MainActivity's own request is refused, so UploadActivity asks for storage itself.
        host.step("deny");
        host.start(server("game=1\n"));
        // The grant is given only after start, so that this second request is the one that
        // succeeds and runs the cleanup.
        host.step("grant");
        host.step("engine");
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(new File(AppConst.rootPath + "cache/.nomedia").isFile());
    }

    @Test
    public void systemScreensAudioManagerEmojiTextAndStrokeText() throws Exception {
        startEngine(server("game=1\n"));
        host.step("open AudioPlayManagerActivity");
        AudioPlayManagerActivity audio = host.find(AudioPlayManagerActivity.class);
        SensorManager sensors = (SensorManager) audio.getSystemService(Context.SENSOR_SERVICE);
        // The activity registers a sensor listener while it is open and removes it once it
        // finishes.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        audio.finish();
        host.pump(100);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        host.step("open emojiText");
        emojiText emoji = host.find(emojiText.class);
        ImageView pic = emoji.findViewById(R.id.showPic);
        assertNotNull(pic.getDrawable());
        // A positive width shows the picture was laid out with a size, not just given a drawable.
        assertTrue(pic.getLayoutParams().width > 0);

        TextView stroke = host.find(MainActivity.class).findViewById(R.id.launchMessageText);
        assertTrue(stroke instanceof StrokeTextView);
    }

    @Test
    public void onlyGroupsNewerThanTheirLocalVersionOrUnknownLocallyAreUpdated() throws Exception {
        // get() creates the activity without running its lifecycle, which is enough to call
        // checkWebWithLocalInfo.
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).get();
        JSONObject local = new JSONObject("{\"a\":1,\"b\":3,\"c\":-1}");
        List<ResourceGroupInfo> web = new ArrayList<>();
        // Tracing the expected result ["a","d"]: "a" is kept (2 > 1); both "b" entries are dropped
        // (2 and 3 against a local 3); "c" is dropped despite 5 > -1; "d" is kept (absent locally,
        // version 0); the empty name and "e" (absent, version -1) are dropped. Results keep the
        // web list's order.
        for (String[] g : new String[][]{{"a", "2"}, {"b", "2"}, {"b", "3"}, {"c", "5"}, {"d", "0"}, {"", "4"}, {"e", "-1"}}) {
            ResourceGroupInfo info = new ResourceGroupInfo();
            info.setGroupName(g[0]);
            info.setGroupVersion(Integer.parseInt(g[1]));
            web.add(info);
        }
        List<String> names = new ArrayList<>();
        for (ResourceGroupInfo info : upload.checkWebWithLocalInfo(local, web)) {
            names.add(info.getGroupName());
        }
        assertEquals(List.of("a", "d"), names);
    }

    @Test
    public void cacheAgeCountsCalendarDaysAndIgnoresUnreadableDates() {
        // 2024 is a leap year, so 2024-2-28 to 2024-3-1 spans 2 days, and the whole of 2024 is 366
        // days. Reversed dates give a negative count, and an unparseable date gives 0.
        assertEquals(2, Misc.getDaysBetween("2024-2-28", "2024-3-1"));
        assertEquals(366, Misc.getDaysBetween("2024-1-1", "2025-1-1"));
        assertEquals(-1, Misc.getDaysBetween("2025-1-2", "2025-1-1"));
        assertEquals(0, Misc.getDaysBetween("yesterday", "2025-1-1"));
    }
}
