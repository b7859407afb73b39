// Stand-in for OpenCV's Android OpenCVLoader: loads the OpenCV native library that openpnp's
// OpenCV jar carries for this machine.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";
    private static boolean loaded;

    /** Loads the native library once; true when it is loaded. */
    public static synchronized boolean initDebug() {
        if (loaded) {
            return true;
        }
        try {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
            Log.i(TAG, "OpenCV " + org.opencv.core.Core.VERSION + " loaded");
        } catch (Throwable t) {
            Log.e(TAG, "OpenCV native library not loaded: " + t);
        }
        return loaded;
    }
}
