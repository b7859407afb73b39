package com.ralvatec.werewolf;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import com.danikula.videocache.HttpProxyCacheServer;
import com.dmcbig.mediapicker.PickerActivity;
import com.ralvatec.werewolf.video.VideoCompressListener;
import com.ralvatec.werewolf.video.VideoCompressor;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static MediaPlayer mediaPlayer;
    private SensorManager _sensorManager;
    private Sensor mProximiny;
    private SensorEventListener sensorEventListener;
    private PowerManager localPowerManager;
    private PowerManager.WakeLock localWakeLock;
    private AudioManager audioManager;
    private BluetoothAdapter adapter;
    private boolean headsetOnFlg,isPauseDownload;
    private boolean isFirstSetSpeaker,completeFlg,changeSpeakerFlg;

    private Runnable timeDownloadRunable;

    class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case Intent.ACTION_HEADSET_PLUG:
                    int state = intent.getIntExtra("state", 0);
                    if (state == 1) {
                        // setSpeakerphoneOn runs before headsetOnFlg is updated, so it still sees
                        // the previous headset state.
                        setSpeakerphoneOn(false);
                        headsetOnFlg = true;
                        // With a wired headset the proximity switch is not used;
                        // registerAudioPlayListener also refuses while headsetOnFlg is true.
                        unregisterAudioPlayListener();
                    } else if (state == 0) {
                        setSpeakerphoneOn(true);
                        headsetOnFlg = false;
                        // Proximity tracking resumes only if audio is still playing.
                        if(mediaPlayer != null && mediaPlayer.isPlaying()){
                            registerAudioPlayListener();
                        }
                    }
                    break;
            }

        }
    }

    private HeadsetReceiver headsetReceiver;

    //stop the current playback, then play the given recording or report StopSuccess to js
    private void stopplayer(String thistime){
        // A player that is not playing is left as it is.
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            releaseMediaPlayer();
            unregisterAudioPlayListener();
        }
        if(thistime != null && !thistime.equals("")) {
            playRecording(thistime);
        }else {
            callEgretExternalInterface("StopSuccess", "");
        }
    }

    /**
     * 删除本地文件
     */
    private void deleteLocalFile(String path)
    {
        File file = new File(path);
        // new File never returns null; a missing file is ignored.
        if (file != null)
        {
            if (file.exists())
            {
                file.delete();
            }
        }
    }
    //播放视频文件
    public void playVideo(String jsonstring) {
        try {
            String urlPath = "";
            String urlPicture = "";
            String key = "";
            String fuid = "";
            String itemRendererKey = "";
            // Fields parsed before a failing key keep their values; the rest stay "".
            try {
                JSONObject jsonObject = new JSONObject(jsonstring);
                urlPath = jsonObject.getString("videoUrl");
                urlPicture = jsonObject.getString("picUrl");
                key = jsonObject.getString("key");
                fuid = jsonObject.getString("fuid");
                itemRendererKey = jsonObject.getString("itemRendererKey");
                String playFlg = jsonObject.getString("playFlg");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String cacheVideoUrl = getCache(urlPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
            String cachePictureUrl = getCache(urlPicture, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);

            // Plays from cache only if both the video and its preview picture are listed and still
            // on disk; otherwise both are queued for download.
            if(cacheVideoUrl != null && !cacheVideoUrl.equals("") && cachePictureUrl != null && !cachePictureUrl.equals("") && fileIsExists(cacheVideoUrl) && fileIsExists(cachePictureUrl)) {
                AppConst.videoUrl = cacheVideoUrl;
                AppConst.videoReviewPicUrl = cachePictureUrl;
                this.callEgretExternalInterface("videoStartToPlay", jsonstring);

                Intent intent = new Intent();
                intent.setClass(this, NetVideoPlayActivity.class);
                startActivity(intent);
            }else {
                this.callEgretExternalInterface("setVideoDownloading", jsonstring);

                isPauseDownload = false;
                timeDownloadRunable.run();
                AppConst.sendDownloadProcessFlg=true;

                // queue the video and its picture for caching
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("url", urlPath);
                    jo.put("type", "Video");
                    jo.put("key", key);
                    jo.put("picUrl", urlPicture);
                    jo.put("fuid", fuid);
                    jo.put("itemRendererKey", itemRendererKey);

                    JSONObject jo2 = new JSONObject();
                    jo2.put("url", urlPicture);
                    jo2.put("type", "VideoPicture");
                    jo2.put("key", key);
                    jo2.put("videoUrl", urlPath);
                    jo2.put("fuid", fuid);
                    jo2.put("itemRendererKey", itemRendererKey);

                    AppConst.MediaCacheList.add(0, jo.toString());
                    // Both entries go to the front, and the picture is inserted second, so it ends
                    // up ahead of its video: [picture, video, older entries...].
                    AppConst.MediaCacheList.add(0, jo2.toString());
                    tryToCacheMedia();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //用于获取网络视频的一帧图片
    public Bitmap getNetVideoBitmap(String videoUrl) {
        Bitmap bitmap = null;
        //MediaMetadataRetriever 是android中定义好的一个类，提供了统一
        //的接口，用于从输入的媒体文件中取得帧和元数据；
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            //根据文件路径设置数据源
            retriever.setDataSource(MainActivity.this, Uri.parse(videoUrl));
            //获得一帧图片
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            retriever.release();
        }
        return bitmap;
    }

    public void openReviewActivity(String filePath) {
        AppConst.videoUrl = filePath;
        Intent intent = new Intent();
        intent.setClass(this, VideoPlayActivity.class);
        startActivity(intent);
    }

    private void registerAudioPlayListener() {
        // Never registered while a wired headset is plugged in.
        if (_sensorManager != null && !headsetOnFlg) {
            _sensorManager.registerListener(sensorEventListener, mProximiny, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    private void unregisterAudioPlayListener() {
        if (_sensorManager != null) {
            try {
                // The wake lock is released before the listener is removed; any failure is
                // reported to js as MediaPlayerError.
                if(localWakeLock!= null){
                    localWakeLock.release();
                }
                _sensorManager.unregisterListener(sensorEventListener,mProximiny);
            } catch (Exception e) {
                e.printStackTrace();
                callEgretExternalInterface("MediaPlayerError", "");
            }
        }
    }

    private void initAudioPlay(){
        /*******************initAudioPlay**************************/
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        _sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        headsetReceiver = new HeadsetReceiver();
        registerHeadsetPlugReceiver();
        localPowerManager = ((PowerManager)getSystemService(Context.POWER_SERVICE));
        localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "");
        // Not reference counted, so one release() drops the lock however many times acquire() ran;
        // the sensor callback may acquire more than once.
        localWakeLock.setReferenceCounted(false);
        //Default speaker
        audioManager.setSpeakerphoneOn(true);
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float distance;
                float[] its = event.values;

                if (its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    try {
                        distance = its[0];
                        // Only a reading of exactly 0 counts as near the ear; any other distance
                        // counts as away.
                        if (distance == 0.0) {
                            changeSpeakerFlg = false;
                            setSpeakerphoneOn(false);
                            callEgretExternalInterface("CloseToMobile", "");
                            if(localWakeLock.isHeld()){
                                // Screen Off
                            }else{
                                localWakeLock.acquire();
                            }
                        } else {
                            // The first away reading after isFirstSetSpeaker is set only acquires
                            // the wake lock and leaves the audio route unchanged.
                            if(isFirstSetSpeaker) {
                                isFirstSetSpeaker = false;
                                localWakeLock.acquire();
                            }else{
                                setSpeakerphoneOn(true);
                                // changeSpeakerFlg limits ChangeToSpeaker to one per
                                // near-then-away sequence, because a near reading clears it again.
                                // Nothing is sent once playback has completed.
                                if(!changeSpeakerFlg && !completeFlg){
                                    changeSpeakerFlg = true;
                                    callEgretExternalInterface("ChangeToSpeaker", "");
                                }
                                // After playback has completed, the first away reading stops
                                // proximity tracking and releases the wake lock.
                                if(completeFlg){
                                    unregisterAudioPlayListener();
                                }
                                callEgretExternalInterface("AwaryFromMobile", "");
                                if(!localWakeLock.isHeld()){
                                    localWakeLock.release();
                                }

                            }
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                        callEgretExternalInterface("MediaPlayerError", "");
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };


    }

    /**
     * Synchronized because the headset receiver, the sensor callback and playback code all call
     * it. true routes to the loudspeaker unless a wired headset is in, and false routes to the
     * earpiece. Any exception is reported to js as MediaPlayerError.
     */
    private synchronized void setSpeakerphoneOn(boolean paramBoolean) {
        try {
            if (paramBoolean) {
                if(!headsetOnFlg){
                    // 0 is AudioManager.MODE_NORMAL.
                    audioManager.setMode(0);
                    audioManager.setSpeakerphoneOn(true);
                }else{
                    // Communication mode is set only when no Bluetooth headset is connected;
                    // otherwise the mode is left as it is.
                    if (adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_DISCONNECTED){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        }else{
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                        }
                    }
                    audioManager.setSpeakerphoneOn(false);
                }

            } else {
                if (adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_DISCONNECTED){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }else{
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                    }
                }
                audioManager.setSpeakerphoneOn(false);
                // Without a wired headset the voice-call stream is set to the music stream's
                // maximum index.
                if(!headsetOnFlg){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0);
                    }else{
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            callEgretExternalInterface("MediaPlayerError", "");
        }

    }

    /**
     * PlayRecord method
     */
    public void playNetRecord(String urlPath, final String returnKey) {
        if(urlPath != null && !urlPath.equals("")) {
            try {
                if(mediaPlayer != null) {
                    mediaPlayer.stop();
                    releaseMediaPlayer();
                }
                // Starts true so the sensor callback sends no ChangeToSpeaker until a near reading
                // has cleared it.
                changeSpeakerFlg = true;
                String path = getCache(urlPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
                if(!path.equals("") && path != null){
                    AppConst.playingAudioKey = returnKey;
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Starts only if no later request has changed playingAudioKey, so an
                            // outdated prepare does not play over the current one.
                            if(AppConst.playingAudioKey.equals(returnKey)){
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("key", returnKey);
                                    // Duration in whole seconds, truncated: 5400 ms gives "5".
                                    jsonObject.put("time", "" + (mp.getDuration() / 1000));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callEgretExternalInterface("MediaPlayerBegin", jsonObject.toString());
                                mp.start();
                                completeFlg = false;
                                registerAudioPlayListener();
                            }
                        }

                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                callEgretExternalInterface("MediaPlayerError", "");
            }

            // no player is created when the audio is not cached
            if(mediaPlayer != null) {
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        callEgretExternalInterface("MediaPlayerError", "");
                        releaseMediaPlayer();
                        return false;
                    }
                });
                // 为MediaPlayer添加播放完成的监听事件
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // 释放MediaPlayer对象
                        callEgretExternalInterface("MediaPlayerComplete", "");
                        // With the earpiece in use the listener stays registered; completeFlg then
                        // lets the next away reading in the sensor callback unregister it.
                        if(audioManager.isSpeakerphoneOn()){
                            unregisterAudioPlayListener();
                        }
                        completeFlg = true;
                        releaseMediaPlayer();
                    }
                });
            }
        }

    }

    /**
     * The caller must ensure mediaPlayer is non-null. The field is static, so clearing it affects
     * every instance.
     */
    private void releaseMediaPlayer() {
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private HttpProxyCacheServer getProxy() {
        HttpProxyCacheServer proxy = App.getProxy(this.getApplicationContext());
        return proxy;
    }

    /**
     * Resumes only an existing player, restoring proximity tracking and the headset receiver
     * first.
     */
    private void continuePlayNetAudio() {
        if(mediaPlayer!=null){
            registerAudioPlayListener();
            registerHeadsetPlugReceiver();
            mediaPlayer.start();
        }
    }

    private void registerHeadsetPlugReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
    }

    private void unregisterHeadsetPlugReceiver() {
        unregisterReceiver(headsetReceiver);
    }

    public void raiseVolume(Context con) {
        setVolume(con, true);
    }

    public void lowerVolume(Context con) {
        setVolume(con, false);
    }

    private void setVolume(Context con, boolean isRaise) {

        if (audioManager != null) {

            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Steps by one, and out of range leaves the volume unchanged: at a max of 15, raising
            // gives 16 and returns.
            now = isRaise ? ++now : --now;
            //avoid max range
            if (now < 0 || now > max) {
                return;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, now, AudioManager.FLAG_SHOW_UI);

        }

    }

    /*video*/
    public void openCameraPreview() {
        String mFilePath =AppConst.rootPath+"werewolf_"+System.currentTimeMillis()+".mp4";
        Uri outputFileUri = Uri.fromFile(new File(mFilePath));
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Recording is limited to 5 seconds; the result arrives with request code 129.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,5);
        startActivityForResult(intent, 129);
    }

    /****get image or video form picker****/
    private void openToSelectPicAndVideo(){
        Intent toMediaPicker= new Intent(this, PickerActivity.class);
        toMediaPicker.putExtra("select_mode", 101);
        // 20 MiB (20 × 1024 × 1024 bytes), at most 9 items; the result arrives with request code
        // 128.
        long maxSize=20971520;
        toMediaPicker.putExtra("max_select_size", maxSize);
        toMediaPicker.putExtra("max_select_count", 9);
        startActivityForResult(toMediaPicker, 128);
    }

    private void videoCompress(String videoUrl,String putPath,String compressFlg,String timeKey,String fuid,String dealKey){
        AppConst.isCompressFlg=true;
        //get width and height
        Bitmap bitmap =getNetVideoBitmap(videoUrl);
        Uri uri = Uri.parse(videoUrl);
        long vh = (long) bitmap.getHeight();
        long vw = (long) bitmap.getWidth();
        // Target size is half the first frame: a 1280x720 frame gives "640x360". A null frame
        // makes this throw before compression starts.
        vh=vh/2;
        vw=vw/2;
        String resolution =vw+"x"+vh;
        VideoCompressor.compress(MainActivity.this, videoUrl, new VideoCompressListener() {
            @Override
            public void onSuccess(String message,String h,long v) {
                compressComplete(videoUrl,message,compressFlg,timeKey);
                AppConst.isCompressFlg=false;
                tryToCompress();
            }

            @Override
            public void onFail(String message) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("key", dealKey);
                    jo.put("type", "Video");
                    uploadOSSFailed(jo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppConst.isCompressFlg=false;
                tryToCompress();
            }

            @Override
            public void onProgress(int current) {
                String currentSize = current+"";
                String totalSize = "200";
                JSONObject jo = new JSONObject();
                try {
                    jo.put("key", dealKey);
                    jo.put("currentSize", currentSize);
                    jo.put("totalSize", totalSize);
                    jo.put("fuid", fuid);
                    callEgretExternalInterface("UploadOSSProgress", jo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },putPath,resolution);
    }
    private void compressComplete(String srcPath,String message,String compressFlg,String timeKey){
        try {
            File file=new File(message);
            byte[] bytes=null;
            if(null!=file&&file.exists()){
                bytes=fileToByte(file);
            }
            if(compressFlg.equals("deleteOriginalVideo")){
                deleteLocalFile(srcPath);
                AppConst.videoUrl=message;
                updateToShowVideo(bytes.length);
            }
            // Example: srcPath "/sdcard/a.mp4" and timeKey "17" hash "sdcardamp417". It must equal
            // the key stored in AppConst.jsonObject, or fuid stays "".
            String dealKey=getStringMd5(dealString(srcPath)+timeKey);//key of the compressed file, built from the source path and timeKey

            //获取fuid
            JSONObject jo=null;
            try {
                jo=AppConst.jsonObject.getJSONObject(dealKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String fuid="";
            if(null!=jo){
                try {
                    fuid=jo.getString("fuid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", message);
            jsonObject.put("key", dealKey);
            jsonObject.put("type", "Video");
            jsonObject.put("fuid", fuid);
            jsonObject.put("compressFlg", compressFlg);

            if(OSSConst.videoErrorObj != null) {
                if(OSSConst.videoErrorObj.getString(dealKey) != null) {
                    OSSConst.videoErrorObj.remove(dealKey);
                }else {
                    addToUploadingArray(jsonObject);
                }
            }else {
                addToUploadingArray(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void putIntoCompressArray(JSONObject jsonObject){
        AppConst.compressJsonArray.put(jsonObject);
        // Starts the queue only when Video_Compress_Count is 0; otherwise the job waits in
        // compressJsonArray.
        if(AppConst.Video_Compress_Count==0){
            tryToCompress();
        }
    }
    private void tryToCompress(){
        if(AppConst.compressJsonArray.length()!=0){
            // Nothing starts while a compression is running; the finishing callback calls back in
            // here.
            if(!AppConst.isCompressFlg) {
                JSONObject jsonObject = null;
                try {
                    // The queue is first in, first out. The head is removed before its fields are
                    // read, so an entry missing path, typeFlg, dealKey or compressFlg is dropped.
                    jsonObject = AppConst.compressJsonArray.getJSONObject(0);
                    try {
                        //实现删除JSONArray中指定下标的元素
                        Field values = JSONArray.class.getDeclaredField("values");
                        values.setAccessible(true);
                        ((List) values.get(AppConst.compressJsonArray)).remove(0);
                    } catch (Exception e) {
                    }
                    new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject.getString("path"), jsonObject.getString("typeFlg"), jsonObject.getString("dealKey"), jsonObject.getString("compressFlg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将视频信息存入媒体库
     * @param a    size of the video file in bytes
     */
    private void updateToShowVideo(int a) {

        String outDir = AppConst.videoUrl;
        // The title keeps the leading slash: "/sdcard/v/a.mp4" gives "/a.mp4". A path with no '/'
        // makes substring throw.
        String title = outDir.substring(outDir.lastIndexOf('/'), outDir.length());


        // 要在数据中添加一条新的数据，首先创建一个ContentValues对象
        ContentValues v = new ContentValues();
        // 此处是利用MediaStore的静态变量将视频的地址保存到当中去。
        v.put(MediaStore.Video.Media.DATA, outDir);
        // 此处是利用MediaStore的静态变量将视频的标题保存到当中去。
        v.put(MediaStore.Video.Media.TITLE, title);
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        v.put(MediaStore.Video.VideoColumns.SIZE, a);
        v.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, title);
        // 传入参数，保存视频数据到数据库中
        MainActivity.this.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }


    private void setTime(Long time,String messageId) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
    }

    public static long getFileSize(String path) throws Exception{
        String filePath = path;
        File file = new File(filePath);
        long size = 0L;
        if(file.exists()){
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            // The size comes from available(). A missing file is created empty and 0 is returned.
            size = fis.available();
        }else{
            file.createNewFile();
        }
        return size;
    }

    /*
    获取视频的的时长
     */
    public String getNetVideoTime(String videoUrl) {
        String duration = "";
        //MediaMetadataRetriever 是android中定义好的一个类，提供了统一
        //的接口，用于从输入的媒体文件中取得帧和元数据；
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            //根据文件路径设置数据源
            retriever.setDataSource(MainActivity.this, Uri.parse(videoUrl));
            //获取视频时长time
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            retriever.release();
        }
        return duration;
    }
    //使用MediaMetadataRetriever.METADATA_KEY_BITRATE 获取比特率，结合文件长度计算时长
    public String getVideoTimeByBitRate(String path){
        long durationMills = 0;
        try{
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            String bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            long bt = Long.parseLong(bitrate);
            long fileSize = getFileSize(path);
            // Bits divided by bits per second, truncated to whole seconds before scaling:
            // 2,500,000 bytes at 1,000,000 bps gives 20 s, returned as "20000". Any failure
            // returns "0".
            durationMills = 1000* ((fileSize * 8)/bt);
        }catch (Exception e){
            e.printStackTrace();
        }
        return (new StringBuilder().append(durationMills)).toString();
    }

    private Uri pathToUri(String path){
        File mockFile = new File(path);
        return Uri.fromFile(mockFile);
    }

    /*process cache file*/
    private String dealString(String stringData){
        // Strips '/' and '.': "/a/b.mp4" gives "abmp4". Different paths can give the same string.
        String stringCache=stringData.replace("/","");
        stringCache=stringCache.replace(".","");
        return stringCache;
    }
}
