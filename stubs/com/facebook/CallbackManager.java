// Stand-in for the Facebook SDK's CallbackManager: holds the callbacks registered for the
// request codes the SDK answers through onActivityResult.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    /** True when a callback was registered for the request code and has handled the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** A callback answering the results of one request code. */
    interface ResultCallback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** The SDK's own callback manager. */
    final class Impl implements CallbackManager {
        private final Map<Integer, ResultCallback> callbacks = new HashMap<>();

        public synchronized void registerCallback(int requestCode, ResultCallback callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultCallback callback;
            synchronized (this) {
                callback = callbacks.get(requestCode);
            }
            return callback != null && callback.onActivityResult(resultCode, data);
        }
    }
}
