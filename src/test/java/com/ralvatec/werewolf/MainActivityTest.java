/*
 * Starts the app through Host without a server folder, checks that UploadActivity opens, then
 * posts an update-check MessageEvent on the default EventBus. It then pumps the main loop so
 * MainActivity registers the JavaScript interfaces and takes the game URL. Finally it checks that
 * the upload screen is closing.
 */
package com.ralvatec.werewolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWhichOpensUploadActivityThenRegistersTheGameInterfaces() throws Exception {
        Host host = new Host();
        host.start(null);
        UploadActivity upload = host.find(UploadActivity.class);
        assertTrue(upload != null);

        // The JSON has updateFlg "0", a local game URL and a preloadPath of "/p/", which the next
        // assertions check against.
        EventBus.getDefault().post(new MessageEvent("{\"updateFlg\":\"0\",\"gameUrl\":\"http://localhost:18080/werewolfH5Native/index.html\",\"preloadPath\":\"/p/\"}"));
        host.pump(50);
        assertTrue(host.engine().hasInterface("openWeb"));
        assertTrue(host.engine().hasInterface("startGameSocket"));
        assertEquals("http://localhost:18080/werewolfH5Native/index.html", host.engine().getGameUrl());
        // The posted preloadPath of "/p/" does not reach the engine: the stored initial preload
        // path stays empty.
        assertEquals("", host.engine().getInitPreloadPath());
        assertTrue(upload.isFinishing());
    }
}
