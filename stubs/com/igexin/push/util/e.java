// Stand-in for the Getui SDK's util.e, called once the runtime has been saved encrypted: it
// records when that last happened and how often.
package com.igexin.push.util;

import android.util.Log;

public class e {
    private static long lastRefresh;
    private static int refreshCount;

    private e() {
    }

    public static synchronized void a() {
        lastRefresh = System.currentTimeMillis();
        refreshCount++;
        Log.d("igexin", "runtime saved encrypted (" + refreshCount + ")");
    }

    public static synchronized long getLastRefresh() {
        return lastRefresh;
    }

    public static synchronized int getRefreshCount() {
        return refreshCount;
    }
}
