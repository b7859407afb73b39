// Stand-in for the Getui SDK's PushManager: initialize() starts the app's push service and
// registerPushIntentService() records the service that hears the client id and messages. The
// push service (through GTServiceManager) issues the client id and passes it, and any push
// message it is started with, to that intent service with Context.startService.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final String TAG = "PushManager";
    private static final String PREFS = "igexin_push";
    private static final String KEY_CLIENT_ID = "clientid";

    private static final PushManager instance = new PushManager();

    private Context context;
    private Class<?> pushServiceClass;
    private Class<? extends GTIntentService> intentServiceClass;
    private boolean serviceRunning;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return instance;
    }

    private static Context app(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    /** Starts the push service; pushServiceClass must be a Service declared by the app. */
    public void initialize(Context context, Class<?> pushServiceClass) {
        if (context == null || pushServiceClass == null || !Service.class.isAssignableFrom(pushServiceClass)) {
            Log.e(TAG, "initialize: a context and a Service class are needed, got " + pushServiceClass);
            return;
        }
        synchronized (this) {
            this.context = app(context);
            this.pushServiceClass = pushServiceClass;
        }
        Log.i(TAG, "starting push service " + pushServiceClass.getName());
        context.startService(new Intent(context, pushServiceClass));
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        if (context == null || serviceClass == null) {
            Log.e(TAG, "registerPushIntentService: a context and a class are needed");
            return;
        }
        boolean running;
        synchronized (this) {
            this.context = app(context);
            this.intentServiceClass = serviceClass;
            running = serviceRunning;
        }
        Log.i(TAG, "intent service " + serviceClass.getName());
        if (running) {
            // The push service came first: tell the new intent service the client id now.
            deliverClientId(context);
        }
    }

    public synchronized Class<?> getPushServiceClass() {
        return pushServiceClass;
    }

    public synchronized Class<? extends GTIntentService> getIntentServiceClass() {
        return intentServiceClass;
    }

    /** The client id this installation was given, or null before the push service has run. */
    public String getClientid(Context context) {
        return app(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CLIENT_ID, null);
    }

    /** The client id, issued the first time (32 hex digits) and kept for this installation. */
    synchronized String obtainClientId(Context context) {
        SharedPreferences prefs = app(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cid = prefs.getString(KEY_CLIENT_ID, null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, cid).commit();
            Log.i(TAG, "client id issued: " + cid);
        }
        return cid;
    }

    synchronized void setServiceRunning(boolean running) {
        serviceRunning = running;
    }

    /** Starts the intent service with the client id; false when none is registered. */
    boolean deliverClientId(Context context) {
        Class<? extends GTIntentService> target = getIntentServiceClass();
        if (target == null) {
            return false;
        }
        Intent intent = new Intent(context, target);
        intent.putExtra(GTIntentService.EXTRA_CLIENT_ID, obtainClientId(context));
        intent.putExtra(GTIntentService.EXTRA_ONLINE, true);
        context.startService(intent);
        return true;
    }

    /** Starts the intent service with a push message; false when none is registered. */
    boolean deliverMessage(Context context, byte[] payload, String taskId, String messageId) {
        Class<? extends GTIntentService> target = getIntentServiceClass();
        if (target == null) {
            Log.w(TAG, "push message dropped: no intent service registered");
            return false;
        }
        Intent intent = new Intent(context, target);
        intent.putExtra(GTIntentService.EXTRA_PAYLOAD, payload);
        if (taskId != null) {
            intent.putExtra(GTIntentService.EXTRA_TASK_ID, taskId);
        }
        if (messageId != null) {
            intent.putExtra(GTIntentService.EXTRA_MESSAGE_ID, messageId);
        }
        context.startService(intent);
        return true;
    }
}
