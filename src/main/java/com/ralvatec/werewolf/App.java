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

    public static HttpProxyCacheServer getProxy(Context context) {
        App app = (App) context.getApplicationContext();
        synchronized (App.class) {
            if (app.proxy == null) {
                app.proxy = new HttpProxyCacheServer(app);
            }
            return app.proxy;
        }
    }
}
