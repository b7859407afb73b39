// Stand-in for the Twitter SDK's Logger.
package com.twitter.sdk.android.core;

public interface Logger {
    void d(String tag, String text);

    void w(String tag, String text);

    void e(String tag, String text, Throwable throwable);
}
