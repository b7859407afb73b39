/*
 * Static helper for Twitter login. initTwitter must run first: it keeps the activity, builds a
 * debug-logging config from the key and secret string resources, initializes Twitter and creates
 * the shared auth client. clickTwitterLoginBtn starts authorization on that activity. On success
 * it sends the token and secret as JSON to the main activity's Egret interface. handleSignInResult
 * passes activity results to the client, and that is how the authorize callback gets its result.
 */
package com.ralvatec.werewolf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter Oauth 辅助类
 */

public class TwitterHelper {
    /**
     * Both fields are null until initTwitter runs; the other two methods use them without checks.
     */
    private static TwitterAuthClient twitterAuthClient;
    /**
     * This activity is used both to read resources and as the host for the authorization screen.
     */
    private static Activity mContext;
    static void  initTwitter(Activity activity)
    {
        mContext = activity;
        String TWITTER_KEY = mContext.getResources().getString(R.string.twitter_key);
        String TWITTER_SECRET = mContext.getResources().getString(R.string.twitter_secret);
        TwitterConfig config = new TwitterConfig.Builder(mContext)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET))
                .debug(true)
                .build();
        Twitter.initialize(config);
        twitterAuthClient=new TwitterAuthClient();
    }

    /**
     * Requires initTwitter to have run, or twitterAuthClient is null.
     */
    static void clickTwitterLoginBtn(){
        twitterAuthClient.authorize(mContext, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterAuthToken authToken = result.data.getAuthToken();
                String token = authToken.token;
                String secret = authToken.secret;
                JSONObject twitterInfo = new JSONObject();
                try {
                    twitterInfo.put("token", token);
                    twitterInfo.put("secret", secret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The payload is a JSON object with "token" and "secret" string members, sent
                // under the event name "twitterInfo".
                AppConst.MAIN_ACTIVITY.callEgretExternalInterface("twitterInfo",twitterInfo.toString());
            }
            // Failures are ignored, so the Egret side receives no event.
            @Override
            public void failure(TwitterException exception) {

            }
        });
    }

    static void handleSignInResult(int requestCode, int resultCode, Intent data) {
        twitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

}
