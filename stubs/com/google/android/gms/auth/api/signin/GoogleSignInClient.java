// Stand-in for the Google sign-in client (GoogleApiClient / GoogleSignInClient), a small design of
// its own: connect() / disconnect() around the time it is needed, and signIn() takes the Google
// account the device holds (AccountManager, type "com.google"): its name is the e-mail, its auth
// token of type "id_token" the id token, its user data "user_id" and "display_name" the id (the
// e-mail when missing) and the name. The answer comes on the main thread; it fails when the client
// is not connected, the device has no Google account, or the account holds no id token.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GoogleSignInClient {
    private static final String TAG = "GoogleSignInClient";

    public static final String ACCOUNT_TYPE = "com.google";
    public static final String AUTH_TOKEN_TYPE_ID_TOKEN = "id_token";
    public static final String USER_DATA_USER_ID = "user_id";
    public static final String USER_DATA_DISPLAY_NAME = "display_name";

    /** The client was not connected when sign-in was asked for. */
    public static final int STATUS_NOT_CONNECTED = 17;
    /** The account holds no id token: the user has to sign in on the device first. */
    public static final int STATUS_SIGN_IN_REQUIRED = 4;
    /** The device holds no Google account. */
    public static final int STATUS_SIGN_IN_FAILED = 12500;

    public interface SignInCallback {
        void onSignedIn(GoogleSignInAccount account);

        void onFailed(int statusCode, String message);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private GoogleSignInAccount lastSignedIn;

    public GoogleSignInClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public synchronized void connect() {
        if (!connected) {
            connected = true;
            Log.d(TAG, "connected");
        }
    }

    public synchronized void disconnect() {
        if (connected) {
            connected = false;
            Log.d(TAG, "disconnected");
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized GoogleSignInAccount getLastSignedInAccount() {
        return lastSignedIn;
    }

    public synchronized void signOut() {
        lastSignedIn = null;
    }

    public void signIn(final SignInCallback callback) {
        final GoogleSignInAccount account;
        final int status;
        final String message;
        if (!isConnected()) {
            account = null;
            status = STATUS_NOT_CONNECTED;
            message = "The sign-in client is not connected";
        } else {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
            if (accounts == null || accounts.length == 0) {
                account = null;
                status = STATUS_SIGN_IN_FAILED;
                message = "No Google account on this device";
            } else {
                Account a = accounts[0];
                String idToken = am.peekAuthToken(a, AUTH_TOKEN_TYPE_ID_TOKEN);
                if (idToken == null || idToken.isEmpty()) {
                    account = null;
                    status = STATUS_SIGN_IN_REQUIRED;
                    message = "The Google account " + a.name + " holds no id token";
                } else {
                    String id = am.getUserData(a, USER_DATA_USER_ID);
                    account = new GoogleSignInAccount(id != null && !id.isEmpty() ? id : a.name, a.name,
                            am.getUserData(a, USER_DATA_DISPLAY_NAME), idToken);
                    status = 0;
                    message = null;
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    synchronized (GoogleSignInClient.this) {
                        lastSignedIn = account;
                    }
                    Log.i(TAG, "signed in " + account);
                    callback.onSignedIn(account);
                } else {
                    Log.w(TAG, "sign-in failed: " + status + " " + message);
                    callback.onFailed(status, message);
                }
            }
        });
    }
}
