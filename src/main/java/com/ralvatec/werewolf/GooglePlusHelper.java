package com.ralvatec.werewolf;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

/**
 * Keeps the Google sign-in client connected while MainActivity is visible: MainActivity.onStart
 * connects it, onStop disconnects it. GooglePlusLoginActivity signs in through the same client.
 */
public class GooglePlusHelper {
    private static GoogleSignInClient client;
    private static Context clientContext;

    public static synchronized void initGooglePlusOnstart() {
        // MainActivity sets AppConst.MAIN_ACTIVITY in onCreate, before its onStart.
        if (AppConst.MAIN_ACTIVITY == null) {
            return;
        }
        Context app = AppConst.MAIN_ACTIVITY.getApplicationContext();
        // One client per application (a new process starts with a new one).
        if (client == null || clientContext != app) {
            if (client != null) {
                client.disconnect();
            }
            client = new GoogleSignInClient(app);
            clientContext = app;
        }
        client.connect();
    }

    public static synchronized void initGooglePlusOnstop() {
        if (client != null) {
            client.disconnect();
        }
    }

    /** The shared client, or null when MainActivity has never been started. */
    static synchronized GoogleSignInClient getClient() {
        return client;
    }
}
