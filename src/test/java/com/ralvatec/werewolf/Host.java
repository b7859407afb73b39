package com.ralvatec.werewolf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import stubserver.GameWebServer;

/**
 * The host of the start command: Robolectric plays the Android system and this class the system's
 * and the game's parts. It launches MainActivity as the launcher does, starts every activity the
 * app starts, answers permission requests, delivers keys, and reads a script of lines
 * "<interface> <message>" that the game sends, printing every call the app makes back to the game.
 * Script words for the system: wait MS, until NAME [MS], grant, deny, key BACK|VOLUME_UP|VOLUME_DOWN,
 * click ID, open ACTIVITY, server up|down; lines starting with # are comments.
 *
 * Run: mvn -q test -Dtest=Host -Dscript=FILE [-Ddata=FOLDER]   (FOLDER: what the web server serves)
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    public static final int WEB_PORT = 18080;

    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final Map<Activity, Object> answered = new IdentityHashMap<>();
    private GameWebServer web;
    private File webData;
    private boolean grantPermissions = true;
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
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app().getSystemService(Application.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        launch(launch);
        pump(100);
    }

    public void stop() {
        if (web != null) {
            web.stop();
            web = null;
        }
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
            case "grant":
                grantPermissions = true;
                break;
            case "deny":
                grantPermissions = false;
                break;
            case "key":
                key(KeyEvent.class.getField("KEYCODE_" + rest).getInt(null));
                break;
            case "click":
                click(rest);
                break;
            case "open":
                launch(new Intent(app(), Class.forName(rest.contains(".") ? rest : "com.ralvatec.werewolf." + rest)));
                break;
            case "server":
                if (rest.equals("down")) {
                    stop();
                } else {
                    serverUp();
                }
                System.out.println("[host] server " + rest);
                break;
            default:
                call(word, rest);
                pump(50);
        }
    }

    /** The game calls an interface the app registered. */
    public void call(String name, String message) {
        System.out.println("-> " + name + " " + cut(message));
        if (!engine().callInterface(name, message)) {
            System.out.println("[host] no interface " + name);
        }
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            followActivities();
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
        System.out.println("[host] click " + idName + (v == null ? " (not shown)" : ""));
        if (v != null) {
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
        return c.get();
    }

    private void followActivities() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            try {
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app().getPackageName())) {
                    launch(next);
                } else {
                    System.out.println("[host] system " + next.getAction() + " " + next.getDataString());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = running.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                System.out.println("[host] finish " + c.get().getClass().getSimpleName());
                c.pause().stop().destroy();
                running.remove(i);
            }
        }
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
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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
