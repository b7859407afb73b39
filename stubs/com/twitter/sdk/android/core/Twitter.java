// Stand-in for the Twitter SDK's Twitter: holds the configuration given to initialize().
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    private static volatile Twitter instance;

    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static synchronized void initialize(TwitterConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("TwitterConfig must not be null.");
        }
        instance = new Twitter(config);
    }

    public static Twitter getInstance() {
        Twitter t = instance;
        if (t == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return t;
    }

    public Context getContext() {
        return config.context;
    }

    public TwitterAuthConfig getTwitterAuthConfig() {
        return config.twitterAuthConfig;
    }

    public static Logger getLogger() {
        Twitter t = instance;
        return t != null ? t.config.logger : new DefaultLogger(android.util.Log.INFO);
    }

    public static boolean isDebug() {
        Twitter t = instance;
        return t != null && t.config.debug;
    }
}
