package com.ralvatec.werewolf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import com.android.googleplay.util.IabHelper;
import com.android.googleplay.util.IabResult;
import com.dmcbig.mediapicker.entity.Media;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private EgretNativeAndroid nativeAndroid;
    private boolean engineInited = false;
    private Handler viewHandler;
    private long VIDEO_PYQ_MAX_SIZE;
    private String caller;

    private String mImagePath;
    private Uri imageFileUri;
    ArrayList<Media> select;

    private KSYMediaPlayer _ksyMediaPlayer;
    private boolean _isPublish;
    private int _currentState = 0;
    private int _targetState  = 0;

    private CallbackManager callbackManager;
    private IabHelper mHelper;
    private PowerManager.WakeLock mWakelock;
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    private void startPlay(String streamUrl){
        try {
            // Each call builds a new player and replaces the field.
            _ksyMediaPlayer = new KSYMediaPlayer.Builder(getApplicationContext()).build();
            _ksyMediaPlayer.setDataSource(streamUrl);
            // Caps buffering at 5 seconds of media.
            _ksyMediaPlayer.setBufferTimeMax(5.0f);
            _ksyMediaPlayer.prepareAsync();
            _ksyMediaPlayer.setOnPreparedListener(mPreparedListener);
            _ksyMediaPlayer.setOnErrorListener(mErrorListener);
            _ksyMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            start();

        }catch (Exception e){
            Log.e("MainActivity", "error："+e.getMessage(), e);
        }
    }
    IMediaPlayer.OnPreparedListener mPreparedListener;
    /**
     * Right after prepareAsync the state is usually not playable yet. In that case only the target
     * state is recorded and the player is not started here.
     */
    private void start(){
        if (isInPlayState()) {
            _ksyMediaPlayer.start();
            _currentState  = 3;
        }
        _targetState  = 3;
    }

    private void stopPlay(){
        if(_ksyMediaPlayer!=null) {
            _ksyMediaPlayer.stop();
            _ksyMediaPlayer.reset();
            _ksyMediaPlayer.release();
            _ksyMediaPlayer = null;

        }
        // Both states return to 0 even when no player existed, so a later start only records its
        // target until the state is advanced again.
        _currentState  = 0;
        _targetState  = 0;
    }
    /**
     * Playback may start only from a state other than -1, 0 and 1. stopPlay resets to 0, and start
     * moves to 3.
     */
    private boolean isInPlayState() {
        return (_ksyMediaPlayer != null && _currentState  != -1
                && _currentState  != 0  && _currentState  != 1);
    }

    private IMediaPlayer.OnErrorListener mErrorListener;

    /**
     *  读取 assets 中 json 文件里指定键的值
     * **/
    public String getJson(String fileName, String key) {

        StringBuffer stringBuilder = new StringBuffer();
        InputStreamReader ir = null;
        BufferedReader bf = null;

        try
        {
            AssetManager assetManager = this.getAssets();
            //使用IO流读取json文件内容
            InputStream inStream = assetManager.open(fileName);

            ir = new InputStreamReader(inStream);

            String line;
            bf = new BufferedReader(ir);
            while ((line = bf.readLine()) != null)//readLine方法
            {
                stringBuilder.append(line);
            }

            // Lines are joined without separators, which is harmless for JSON.
            JSONObject o = new JSONObject(stringBuilder.toString());

            // getString throws JSONException for a missing key. That failure, like a missing file
            // or invalid JSON, ends with the empty-string return below.
            return o.getString(key);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The InputStreamReader is closed before the BufferedReader wrapping it. Closing an
            // already-closed reader is harmless.
            if(ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(bf != null){
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }


        return "";

    }

    /**
     *  初始化 facebook 登录
     * **/
    public void initFacebook(){
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        String userId = accessToken.getUserId();
                        String token = accessToken.getToken();
                        // The user id and token are sent joined by an underscore, e.g. "123_abc".
                        nativeAndroid.callExternalInterface("facebookInfo", userId + "_" + token);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        nativeAndroid.callExternalInterface("facebookMessage", "Failed to Login");
                        // After an authorization error the session is logged out so the next
                        // attempt starts without the stale token.
                        if (exception instanceof FacebookAuthorizationException) {
                            LoginManager.getInstance().logOut();
                        }
                    }
                });

    }

    /** * 保持唤醒 * */
    private void acquireWakeLock() {
        // The lock is created lazily and reused, but each call acquires it again.
        if (mWakelock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock");
        }
        mWakelock.acquire();
    }

    /** * 释放锁 */
    private void releaseWakeLock() {
        // Releases once if held, then drops the reference even when not held, so the next acquire
        // creates a new lock.
        if (mWakelock != null && mWakelock.isHeld()) {
            mWakelock.release();
        }
        mWakelock = null;
    }

    /**
     *  推特按钮
     * **/
    private void clickTwitterLoginBtn(String temp) {
        TwitterHelper.clickTwitterLoginBtn();
    }

    /**
     *  Fb 按钮
     * **/
    private void clickFacebookLoginBtn(String temp) {
        String FacebookType = temp;
        LoginManager.getInstance().setDefaultAudience(LoginManager.getInstance().getDefaultAudience());
        LoginManager.getInstance().setLoginBehavior(LoginManager.getInstance().getLoginBehavior());
        // temp is taken as a single read-permission name.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(FacebookType));
    }

    private void clickGoogleLoginBtn(String temp) {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, GooglePlusLoginActivity.class);
        startActivity(intent);
    }

    /**
     *  初始化GooglePlay
     *
     * **/
    public void initGooglePlay(String temp)
    {
        String base64PublicKey = getResources().getString(R.string.googleplay_rsa_publickey);
        // The IAB helper verifies purchases against the public key stored in resources.
        mHelper = new IabHelper(this, base64PublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {

                // A failed setup reports init_error_event and never starts the inventory query.
                if (!result.isSuccess())
                {
                    /**
                     * 初始化失败
                     */
                    nativeAndroid.callExternalInterface("init_error_event","");
                    return;
                }

                // onDestroy disposes and nulls mHelper, so setup can finish after the activity is
                // gone. Nothing is queried then.
                if (mHelper == null) {
                    return;
                }

                try {

                    // init_success_event is sent once the inventory query has started, not when it
                    // returns. If another async operation is in progress, the exception skips the
                    // success event.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                    /**
                     * 初始化完成
                     */
                    nativeAndroid.callExternalInterface("init_success_event","");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void consumeItem(String temp) {
        try {
            mHelper.consumeItem(temp);
        } catch (IabHelper.IabAsyncInProgressException e) {

        }
    }

    /**
     *  购买接口
     *  @param temp 完整的商品标识 + _+ 用户的ID
     *
     * **/
    private void purchaseItem(String temp)
    {

        // temp must contain an underscore: the part before the first one is the product id and the
        // next part is the developer payload. Anything after a second underscore is dropped.
        // Without an underscore parts[1] throws before the try block.
        String[] parts = temp.split("_");
        String id = parts[0];
        final String devPload = parts[1];

        try {

            mHelper.launchPurchaseFlow(this, id, 1001, mPurchaseFinishedListener, devPload);

        } catch (Exception e) {
        }
    }

    /**
     * 从相机获取的拍照或录制视频
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 127: {
                if (resultCode == RESULT_OK) {

                    try {
                        // ChatPic passes the raw file path to a background task. Every other
                        // caller rotates the photo, saves it to the library and sends the encoded
                        // bitmap back.
                        if (caller.equals("ChatPic")) {
                            String rName = System.currentTimeMillis() + "";
                            DealPicAsyncTask task = new DealPicAsyncTask();
                            task.execute(new String[]{mImagePath, rName, AppConst.fuid});
                        } else {
                            int degree = readPictureDegree(mImagePath);

                            Bitmap rotateBit = rotateBitmap(
                                    getBitmapFormUri(MainActivity.this, imageFileUri), degree);
                            savePhotoToLibrary(rotateBit);

                            if (caller.equals("ZoneBg")) {
                                nativeAndroid.callExternalInterface("openCameraZoneBgSuccess",
                                        convertIconToString(rotateBit));
                            } else if (caller.equals("UploadPic")) {
                                nativeAndroid.callExternalInterface("openCameraUploadPicSuccess",
                                        convertIconToString(rotateBit));
                            } else if (caller.equals("UploadAvatar")) {
                                nativeAndroid.callExternalInterface("openCameraUploadAvatarSuccess",
                                        convertIconToString(rotateBit));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // User cancelled the image capture
                    try {
                        if (caller.equals("ZoneBg")) {
                            nativeAndroid.callExternalInterface("openCameraZoneBgCancel", "");
                        } else if (caller.equals("UploadPic")) {
                            nativeAndroid.callExternalInterface("openCameraUploadPicCancel", "");
                        }  else if (caller.equals("UploadAvatar")) {
                            nativeAndroid.callExternalInterface("openCameraUploadAvatarCancel", "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            /**
             * 从多媒体获取的图片或视频
             */
            case 126: {
                // Only this result code carries the select_result list. Any other result, cancel
                // included, is ignored for this request.
                if (resultCode == 19901026) {
                    try {
                        select = data.getParcelableArrayListExtra("select_result");
                        ArrayList<String> sources = new ArrayList<String>();
                        if (select.size() > 0) {
                            for (int i = 0; i < select.size(); i++) {
                                String spath = select.get(i).path;
                                // Extension matching is case-sensitive and has no dot, so only the
                                // listed spellings count. A file ending in "JPEG" goes to the
                                // cancel branch.
                                if (spath.endsWith("jpg") || spath.endsWith("png")
                                        || spath.endsWith("JPG") || spath.endsWith("PNG")
                                        || spath.endsWith("jpeg")) {
                                    if (caller.equals("UploadTantanPic")) {
                                        dealTantanPicRotate(spath, caller);
                                    } else if (caller.equals("UploadTantanPic1")) {
                                        dealTantanPicRotate(spath, caller);
                                    }  else if (caller.equals("ZoneBg")) {
                                        Uri uri = pathToUri(spath);
                                        Bitmap bitmap = getBitmapFormUri(MainActivity.this, uri);
                                        nativeAndroid.callExternalInterface("mediaSelectZoneBgSuccess",
                                                convertIconToString(bitmap));
                                    } else if (caller.equals("UploadPic")) {
                                        Uri uri = pathToUri(spath);
                                        Bitmap bitmap = getBitmapFormUri(MainActivity.this, uri);
                                        nativeAndroid.callExternalInterface("mediaSelectUploadPicSuccess",
                                                convertIconToString(bitmap));
                                    }  else if (caller.equals("UploadAvatar")) {
                                        Uri uri = pathToUri(spath);
                                        Bitmap bitmap = getBitmapFormUri(MainActivity.this, uri);
                                        nativeAndroid.callExternalInterface("mediaSelectUploadAvatarSuccess",
                                                convertIconToString(bitmap));
                                    }
                                }else {
                                    try {
                                        if (caller.equals("UploadTantanPic")) {
                                            nativeAndroid.callExternalInterface("mediaSelectUploadTantanPicCancel", "");
                                        } else if (caller.equals("UploadTantanPic1")) {
                                            nativeAndroid.callExternalInterface("mediaSelectUploadTantanPicCancel1", "");
                                        } else if (caller.equals("ZoneBg")) {
                                            nativeAndroid.callExternalInterface("mediaSelectZoneBgCancel", "");
                                        } else if (caller.equals("UploadPic")) {
                                            nativeAndroid.callExternalInterface("mediaSelectUploadPicCancel", "");
                                        }else if (caller.equals("UploadAvatar")) {
                                            nativeAndroid.callExternalInterface("mediaSelectUploadAvatarCancel", "");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }else {
                            try {
                                if (caller.equals("UploadTantanPic")) {
                                    nativeAndroid.callExternalInterface("mediaSelectUploadTantanPicCancel", "");
                                } else if (caller.equals("UploadTantanPic1")) {
                                    nativeAndroid.callExternalInterface("mediaSelectUploadTantanPicCancel1", "");
                                } else if (caller.equals("ZoneBg")) {
                                    nativeAndroid.callExternalInterface("mediaSelectZoneBgCancel", "");
                                } else if (caller.equals("UploadPic")) {
                                    nativeAndroid.callExternalInterface("mediaSelectUploadPicCancel", "");
                                }  else if (caller.equals("UploadAvatar")) {
                                    nativeAndroid.callExternalInterface("mediaSelectUploadAvatarCancel", "");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            /**
             * 相机拍摄视频
             */
            case 129: {
                if (resultCode == RESULT_OK) {
                    String rName = System.currentTimeMillis() + "";
                    // The counter is raised before the task starts, once for each captured video.
                    AppConst.Video_Compress_Count++;
                    GetVideoPicAsyncTask task = new GetVideoPicAsyncTask();
                    task.execute(new String[]{data.getData().toString(), "take_original_video", rName, AppConst.fuid});
                }
            }
            break;
            /**
             * 从多媒体获取的视频或图片
             */
            case 128: {
                if (resultCode == 19901026) {
                    select = data.getParcelableArrayListExtra("select_result");
                    List<String> videoSourceList = new ArrayList<String>();
                    // All mp4 files are counted before any task starts, so Video_Compress_Count
                    // already holds the whole batch size when the first task runs.
                    for (int i = 0; i < select.size(); i++) {
                        String spath = select.get(i).path;
                        if (spath.endsWith("mp4")) {
                            AppConst.Video_Compress_Count++;
                        }
                    }

                    for (int i = 0; i < select.size(); i++) {
                        String spath = select.get(i).path;
                        if (spath.endsWith("mp4")) {
                            String rName = System.currentTimeMillis() + "";
                            videoSourceList.add(rName);
                            GetVideoPicAsyncTask task = new GetVideoPicAsyncTask();
                            task.execute(new String[]{pathToUri(spath).toString(), "select_original_video", rName, AppConst.fuid});
                        } else if (spath.endsWith("jpg") || spath.endsWith("png")
                                || spath.endsWith("JPG") || spath.endsWith("PNG")
                                || spath.endsWith("jpeg")) {
                            String rName = System.currentTimeMillis() + "";
                            DealPicAsyncTask task = new DealPicAsyncTask();
                            task.execute(new String[]{spath, rName, AppConst.fuid});
                        }
                    }
                }
            }
            break;
            /**
             * 相机拍摄视频
             */
            case 130: {
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        String sourcePath = uri.getPath();

                        long videoSize = getFileSize(sourcePath);
                        // Videos over VIDEO_PYQ_MAX_SIZE bytes are rejected with an event instead
                        // of being processed.
                        if(videoSize > VIDEO_PYQ_MAX_SIZE) {
                            nativeAndroid.callExternalInterface("shootVideoImageMaxSize", "");
                        } else {
                            GetPYQVideoPicAsyncTask task = new GetPYQVideoPicAsyncTask();
                            task.execute(new String[]{uri.toString(), "take_original_video"});
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // User cancelled the video capture
                    try {
                        nativeAndroid.callExternalInterface("shootVideoCancel", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            /**
             * 朋友圈选图片
             */
            case 131: {
                if (resultCode == 19901026) {
                    try {
                        select = data.getParcelableArrayListExtra("select_result");
                        if (select.size() > 0) {
                            for (int i = 0; i < select.size(); i++) {
                                String spath = select.get(i).path;
                                if (spath.endsWith("mp4")) {
                                    long videoSize = getFileSize(spath);
                                    if(videoSize > VIDEO_PYQ_MAX_SIZE) {
                                        nativeAndroid.callExternalInterface("chooseVideoImageMaxSize", "");
                                    } else {
                                        GetPYQVideoPicAsyncTask task = new GetPYQVideoPicAsyncTask();
                                        task.execute(new String[]{pathToUri(spath).toString(), "select_original_video"});
                                    }
                                } else if (spath.endsWith("jpg") || spath.endsWith("png") || spath.endsWith("JPG") || spath.endsWith("PNG") || spath.endsWith("jpeg")) {

                                    DealPYQPicAsyncTask task = new DealPYQPicAsyncTask();
                                    task.execute(new String[]{spath});

                                } else {
                                    nativeAndroid.callExternalInterface("mediaSelectPYQUploadPicCancel", "");
                                }
                            }
                        } else {
                            nativeAndroid.callExternalInterface("mediaSelectPYQUploadPicCancel", "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        }

        // The base class sees every result after the media cases have been handled.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 140) {
            // Twitter sign-in result
            TwitterHelper.handleSignInResult(requestCode, resultCode, data);
        }  else if (requestCode == 1001) {

            // handling purchase result
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signatureData = data.getStringExtra("INAPP_DATA_SIGNATURE");
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("{");
            stringBuffer.append("\"resultCode\":");
            stringBuffer.append(resultCode);
            stringBuffer.append(",");
            stringBuffer.append("\"responseCode\":");
            // The purchase result is hand-built JSON. purchaseData is appended unquoted because it
            // is already JSON object text, and the signature is quoted as a string. A success
            // looks like
            // {"resultCode":-1,"responseCode":0,"purchaseData":{...},"signature":"..."}; any other
            // outcome sends only the first two fields, e.g. {"resultCode":0,"responseCode":0}.
            stringBuffer.append(responseCode);
            if(resultCode == Activity.RESULT_OK && responseCode == 0){
                stringBuffer.append(",");
                stringBuffer.append("\"purchaseData\":");
                stringBuffer.append(purchaseData);
                stringBuffer.append(",");
                stringBuffer.append("\"signature\":");
                stringBuffer.append("\"");
                stringBuffer.append(signatureData);
                stringBuffer.append("\"");
            }

            stringBuffer.append("}");
            nativeAndroid.callExternalInterface("purchases_result_event", stringBuffer.toString());
        } else {
            if(this.callbackManager != null) {
                this.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

    }


    /**
     * 退出程序
     */
    private void clickBackButtonQD(String temp) {
        String isBack = temp;
        // The app only exits on the exact string "true". Publishing stops first, then playback,
        // then the activity finishes.
        if (isBack.equals("true")) {
            if(_isPublish) {
                stopPublish(true);
            }
            stopPlay();
            finish();
        }
    }

    private void gotoUpdateGame(String temp)
    {
        String updateURL = temp;
        Intent actionGotoUpdate = new Intent(Intent.ACTION_VIEW);
        actionGotoUpdate.setData(Uri.parse(updateURL));
        // startActivity throws ActivityNotFoundException when no app can view the URL.
        startActivity(actionGotoUpdate);
    }

    public void openWebURL(String updateURL)
    {
        Uri uri = Uri.parse(updateURL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void setMouseClick() {

        long downTime = System.currentTimeMillis();
        // The synthetic tap is a down and an up at (0,0), each with an event time 100 ms after its
        // down time.
        long eventTime = System.currentTimeMillis() + 100;
        float x = 0.0f;
        float y = 0.0f;
        int metaState = 0;
        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, metaState);
        dispatchTouchEvent(motionEvent);

        long downTime1 = System.currentTimeMillis();
        long eventTime1 = System.currentTimeMillis() + 100;
        float x1 = 0.0f;
        float y1 = 0.0f;
        int metaState1 = 0;
        MotionEvent motionEvent1 = MotionEvent.obtain(downTime1, eventTime1, MotionEvent.ACTION_UP, x1, y1, metaState1);
        dispatchTouchEvent(motionEvent1);

        // Both events came from MotionEvent.obtain and are returned to the pool only after both
        // have been dispatched.
        motionEvent.recycle();
        motionEvent1.recycle();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // All cleanup shares one try block, so an exception in an early step skips every later
        // step.
        try {

            if (mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }

            closeCommonSocket();
            closeGameSocket();
            releaseWakeLock();

            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            destroyProgressTimer();

            if (viewHandler != null) {
                // Only messages with what == 2 are removed; any other pending messages stay queued
                // on the handler.
                viewHandler.removeMessages(2);
                viewHandler = null;
            }

            unregisterHeadsetPlugReceiver();
            stopplayer("");

            // Publishing is stopped unconditionally here, while clickBackButtonQD checks
            // _isPublish first.
            stopPublish(true);

            if(_ksyMediaPlayer != null){
                _ksyMediaPlayer.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
