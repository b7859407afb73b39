package com.ralvatec.werewolf;

import android.app.Application;
import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

/**
 * The application class (named in the manifest). It holds the one video cache proxy that the
 * video screens and MainActivity share.
 */
public class App extends Application {

    private HttpProxyCacheServer proxy;

    /** Used when the application object is not an App (for instance in a test host). */
    private static HttpProxyCacheServer otherProxy;
    private static Context otherContext;

    public static HttpProxyCacheServer getProxy(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (appContext instanceof App) {
            App app = (App) appContext;
            synchronized (App.class) {
                if (app.proxy == null) {
                    app.proxy = new HttpProxyCacheServer(app);
                }
                return app.proxy;
            }
        }
        synchronized (App.class) {
            if (otherProxy == null || otherContext != appContext) {
                otherProxy = new HttpProxyCacheServer(appContext);
                otherContext = appContext;
            }
            return otherProxy;
        }
    }
}
