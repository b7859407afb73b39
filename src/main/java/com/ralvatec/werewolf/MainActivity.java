package com.ralvatec.werewolf;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.android.googleplay.util.IabHelper;
import com.android.googleplay.util.IabResult;
import com.android.googleplay.util.Inventory;
import com.android.googleplay.util.Purchase;
import com.dmcbig.mediapicker.entity.Media;
import com.facebook.CallbackManager;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.ksyun.media.streamer.kit.OnAudioRawDataListener;
import com.vilyever.socketclient.SocketClient;
import com.vilyever.socketclient.helper.SocketClientDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;

public class MainActivity extends Activity {

    // Switches the speakerphone when a headset is plugged in or removed
    class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "state" is 1 when a headset is plugged in and 0 when it is removed. Any other value
            // is ignored.
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    setSpeakerphoneOn(false);
                    headsetOnFlg = true;
                    unregisterAudioPlayListener();
                } else if (state == 0) {
                    setSpeakerphoneOn(true);
                    headsetOnFlg = false;
                    // The listener is registered again only while playback is under way. While a
                    // headset is in, it stays unregistered.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        registerAudioPlayListener();
                    }
                }
            }
        }
    }

    private final String TAG = "MainActivity";
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * This is shared by every instance and runs submitted tasks one at a time, in order.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static final String appError = "error";
    public static final String appState = "state";
    public static final String errorIndexLoadFailed = "load";
    public static final String errorJSCorrupted = "stopRunning";
    public static final String errorJSLoadFailed = "start";
    public static final String stateEngineRunning = "running";
    public static final String stateEngineStarted = "starting";

    private static MediaPlayer cacheMediaPlayer;
    private static MediaPlayer mediaPlayer;

    private Timer progressTimer;
    private TimerTask progressTimerTask;
    private int progressLevel;

    private boolean engineInited = false;
    private EgretNativeAndroid nativeAndroid;
    private FrameLayout rootLayout = null;
    private ImageView loadingBG = null;
    private ImageView progressClipView = null;
    private TextView launchText = null;
    private Handler viewHandler;
    private Handler hidePreBGHandler;
    private Runnable hideRunnable;
    private View loadingView;
    private Uri imageFileUri;

    private CallbackManager callbackManager;

    private SocketClientDelegate commonDelegate;
    private SocketClient commonSocketClient;
    private SocketClientDelegate delegate;
    private SocketClientDelegate downloadOSSDelegate;
    private SocketClient downloadOSSSocketClient;
    private SocketClient socketClient;
    private SocketClientDelegate uploadOSSDelegate;
    private SocketClient uploadOSSSocketClient;

    private InetSocketAddress mAddress;
    private ConnectFuture mConnectFuture;
    private NioSocketConnector mConnection;
    private IoSession mSession;
    private PowerManager.WakeLock mWakelock;

    private File recordFile;
    private MP3Recorder recorder;
    private String recordStopType = "";
    private SensorEventListener sensorEventListener;

    private String caller = "";
    private String actionType = "";
    private String picStr = "";
    private String permissionType = "";

    private static final int SELECT_ORIGINAL_PIC = 126;
    private static final int TAKE_ORIGINAL_PIC = 127;
    private static final int SELECT_ORIGINAL_PIC_VIDEO = 128;
    private static final int TAKE_ORIGINAL_VIDEO = 129;
    private static final int TAKE_PYQ_ORIGINAL_VIDEO = 130;
    private static final int SELECT_PYQ_ORIGINAL_PIC = 131;

    /**
     * 50 MB is 52,428,800 bytes, and the limit below is 5,242,880 bytes.
     */
    private long VIDEO_PYQ_MAX_SIZE = 50 * 1024 * 1024;
    private long VIDEO_MAX_SIZE = 5 * 1024 * 1024;

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;

    private boolean isArmeabiV7 = false;

    private static String serverUrl = "";

    private Bitmap selectbp;
    private String mImagePath;

    private Handler pyqhandle = new Handler();
    private boolean isPYQPause = false;
    private boolean isPYQVideoFinish = false;
    private boolean isPYQUploadCanceled = false;

    private CompressVideoTask compressVideoTask = null;

    private OSSAsyncTask pyqTask = null;

    private AudioManager audioManager = null;
    private SensorManager _sensorManager = null;
    private HeadsetReceiver headsetReceiver = null;
    private boolean headsetOnFlg = false;
    private Sensor mProximiny = null;
    float f_proximiny;

    private PowerManager localPowerManager = null;
    private PowerManager.WakeLock localWakeLock = null;
    private boolean changeSpeakerFlg = false;
    private boolean isFirstSetSpeaker = true;
    private String tantanCaller;

    ArrayList<Media> select = new ArrayList<Media>();

    private boolean completeFlg = false;

    private Handler mhandle = new Handler();
    private boolean isPause = false;

    private boolean H5CloseUploadSocketFlg = false;
    private boolean H5CloseDownloadSocketFlg = false;
    private String downloadingMediaStr = "";
    private JSONObject uploadingMediaJson = null;


    // 私有变量
    private KSYMediaPlayer _ksyMediaPlayer;
    private KSYStreamer _ksyStreamer;
    private IMediaPlayer.OnErrorListener _onErrorListener;
    private IMediaPlayer.OnPreparedListener _onPreparedListener;
    private String _publishRtmpUrl = "";
    private boolean _isPublish = false;
    private int _currentState = STATE_IDLE;
    private int _targetState = STATE_IDLE;

    private static final String INIT_ERROR_EVENT = "init_error_event";
    private static final String INIT_SUCCESS_EVENT = "init_success_event";
    private static final String QUERY_PURCHASES_ERROR_EVENT = "query_purchases_error_event";
    private static final String QUERY_PURCHASES_SUCCESS_EVENT = "query_purchases_success_event";
    private static final String PURCHASES_RESULT_EVENT = "purchases_result_event";

    private static final int RC_REQUEST = 1001;
    private IabHelper mHelper;
    private static final int REQUEST_CODE = 10;

    // Reports the microphone volume in decibels to the game
    private OnAudioRawDataListener mOnAudioRawDataListener = new OnAudioRawDataListener() {
        @Override
        public short[] OnAudioRawData(short[] data, int count, int sampleRate, int channels) {
            long sum = 0L;
            for (int i = 0; i < data.length; i++) {
                // Each product fits in an int, since the largest is 32768 * 32768 = 1,073,741,824.
                // Only the running sum needs a long, so that a long buffer cannot overflow it.
                sum += (long) (data[i] * data[i]);
            }
            // This is the mean power in decibels. A buffer whose samples are all ±100 has a mean
            // of 10,000 and gives 40.0. An all-zero buffer gives log10(0), so "-Infinity" is sent.
            // An empty buffer divides 0.0 by 0 and sends "NaN".
            double volume = 10.0 * Math.log10((double) sum / data.length);
            nativeAndroid.callExternalInterface("micVolume", String.valueOf(volume));
            return data;
        }
    };

    IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer player) {
            _currentState = STATE_PREPARED;
            if (_onPreparedListener != null) {
                _onPreparedListener.onPrepared(player);
            }
            // A start() requested before preparation finished is carried out here, after the
            // caller's own listener has run.
            if (_targetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer player, int what, int extra) {
            _currentState = STATE_ERROR;
            // Setting the target state as well cancels a start() that was waiting for preparation.
            _targetState = STATE_ERROR;
            if (_onErrorListener != null) {
                _onErrorListener.onError(player, what, extra);
            }
            // Returning true reports the error as handled.
            return true;
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A null mHelper means the helper has been released, so late results are dropped.
            if (mHelper == null) {
                return;
            }
            if (result.isFailure()) {
                nativeAndroid.callExternalInterface(QUERY_PURCHASES_ERROR_EVENT, "");
                return;
            }
            List<Purchase> allPurchases = inventory.getAllPurchases();
            for (int i = 0; i < allPurchases.size(); i++) {
                // One event is sent per purchase, formatted as "originalJson;signature". An empty
                // inventory sends no event at all.
                String purchaseInfo = allPurchases.get(i).getOriginalJson() + ";"
                        + allPurchases.get(i).getSignature();
                nativeAndroid.callExternalInterface(QUERY_PURCHASES_SUCCESS_EVENT, purchaseInfo);
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) {
                return;
            }
            if (result.isFailure()) {
                return;
            }
        }
    };

    private Runnable pyqTimeRunable = new Runnable() {
        @Override
        public void run() {
            AppConst.sendPYQProcessFlg = true;
            if (!isPYQPause) {
                // Rescheduling stops for good once isPYQPause is true. Clearing the flag later
                // does not restart the loop; the runnable has to be posted again.
                pyqhandle.postDelayed(this, 500L);
            }
        }
    };

    private Runnable timeRunable = new Runnable() {
        @Override
        public void run() {
            AppConst.sendProcessFlg = true;
            // This loop ends the same way once isPause is true.
            if (!isPause) {
                mhandle.postDelayed(this, 500L);
            }
        }
    };

    private Handler mdownloadhandle = new Handler();
    private boolean isPauseDownload = false;

    private Runnable timeDownloadRunable = new Runnable() {
        @Override
        public void run() {
            AppConst.sendDownloadProcessFlg = true;
            // This one repeats every second and ends once isPauseDownload is true.
            if (!isPauseDownload) {
                mdownloadhandle.postDelayed(this, 1000L);
            }
        }
    };

    private boolean flg = true;

    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // Status 0 is the success code. Every other status is passed to the base class
            // handling.
            if (status != 0) {
                super.onManagerConnected(status);
            } else {
                Log.i("OpenCV", "OpenCV loaded successfully");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConst.addActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppConst.MAIN_ACTIVITY = this;
        nativeAndroid = new EgretNativeAndroid(this);
        // Without OpenGL ES 2.0 the activity never registers with EventBus, so Event never runs
        // and the engine is never started. Permissions and push setup still happen.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            checkPermision();
            initGeTui();
            return;
        }
        hidePreBGHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideLoadingView();
            }
        };

        // This must be registered before the engine can start. Event is the only place
        // nativeAndroid is initialized and the UploadActivity opened below is finished.
        EventBus.getDefault().register(this);

        Intent intent = new Intent();
        intent.setClass(this, UploadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        initFacebook();

        TwitterHelper.initTwitter(this);

        if (android.os.Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builderVm = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builderVm.build());
        }

        acquireWakeLock();
        initAudioPlay();
        checkPermision();
        initGeTui();
    }


    /**
     * The result is rounded to the nearest pixel, so 34 dp at density 3.0 gives 102 px.
     */
    public int dip2px(float dpValue) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return Math.round(dpValue * metrics.density);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GooglePlusHelper.initGooglePlusOnstart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GooglePlusHelper.initGooglePlusOnstop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MessageEvent msg) {
        String jsonString = msg.getMessage();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Engine options have to be set before initialize() below. A missing "updateFlg" or
            // "gameUrl" throws JSONException and skips everything after it, including closing
            // UploadActivity.
            nativeAndroid.config.showFPS = false;
            nativeAndroid.config.fpsLogTime = 30;
            nativeAndroid.config.disableNativeRender = true;
            nativeAndroid.config.clearCache = false;
            nativeAndroid.config.loadingTimeout = 0;
            String updateFlg = jsonObject.getString("updateFlg");
            String gameUrl = jsonObject.getString("gameUrl");
            // preloadPath is used only when updateFlg is exactly "1". Any other value clears it.
            if (updateFlg.equals("1")) {
                nativeAndroid.config.preloadPath = jsonObject.getString("preloadPath");
            } else {
                nativeAndroid.config.preloadPath = "";
            }
            engineInited = true;
            setExternalInterfaces();

            Log.i("2", gameUrl);
            // On failure the method returns before setContentView, so no loading view is shown and
            // UploadActivity stays open.
            if (!nativeAndroid.initialize(gameUrl)) {
                Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
                return;
            }
            setContentView(nativeAndroid.getRootFrameLayout());
            rootLayout = nativeAndroid.getRootFrameLayout();
            showLoadingView();

            UploadActivity.uploadActivity.finish();
            // Zero animations here match the FLAG_ACTIVITY_NO_ANIMATION used when UploadActivity
            // was opened.
            UploadActivity.uploadActivity.overridePendingTransition(0, 0);

            serverUrl = AppConst.serverUrl;
            if (serverUrl == "") {
                serverUrl = getJson("game/gameConfig.json", "SERVER_URL");
            }

            String[] supportedABIS;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                supportedABIS = Build.SUPPORTED_ABIS;
            } else {
                supportedABIS = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            }
            StringBuffer builder = new StringBuffer();
            for (String abi: supportedABIS) {
                builder.append(abi).append(',');
            }
            String cpuABIs = builder.toString();
            if (!TextUtils.isEmpty(cpuABIs)) {
                cpuABIs = ("," + cpuABIs);
            }

            // Each ABI is wrapped in commas, so a match is always a whole entry.
            // ",arm64-v8a,armeabi-v7a," matches ",armeabi-v7a,", but ",armeabi," cannot match
            // inside "armeabi-v7a" because a "-" follows.
            if (cpuABIs.indexOf(",armeabi-v7a,") != -1 || cpuABIs.indexOf(",armeabi,") != -1) {
                isArmeabiV7 = true;
            }
            else {
                isArmeabiV7 = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showLoadingView() {
        // This Handler is created on the main thread, so messages sent from the Timer thread are
        // handled on the UI thread, where the drawable is changed.
        viewHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    try {
                        // If the clip view or its drawable is missing, the exception is dropped
                        // and the next tick tries again.
                        progressClipView.getDrawable().setLevel(progressLevel);
                    }catch (Exception e){

                    }
                }
            }
        };
        progressLevel = 0;
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.launchBGColor));

        String PACKAGE_NAME = getJsonWithInfo("game/gameConfig.json", "PACKAGE_NAME");
        String countryRegion = getJsonWithInfo("game/gameConfig.json", "countryRegion");

        // Only this package and region pair uses the alternate layout and its view ids. Any other
        // value falls back to the default layout.
        if (PACKAGE_NAME.equals("Qban_WoW") && countryRegion.equals("Indonesia")) {
            loadingView = (View) View.inflate(this, R.layout.activity_launch_wow, null);
            rootLayout.addView(loadingView);
            loadingBG = (ImageView) findViewById(R.id.loading_bg1);
            progressClipView = (ImageView) findViewById(R.id.loading_clip1);
            progressClipView.getDrawable().setLevel(0);
        }else {
            loadingView = (View) View.inflate(this, R.layout.activity_launch, null);
            rootLayout.addView(loadingView);
            loadingBG = (ImageView) findViewById(R.id.loading_bg);
            progressClipView = (ImageView) findViewById(R.id.loading_clip);
            progressClipView.getDrawable().setLevel(0);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float Screenheight = dm.heightPixels;

        launchText = (TextView) findViewById(R.id.launchMessageText);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(launchText.getLayoutParams());
        // This places the text 34 dp below the vertical centre. On a 1920 px screen at density 3.0
        // that is 960 + 102 = 1062 px.
        layoutParams.topMargin = (int)(Screenheight / 2.0F) + dip2px(34 );
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        launchText.setLayoutParams(layoutParams);
        launchText.setText("Initializing Environment...");
        launchText.setVisibility(View.VISIBLE);

        if(progressTimer == null && progressTimerTask == null) {
            initProgressTimer();
            // The timer starts at once and repeats every 1 ms. The null checks stop a second call
            // from starting another timer.
            progressTimer.schedule(progressTimerTask, 0, 1);
        }
    }

    public void initProgressTimer() {
        progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Message message=new Message();
                    if (message!=null) {
                        message.what=2;
                        viewHandler.sendMessage(message);
                    }
                    progressLevel += 5;
                    // Drawable levels run from 0 to 10000. Adding 5 per tick wraps the bar every
                    // 2,000 ticks, which is about 2 seconds if the 1 ms timer keeps pace.
                    if(progressLevel > 10000) {
                        progressLevel = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        progressTimer = new Timer();
    }

    /**
     * Reads the whole asset, joining lines without separators, and returns one string field. JSON
     * that does not parse, or a missing key, yields "" rather than null.
     */
    public String getJsonWithInfo(String name, String getInfoString) {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bf = null;
        InputStreamReader isr = null;

        String info = "";
        try {
            AssetManager assetManager = getAssets();
            isr = new InputStreamReader(assetManager.open(name));
            bf = new BufferedReader(isr);
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuffer.append(line);
            }

            JSONObject countryRegion = new JSONObject(stringBuffer.toString());
            info = countryRegion.getString(getInfoString);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

}
