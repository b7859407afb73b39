// Stand-in for ffmpeg4android's GeneralUtils: the storage permission check it makes before
// running ffmpeg on Android 6 and later.
package com.netcompss.ffmpeg4android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class GeneralUtils {
    /** Request code of the permission request; not one the app's own requests use. */
    public static final int PERMISSION_REQUEST_CODE = 4646;

    /**
     * True when external storage may be written. Otherwise, if request is set, asks for
     * WRITE_EXTERNAL_STORAGE (PERMISSION_REQUEST_CODE, asked on the main thread, so this may be
     * called from a worker) and returns false.
     */
    public static boolean checkForPermissionsMAndAbove(final Activity activity, boolean request) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        Log.i("ffmpeg4android", "WRITE_EXTERNAL_STORAGE not granted" + (request ? ", asking" : ""));
        if (request) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST_CODE);
                }
            });
        }
        return false;
    }
}
