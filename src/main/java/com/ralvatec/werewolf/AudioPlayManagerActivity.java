package com.ralvatec.werewolf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.Toast;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class AudioPlayManagerActivity extends Activity{
    AudioManager audioManager = null;

    SensorManager _sensorManager = null;
    Sensor mProximiny = null;
    private static MediaPlayer mediaPlayer;
    private PowerManager localPowerManager = null;
    private PowerManager.WakeLock localWakeLock = null;

    float f_proximiny;

    private SensorEventListener sensorEventListener;//传感器监听器
    private boolean isFirstSetSpeaker = true;//是否是手机设置中第一次设置外放
    private String audioUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The proximity listener is registered before playback starts, so routing follows the
        // sensor from the first sound.
        init();
        playNetRecord();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterListener();
        if (localWakeLock.isHeld()) {
            localWakeLock.setReferenceCounted(false);
            localWakeLock.release();
        }
    }

    /**
     * 注册listener
     *
     */
    private void registerListener() {
        this._sensorManager.registerListener(sensorEventListener, mProximiny,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * 注销监听器
     *
     */
    private void unregisterListener() {
        this._sensorManager.unregisterListener(sensorEventListener);
    }

    /**
     * 初始化
     *
     */
    private void init() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        _sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mProximiny=_sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // While held, this lock turns the screen off whenever the proximity sensor reports near.
        localWakeLock = this.localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"MyPower");

        sensorEventListener = new SensorEventListener() {
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                float[] values = event.values;
                if (values == null)
                    return;
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    System.out.println("its[0]:" + values[0]);
                    // A reading of exactly 0 is treated as near: audio goes to the earpiece and
                    // the lock is held.
                    if (values[0] == 0.0){
                        setSpeakerphoneOn(false);
                        // 屏幕熄灭
                        if(localWakeLock.isHeld())
                            return;
                        else
                            localWakeLock.acquire();
                    }else{
                        // The first far reading only acquires the lock and leaves routing alone;
                        // later far readings switch to the speaker.
                        if(isFirstSetSpeaker){
                            isFirstSetSpeaker = false;
                            localWakeLock.acquire();
                        }else{
                            setSpeakerphoneOn(true);
                            // 屏幕亮
                            if(!localWakeLock.isHeld())
                                return;
                            else{
                                // With reference counting off, a single release() drops the lock
                                // no matter how many acquire() calls came before.
                                localWakeLock.setReferenceCounted(false);
                                localWakeLock.release();
                            }
                        }
                    }
                }
            }
        };
        registerListener();
    }

    /**
     * 设置是否为外放
     *
     * @param on true为外放 false为内放
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private synchronized void setSpeakerphoneOn1(boolean on) {
        if (on) {
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager.setSpeakerphoneOn(false);// 关闭扬声器
            // 把声音设定成Earpiece（听筒）出来，设定为正在通话中
            audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    /**从网络直播流直接播放返回的，对其进行进行播放*/
    public void playNetRecord() {
        audioUrl = "";
        if(audioUrl == null || audioUrl.equals(""))
            return;

        mediaPlayer = MediaPlayer.create(this, Uri.parse(audioUrl));
        // The duration, in milliseconds, is sent as text with the begin event.
        callEgretExternalInterface("MediaPlayerBegin", "" + mediaPlayer.getDuration());
        mediaPlayer.start();
        mediaPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                callEgretExternalInterface("MediaPlayerError", "");
                // Returning false makes MediaPlayer also call the completion listener, so an error
                // still ends with MediaPlayerComplete and finish().
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                callEgretExternalInterface("MediaPlayerComplete", "");
                Toast.makeText(AudioPlayManagerActivity.this, "MediaPlayer播放完成", Toast.LENGTH_SHORT).show();
                AudioPlayManagerActivity.this.finish();
            }
        });
    }

    /**
     * This uses the hidden AudioSystem.setForceUse through reflection. The lookup runs before any
     * audioManager call, so if it fails nothing is rerouted; the exception is only printed.
     */
    private void setSpeakerphoneOn(boolean on) {
        try {
            // Volume keys control the voice-call stream in both directions.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            Class audioSystemClass = Class
                    .forName("android.media.AudioSystem");
            // forceUse参数类型为整型int
            Method method = audioSystemClass.getMethod("setForceUse",
                    int.class, int.class);
            if (on) {
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                // setForceUse is static, so the receiver is null. Mode is NORMAL before this call
                // and IN_COMMUNICATION after it.
                method.invoke(null, 0, 0);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callEgretExternalInterface(String type, String data) {
        // AppConst.MAIN_ACTIVITY must already be set, or this throws NullPointerException.
        AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface(type, data);
    }
}
