// Stand-in for the Twitter SDK's TwitterAuthClient: signs in the Twitter account the device holds
// (AccountManager, type "com.twitter.android.auth.login"), whose auth tokens of types "token" and
// "secret" are the OAuth token and secret; user data "user_id" is the user id. The answer comes
// back as the result of request code 140 on the main thread, through onActivityResult, and fails
// with a TwitterException when there is no such account, it holds no token, or the app's consumer
// key or secret is missing.
package com.twitter.sdk.android.core.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final String TAG = "TwitterAuthClient";

    public static final String ACCOUNT_TYPE = "com.twitter.android.auth.login";
    public static final String AUTH_TOKEN_TYPE_TOKEN = "token";
    public static final String AUTH_TOKEN_TYPE_SECRET = "secret";
    public static final String USER_DATA_USER_ID = "user_id";

    static final String EXTRA_TOKEN = "tk";
    static final String EXTRA_SECRET = "ts";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_SCREEN_NAME = "screen_name";
    static final String EXTRA_ERROR = "auth_error";

    private final Twitter twitter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
        twitter = Twitter.getInstance();
    }

    public int getRequestCode() {
        TwitterAuthConfig config = twitter.getTwitterAuthConfig();
        return config != null ? config.getRequestCode() : TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        if (activity.isFinishing()) {
            Twitter.getLogger().e(TAG, "Cannot authorize, activity is finishing.", null);
            return;
        }
        synchronized (this) {
            if (pending != null) {
                callback.failure(new TwitterException("Authorize already in progress"));
                return;
            }
            pending = callback;
        }
        final Intent data = signIn(activity);
        final int resultCode = data.hasExtra(EXTRA_ERROR) ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        final int requestCode = getRequestCode();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /** Answers the authorization in progress with the result of request code 140. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Twitter.getLogger().d(TAG, "onActivityResult called with " + requestCode + " " + resultCode);
        if (requestCode != getRequestCode()) {
            return;
        }
        Callback<TwitterSession> callback;
        synchronized (this) {
            callback = pending;
            pending = null;
        }
        if (callback == null) {
            Twitter.getLogger().w(TAG, "no authorization in progress");
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
            String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
            callback.failure(new TwitterException(error != null ? error : "Authorize failed."));
            return;
        }
        TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN),
                data.getStringExtra(EXTRA_SECRET));
        TwitterSession session = new TwitterSession(token, data.getLongExtra(EXTRA_USER_ID, 0L),
                data.getStringExtra(EXTRA_SCREEN_NAME));
        Twitter.getLogger().d(TAG, "authorized " + session.getUserName());
        callback.success(new Result<>(session));
    }

    /** Looks up the device's Twitter account and answers the way the sign-in screen would. */
    private Intent signIn(Activity activity) {
        Intent data = new Intent();
        TwitterAuthConfig config = twitter.getTwitterAuthConfig();
        if (config == null || config.getConsumerKey().isEmpty() || config.getConsumerSecret().isEmpty()) {
            return data.putExtra(EXTRA_ERROR, "The app's Twitter consumer key or secret is missing");
        }
        AccountManager am = AccountManager.get(activity);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts == null || accounts.length == 0) {
            return data.putExtra(EXTRA_ERROR, "No Twitter account on this device");
        }
        Account account = accounts[0];
        String token = am.peekAuthToken(account, AUTH_TOKEN_TYPE_TOKEN);
        String secret = am.peekAuthToken(account, AUTH_TOKEN_TYPE_SECRET);
        if (token == null || token.isEmpty() || secret == null || secret.isEmpty()) {
            return data.putExtra(EXTRA_ERROR, "The Twitter account " + account.name + " holds no token");
        }
        long userId = 0L;
        String id = am.getUserData(account, USER_DATA_USER_ID);
        if (id != null) {
            try {
                userId = Long.parseLong(id.trim());
            } catch (NumberFormatException e) {
                Twitter.getLogger().w(TAG, "user id is not a number: " + id);
            }
        }
        data.putExtra(EXTRA_TOKEN, token);
        data.putExtra(EXTRA_SECRET, secret);
        data.putExtra(EXTRA_USER_ID, userId);
        data.putExtra(EXTRA_SCREEN_NAME, account.name);
        return data;
    }
}
