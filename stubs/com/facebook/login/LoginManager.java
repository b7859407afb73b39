// Stand-in for the Facebook SDK's LoginManager: signs in the Facebook account the device holds
// (AccountManager, type "com.facebook.auth.login"). The token is the account's auth token of type
// "access_token", the user id its user data "user_id" (the account name when that is missing).
// The outcome comes back as a login result for request code 64206 through the registered
// CallbackManager, on the main thread: onSuccess, or onError (FacebookException when the device
// has no such account, FacebookAuthorizationException when the account holds no token).
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class LoginManager {
    private static final String TAG = "LoginManager";

    public static final String ACCOUNT_TYPE = "com.facebook.auth.login";
    public static final String AUTH_TOKEN_TYPE = "access_token";
    public static final String USER_DATA_USER_ID = "user_id";
    public static final int LOGIN_REQUEST_CODE = 64206;

    static final String EXTRA_TOKEN = "com.facebook.login.token";
    static final String EXTRA_USER_ID = "com.facebook.login.user_id";
    static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";
    static final String EXTRA_ERROR = "com.facebook.login.error";
    static final String EXTRA_AUTHORIZATION_ERROR = "com.facebook.login.authorization_error";

    private static LoginManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private CallbackManager callbackManager;
    private AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first");
        }
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public synchronized DefaultAudience getDefaultAudience() {
        return defaultAudience;
    }

    public synchronized LoginManager setDefaultAudience(DefaultAudience audience) {
        defaultAudience = audience;
        return this;
    }

    public synchronized LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    public synchronized LoginManager setLoginBehavior(LoginBehavior behavior) {
        loginBehavior = behavior;
        return this;
    }

    public synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Login results for LOGIN_REQUEST_CODE that reach callbackManager go to callback. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManager.Impl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        synchronized (this) {
            this.callbackManager = callbackManager;
        }
        ((CallbackManager.Impl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                new CallbackManager.ResultCallback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return finishLogin(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Intent result = signIn(activity, permissions);
        final CallbackManager manager;
        synchronized (this) {
            manager = callbackManager;
        }
        if (manager == null) {
            Log.w(TAG, "no callback registered; login result dropped");
            return;
        }
        final int resultCode = result.hasExtra(EXTRA_TOKEN) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityResult(LOGIN_REQUEST_CODE, resultCode, result);
            }
        });
    }

    public synchronized void logOut() {
        currentAccessToken = null;
    }

    /** Looks up the device's Facebook account and answers the way the login screen would. */
    private Intent signIn(Activity activity, Collection<String> permissions) {
        Intent result = new Intent();
        ArrayList<String> granted = new ArrayList<>();
        if (permissions != null) {
            for (String p : permissions) {
                if (p != null && !p.isEmpty()) {
                    granted.add(p);
                }
            }
        }
        result.putStringArrayListExtra(EXTRA_PERMISSIONS, granted);
        AccountManager am = AccountManager.get(activity);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts == null || accounts.length == 0) {
            result.putExtra(EXTRA_ERROR, "No Facebook account on this device");
            return result;
        }
        Account account = accounts[0];
        String token = am.peekAuthToken(account, AUTH_TOKEN_TYPE);
        if (token == null || token.isEmpty()) {
            result.putExtra(EXTRA_ERROR, "The Facebook account " + account.name + " holds no access token");
            result.putExtra(EXTRA_AUTHORIZATION_ERROR, true);
            return result;
        }
        String userId = am.getUserData(account, USER_DATA_USER_ID);
        if (userId == null || userId.isEmpty()) {
            userId = account.name;
        }
        result.putExtra(EXTRA_TOKEN, token);
        result.putExtra(EXTRA_USER_ID, userId);
        return result;
    }

    private boolean finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data == null || (resultCode == Activity.RESULT_CANCELED && !data.hasExtra(EXTRA_ERROR))) {
            Log.i(TAG, "login cancelled");
            callback.onCancel();
            return true;
        }
        String error = data.getStringExtra(EXTRA_ERROR);
        String token = data.getStringExtra(EXTRA_TOKEN);
        if (error != null || token == null) {
            Log.w(TAG, "login failed: " + error);
            callback.onError(data.getBooleanExtra(EXTRA_AUTHORIZATION_ERROR, false)
                    ? new FacebookAuthorizationException(error)
                    : new FacebookException(error != null ? error : "Login failed"));
            return true;
        }
        List<String> permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
        AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID),
                new LinkedHashSet<>(permissions != null ? permissions : new ArrayList<String>()));
        synchronized (this) {
            currentAccessToken = accessToken;
        }
        Log.i(TAG, "logged in " + accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
