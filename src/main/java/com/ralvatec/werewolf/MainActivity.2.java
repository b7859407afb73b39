package com.ralvatec.werewolf;
import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.ksyun.media.streamer.kit.OnAudioRawDataListener;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private KSYMediaPlayer _ksyMediaPlayer;
    private Handler hidePreBGHandler;
    private Runnable hideRunnable;
    private MP3Recorder recorder;
    private String caller;
    private String picStr;
    private String recordStopType;
    private FrameLayout rootLayout;

    private ImageView loadingBG;
    private ImageView progressClipView;
    private TextView launchText;
    private EgretNativeAndroid nativeAndroid;
    private boolean engineInited;

    private int progressLevel;


    private Handler viewHandler;

    private View loadingView;


    /**
     * Tears down the loading screen. A non-null loadingBG is how onKeyDown tells that the loading
     * screen is still up, so clearing it here switches the back key from finishing the activity to
     * forwarding it to the game. Every step runs inside one try, so the first exception skips all
     * the views after it.
     */
    private void hideLoadingView() {
        try {
            progressLevel = 0;
            destroyProgressTimer();
            if (viewHandler != null) {
                // Drops any pending messages with what 2 so none arrive after the views below are
                // removed.
                viewHandler.removeMessages(2);
                viewHandler = null;
            }
            rootLayout.removeView(loadingBG);
            // Unhooking the drawable's callback after clearing the image leaves the drawable
            // holding no reference back to the view.
            Drawable oldd = loadingBG.getDrawable();
            loadingBG.setImageDrawable(null);
            oldd.setCallback(null);
            loadingBG = null;
            rootLayout.removeView(progressClipView);
            Drawable d = progressClipView.getDrawable();
            progressClipView.setImageDrawable(null);
            d.setCallback(null);
            progressClipView = null;
            rootLayout.removeView(launchText);
            launchText = null;
            rootLayout.removeView(loadingView);
            loadingView = null;
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private Timer progressTimer;
    private TimerTask progressTimerTask;

    /**
     * Cancels both the timer and its task, then drops the references, so calling this again, or
     * before any timer exists, does nothing.
     */
    public void destroyProgressTimer() {

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTimerTask != null) {
            progressTimerTask.cancel();
            progressTimerTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (engineInited) {
            nativeAndroid.pause();
        }
        // While paused, the streamer is switched to dummy audio capture. onResume reverses both
        // calls.
        if (_ksyStreamer != null) {
            _ksyStreamer.onPause();
            _ksyStreamer.setUseDummyAudioCapture(true);
        }

        if (_ksyMediaPlayer != null) {
            _ksyMediaPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (engineInited) {
            nativeAndroid.resume();
        }
        if (_ksyStreamer != null) {
            _ksyStreamer.onResume();
            _ksyStreamer.setUseDummyAudioCapture(false);
        }

        // Resuming calls start() on any existing player, whether or not it was playing before
        // onPause.
        if (_ksyMediaPlayer != null) {
            _ksyMediaPlayer.start();
        }

    }

    private void handleErrorEvent(String value) {
        switch (value) {
            case "load":
                break;
            case "start":
                break;
            case "stopRunning":
                break;
        }

    }

    private void handleStateEvent(String value) {
        switch (value) {
            case "starting":
                break;
            // Only "running" changes the launch text. Other states are accepted and ignored.
            case "running":
                launchText.setText("Environment has been built...");
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                //当点击了音量减小键时做
                lowerVolume(this);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                //当点击了音量增大键时做
                raiseVolume(this);
                return true;
            // Back is always consumed. While a recording is in progress it is ignored. Before the
            // engine is up it also does nothing. While the loading background is still up it
            // finishes the activity. Otherwise it is passed to the game as "backButtonPressed".
            case KeyEvent.KEYCODE_BACK:
                //当点击了返回键时做
                if (recorder!=null){
                    //如果是在录音--则不允许退出
                    if (recorder.isRecording()){
                        return true;
                    }else {
                        if (engineInited) {
                            if (loadingBG != null) {
                                finish();
                            } else {
                                nativeAndroid.callExternalInterface("backButtonPressed", "true");
                            }
                        }
                        return true;
                    }
                }else {
                    if (engineInited) {
                        if (loadingBG != null) {
                            finish();
                        } else {
                            nativeAndroid.callExternalInterface("backButtonPressed", "true");
                        }
                    }
                    return true;
                }

        }
        //不是以上指定按键时调用父对象的方法
        return super.onKeyDown(keyCode, event);
    }

    public EgretNativeAndroid getLauncher() {
        return nativeAndroid;
    }

    public void callEgretExternalInterface(String key, String value) {
        nativeAndroid.callExternalInterface(key, value);
    }

    /**
     * Every key registered here is a name the game side calls by, so renaming one breaks that call
     * without any error on this side.
     */
    private void setExternalInterfaces() {
        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    JSONObject obj = new JSONObject(message);
                    String value = obj.getString("error");
                    handleErrorEvent(value);
                } catch (JSONException e) {
                    Log.e("MainActivity", "onError message failed to analyze");
                    return;
                }
                Log.e("MainActivity", "Native get onError message: " + message);
            }
        });
        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    JSONObject obj = new JSONObject(message);
                    String value = obj.getString("state");
                    handleStateEvent(value);
                } catch (JSONException e) {
                    Log.e("MainActivity", " onState message failed to analyze");
                }
                Log.e("MainActivity", "Native get onState message: " + message);
            }
        });
        nativeAndroid.setExternalInterface("gameMessage", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                launchText.setText(message);
            }
        });
        nativeAndroid.setExternalInterface("errorMessage", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                destroyProgressTimer();
                launchText.setText(message);

            }
        });
        nativeAndroid.setExternalInterface("gameProgress", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    JSONObject obj = new JSONObject(message);
                    int loaded = obj.getInt("loaded");
                    int totalLoaded = obj.getInt("totalLoaded");
                    int progress = obj.getInt("progress");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        nativeAndroid.setExternalInterface("gameStart", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Removing the pending runnable first means repeated gameStart calls restart one
                // 2000 ms delay rather than queueing several hides.
                hidePreBGHandler.removeCallbacks(hideRunnable);
                hidePreBGHandler.postDelayed(hideRunnable, 2000);
            }
        });
        //facebook登陆
        nativeAndroid.setExternalInterface("clickFacebookLoginBtn", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                clickFacebookLoginBtn(message);
            }
        });
        //goolge登陆
        nativeAndroid.setExternalInterface("clickGoogleLoginBtn", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                clickGoogleLoginBtn(message);
            }
        });
        //twitter登陆
        nativeAndroid.setExternalInterface("clickTwitterLoginBtn", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                clickTwitterLoginBtn(message);
            }
        });

        nativeAndroid.setExternalInterface("initGooglePlay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                initGooglePlay(message);
            }
        });

        nativeAndroid.setExternalInterface("GooglePlayPurchaseItem", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                purchaseItem(message);
            }
        });

        nativeAndroid.setExternalInterface("GooglePlayConsumeItem", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                consumeItem(message);
            }
        });
        nativeAndroid.setExternalInterface("backButtonQD", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                clickBackButtonQD(message);
            }
        });
        nativeAndroid.setExternalInterface("gotoUpdateGame", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                gotoUpdateGame(message);
            }
        });

        nativeAndroid.setExternalInterface("openWeb", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                openWebURL(message);
            }
        });
        nativeAndroid.setExternalInterface("setMouseClick", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                setMouseClick();
            }
        });
        //去系统相册
        nativeAndroid.setExternalInterface("mediaSelect", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // caller is stored before the permission check, so it is set whether or not the
                // gallery opens now.
                caller = message;
                if (haspermission("mediaSelect")) {
                    selectFromGallery();
                }
            }
        });
        nativeAndroid.setExternalInterface("openCamera", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                caller = message;
                if (haspermission("openCamera")) {
                    selectFromTake();
                }
            }
        });
        //保存图片动作
        nativeAndroid.setExternalInterface("savePic", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // picStr is kept in the field before the permission check. The same field is also
                // written by the "location" handler.
                picStr = message;
                if (haspermission("savePic")){
                    try {
                        savePic(picStr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        nativeAndroid.setExternalInterface("CutBg", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                cutPic(message);
            }
        });
        nativeAndroid.setExternalInterface("CutAvatar", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                cutAndScale(message);
            }
        });

        nativeAndroid.setExternalInterface("startGameSocket", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    startSocketClient(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    nativeAndroid.callExternalInterface("socketConnectError", "success");
                }

            }
        });
        nativeAndroid.setExternalInterface("sendXmltoServer", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                socketSendMessage(message);
            }
        });

        nativeAndroid.setExternalInterface("startCommonSocket", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    startCommonSocketClient(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    nativeAndroid.callExternalInterface("commonSocketConnectError", "success");
                }

            }
        });
        nativeAndroid.setExternalInterface("sendXmltoCommonServer", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                commonSocketSendMessage(message);
            }
        });


        //检查游戏长连接
        nativeAndroid.setExternalInterface("gameSocketConnectFlg",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                requestGameSocketConnectFlg();
            }
        });

        //检查长连接
        nativeAndroid.setExternalInterface("commonSocketConnectFlg",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                requestCommonSocketConnectFlg();
            }
        });

        nativeAndroid.setExternalInterface("closeGameServer", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                closeGameSocket();
            }
        });
        nativeAndroid.setExternalInterface("closeCommonServer", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                closeCommonSocket();
            }
        });
        //上传与下载文件长连接
        nativeAndroid.setExternalInterface("startUploadAndDownloadSocket", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // All four keys must be present, or neither socket starts. If the upload socket
                // throws IOException, the download socket is not started either.
                try {
                    JSONObject json = new JSONObject(message);
                    String ip = json.getString("uploadSocketIp");
                    String port = json.getString("uploadSocketPort");
                    String downloadIp = json.getString("downloadSocketIp");
                    String downloadPort = json.getString("downloadSocketPort");
                    startUploadOSSSocketClient(ip, port);
                    startDownloadMinaSocket(downloadIp, downloadPort);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

        nativeAndroid.setExternalInterface("saveUserInfoFromJS", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                saveUserInfoFromJS(message);
            }
        });
        //打开本地视频
        nativeAndroid.setExternalInterface("openVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {

                if (haspermission("openVideo")) {
                    openVideo();
                }
            }
        });

        nativeAndroid.setExternalInterface("playPYQVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                playVideoPYQ(message);
            }
        });

        nativeAndroid.setExternalInterface("uploadPYQFileToAli", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                uploadPYQFileToAli(message);
            }
        });

        nativeAndroid.setExternalInterface("stopUploadProgress", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                stopUploadProgress(message);
            }
        });
        nativeAndroid.setExternalInterface("recordVoid", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                setMouseClick();
            }
        });

        /**
         * 申请麦克风权限
         */
        nativeAndroid.setExternalInterface("getVoiceRecordPermission", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                if (haspermission("voiceRecord")) {
                    callEgretExternalInterface("getVoiceRecordPermissionSuccess","");
                }
            }
        });

        /**
         * 开始录音
         */
        nativeAndroid.setExternalInterface("startRecording", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String fuid) {
                // The fuid is stored before the permission check, so it is updated even when
                // recording does not start.
                AppConst.fuid = fuid;
                if (haspermission("voiceRecord")){
                    startRecording();
                }

            }
        });
        /**
         * 停止录音
         */
        nativeAndroid.setExternalInterface("stopRecording", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String type) {
                // The stop type is saved in a field before stopRecording runs.
                recordStopType = type;
                stopRecording();
            }
        });
        /**
         * 需要缓存录音文件后调用
         */
        nativeAndroid.setExternalInterface("cacheAudio", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String content) {
                dealJson(content);

            }
        });

        //开始播放语音文件
        nativeAndroid.setExternalInterface("playRecording", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String audioSource) {
                playRecording(audioSource);
            }
        });
        //暂停播放录音文件
        nativeAndroid.setExternalInterface("pauseplayer", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String pause) {
                pauseplayer();
            }
        });
        //停止播放录音文件
        nativeAndroid.setExternalInterface("stopplayer", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String path) {
                stopplayer(path);
            }
        });

        nativeAndroid.setExternalInterface("openCameraPreview", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String fuid) {
                AppConst.fuid = fuid;
                if (haspermission("openCameraPreview")){
                    openCameraPreview();
                }

            }
        });
        nativeAndroid.setExternalInterface("playVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String path) {
                playVideo(path);
            }
        });

        nativeAndroid.setExternalInterface("selectPicOrVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String fuid) {
                AppConst.fuid = fuid;
                openToSelectPicAndVideo();
            }
        });

        nativeAndroid.setExternalInterface("openCameraForChat", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String fuid) {
                // Chat photos use the fixed caller "ChatPic" instead of the message, which here
                // carries the fuid.
                caller = "ChatPic";
                AppConst.fuid = fuid;
                if (haspermission("openCamera")) {
                    selectFromTake();
                }
            }
        });
        nativeAndroid.setExternalInterface("CutTantanAvatar", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                caller = message;
                tantanCutAndScale(message);
            }
        });

        nativeAndroid.setExternalInterface("location", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                picStr = message;
                if (haspermission("location")) {
                    try {
                        getLocation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        nativeAndroid.setExternalInterface("getPicture", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    getPicture(message);
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });

        nativeAndroid.setExternalInterface("cancelDownloadingVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    stopDownloadingVideo(message);
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });
        nativeAndroid.setExternalInterface("closeUploadSocket",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                closeUploadOSSSocket();
            }
        });
        nativeAndroid.setExternalInterface("closeDownloadServer",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                closeDownloadOSSSocketMina();
            }
        });

        nativeAndroid.setExternalInterface("startPublishPlayerVoice", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                _publishRtmpUrl = message;
                startPublish();
            }
        });
        nativeAndroid.setExternalInterface("stopPublishPlayerVoice", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Does nothing unless a publish is running. An empty message stops the stream but
                // keeps the streamer for reuse. Any other message also releases it, so the next
                // startPublish builds and configures a new one.
                if (_isPublish){
                    if ("".equals(message)){
                        stopPublish(false);
                    }else{
                        stopPublish(true);
                    }
                }
            }
        });
        nativeAndroid.setExternalInterface("startPlayPlayerVoice", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                startPlay(message);
            }
        });
        nativeAndroid.setExternalInterface("stopPlayPlayerVoice", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                stopPlay();
            }
        });

    }
    private String _publishRtmpUrl;
    private KSYStreamer _ksyStreamer;
    /**
     * The streamer is created and configured only on the first call, or after a releasing stop.
     * Later calls reuse it and only replace the URL. Any exception is logged and the game is not
     * notified.
     */
    private void startPublish(){
        try{
            if (_ksyStreamer == null) {
                _ksyStreamer = new KSYStreamer(this);
                // Audio-only stereo at 44100 Hz, encoded at 48 kbps.
                _ksyStreamer.setAudioSampleRate(44100);
                _ksyStreamer.setAudioKBitrate(48);
                _ksyStreamer.setEncodeMethod(2);
                _ksyStreamer.setBwEstStrategy(1);
                _ksyStreamer.setAudioChannels(2);
                _ksyStreamer.setVoiceVolume(2);
                _ksyStreamer.setEnableAudioPreview(false);
                _ksyStreamer.setAudioOnly(true);
                _ksyStreamer.setEnableAudioNS(true);
                _ksyStreamer.setAudioNSLevel(3);
                _ksyStreamer.setOnAudioRawDataListener(mOnAudioRawDataListener);
            }
            //设置发布流地址
            _ksyStreamer.setUrl(_publishRtmpUrl);
            // Passing true allows one runtime permission request if recording permission is
            // missing.
            startAudioWithPermCheck(true);
        }catch (Exception e){
            Log.e("MainActivity", "RTMP ERROR：" + e.getMessage(), e);
        }
    }
    private boolean _isPublish;

    /**
     * If permission is held, the publish flag is raised and the stream starts. On Android 6.0 and
     * later with check set, RECORD_AUDIO is requested with request code 10 and nothing else
     * happens here. In every other case the game gets "getGameVoiceRecordPermissionFail".
     */
    private void startAudioWithPermCheck(boolean check) {
        if (haspermission("recordAudio")) {
            // The flag is set before startStream, so it is already true if startStream throws.
            _isPublish = true;
            _ksyStreamer.startStream();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && check) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 10);
        }else{
            callEgretExternalInterface("getGameVoiceRecordPermissionFail","");
        }
    }

    private OnAudioRawDataListener mOnAudioRawDataListener;

    /**
     * With release false the streamer object survives for another startPublish. With release true
     * it is released and nulled. The publish flag is cleared even when no streamer exists.
     */
    private void stopPublish(boolean release){
        if (_ksyStreamer != null) {
            _ksyStreamer.stopStream();
            if (release){
                _ksyStreamer.release();
                _ksyStreamer = null;
            }
        }
        _isPublish = false;
    }

}
