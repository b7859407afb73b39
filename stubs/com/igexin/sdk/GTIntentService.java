// Stand-in for the Getui SDK's GTIntentService: the base of the app's service that hears from the
// push service. An Intent with extra "payload" (bytes, or text) is a push message
// (onReceiveMessageData, with optional "taskid" and "messageid"); one with extra "clientid" carries
// the client id (onReceiveClientId); "online" (boolean) the online state.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class GTIntentService extends Service {
    private static final String TAG = "GTIntentService";

    public static final String EXTRA_CLIENT_ID = "clientid";
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_TASK_ID = "taskid";
    public static final String EXTRA_MESSAGE_ID = "messageid";
    public static final String EXTRA_ONLINE = "online";

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage message);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                handle(intent);
            } catch (RuntimeException e) {
                Log.e(TAG, "push intent failed", e);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        byte[] payload = null;
        if (intent.hasExtra(EXTRA_PAYLOAD)) {
            payload = intent.getByteArrayExtra(EXTRA_PAYLOAD);
            if (payload == null) {
                String text = intent.getStringExtra(EXTRA_PAYLOAD);
                if (text != null) {
                    payload = text.getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        if (payload != null) {
            String taskId = intent.getStringExtra(EXTRA_TASK_ID);
            String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
            if (messageId == null) {
                messageId = UUID.randomUUID().toString().replace("-", "");
            }
            GTTransmitMessage message = new GTTransmitMessage(taskId != null ? taskId : "", messageId,
                    PushManager.getInstance().getClientid(this), getPackageName(), payload);
            onReceiveMessageData(this, message);
        } else if (intent.getStringExtra(EXTRA_CLIENT_ID) != null) {
            onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
        }
        if (intent.hasExtra(EXTRA_ONLINE)) {
            onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_ONLINE, false));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
