package com.abc.abc.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvatec.werewolf.MainActivity;

/**
 * Registered by MainActivity.initGeTui for IntentService's local broadcasts; forwards them to the
 * game: the client id as "getuiClientId", a push message's payload text as "getuiMessage".
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "GetuiReceiver";

    private final MainActivity activity;

    public MyReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(IntentService.EXTRA_TYPE);
        if (IntentService.TYPE_CLIENT_ID.equals(type)) {
            String clientId = intent.getStringExtra("clientid");
            if (clientId != null) {
                activity.callEgretExternalInterface("getuiClientId", clientId);
            }
        } else if (IntentService.TYPE_MESSAGE.equals(type)) {
            String payload = intent.getStringExtra("payload");
            if (payload != null) {
                activity.callEgretExternalInterface("getuiMessage", payload);
            }
        } else {
            Log.w(TAG, "unknown push broadcast " + type);
        }
    }
}
