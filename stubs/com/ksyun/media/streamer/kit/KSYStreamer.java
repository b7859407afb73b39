// Stand-in for the KSYun live streamer (KSYStreamer), audio only. While streaming it captures the
// microphone with AudioRecord on its own thread, applies the voice volume and hands every buffer
// to the OnAudioRawDataListener. With dummy audio capture on, the microphone is let go and silence
// is produced instead. Nothing is encoded or sent to the URL: the streaming service is not rebuilt.
package com.ksyun.media.streamer.kit;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class KSYStreamer {
    private static final String TAG = "KSYStreamer";
    /** Frames (samples per channel) in each buffer handed to the listener. */
    private static final int FRAMES_PER_BUFFER = 1024;

    private final Context context;
    private final Object lock = new Object();

    private String url = "";
    private int sampleRate = 44100;
    private int channels = 1;
    private int audioKBitrate = 48;
    private int encodeMethod;
    private int bwEstStrategy;
    private float voiceVolume = 1.0f;
    private boolean enableAudioPreview;
    private boolean audioOnly;
    private boolean enableAudioNS;
    private int audioNSLevel;
    private volatile boolean useDummyAudioCapture;
    private volatile OnAudioRawDataListener onAudioRawDataListener;

    private volatile boolean streaming;
    private boolean paused;
    private boolean released;
    private volatile Thread captureThread;

    public KSYStreamer(Context context) {
        this.context = context;
    }

    public void setUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("streaming url is empty");
        }
        synchronized (lock) {
            this.url = url.trim();
        }
    }

    public String getUrl() {
        synchronized (lock) {
            return url;
        }
    }

    public void setAudioSampleRate(int sampleRate) {
        if (sampleRate <= 0) {
            throw new IllegalArgumentException("sample rate " + sampleRate);
        }
        synchronized (lock) {
            this.sampleRate = sampleRate;
        }
    }

    public void setAudioChannels(int channels) {
        if (channels != 1 && channels != 2) {
            throw new IllegalArgumentException("channels " + channels);
        }
        synchronized (lock) {
            this.channels = channels;
        }
    }

    /**
     * Only stored and shown in the start log. In the SDK this bitrate drives the audio encoder;
     * this stub encodes nothing.
     */
    public void setAudioKBitrate(int kbps) {
        audioKBitrate = kbps;
    }

    /**
     * Only stored and never read here. The SDK picks software or hardware encoding by this value.
     */
    public void setEncodeMethod(int method) {
        encodeMethod = method;
    }

    /**
     * Only stored and never read here. The SDK uses it to adapt the sending bitrate to the
     * estimated upload bandwidth.
     */
    public void setBwEstStrategy(int strategy) {
        bwEstStrategy = strategy;
    }

    /** Gain applied to the captured samples (1.0 leaves them as captured). */
    public void setVoiceVolume(float volume) {
        voiceVolume = volume;
    }

    /**
     * Only stored. This stub never plays captured audio back, while the SDK, with this on, plays
     * the microphone back to the headphones.
     */
    public void setEnableAudioPreview(boolean enable) {
        enableAudioPreview = enable;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    /**
     * Only stored, and so is the level below. The samples handed to the listener get no noise
     * suppression here; the SDK applies it when this is on.
     */
    public void setEnableAudioNS(boolean enable) {
        enableAudioNS = enable;
    }

    public void setAudioNSLevel(int level) {
        audioNSLevel = level;
    }

    public void setUseDummyAudioCapture(boolean dummy) {
        useDummyAudioCapture = dummy;
    }

    public void setOnAudioRawDataListener(OnAudioRawDataListener listener) {
        onAudioRawDataListener = listener;
    }

    public void onPause() {
        synchronized (lock) {
            paused = true;
        }
    }

    public void onResume() {
        synchronized (lock) {
            paused = false;
        }
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Starts capturing for the stream; false when released, already streaming or no URL is set. */
    public boolean startStream() {
        synchronized (lock) {
            if (released) {
                Log.e(TAG, "startStream after release");
                return false;
            }
            if (streaming) {
                Log.w(TAG, "already streaming to " + url);
                return false;
            }
            if (url.isEmpty()) {
                Log.e(TAG, "startStream without url");
                return false;
            }
            streaming = true;
            final int rate = sampleRate;
            final int ch = channels;
            captureThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    capture(rate, ch);
                }
            }, "KSYStreamer-audio");
            captureThread.start();
            Log.i(TAG, "streaming to " + url + " (" + rate + " Hz, " + ch + " ch, " + audioKBitrate + " kbps)");
            return true;
        }
    }

    /** Stops capturing and waits for the capture thread; false when not streaming. */
    public boolean stopStream() {
        Thread t;
        synchronized (lock) {
            if (!streaming) {
                return false;
            }
            streaming = false;
            t = captureThread;
            captureThread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Log.i(TAG, "stream stopped");
        return true;
    }

    public void release() {
        stopStream();
        synchronized (lock) {
            released = true;
            onAudioRawDataListener = null;
        }
    }

    private AudioRecord openMicrophone(int rate, int ch) {
        int config = ch == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        try {
            int min = AudioRecord.getMinBufferSize(rate, config, AudioFormat.ENCODING_PCM_16BIT);
            int frameBytes = ch * 2;
            int size = Math.max(min, FRAMES_PER_BUFFER * frameBytes * 2);
            // The buffer has to hold whole frames.
            size = (size + frameBytes - 1) / frameBytes * frameBytes;
            AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, config,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "microphone could not be opened");
                rec.release();
                return null;
            }
            rec.startRecording();
            return rec;
        } catch (RuntimeException e) {
            // SecurityException without RECORD_AUDIO, IllegalArgumentException for a bad format.
            Log.e(TAG, "microphone could not be opened", e);
            return null;
        }
    }

    private static void close(AudioRecord rec) {
        try {
            rec.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop", e);
        }
        rec.release();
    }

    private void capture(int rate, int ch) {
        AudioRecord rec = null;
        short[] buffer = new short[FRAMES_PER_BUFFER * ch];
        long startNanos = System.nanoTime();
        long frames = 0;
        try {
            while (streaming && captureThread == Thread.currentThread()) {
                boolean dummy = useDummyAudioCapture;
                int n;
                if (dummy) {
                    if (rec != null) {
                        close(rec);
                        rec = null;
                    }
                    java.util.Arrays.fill(buffer, (short) 0);
                    n = buffer.length;
                } else {
                    if (rec == null) {
                        rec = openMicrophone(rate, ch);
                        if (rec == null) {
                            break;
                        }
                    }
                    n = rec.read(buffer, 0, buffer.length);
                    if (n < 0) {
                        Log.e(TAG, "microphone read failed: " + n);
                        break;
                    }
                }
                n -= n % ch;
                if (n > 0) {
                    short[] data = new short[n];
                    float gain = voiceVolume;
                    for (int i = 0; i < n; i++) {
                        int v = Math.round(buffer[i] * gain);
                        data[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                    }
                    OnAudioRawDataListener l = onAudioRawDataListener;
                    if (l != null) {
                        try {
                            l.OnAudioRawData(data, n / ch, rate, ch);
                        } catch (RuntimeException e) {
                            Log.e(TAG, "audio listener failed", e);
                        }
                    }
                    frames += n / ch;
                }
                // Keep to the capture's real-time pace, also when the source answers at once.
                long due = startNanos + frames * 1_000_000_000L / rate;
                long wait = (due - System.nanoTime()) / 1_000_000L;
                if (n <= 0 && wait <= 0) {
                    wait = 5;
                }
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (rec != null) {
                close(rec);
            }
            synchronized (lock) {
                if (captureThread == Thread.currentThread()) {
                    captureThread = null;
                    streaming = false;
                }
            }
        }
    }
}
