// Stand-in for the Getui SDK's GTServiceManager: the work of the push service the app declares.
// When the service starts it issues the client id, writes the runtime slots
// (com.igexin.push.core.b.g: task x on the first start, task z on later ones) and tells the registered intent service the client id. A start
// Intent with extra "payload" (bytes or text; optional "taskid", "messageid") is a push message
// arriving, passed on to the intent service. The push server connection is not rebuilt.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Random;

public class GTServiceManager {
    private static final String TAG = "GTServiceManager";
    private static final GTServiceManager instance = new GTServiceManager();

    private GTServiceManager() {
    }

    public static GTServiceManager getInstance() {
        return instance;
    }

    public void onCreate(Service service) {
        Log.i(TAG, "push service created");
    }

    public int onStartCommand(Service service, Intent intent, int flags, int startId) {
        PushManager pm = PushManager.getInstance();
        String cid = pm.obtainClientId(service);
        boolean firstStart;
        synchronized (this) {
            firstStart = com.igexin.push.core.g.r == null || !cid.equals(com.igexin.push.core.g.r);
            if (firstStart) {
                com.igexin.push.core.g.r = cid;
                com.igexin.push.core.g.q_2 = new Random().nextLong() & Long.MAX_VALUE;
                String androidId = Settings.Secure.getString(service.getContentResolver(), Settings.Secure.ANDROID_ID);
                com.igexin.push.core.g.y = androidId != null ? androidId : "";
            }
        }
        if (firstStart) {
            com.igexin.push.core.b.g.a().saveRuntime();
        } else {
            com.igexin.push.core.b.g.a().saveRuntimeEncrypted();
        }
        pm.setServiceRunning(true);
        byte[] payload = null;
        if (intent != null && intent.hasExtra("payload")) {
            payload = intent.getByteArrayExtra("payload");
            if (payload == null && intent.getStringExtra("payload") != null) {
                payload = intent.getStringExtra("payload").getBytes(StandardCharsets.UTF_8);
            }
        }
        if (payload != null) {
            pm.deliverMessage(service, payload, intent.getStringExtra("taskid"), intent.getStringExtra("messageid"));
        } else {
            pm.deliverClientId(service);
        }
        return Service.START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
        PushManager.getInstance().setServiceRunning(false);
        Log.i(TAG, "push service destroyed");
    }
}
