// Stand-in for OpenCV's Android BaseLoaderCallback: the default handling of a loader status,
// which here only logs a failure (there is no OpenCV Manager to install or dialog to show).
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status == SUCCESS) {
            Log.i(TAG, "OpenCV loaded");
        } else {
            Log.e(TAG, "OpenCV loading failed, status " + status);
        }
    }
}
