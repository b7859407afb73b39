package com.ralvatec.werewolf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.nio.file.StandardCopyOption;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import stubserver.FileServer;
import stubserver.GameSocketServer;
import stubserver.GameWebServer;

/**
 * The host of the start command: Robolectric plays the Android system and this class the system's
 * and the game's parts. It launches MainActivity as the launcher does, starts every activity the
 * app starts, answers permission requests, delivers keys, and reads a script of lines
 * "<interface> <message>" that the game sends, printing every call the app makes back to the game.
 * Script words for the system: wait MS, engine [MS] (wait for the engine to start), until NAME [MS], grant, deny, key BACK|VOLUME_UP|VOLUME_DOWN,
 * click ID, dialog (its positive button), open ACTIVITY, server up|down, camera FILE|cancel (the
 * next photo or video taken), media FILE... (pictures and videos on the device), location PROVIDER
 * [LAT LON] (enables it, with a last known place), account TYPE NAME [TOKENTYPE TOKEN]..., proximity CM,
 * game NAME [MESSAGE] (the game's call where NAME is also a system word),
 * headset 1|0, microphone AMPLITUDE|silence (what the microphone hears), push TEXT (a push message), pause|resume (home key, back to the app), sockets [drop|refuse|accept|store FILE...]
 * (the game/common socket servers and the file server), review FILE (openReviewActivity); lines starting with # are comments.
 *
 * Run: mvn -q test -Dtest=Host -Dscript=FILE [-Ddata=FOLDER]   (FOLDER: what the web server serves)
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class Host {
    public static final int WEB_PORT = 18080;
    /** Ports of the `sockets` word: game socket, common socket, file server upload and download. */
    public static final int GAME_PORT = 18081, COMMON_PORT = 18082, UPLOAD_PORT = 18083, DOWNLOAD_PORT = 18084;
    public GameSocketServer gameSocket, commonSocket;
    public FileServer files;

    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final Map<Activity, Object> answered = new IdentityHashMap<>();
    private GameWebServer web;
    private File webData;
    private final Map<Activity, Intent> startIntents = new IdentityHashMap<>();
    /** What the app asked other apps to do (web pages, the market...). */
    public final List<Intent> systemIntents = new ArrayList<>();
    private boolean grantPermissions = true;
    private File cameraFile;
    private int serviceStarts;
    private int printed;
    public boolean quiet;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            System.out.println("usage: mvn -q test -Dtest=Host -Dscript=FILE [-Ddata=FOLDER]");
            return;
        }
        String data = System.getProperty("data");
        start(data == null ? null : new File(data));
        try {
            for (String line : Files.readAllLines(new File(script).toPath())) {
                step(line);
            }
            pump(500);
        } finally {
            stop();
        }
    }

    /** Starts the stub web server on the given folder, then launches MainActivity as the launcher does. */
    public void start(File data) throws Exception {
        webData = data;
        serverUp();
        DeviceMedia.install();
        // The device's shared storage is mounted (Robolectric's default is "removed").
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app().getSystemService(Application.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        shadowOf((SensorManager) app().getSystemService(Application.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        launch(launch);
        pump(100);
    }

    public void stop() {
        serverDown();
        if (gameSocket != null) {
            gameSocket.stop();
            commonSocket.stop();
            files.stop();
            gameSocket = null;
        }
    }

    private void serverDown() {
        if (web != null) {
            web.stop();
            web = null;
        }
    }

    /** sockets: starts the game and common socket servers and the file server on fixed ports;
     *  sockets drop: they close every client; sockets refuse|accept: the file server refuses uploads or not;
     *  sockets store FILE...: the file server holds these files (as uploaded by other players). */
    private void sockets(String what) throws Exception {
        if (gameSocket == null) {
            gameSocket = new GameSocketServer();
            gameSocket.start(GAME_PORT);
            commonSocket = new GameSocketServer();
            commonSocket.start(COMMON_PORT);
            files = new FileServer(Files.createTempDirectory("fileserver").toFile());
            files.start(UPLOAD_PORT, DOWNLOAD_PORT);
            System.out.println("[host] sockets: game localhost_" + GAME_PORT + ", common localhost_" + COMMON_PORT
                    + ", file server upload " + UPLOAD_PORT + " download " + DOWNLOAD_PORT);
        }
        if (what.equals("drop")) {
            gameSocket.dropClients();
            commonSocket.dropClients();
            files.dropClients();
        }
        if (what.equals("refuse") || what.equals("accept")) {
            files.refuseUploads(what.equals("refuse"));
        }
        if (what.startsWith("store ")) {
            for (String path : what.substring(6).trim().split("\\s+")) {
                String ext = path.substring(path.lastIndexOf('.') + 1);
                System.out.println("[host] file server holds " + files.store(Files.readAllBytes(new File(path).toPath()), ext) + " " + path);
            }
        } else if (!what.isEmpty()) {
            System.out.println("[host] sockets " + what);
        }
        pump(50);
    }

    public void serverUp() throws Exception {
        if (web == null && webData != null) {
            web = new GameWebServer(webData);
            web.start(WEB_PORT);
        }
    }

    public void step(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\s+", 2);
        String word = parts[0];
        String rest = parts.length > 1 ? parts[1] : "";
        switch (word) {
            case "wait":
                pump(Long.parseLong(rest));
                break;
            case "until": {
                String[] a = rest.split("\\s+");
                if (!until(a[0], a.length > 1 ? Long.parseLong(a[1]) : 20000)) {
                    System.out.println("[host] no " + a[0] + " came");
                }
                break;
            }
            case "engine": {
                long end = System.currentTimeMillis() + (rest.isEmpty() ? 20000 : Long.parseLong(rest));
                while (!engineStarted() && System.currentTimeMillis() < end) {
                    pump(20);
                }
                System.out.println(engineStarted()
                        ? "[host] engine started: " + engine().getGameUrl() + " preload '" + engine().getInitPreloadPath() + "'"
                        : "[host] the engine did not start");
                break;
            }
            case "grant":
                grantPermissions = true;
                break;
            case "deny":
                grantPermissions = false;
                break;
            case "key":
                key(KeyEvent.class.getField("KEYCODE_" + rest).getInt(null));
                break;
            case "dialog":
                dialog();
                break;
            case "camera":
                cameraFile = rest.equals("cancel") ? null : new File(rest);
                break;
            case "media":
                for (String path : rest.split("\\s+")) {
                    DeviceMedia.add(new File(path));
                }
                break;
            case "location": {
                String[] a = rest.split("\\s+");
                LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
                shadowOf(lm).setProviderEnabled(a[0], a.length > 1);
                if (a.length > 2) {
                    Location l = new Location(a[0]);
                    l.setLatitude(Double.parseDouble(a[1]));
                    l.setLongitude(Double.parseDouble(a[2]));
                    l.setTime(System.currentTimeMillis());
                    shadowOf(lm).setLastKnownLocation(a[0], l);
                }
                break;
            }
            case "account": {
                String[] a = rest.split("\\s+");
                Account account = new Account(a[1], a[0]);
                AccountManager am = AccountManager.get(app());
                shadowOf(am).addAccount(account);
                for (int i = 2; i + 1 < a.length; i += 2) {
                    am.setAuthToken(account, a[i], a[i + 1]);
                }
                break;
            }
            case "proximity": {
                SensorManager sm = (SensorManager) app().getSystemService(Application.SENSOR_SERVICE);
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                        sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[]{Float.parseFloat(rest)}).build());
                pump(50);
                break;
            }
            case "headset":
                app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", Integer.parseInt(rest)));
                pump(50);
                break;
            case "microphone":
                microphone(rest.equals("silence") ? 0 : Integer.parseInt(rest));
                break;
            case "pause":
            case "resume":
                // The user leaves the app (home key) and comes back to it.
                for (int i = running.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> c = running.get(i);
                    if (!c.get().isFinishing()) {
                        System.out.println("[host] " + word + " " + c.get().getClass().getSimpleName());
                        if (word.equals("pause")) {
                            c.pause().stop();
                        } else {
                            c.restart().resume();
                        }
                        break;
                    }
                }
                pump(50);
                break;
            case "push":
                // A push message arrives: the push service is started with it (see GTServiceManager).
                System.out.println("[host] push " + rest);
                app().startService(new Intent().setClassName(app(), "com.abc.abc.getui.PushService").putExtra("payload", rest));
                pump(50);
                break;
            case "click":
                click(rest);
                break;
            case "open":
                launch(new Intent(app(), Class.forName(rest.contains(".") ? rest : "com.ralvatec.werewolf." + rest)));
                break;
            case "sockets":
                sockets(rest);
                break;
            case "review":
                // The app's public openReviewActivity(path), which nothing inside the app calls.
                System.out.println("[host] review " + rest);
                AppConst.MAIN_ACTIVITY.openReviewActivity(rest);
                pump(50);
                break;
            case "game": {
                // game NAME [MESSAGE]: the game calls NAME even where NAME is also a system word (location).
                String[] a = rest.split("\\s+", 2);
                call(a[0], a.length > 1 ? a[1] : "");
                pump(50);
                break;
            }
            case "server":
                if (rest.equals("down")) {
                    serverDown();
                } else {
                    serverUp();
                }
                System.out.println("[host] server " + rest);
                break;
            default:
                call(word, rest);
        }
    }

    /** The game calls an interface the app registered. */
    public void call(String name, String message) {
        System.out.println("-> " + name + " " + cut(message));
        if (!engine().callInterface(name, message)) {
            System.out.println("[host] no interface " + name);
        }
        pump(50);
    }

    public boolean engineStarted() {
        return AppConst.MAIN_ACTIVITY != null && engine().isInitialized();
    }

    /** Presses the positive button of the dialog on screen. */
    public void dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("[host] dialog " + (d == null ? "(none)" : d.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        if (d != null) {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        pump(50);
    }

    public EgretNativeAndroid engine() {
        return AppConst.MAIN_ACTIVITY.getLauncher();
    }

    /** Every call back to the game so far, each {name, value}. */
    public List<String[]> calls() {
        return engine().getCalls();
    }

    public String last(String name) {
        String value = null;
        for (String[] c : calls()) {
            if (c[0].equals(name)) {
                value = c[1];
            }
        }
        return value;
    }

    public boolean until(String name, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump(20);
            if (last(name) != null) {
                return true;
            }
        }
        return false;
    }

    /** Lets time pass: runs the main looper, starts activities, answers the system's dialogs. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            DeviceMedia.describeRecordings(new File(AppConst.rootPath, "cache"));
            runMainThread(10);
            followActivities();
            for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
                if (!c.get().isFinishing()) {
                    DeviceMedia.playVideos(c.get().getWindow().getDecorView());
                }
            }
            answerPermissions();
            printCalls();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The main thread over the next ms of the clock: it handles the messages due in that time in
     * order, as idleFor does, but at most 500 before the clock moves on, as a device's busy main
     * thread lets time pass (a message that posts itself again at once, like a playing video's
     * progress loop, cannot stop the clock).
     */
    private static void runMainThread(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        for (int i = 0; i < 500; i++) {
            Duration next = main.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > end) {
                break;
            }
            main.runOneTask();
        }
        if (SystemClock.uptimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        }
    }

    public Activity top() {
        for (int i = running.size() - 1; i >= 0; i--) {
            Activity a = running.get(i).get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        for (ActivityController<? extends Activity> c : running) {
            if (type.isInstance(c.get()) && !c.get().isFinishing()) {
                return (T) c.get();
            }
        }
        return null;
    }

    public void key(int code) {
        Activity a = top();
        System.out.println("[host] key " + KeyEvent.keyCodeToString(code) + " to " + a.getClass().getSimpleName());
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        pump(50);
    }

    public void click(String idName) {
        Activity a = top();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = a.findViewById(id);
        System.out.println("[host] click " + idName + (v == null ? " (not shown)" : v.isEnabled() ? "" : " (disabled)"));
        // A tap reaches only a view that is enabled.
        if (v != null && v.isEnabled()) {
            v.performClick();
        }
        pump(50);
    }

    public <T extends Activity> T launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[host] start " + type.getSimpleName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        running.add(c);
        startIntents.put(c.get(), intent);
        return c.get();
    }

    private void followActivities() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            try {
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app().getPackageName())) {
                    launch(next);
                } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())
                        || MediaStore.ACTION_VIDEO_CAPTURE.equals(next.getAction())) {
                    camera(next);
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    systemIntents.add(next);
                    System.out.println("[host] system " + next.getAction() + " " + next.getDataString());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            try {
                System.out.println("[host] service " + service.getComponent().getShortClassName());
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, ++serviceStarts);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = running.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                Activity done = c.get();
                System.out.println("[host] finish " + done.getClass().getSimpleName());
                c.pause().stop().destroy();
                running.remove(i);
                Intent started = startIntents.remove(done);
                if (started != null && AppConst.MAIN_ACTIVITY != null && done != AppConst.MAIN_ACTIVITY) {
                    try {
                        shadowOf(AppConst.MAIN_ACTIVITY).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // it was not started for a result
                    }
                }
            }
        }
    }

    /** The camera app: writes the file given with "camera" to EXTRA_OUTPUT, or cancels. */
    private void camera(Intent request) throws Exception {
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (cameraFile == null) {
            System.out.println("[host] camera cancelled");
            shadowOf(AppConst.MAIN_ACTIVITY).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        System.out.println("[host] camera takes " + cameraFile);
        Intent data = new Intent();
        if (out != null) {
            File target = new File(out.getPath());
            target.getParentFile().mkdirs();
            Files.copy(cameraFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            DeviceMedia.describe(target);
            data.setData(out);
        } else {
            data.setData(Uri.fromFile(cameraFile));
        }
        shadowOf(AppConst.MAIN_ACTIVITY).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** The microphone hears a 440 Hz tone of the given amplitude (0: silence), in real time. */
    public static void microphone(int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                }
                return pace(size, size);
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short v = (short) (amplitude * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                return pace(size, size / 2);
            }

            /** Returns size after the time that many samples take at 16 kHz. */
            private int pace(int size, int samples) {
                try {
                    Thread.sleep(Math.max(1, samples / 16));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private void answerPermissions() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            Activity a = c.get();
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            if (request == null || answered.get(a) == request) {
                continue;
            }
            answered.put(a, request);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grantPermissions) {
                shadowOf(app()).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app()).denyPermissions(request.requestedPermissions);
            }
            System.out.println("[host] " + (grantPermissions ? "grant " : "deny ") + String.join(",", request.requestedPermissions));
            // As the system does: through the activity's dispatch, which also ends the request in flight
            // (while one is, Android answers any further request at once with empty results).
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        }
    }

    private void printCalls() {
        if (quiet || AppConst.MAIN_ACTIVITY == null) {
            return;
        }
        List<String[]> calls = calls();
        for (; printed < calls.size(); printed++) {
            System.out.println("<- " + calls.get(printed)[0] + " " + cut(calls.get(printed)[1]));
        }
    }

    private static String cut(String s) {
        return s != null && s.length() > 160 ? s.substring(0, 160) + "...(" + s.length() + ")" : s;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
