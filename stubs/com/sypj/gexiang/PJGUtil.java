// Stand-in for the GeShu GeXiang SDK's PJGUtil: initGeShuGeXiang starts the SDK once per
// application; the stand-in records that it was started, when, and for which application.
package com.sypj.gexiang;

import android.content.Context;
import android.util.Log;

public final class PJGUtil {
    private static Context context;
    private static long startedAt;
    private static int calls;

    private PJGUtil() {
    }

    private static Context app(Context ctx) {
        Context app = ctx.getApplicationContext();
        return app != null ? app : ctx;
    }

    public static synchronized void initGeShuGeXiang(Context ctx) {
        Context app = app(ctx);
        if (context == app) {
            calls++;
            Log.d("PJGUtil", "already started");
            return;
        }
        context = app;
        calls = 1;
        startedAt = System.currentTimeMillis();
        Log.i("PJGUtil", "started for " + app.getPackageName());
    }

    /** Whether initGeShuGeXiang has run for ctx's application. */
    public static synchronized boolean isStarted(Context ctx) {
        return context != null && context == app(ctx);
    }

    public static synchronized long getStartedAt() {
        return startedAt;
    }

    /** Calls made for the application last started. */
    public static synchronized int getCallCount() {
        return calls;
    }
}
