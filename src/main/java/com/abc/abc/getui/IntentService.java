package com.abc.abc.getui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;

/**
 * The push SDK's intent service: passes the client id and push messages on as a local broadcast
 * "com.abc.abc.getui.BROADCAST" (category DEFAULT), which MyReceiver forwards to the game. Extra
 * "type" is TYPE_CLIENT_ID (with "clientid") or TYPE_MESSAGE (with "payload" as UTF-8 text,
 * "taskid", "messageid").
 */
public class IntentService extends GTIntentService {
    private static final String TAG = "GetuiIntentService";

    public static final String ACTION = "com.abc.abc.getui.BROADCAST";
    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_CLIENT_ID = "clientid";
    public static final String TYPE_MESSAGE = "message";

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Log.i(TAG, "client id " + clientId);
        Intent intent = broadcast(TYPE_CLIENT_ID);
        intent.putExtra("clientid", clientId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage message) {
        byte[] payload = message.getPayload();
        if (payload == null) {
            Log.w(TAG, "message without payload: " + message.getMessageId());
            return;
        }
        Intent intent = broadcast(TYPE_MESSAGE);
        intent.putExtra("payload", new String(payload, StandardCharsets.UTF_8));
        intent.putExtra("taskid", message.getTaskId());
        intent.putExtra("messageid", message.getMessageId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d(TAG, "online " + online);
    }

    private static Intent broadcast(String type) {
        Intent intent = new Intent(ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }
}
