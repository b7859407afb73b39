// Stand-in for the Egret native runtime's EgretNativeAndroid (the engine host). There is no
// engine here: it holds the engine options, the root view, the interfaces the shell registers
// (which the game side calls by name through callInterface) and a record of every message the
// shell sends to the game through callExternalInterface.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNative";
    /** OpenGL ES 2.0, as ConfigurationInfo.reqGlEsVersion encodes it. */
    private static final int GLES_20 = 0x20000;

    /** Engine options; they are read when initialize is called. */
    public static class Config {
        public boolean showFPS = false;
        public int fpsLogTime = 30;
        public boolean disableNativeRender = false;
        public boolean clearCache = false;
        public long loadingTimeout = 0;
        public String preloadPath = "";
    }

    public final Config config = new Config();

    private final Context context;
    private final FrameLayout rootLayout;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, INativePlayer.INativeInterface> interfaces = new ConcurrentHashMap<>();
    private final List<String[]> calls = new ArrayList<>();
    private volatile BiConsumer<String, String> callListener;
    private volatile boolean initialized;
    private volatile boolean paused;
    private volatile String gameUrl;
    private volatile String initPreloadPath;

    public EgretNativeAndroid(Context context) {
        this.context = context;
        this.rootLayout = new FrameLayout(context);
    }

    /** True when the device reports OpenGL ES 2.0 or later, which the engine renders with. */
    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= GLES_20;
    }

    /** Starts the game at url; refuses an empty url. */
    public boolean initialize(String url) {
        if (url == null || url.trim().isEmpty()) {
            Log.e(TAG, "initialize: empty game url");
            return false;
        }
        gameUrl = url;
        initPreloadPath = config.preloadPath;
        initialized = true;
        Log.i(TAG, "initialize " + url + " preloadPath=" + initPreloadPath);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        if (name == null) {
            return;
        }
        if (callback == null) {
            interfaces.remove(name);
        } else {
            interfaces.put(name, callback);
        }
    }

    /** The shell sends a message to the game. Safe from any thread. */
    public void callExternalInterface(String name, String value) {
        synchronized (calls) {
            calls.add(new String[]{name, value});
        }
        Log.i(TAG, "callExternalInterface " + name + " " + value);
        BiConsumer<String, String> listener = callListener;
        if (listener != null) {
            listener.accept(name, value);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    // ---- the game side ----

    /**
     * The game calls the interface registered under name with message. The callback runs on the
     * main thread: directly when called there, otherwise posted to it. Returns false when no
     * interface has that name.
     */
    public boolean callInterface(String name, final String message) {
        final INativePlayer.INativeInterface callback = name == null ? null : interfaces.get(name);
        if (callback == null) {
            Log.w(TAG, "callInterface: no interface named " + name);
            return false;
        }
        Log.i(TAG, "callInterface " + name + " " + message);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.callback(message);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.callback(message);
                }
            });
        }
        return true;
    }

    public boolean hasInterface(String name) {
        return name != null && interfaces.containsKey(name);
    }

    /** A copy of every callExternalInterface so far, in order, each {name, value}. */
    public List<String[]> getCalls() {
        synchronized (calls) {
            List<String[]> copy = new ArrayList<>(calls.size());
            for (String[] c : calls) {
                copy.add(c.clone());
            }
            return copy;
        }
    }

    public void clearCalls() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /** Called (on the sender's thread) for each callExternalInterface; null removes it. */
    public void setCallListener(BiConsumer<String, String> listener) {
        callListener = listener;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The url given to a successful initialize, or null. */
    public String getGameUrl() {
        return gameUrl;
    }

    /** config.preloadPath as it was when initialize succeeded. */
    public String getInitPreloadPath() {
        return initPreloadPath;
    }

    public boolean isPaused() {
        return paused;
    }
}
