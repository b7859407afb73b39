// Stand-in for the KSYun streaming player (KSYMediaPlayer): plays the stream through
// android.media.MediaPlayer. Like the SDK it tolerates calls made in the wrong state (they are
// logged and ignored) and calls its listeners on the main thread.
package com.ksyun.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

public class KSYMediaPlayer implements IMediaPlayer {
    private static final String TAG = "KSYMediaPlayer";

    public static final int MEDIA_ERROR_UNKNOWN = 1;

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, END }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public KSYMediaPlayer build() {
            return new KSYMediaPlayer(context);
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaPlayer player;
    private State state = State.IDLE;
    private String dataSource;
    private float bufferTimeMax = 2.0f;
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;

    private KSYMediaPlayer(Context context) {
        this.context = context;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                OnPreparedListener l;
                synchronized (KSYMediaPlayer.this) {
                    if (state != State.PREPARING) {
                        return;
                    }
                    state = State.PREPARED;
                    l = onPreparedListener;
                }
                Log.d(TAG, "prepared " + dataSource);
                if (l != null) {
                    l.onPrepared(KSYMediaPlayer.this);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(what, extra);
                return true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (KSYMediaPlayer.this) {
                    if (state == State.STARTED) {
                        state = State.COMPLETED;
                    }
                }
            }
        });
    }

    private void reportError(final int what, final int extra) {
        synchronized (this) {
            if (state == State.END) {
                return;
            }
            state = State.ERROR;
        }
        Log.e(TAG, "error " + what + "/" + extra + " on " + dataSource);
        Runnable call = new Runnable() {
            @Override
            public void run() {
                OnErrorListener l = onErrorListener;
                if (l != null) {
                    l.onError(KSYMediaPlayer.this, what, extra);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            mainHandler.post(call);
        }
    }

    private boolean in(String op, State... allowed) {
        for (State s : allowed) {
            if (state == s) {
                return true;
            }
        }
        Log.w(TAG, op + " ignored in state " + state);
        return false;
    }

    @Override
    public synchronized void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("empty data source");
        }
        if (!in("setDataSource", State.IDLE)) {
            throw new IllegalStateException("setDataSource in state " + state);
        }
        player.setDataSource(path);
        dataSource = path;
        state = State.INITIALIZED;
    }

    /** Seconds of media the player may buffer ahead; kept for the stream's buffer. */
    public synchronized void setBufferTimeMax(float seconds) {
        // Only stored and never passed to android.media.MediaPlayer, so buffering is not changed
        // here. In the SDK this value caps how far ahead the player buffers.
        bufferTimeMax = seconds;
    }

    public synchronized float getBufferTimeMax() {
        return bufferTimeMax;
    }

    @Override
    public synchronized void prepareAsync() {
        if (!in("prepareAsync", State.INITIALIZED, State.STOPPED)) {
            throw new IllegalStateException("prepareAsync in state " + state);
        }
        state = State.PREPARING;
        try {
            player.prepareAsync();
        } catch (RuntimeException e) {
            Log.e(TAG, "prepareAsync failed", e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportError(MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    @Override
    public synchronized void start() {
        if (in("start", State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED)) {
            player.start();
            state = State.STARTED;
        }
    }

    @Override
    public synchronized void pause() {
        if (in("pause", State.STARTED, State.PAUSED)) {
            player.pause();
            state = State.PAUSED;
        }
    }

    @Override
    public synchronized void stop() {
        if (in("stop", State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED, State.STOPPED)) {
            player.stop();
            state = State.STOPPED;
        }
    }

    @Override
    public synchronized void reset() {
        if (state == State.END) {
            Log.w(TAG, "reset ignored after release");
            return;
        }
        player.reset();
        dataSource = null;
        state = State.IDLE;
    }

    @Override
    public synchronized void release() {
        if (state == State.END) {
            return;
        }
        player.release();
        state = State.END;
        onPreparedListener = null;
        onErrorListener = null;
    }

    @Override
    public synchronized boolean isPlaying() {
        return state == State.STARTED && player.isPlaying();
    }

    @Override
    public synchronized void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public synchronized void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    @SuppressWarnings("deprecation")
    public synchronized void setAudioStreamType(int streamType) {
        if (state != State.END) {
            player.setAudioStreamType(streamType);
        }
    }

    public synchronized String getDataSource() {
        return dataSource;
    }
}
