package com.ralvatec.werewolf;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by clickGoogleLoginBtn. Signs in through the client GooglePlusHelper keeps connected and
 * sends the result to the game, the way facebookInfo and twitterInfo are sent: "googleInfo" with
 * JSON {id, email, name, token} on success, "googleMessage" "Failed to Login" on failure. Then it
 * finishes.
 */
public class GooglePlusLoginActivity extends Activity {
    private static final String TAG = "GooglePlusLogin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInClient client = GooglePlusHelper.getClient();
        if (client == null) {
            Log.w(TAG, "no sign-in client: MainActivity has not been started");
            sendToGame("googleMessage", "Failed to Login");
            finish();
            return;
        }
        client.signIn(new GoogleSignInClient.SignInCallback() {
            @Override
            public void onSignedIn(GoogleSignInAccount account) {
                JSONObject googleInfo = new JSONObject();
                try {
                    googleInfo.put("id", account.getId());
                    googleInfo.put("email", account.getEmail());
                    googleInfo.put("name", account.getDisplayName());
                    googleInfo.put("token", account.getIdToken());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendToGame("googleInfo", googleInfo.toString());
                finish();
            }

            @Override
            public void onFailed(int statusCode, String message) {
                Log.w(TAG, "sign-in failed (" + statusCode + "): " + message);
                sendToGame("googleMessage", "Failed to Login");
                finish();
            }
        });
    }

    private static void sendToGame(String name, String value) {
        if (AppConst.MAIN_ACTIVITY != null) {
            AppConst.MAIN_ACTIVITY.callEgretExternalInterface(name, value);
        }
    }
}
