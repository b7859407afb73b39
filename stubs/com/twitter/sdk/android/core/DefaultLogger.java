// Stand-in for the Twitter SDK's DefaultLogger: writes to android.util.Log from the given level up.
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger implements Logger {
    private final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public void d(String tag, String text) {
        if (level <= Log.DEBUG) {
            Log.d(tag, text);
        }
    }

    @Override
    public void w(String tag, String text) {
        if (level <= Log.WARN) {
            Log.w(tag, text);
        }
    }

    @Override
    public void e(String tag, String text, Throwable throwable) {
        if (level <= Log.ERROR) {
            Log.e(tag, text, throwable);
        }
    }
}
