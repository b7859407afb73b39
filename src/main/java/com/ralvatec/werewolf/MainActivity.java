/*
 * Hosts an Egret game runtime in one activity and links it to device features. The game calls
 * named interfaces that setExternalInterfaces registers, and Java answers through
 * callExternalInterface with named events. Startup waits for a MessageEvent on the event bus,
 * which configures and starts the runtime, lays a loading overlay over it and finishes the upload
 * screen. Picked or captured media is resized, rotated and queued. It is then uploaded either
 * through HTTP-signed object-storage puts or in parts over a binary socket protocol, while cached
 * downloads arrive over a MINA session. Static queues and busy flags in AppConst and OSSConst are
 * shared, and each queue moves on only when a callback clears its flag and calls tryToUpload,
 * tryToCompress or tryToCacheMedia.
 */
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
import com.twitter.sdk.android.core.TwitterAuthConfig;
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
import android.Manifest;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import org.egret.runtime.launcherInterface.INativePlayer;
import android.view.MotionEvent;
import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import java.io.InputStream;
import java.util.Arrays;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import com.dmcbig.mediapicker.PickerActivity;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.os.AsyncTask;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;
import java.util.HashMap;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import android.content.SharedPreferences;
import java.io.FileInputStream;
import java.util.Iterator;
import android.bluetooth.BluetoothHeadset;
import android.content.IntentFilter;
import android.hardware.SensorEvent;
import android.media.MediaMetadataRetriever;
import com.danikula.videocache.HttpProxyCacheServer;
import com.ralvatec.werewolf.video.VideoCompressListener;
import com.ralvatec.werewolf.video.VideoCompressor;
import java.lang.reflect.Field;
import org.json.JSONArray;
import android.annotation.TargetApi;
import android.content.CursorLoader;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import com.vilyever.socketclient.helper.SocketResponsePacket;
import android.app.ActivityManager;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import com.vilyever.socketclient.helper.SocketHeartBeatHelper;
import com.vilyever.socketclient.helper.SocketPacketHelper;
import com.ralvatec.werewolf.util.Misc;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import android.support.v4.content.LocalBroadcastManager;
import com.abc.abc.getui.IntentService;
import com.abc.abc.getui.MyReceiver;
import com.abc.abc.getui.PushService;
import com.igexin.sdk.PushManager;
import com.sypj.gexiang.PJGUtil;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends Activity {


    /**
     * Follows wired headset plug events. Plugging in (state 1) takes audio off the loudspeaker and
     * stops proximity handling. Unplugging (state 0) returns to the loudspeaker and, if a voice
     * message is playing, resumes listening to the proximity sensor. It is registered in
     * initAudioPlay and unregistered in onDestroy.
     */
    class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case Intent.ACTION_HEADSET_PLUG:
                    // A missing "state" extra reads as 0 and is handled as an unplug.
                    int state = intent.getIntExtra("state", 0);
                    if (state == 1) {
                        // headsetOnFlg is updated before setSpeakerphoneOn, so the routing sees
                        // the headset that is now in (or, below, now out).
                        headsetOnFlg = true;
                        setSpeakerphoneOn(false);
                        // unregisterAudioPlayListener also releases the proximity screen-off lock,
                        // so the screen is not turned off while the headset is in.
                        unregisterAudioPlayListener();
                    } else if (state == 0) {
                        headsetOnFlg = false;
                        setSpeakerphoneOn(true);
                        // Sensor listening resumes only during playback. registerAudioPlayListener
                        // skips registration while headsetOnFlg is true, which is why the flag is
                        // cleared on the line above first.
                        if(mediaPlayer != null && mediaPlayer.isPlaying()){
                            registerAudioPlayListener();
                        }
                    }
                    break;
            }

        }
    }

    private final String TAG = "MainActivity";
    /**
     * Read only by setSpeakerphoneOn, to tell whether a Bluetooth headset profile is connected
     * before it changes the audio mode.
     */
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * A single thread shared by every instance runs the connect loop from connectMinaSocket. A
     * second connect request queues behind a loop that has not yet returned.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Message names for the runtime's error and state reports. handleErrorEvent and
     * handleStateEvent switch on the same literal values instead of these constants.
     */
    public static final String appError = "error";
    public static final String appState = "state";
    public static final String errorIndexLoadFailed = "load";
    public static final String errorJSCorrupted = "stopRunning";
    public static final String errorJSLoadFailed = "start";
    public static final String stateEngineRunning = "running";
    public static final String stateEngineStarted = "starting";

    /**
     * Static, so it outlives a single activity instance; releaseCacheMediaPlayer releases it and
     * sets it to null.
     */
    private static MediaPlayer cacheMediaPlayer;

    /**
     * Player for voice messages. It is static, so playback started by one instance is seen by
     * another. playNetRecord creates it, releaseMediaPlayer clears it, and pauseplayer, stopplayer
     * and HeadsetReceiver read it.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * These drive the looping loading bar. The task runs on the Timer thread, raises progressLevel
     * and posts message 2, and viewHandler applies the level on the UI thread.
     * destroyProgressTimer cancels both and sets them to null.
     */
    private Timer progressTimer;
    private TimerTask progressTimerTask;

    /**
     * Drawable level for the clip view in the Drawable range 0 to 10000. The timer adds 5 per tick
     * and wraps back to 0 once the value passes 10000.
     */
    private int progressLevel;

    /**
     * Set in Event before the runtime is initialized. It gates onPause, onResume and the back key,
     * so lifecycle calls before the runtime exists do not reach it.
     */
    private boolean engineInited = false;

    private EgretNativeAndroid nativeAndroid;
    private FrameLayout rootLayout = null;
    private ImageView loadingBG = null;
    private ImageView progressClipView = null;
    private TextView launchText = null;


    /**
     * Created in showLoadingView on the UI thread so the timer thread never touches views
     * directly. It is set to null in hideLoadingView and onDestroy, after its pending message 2
     * entries are removed.
     */
    private Handler viewHandler;
    /**
     * gameStart posts hideRunnable with a 2 s delay after removing any pending copy. Repeated
     * gameStart calls restart the delay, and the overlay is hidden 2 s after the last one.
     */
    private Handler hidePreBGHandler;
    private Runnable hideRunnable;

    private View loadingView;
    private Uri imageFileUri;

    /**
     * Created in initFacebook. onActivityResult forwards results that are neither Twitter nor
     * purchase results to it, which completes the login flow.
     */
    private CallbackManager callbackManager;

    private SocketClientDelegate commonDelegate;

    /**
     * These hold the text sockets for game messages (socketClient) and common messages
     * (commonSocketClient), plus the binary upload channel. Each delegate is kept so the matching
     * close method can detach it before disconnecting, which stops its onDisconnected handler from
     * running.
     */
    private SocketClient commonSocketClient;
    private SocketClientDelegate delegate;
    private SocketClientDelegate downloadOSSDelegate;
	
	//下载的长连接配置start
	private SocketClient downloadOSSSocketClient;

    private SocketClient socketClient;
    private SocketClientDelegate uploadOSSDelegate;

    private SocketClient uploadOSSSocketClient;

    /**
     * MINA state for the download channel. initMinaSocket builds mConnection for mAddress,
     * connectMinaSocket fills mConnectFuture and mSession on the executor thread, and the cache
     * code checks mSession.isConnected before sending.
     */
    private InetSocketAddress mAddress;
    private ConnectFuture mConnectFuture;

    private NioSocketConnector mConnection;
    private IoSession mSession;
    /**
     * Partial wake lock taken in onCreate and given back in onDestroy through releaseWakeLock.
     */
    private PowerManager.WakeLock mWakelock;

    /**
     * startRecording sets recordFile to the file being written. recordComplete reads it afterwards
     * to queue or delete that file.
     */
    private File recordFile;
    private MP3Recorder recorder;
    /**
     * Set by the stopRecording interface or setRecordStopType before the recorder stops.
     * recordComplete switches on "complete", "cancel" and "short", and any other value counts as
     * an error.
     */
    private String recordStopType = "";
    private SensorEventListener sensorEventListener;

    /**
     * Tells which screen asked for a picture. selectFromGallery, selectFromTake, onActivityResult
     * and DealPicAsyncTask branch on values such as ZoneBg, UploadPic, UploadAvatar,
     * UploadTantanPic, UploadTantanPic1, UploadPicOrVideo and ChatPic.
     */
    private String caller = "";
    private String actionType = "";
    /**
     * Keeps the savePic message so savePic can use it once haspermission passes. The location
     * interface also stores its message here.
     */
    private String picStr = "";
    /**
     * Last group checked by haspermission. onRequestPermissionsResult reads it to see whether a
     * voice-stream start was waiting on the microphone.
     */
    private String permissionType = "";

    /**
     * Request codes for startActivityForResult that onActivityResult switches on. They have to
     * stay apart from 1001 and the Twitter request code, which are handled after the switch for
     * every result.
     */
    private static final int SELECT_ORIGINAL_PIC = 126;
    private static final int TAKE_ORIGINAL_PIC = 127;
    private static final int SELECT_ORIGINAL_PIC_VIDEO = 128;
    private static final int TAKE_ORIGINAL_VIDEO = 129;
    private static final int TAKE_PYQ_ORIGINAL_VIDEO = 130;
    private static final int SELECT_PYQ_ORIGINAL_PIC = 131;

    /**
     * 50 MB caps moments videos, both when shot and when picked, and is also passed to the picker
     * as its size limit.
     */
    private long VIDEO_PYQ_MAX_SIZE = 50 * 1024 * 1024;
    /**
     * 5 MB is the threshold: a chat video strictly larger than this gets compressFlg
     * "needCompress" in GetVideoPicAsyncTask.
     */
    private long VIDEO_MAX_SIZE = 5 * 1024 * 1024;

    /**
     * States of the live-voice pull player. _currentState tracks where the player is and
     * _targetState what was asked for. mPreparedListener starts playback on prepare when the
     * target is STATE_PLAYING.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;

    /**
     * True when the device lists armeabi-v7a or armeabi among its ABIs. dealTantanPicRotate runs
     * the OpenCV beauty filter only when it is true.
     */
    private boolean isArmeabiV7 = false;

    /**
     * Base URL for the HTTP sign and file-info endpoints. Event copies it from AppConst and falls
     * back to SERVER_URL in gameConfig.json.
     */
    private static String serverUrl = "";

    /**
     * The rotated picture that dealTantanPicRotate hands to BilateralFilterTask, which reads it on
     * its worker thread.
     */
    private Bitmap selectbp;

    /**
     * Absolute path the camera writes the photo to. onActivityResult and DealPicAsyncTask read its
     * EXIF rotation.
     */
    private String mImagePath;

    /**
     * Progress throttle for moments uploads. pyqTimeRunable raises AppConst.sendPYQProcessFlg
     * every 500 ms until isPYQPause is set, and the progress callback reports only while the flag
     * is up and lowers it.
     */
    private Handler pyqhandle = new Handler();
    private boolean isPYQPause = false;
    private boolean isPYQVideoFinish = false;
    /**
     * Set by stopUploadProgress and cleared at the start of uploadPYQFileToAli. While it is true,
     * startUploadToAli returns early and the put callbacks send nothing to the game.
     */
    private boolean isPYQUploadCanceled = false;

    /**
     * The moments video compression task, kept so stopUploadProgress can cancel it while it runs.
     */
    private CompressVideoTask compressVideoTask = null;

    /**
     * The most recently started moments put. Each startUploadToAli call overwrites it.
     */
    private OSSAsyncTask pyqTask = null;

    /**
     * Objects for earpiece switching. The proximity sensor flips the speaker, localWakeLock turns
     * the screen off near the ear, and the flags record what the game was already told.
     */
    private AudioManager audioManager = null;
    private SensorManager _sensorManager = null;
    private HeadsetReceiver headsetReceiver = null;
    private boolean headsetOnFlg = false;
    private Sensor mProximiny = null;
    float f_proximiny;

    private PowerManager localPowerManager = null;
    private PowerManager.WakeLock localWakeLock = null;
    /**
     * Set true when playback starts and again after ChangeToSpeaker is sent. A near reading clears
     * it, so moving away again reports ChangeToSpeaker once more.
     */
    private boolean changeSpeakerFlg = false;
    /**
     * The first far reading after startup only arms the screen-off lock. Every later far reading
     * switches back to the speaker. It is never set back to true.
     */
    private boolean isFirstSetSpeaker = true;
    /**
     * The caller saved by dealTantanPicRotate, which BilateralFilterTask reads on its worker
     * thread to choose between the two success events.
     */
    private String tantanCaller;

    /**
     * The last picker result list. onActivityResult replaces it with each accepted result.
     */
    ArrayList<Media> select = new ArrayList<Media>();

    /**
     * Set when a voice message finishes and cleared when the next one starts. While set, a far
     * reading skips ChangeToSpeaker and unregisters the sensor.
     */
    private boolean completeFlg = false;

    /**
     * Progress throttle for chat uploads, the same pattern as pyqhandle. timeRunable raises
     * AppConst.sendProcessFlg every 500 ms until isPause is set.
     */
    private Handler mhandle = new Handler();
    private boolean isPause = false;

    /**
     * True once the game asked to close that socket. The disconnect handlers reconnect only while
     * it is false, and starting the socket again clears it.
     */
    private boolean H5CloseUploadSocketFlg = false;
    private boolean H5CloseDownloadSocketFlg = false;
    private MyReceiver pushReceiver;
    /**
     * JSON of the cache item being downloaded. It is queued again when a new download sync key
     * arrives or the server refuses with reason -1. It is cleared on completion, on reason -7, on
     * a socket drop and when the download channel closes.
     */
    private String downloadingMediaStr = "";
    /**
     * The upload item in flight. getUploadOSSPermission sets it, a new upload sync key queues it
     * again, and completion, failure, a socket drop or closing the upload channel clear it.
     */
    private JSONObject uploadingMediaJson = null;


    // 私有变量
    private KSYMediaPlayer _ksyMediaPlayer;
    /**
     * Push streamer for live voice. startPublish creates it once and reuses it, and
     * stopPublish(true) releases it and sets it to null.
     */
    private KSYStreamer _ksyStreamer;
    private IMediaPlayer.OnErrorListener _onErrorListener;
    private IMediaPlayer.OnPreparedListener _onPreparedListener;
    private String _publishRtmpUrl = "";
    /**
     * True between a started stream and stopPublish. The stop interface and clickBackButtonQD
     * check it before stopping.
     */
    private boolean _isPublish = false;
    /**
     * Both start at STATE_IDLE. stopPlay resets them, and the prepare and error listeners move
     * them.
     */
    private int _currentState = STATE_IDLE;
    private int _targetState = STATE_IDLE;

    /**
     * Event names for the purchase flow. initGooglePlay and onActivityResult send the same strings
     * as literals.
     */
    private static final String INIT_ERROR_EVENT = "init_error_event";
    private static final String INIT_SUCCESS_EVENT = "init_success_event";
    private static final String QUERY_PURCHASES_ERROR_EVENT = "query_purchases_error_event";
    private static final String QUERY_PURCHASES_SUCCESS_EVENT = "query_purchases_success_event";
    private static final String PURCHASES_RESULT_EVENT = "purchases_result_event";

    /**
     * 1001 is the purchase request code that purchaseItem passes literally and that
     * onActivityResult matches after the media switch.
     */
    private static final int RC_REQUEST = 1001;
    private IabHelper mHelper;
    /**
     * Permission request code used by haspermission and the microphone request. checkPermision
     * uses code 1 instead.
     */
    private static final int REQUEST_CODE = 10;

    // Reports the microphone volume in decibels to the game
    private OnAudioRawDataListener mOnAudioRawDataListener = new OnAudioRawDataListener() {
        @Override
        public short[] OnAudioRawData(short[] data, int count, int sampleRate, int channels) {
            // Energy of this buffer: the squares of the samples are summed over data.length, and
            // the count argument is not used. Each square of a short fits in an int, and sum is a
            // long, so the total does not overflow.
            long sum = 0L;
            for (int i = 0; i < data.length; i++) {
                sum += (long) (data[i] * data[i]);
            }
            // 10·log10 of the mean square, not scaled to full range. Samples all at ±100 give
            // 10000 and 40 dB, and an all-zero buffer gives log10(0), negative infinity, which is
            // sent as "-Infinity".
            double volume = 10.0 * Math.log10((double) sum / data.length);
            nativeAndroid.callExternalInterface("micVolume", String.valueOf(volume));
            // The buffer is returned as it arrived, so the streamed audio is not altered here.
            return data;
        }
    };

    /**
     * Marks the player prepared, forwards to the optional _onPreparedListener and then starts
     * playback if start() was requested while preparing. This is how the start() call in startPlay
     * takes effect.
     */
    IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer player) {
            _currentState = STATE_PREPARED;
            if (_onPreparedListener != null) {
                _onPreparedListener.onPrepared(player);
            }
            // _targetState is STATE_PLAYING when startPlay's call to start() came before
            // preparation finished.
            if (_targetState == STATE_PLAYING) {
                start();
            }
        }
    };

    /**
     * Any player error moves both states to STATE_ERROR, so isInPlayState blocks start() until
     * stopPlay resets them to STATE_IDLE.
     */
    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer player, int what, int extra) {
            _currentState = STATE_ERROR;
            _targetState = STATE_ERROR;
            if (_onErrorListener != null) {
                _onErrorListener.onError(player, what, extra);
            }
            // Returning true marks the error as handled by this listener.
            return true;
        }
    };

    /**
     * Reports the owned purchases after setup: one query_purchases_success_event per purchase,
     * each carrying the purchase's original JSON and its signature joined by ';'. An inventory
     * with no purchases sends no event at all.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // onDestroy disposes of the helper and sets mHelper to null, so a result that arrives
            // later is dropped.
            if (mHelper == null) {
                return;
            }
            if (result.isFailure()) {
                nativeAndroid.callExternalInterface(QUERY_PURCHASES_ERROR_EVENT, "");
                return;
            }
            // Example payload: {"orderId":"..."};SIGNATURE. The game has to split on the last ';'
            // because the JSON itself may contain semicolons.
            List<Purchase> allPurchases = inventory.getAllPurchases();
            for (int i = 0; i < allPurchases.size(); i++) {
                String purchaseInfo = allPurchases.get(i).getOriginalJson() + ";"
                        + allPurchases.get(i).getSignature();
                nativeAndroid.callExternalInterface(QUERY_PURCHASES_SUCCESS_EVENT, purchaseInfo);
            }
        }
    };

    /**
     * Returns early in every case. The purchase outcome reaches the game through
     * onActivityResult's 1001 branch, which builds purchases_result_event.
     */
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

    /**
     * Raises the moments progress flag every 500 ms. startUploadToAli starts it for the video
     * part, and the put's onSuccess stops it through isPYQPause.
     */
    private Runnable pyqTimeRunable = new Runnable() {
        @Override
        public void run() {
            AppConst.sendPYQProcessFlg = true;
            // Reschedules itself only while isPYQPause is false. Setting the flag ends the chain
            // at its next run.
            if (!isPYQPause) {
                pyqhandle.postDelayed(this, 500L);
            }
        }
    };

    /**
     * Chat upload counterpart of pyqTimeRunable. uploadFileToAli and getUploadOSSPermission start
     * it for videos, and completion sets isPause to stop it.
     */
    private Runnable timeRunable = new Runnable() {
        @Override
        public void run() {
            AppConst.sendProcessFlg = true;
            if (!isPause) {
                mhandle.postDelayed(this, 500L);
            }
        }
    };

    /**
     * Download progress throttle at 1000 ms. playVideo starts it, and a finished video or video
     * picture stops it by setting isPauseDownload.
     */
    private Handler mdownloadhandle = new Handler();
    private boolean isPauseDownload = false;

    private Runnable timeDownloadRunable = new Runnable() {
        @Override
        public void run() {
            AppConst.sendDownloadProcessFlg = true;
            if (!isPauseDownload) {
                mdownloadhandle.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Guards the library socket's download frame loop in startDownloadOSSSocketClient. While it is
     * false, new data is only appended to the buffer, and the running loop picks it up.
     */
    private boolean dealDownloadIdleFlg = true;

    /**
     * OpenCV manager callback. A SUCCESS status is only logged; any other status is passed to the
     * base class handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // Every status other than SUCCESS is passed to the base class handling.
            if (status != SUCCESS) {
                super.onManagerConnected(status);
            } else {
                Log.i("OpenCV", "OpenCV loaded successfully");
            }
        }
    };

    /**
     * The runtime itself is not started here. onCreate prepares services and then waits for a
     * MessageEvent, which runs Event.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppConst.MAIN_ACTIVITY lets other code reach this instance. BilateralFilterTask uses it
        // to call the runtime.
        AppConst.addActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppConst.MAIN_ACTIVITY = this;
        nativeAndroid = new EgretNativeAndroid(this);
        // Without OpenGL ES 2.0 only permissions and push are set up. The event bus is not
        // registered, so Event never runs and the runtime is never initialized.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            checkPermision();
            initGeTui();
            return;
        }
        // gameStart uses this handler to hide the loading overlay after a delay.
        hidePreBGHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideLoadingView();
            }
        };

        // The runtime is configured only when a MessageEvent is posted. The UploadActivity started
        // below is the screen Event finishes.
        EventBus.getDefault().register(this);

        // Started with no animation. Event later closes it through UploadActivity.uploadActivity.
        Intent intent = new Intent();
        intent.setClass(this, UploadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        initFacebook();

        TwitterHelper.initTwitter(this);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }

        // Each setup step here has a matching teardown in onDestroy. The wake lock is released and
        // the headset receiver from initAudioPlay is unregistered.
        acquireWakeLock();
        initAudioPlay();
        checkPermision();
        initGeTui();
    }


    /**
     * Converts dp to px with the display density and rounds. 34 dp at density 3.0 gives 102 px,
     * and at 2.625 gives 89.25, rounded to 89.
     */
    public int dip2px(float dpValue) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return Math.round(dpValue * metrics.density);
    }

    /**
     * Tells the Google sign-in helper the activity started; onStop makes the matching call.
     */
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

    /**
     * Runs on the main thread for each posted MessageEvent. The message must be JSON with
     * updateFlg and gameUrl, plus preloadPath when updateFlg is "1". A JSONException leaves the
     * runtime uninitialized, and the stack trace is printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MessageEvent msg) {
        String jsonString = msg.getMessage();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Runtime config must be set before initialize below. FPS display is off, native
            // rendering is disabled, the cache is kept and the loading timeout is 0.
            nativeAndroid.config.showFPS = false;
            nativeAndroid.config.fpsLogTime = 30;
            nativeAndroid.config.disableNativeRender = true;
            nativeAndroid.config.clearCache = false;
            nativeAndroid.config.loadingTimeout = 0;
            // Both keys are required. A missing one throws before engineInited is set.
            String updateFlg = jsonObject.getString("updateFlg");
            String gameUrl = jsonObject.getString("gameUrl");
            if (updateFlg.equals("1")) {
                nativeAndroid.config.preloadPath = jsonObject.getString("preloadPath");
            } else {
                nativeAndroid.config.preloadPath = "";
            }
            // engineInited and the external interfaces are set before initialize, so the game's
            // first calls find their handlers.
            engineInited = true;
            setExternalInterfaces();

            Log.i("2", gameUrl);
            // On failure a toast is shown and nothing else changes. The upload screen stays open
            // and serverUrl is not set.
            if (!nativeAndroid.initialize(gameUrl)) {
                Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
                return;
            }
            // The runtime's root layout becomes the content view. showLoadingView then adds its
            // overlay to the same layout, so this order must be kept.
            setContentView(nativeAndroid.getRootFrameLayout());
            rootLayout = nativeAndroid.getRootFrameLayout();
            showLoadingView();

            // Closes the upload screen opened in onCreate without a transition animation.
            UploadActivity.uploadActivity.finish();
            UploadActivity.uploadActivity.overridePendingTransition(0, 0);

            // The config file is the fallback when AppConst holds no URL.
            serverUrl = AppConst.serverUrl;
            if (serverUrl == "") {
                serverUrl = getJson("game/gameConfig.json", "SERVER_URL");
            }

            // Android 5.0 added SUPPORTED_ABIS. Older versions report at most two ABIs through
            // CPU_ABI and CPU_ABI2.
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
            // The list gets a leading comma as well, giving for example
            // ",arm64-v8a,armeabi-v7a,armeabi,". Searching for ",armeabi," then matches only the
            // whole name and not the start of "armeabi-v7a".
            if (!TextUtils.isEmpty(cpuABIs)) {
                cpuABIs = ("," + cpuABIs);
            }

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
        // Message 2 from the timer thread applies progressLevel to the clip drawable here on the
        // UI thread. Exceptions are swallowed, which covers a view already removed.
        viewHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    try {
                        progressClipView.getDrawable().setLevel(progressLevel);
                    }catch (Exception e){

                    }
                }
            }
        };
        // The bar restarts from empty, and the launch background color shows behind the overlay.
        progressLevel = 0;
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.launchBGColor));

        // Both keys read "" when missing, so the default layout is used.
        String PACKAGE_NAME = getJsonWithInfo("game/gameConfig.json", "PACKAGE_NAME");
        String countryRegion = getJsonWithInfo("game/gameConfig.json", "countryRegion");

        // Only this package and region pair uses the alternate layout. Each layout has its own ids
        // for the background and the clip view.
        if (PACKAGE_NAME.equals("Qban_WoW") && countryRegion.equals("Indonesia")) {
            loadingView = View.inflate(this, R.layout.activity_launch_wow, null);
            rootLayout.addView(loadingView);
            loadingBG = (ImageView) findViewById(R.id.loading_bg1);
            progressClipView = (ImageView) findViewById(R.id.loading_clip1);
            progressClipView.getDrawable().setLevel(0);
        }else {
            loadingView = View.inflate(this, R.layout.activity_launch, null);
            rootLayout.addView(loadingView);
            loadingBG = (ImageView) findViewById(R.id.loading_bg);
            progressClipView = (ImageView) findViewById(R.id.loading_clip);
            progressClipView.getDrawable().setLevel(0);
        }

        // The text is placed from the real screen height. On a 1920 px screen at density 3.0 the
        // top margin is 960 + 102 = 1062 px, centered horizontally.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float Screenheight = dm.heightPixels;

        launchText = (TextView) findViewById(R.id.launchMessageText);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(launchText.getLayoutParams());
        layoutParams.topMargin = (int)(Screenheight / 2.0F) + dip2px(34 );
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        launchText.setLayoutParams(layoutParams);
        launchText.setText("Initializing Environment...");
        launchText.setVisibility(View.VISIBLE);

        // Starts only when no timer is live, so repeated calls do not stack. With a 1 ms period
        // and steps of 5, one sweep takes about 2000 ticks.
        if(progressTimer == null && progressTimerTask == null) {
            initProgressTimer();
            progressTimer.schedule(progressTimerTask, 0, 1);
        }
    }

    /**
     * Creates the task and its Timer but does not schedule them; showLoadingView schedules them.
     * Calling it again replaces both fields without cancelling the old timer.
     */
    public void initProgressTimer() {
        progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Message message=new Message();
                    // viewHandler is set to null in hideLoadingView. A tick that runs after that
                    // throws, and the catch below prints it.
                    if (message!=null) {
                        message.what=2;
                        viewHandler.sendMessage(message);
                    }
                    // At 9995 the next step gives 10000, which is still sent. The step after gives
                    // 10005, which is over the limit and wraps to 0.
                    progressLevel += 5;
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
     * Reads the whole asset as one JSON object and returns the string at key. It returns "" when
     * the read or the parse fails.
     */
    public String getJsonWithInfo(String name, String key) {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bf = null;
        InputStreamReader isr = null;

        String info = "";
        try {
            isr = new InputStreamReader(getAssets().open(name));
            bf = new BufferedReader(isr);
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuffer.append(line);
            }

            JSONObject jsonObject = new JSONObject(stringBuffer.toString());
            info = jsonObject.getString(key);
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


    /**
     * Stops the timer first so no more level updates are queued. It then removes each overlay view
     * and detaches drawable callbacks so the drawables no longer point at their views. An
     * exception at any step is printed and the rest is skipped.
     */
    private void hideLoadingView() {
        try {
            progressLevel = 0;
            destroyProgressTimer();
            if (viewHandler != null) {
                viewHandler.removeMessages(2);
                viewHandler = null;
            }
            rootLayout.removeView(loadingBG);
            Drawable oldd = loadingBG.getDrawable();
            loadingBG.setImageDrawable(null);
            // Clearing the callback before dropping the view removes the drawable's link back to
            // the ImageView.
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

    /**
     * Can be called repeatedly. errorMessage, hideLoadingView and onDestroy each call it, and a
     * null field is skipped.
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

    /**
     * While paused, the streamer switches to dummy audio capture and the pull player pauses.
     * onResume reverses both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (engineInited) {
            nativeAndroid.pause();
        }
        // Dummy capture keeps the stream object in use without recording the microphone while the
        // activity is in the background.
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

    /**
     * Only "running" changes the visible text. "starting" and unknown values do nothing.
     */
    private void handleStateEvent(String value) {
        switch (value) {
            case "starting":
                break;
            case "running":
                launchText.setText("Environment has been built...");
                break;
        }

    }

    /**
     * Volume keys move the music stream one step and are consumed. Back is consumed in every case:
     * ignored while recording, closes the activity while the loading background is still shown,
     * and otherwise sends backButtonPressed to the game. Before the runtime exists it does
     * nothing.
     */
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
            case KeyEvent.KEYCODE_BACK:
                //当点击了返回键时做
                if (recorder!=null){
                    //如果是在录音--则不允许退出
                    if (recorder.isRecording()){
                        return true;
                    }else {
                        // With no recorder, or a recorder that is not recording, back is handled
                        // the same way.
                        if (engineInited) {
                            // loadingBG is set to null by hideLoadingView, so a non-null value
                            // means the overlay is still up.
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

    /**
     * Gives other classes the runtime, for example BilateralFilterTask through
     * AppConst.MAIN_ACTIVITY.
     */
    public EgretNativeAndroid getLauncher() {
        return nativeAndroid;
    }

    /**
     * Sends key with value to the game. Every event to the game in this class goes through the
     * runtime's callExternalInterface.
     */
    public void callEgretExternalInterface(String key, String value) {
        nativeAndroid.callExternalInterface(key, value);
    }

    /**
     * Registers every name the game may call. Each callback maps one name to one Java method and
     * receives the game's string. Names here must match the game's calls exactly.
     */
    private void setExternalInterfaces() {
        // The runtime reports errors as JSON with an "error" field. A parse failure returns before
        // the log line below.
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
        // State reports carry a "state" field that is passed to handleStateEvent.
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
        // Shows the game's text in the launch label.
        nativeAndroid.setExternalInterface("gameMessage", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                launchText.setText(message);
            }
        });
        // The progress timer is stopped so the bar stays where it is while the error text is
        // shown.
        nativeAndroid.setExternalInterface("errorMessage", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                destroyProgressTimer();
                launchText.setText(message);

            }
        });
        // Parses the three progress numbers from the JSON.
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
                // Removing before posting means only the last gameStart in any 2 s window hides
                // the overlay.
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

        // The game starts billing setup. Purchases and consumes below use the mHelper this
        // creates.
        nativeAndroid.setExternalInterface("initGooglePlay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                initGooglePlay(message);
            }
        });

        // The message is the SKU and payload joined by '_'. See purchaseItem.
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
        // Only the message "true" ends the activity. See clickBackButtonQD.
        nativeAndroid.setExternalInterface("backButtonQD", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                clickBackButtonQD(message);
            }
        });
        // Opens the update URL in a viewer app.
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
                // caller is stored before the permission check. When permission is missing, the
                // request is made but the picker is not opened here, so the game has to call again
                // after it is granted.
                caller = message;
                if (haspermission("mediaSelect")) {
                    selectFromGallery();
                }
            }
        });
        // Camera capture for the caller named in the message. Its result comes back under
        // TAKE_ORIGINAL_PIC.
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
                // Message is JSON with "url" and "type", read later by LoadImgAsyncTask.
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
        // Crop a background picture. The message format is described at cutPic.
        nativeAndroid.setExternalInterface("CutBg", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                cutPic(message);
            }
        });
        // Crop an avatar and scale it to 150 px wide. See cutAndScale.
        nativeAndroid.setExternalInterface("CutAvatar", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                cutAndScale(message);
            }
        });

        // Message is "ip_port". An IOException from the socket library reaches the game as
        // socketConnectError.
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
        // Sends the message only while the game socket's state reads "Connected".
        nativeAndroid.setExternalInterface("sendXmltoServer", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                socketSendMessage(message);
            }
        });

        // Same "ip_port" format as the game socket, reported as commonSocketConnectError on
        // IOException.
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

        // Closes the game socket without sending socketClose. See closeGameSocket.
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
            // Opens both file channels: upload through the socket library and download through
            // MINA.
            @Override
            public void callback(String message) {
                try {
                    // All four keys are read first. A missing one throws JSONException before
                    // either socket is opened.
                    JSONObject json = new JSONObject(message);
                    String ip = json.getString("uploadSocketIp");
                    String port = json.getString("uploadSocketPort");
                    String downloadIp = json.getString("downloadSocketIp");
                    String downloadPort = json.getString("downloadSocketPort");
                    // An IOException from the upload socket skips the download socket.
                    startUploadOSSSocketClient(ip, port);
                    startDownloadMinaSocket(downloadIp, downloadPort);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

        // Stores the login credentials that the signing and file-info requests send.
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

                // The camera opens only when camera, microphone and storage permissions are all
                // held.
                if (haspermission("openVideo")) {
                    openVideo();
                }
            }
        });

        // JSON with videoPath, videoPic and videoFlg. See playVideoPYQ.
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
        // Sends a synthetic tap; the message is ignored.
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
                // Success is reported only if every permission is already held. Otherwise the
                // system dialog opens and no answer is sent to the game.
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
                // fuid is stored before the check, so the upload later records which item the
                // recording belongs to.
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
                // The stop type must be set before the recorder stops, because recordComplete
                // reads it.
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
                // The message is a JSON object whose values are cache items. See dealJson.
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

        // fuid is stored before the permission check, the same as for recording.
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

        // The picker's result arrives as SELECT_ORIGINAL_PIC_VIDEO and is handled per item there.
        nativeAndroid.setExternalInterface("selectPicOrVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String fuid) {
                AppConst.fuid = fuid;
                openToSelectPicAndVideo();
            }
        });

        // Camera capture for chat. The ChatPic caller routes the photo to DealPicAsyncTask and the
        // upload queue instead of back as base64.
        nativeAndroid.setExternalInterface("openCameraForChat", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String fuid) {
                // Set before the permission check so the camera result finds it.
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
                // caller holds the whole crop string here. tantanCutAndScale takes the event name
                // from the message's sixth part.
                caller = message;
                tantanCutAndScale(message);
            }
        });

        // The map screen opens after the permission check; the message is only stored.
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

        // JSON with videoUrl and picUrl. See stopDownloadingVideo.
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
        // Closes the MINA download session without reconnecting.
        nativeAndroid.setExternalInterface("closeDownloadServer",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message){
                closeDownloadOSSSocketMina();
            }
        });

        // The message is the RTMP address to publish to.
        nativeAndroid.setExternalInterface("startPublishPlayerVoice", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                _publishRtmpUrl = message;
                startPublish();
            }
        });
        // An empty message stops the stream but keeps the streamer for reuse. Any other message
        // also releases it.
        nativeAndroid.setExternalInterface("stopPublishPlayerVoice", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Only acts while a stream is marked as publishing.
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
    /**
     * Builds the streamer once with audio-only settings and reuses it. The URL is set on every
     * call before the permission check starts the stream. Exceptions are logged only.
     */
    private void startPublish(){
        try{
            if (_ksyStreamer == null) {
                _ksyStreamer = new KSYStreamer(this);
                // Audio settings: 44.1 kHz sample rate, 48 kbit/s, two channels, no local preview,
                // noise suppression on, and raw data passed to mOnAudioRawDataListener for volume
                // reports.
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
            // true allows one permission request. A grant comes back through
            // onRequestPermissionsResult, which retries with false.
            startAudioWithPermCheck(true);
        }catch (Exception e){
            Log.e("MainActivity", "RTMP ERROR：" + e.getMessage(), e);
        }
    }

    /**
     * If permission is held, the publish flag is raised and the stream starts. On Android 6.0 and
     * later with check set, RECORD_AUDIO is requested with REQUEST_CODE and nothing else
     * happens here. In every other case the game gets "getGameVoiceRecordPermissionFail".
     */
    private void startAudioWithPermCheck(boolean check) {
        if (haspermission("recordAudio")) {
            _isPublish = true;
            _ksyStreamer.startStream();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && check) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
        }else{
            callEgretExternalInterface("getGameVoiceRecordPermissionFail","");
        }
    }

    /**
     * Stops streaming. With release the streamer is freed and set to null, so the next
     * startPublish builds a new one. _isPublish is cleared even when no streamer exists.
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

    /**
     * Builds a new pull player for streamUrl with at most 5 s of buffer and prepares it
     * asynchronously. Exceptions are logged only.
     */
    private void startPlay(String streamUrl){
        try {
            _ksyMediaPlayer = new KSYMediaPlayer.Builder(getApplicationContext()).build();
            _ksyMediaPlayer.setDataSource(streamUrl);
            _ksyMediaPlayer.setBufferTimeMax(5.0f);
            _ksyMediaPlayer.prepareAsync();
            _ksyMediaPlayer.setOnPreparedListener(mPreparedListener);
            _ksyMediaPlayer.setOnErrorListener(mErrorListener);
            _ksyMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A fresh player is not yet prepared, so this normally only records STATE_PLAYING as
            // the target, and mPreparedListener starts playback.
            start();

        }catch (Exception e){
            Log.e("MainActivity", "error："+e.getMessage(), e);
        }
    }
    /**
     * Starts at once if the player is prepared, otherwise only defers. In both cases the target
     * becomes STATE_PLAYING.
     */
    private void start(){
        if (isInPlayState()) {
            _ksyMediaPlayer.start();
            _currentState  = STATE_PLAYING;
        }
        _targetState  = STATE_PLAYING;
    }

    /**
     * Stops, resets and releases any player and sets the field to null.
     */
    private void stopPlay(){
        if(_ksyMediaPlayer!=null) {
            _ksyMediaPlayer.stop();
            _ksyMediaPlayer.reset();
            _ksyMediaPlayer.release();
            _ksyMediaPlayer = null;

        }
        // Both states return to STATE_IDLE even when no player existed, so a later start only
        // records its target until the state is advanced again.
        _currentState  = STATE_IDLE;
        _targetState  = STATE_IDLE;
    }
    /**
     * Playback may start only from a state other than STATE_ERROR, STATE_IDLE and
     * STATE_PREPARING. stopPlay resets to STATE_IDLE, and start moves to STATE_PLAYING.
     */
    private boolean isInPlayState() {
        return (_ksyMediaPlayer != null && _currentState  != STATE_ERROR
                && _currentState  != STATE_IDLE  && _currentState  != STATE_PREPARING);
    }

    /**
     *  读取 assets 中 json 文件里指定键的值
     * **/
    public String getJson(String fileName, String key) {

        // Same read as getJsonWithInfo but closes only the readers that were opened. It returns ""
        // on any failure or a missing key.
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

            JSONObject o = new JSONObject(stringBuilder.toString());

            // The value is returned from inside try. The finally block still closes both readers
            // before the method returns.
            return o.getString(key);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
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
        // Login success sends facebookInfo as userId_token. An error sends facebookMessage, and an
        // authorization error also logs out. A cancel sends nothing.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        String userId = accessToken.getUserId();
                        String token = accessToken.getToken();
                        // Example payload: user id 123 and token abc give "123_abc". The user id
                        // has no '_', so the first '_' splits the two parts.
                        nativeAndroid.callExternalInterface("facebookInfo", userId + "_" + token);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        nativeAndroid.callExternalInterface("facebookMessage", "Failed to Login");
                        // Logging out after an authorization error clears the stored token before
                        // the next login attempt.
                        if (exception instanceof FacebookAuthorizationException) {
                            LoginManager.getInstance().logOut();
                        }
                    }
                });

    }

    /** * 保持唤醒 * */
    private void acquireWakeLock() {
        // The lock is created on the first call and acquired on every call. releaseWakeLock
        // releases it once if held and then drops the field.
        if (mWakelock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock");
        }
        mWakelock.acquire();
    }

    /** * 释放锁 */
    private void releaseWakeLock() {
        // Safe to call when the lock was never taken; the field is always cleared.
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
    private void clickFacebookLoginBtn(String permission) {
        // Each setter is given the manager's current value, so audience and login behaviour stay
        // as they are.
        LoginManager.getInstance().setDefaultAudience(LoginManager.getInstance().getDefaultAudience());
        LoginManager.getInstance().setLoginBehavior(LoginManager.getInstance().getLoginBehavior());
        // permission is taken as a single read-permission name.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permission));
    }

    /**
     * Google sign-in runs in its own activity.
     */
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
        // The public key comes from string resources. Debug logging is on for every setup.
        String base64PublicKey = getResources().getString(R.string.googleplay_rsa_publickey);
        mHelper = new IabHelper(this, base64PublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {

                if (!result.isSuccess())
                {
                    /**
                     * 初始化失败
                     */
                    nativeAndroid.callExternalInterface("init_error_event","");
                    return;
                }

                // Setup can finish after onDestroy has disposed of the helper; then nothing more
                // happens.
                if (mHelper == null) {
                    return;
                }

                try {

                    // init_success_event is sent right after the inventory query starts, before
                    // its results arrive through mGotInventoryListener.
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

    /**
     * temp is passed straight to the helper's consumeItem. A busy helper throws
     * IabAsyncInProgressException, which is swallowed, so nothing is sent to the game.
     */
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

        // temp must contain '_', and only the first two parts are used: "gem_100_u42" gives SKU
        // "gem" and payload "100". A SKU therefore cannot contain '_'.
        String[] parts = temp.split("_");
        String id = parts[0];
        final String devPload = parts[1];

        try {

            // Request code 1001 brings the result back to onActivityResult. Failures to launch are
            // swallowed without telling the game.
            mHelper.launchPurchaseFlow(this, id, 1001, mPurchaseFinishedListener, devPload);

        } catch (Exception e) {
        }
    }

    /**
     * 从相机获取的拍照或录制视频
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Media results are handled first by request code. The superclass and the Twitter,
        // purchase and Facebook routing below run for every result as well.
        switch (requestCode) {
            case TAKE_ORIGINAL_PIC: {
                if (resultCode == RESULT_OK) {

                    try {
                        // ChatPic photos go to the upload pipeline with a millisecond name. Other
                        // callers get the photo rotated upright, saved to the gallery and returned
                        // as base64 JPEG on their own success event.
                        if (caller.equals("ChatPic")) {
                            String rName = System.currentTimeMillis() + "";
                            DealPicAsyncTask task = new DealPicAsyncTask();
                            task.execute(new String[]{mImagePath, rName, AppConst.fuid});
                        } else {
                            // The EXIF tag is read from the file the camera wrote, and the bitmap
                            // is decoded downscaled from the same URI.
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
                        // Cancels are reported only for the three base64 callers. ChatPic gets no
                        // cancel event.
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
            case SELECT_ORIGINAL_PIC: {
                // 19901026 is the only result code handled for picker results. Any other code,
                // including a cancel, sends the game nothing.
                if (resultCode == 19901026) {
                    try {
                        select = data.getParcelableArrayListExtra("select_result");
                        ArrayList<String> sources = new ArrayList<String>();
                        // An empty selection reports a cancel for the current caller.
                        if (select.size() > 0) {
                            for (int i = 0; i < select.size(); i++) {
                                String spath = select.get(i).path;
                                // Suffix check, case-sensitive for the listed forms: .jpg, .png,
                                // .JPG, .PNG and .jpeg pass, while .JPEG and .gif do not.
                                if (spath.endsWith("jpg") || spath.endsWith("png")
                                        || spath.endsWith("JPG") || spath.endsWith("PNG")
                                        || spath.endsWith("jpeg")) {
                                    if (caller.equals("UploadTantanPic")) {
                                        dealTantanPicRotate(spath, caller);
                                    } else if (caller.equals("UploadTantanPic1")) {
                                        dealTantanPicRotate(spath, caller);
                                    }  else if (caller.equals("ZoneBg")) {
                                        // Each picked picture is decoded downscaled and sent whole
                                        // as base64, without EXIF rotation for these three
                                        // callers.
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
                            // Same cancel events as for an unsupported file above.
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
            case TAKE_ORIGINAL_VIDEO: {
                if (resultCode == RESULT_OK) {
                    String rName = System.currentTimeMillis() + "";
                    // Video_Compress_Count counts first-frame tasks still running.
                    // putIntoCompressArray starts compression only once it falls back to zero.
                    AppConst.Video_Compress_Count++;
                    GetVideoPicAsyncTask task = new GetVideoPicAsyncTask();
                    task.execute(new String[]{data.getData().toString(), "take_original_video", rName, AppConst.fuid});
                }
            }
            break;
            /**
             * 从多媒体获取的视频或图片
             */
            case SELECT_ORIGINAL_PIC_VIDEO: {
                if (resultCode == 19901026) {
                    select = data.getParcelableArrayListExtra("select_result");
                    List<String> videoSourceList = new ArrayList<String>();
                    // Every video is counted before any task starts, so an early task cannot bring
                    // the count to zero while others are still being launched.
                    for (int i = 0; i < select.size(); i++) {
                        String spath = select.get(i).path;
                        if (spath.endsWith("mp4")) {
                            AppConst.Video_Compress_Count++;
                        }
                    }

                    // Videos and pictures each get their own background task. Other file types are
                    // skipped without an event.
                    for (int i = 0; i < select.size(); i++) {
                        String spath = select.get(i).path;
                        if (spath.endsWith("mp4")) {
                            // The key later built from the path plus this name keeps items apart
                            // even when two get the same millisecond.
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
            case TAKE_PYQ_ORIGINAL_VIDEO: {
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        String sourcePath = uri.getPath();

                        // getFileSize returns 0, after creating an empty file, when the path does
                        // not exist.
                        long videoSize = getFileSize(sourcePath);
                        // A clip over 50 MB is refused with shootVideoImageMaxSize. Otherwise
                        // GetPYQVideoPicAsyncTask sends back its first frame and duration.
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
            case SELECT_PYQ_ORIGINAL_PIC: {
                if (resultCode == 19901026) {
                    try {
                        select = data.getParcelableArrayListExtra("select_result");
                        if (select.size() > 0) {
                            for (int i = 0; i < select.size(); i++) {
                                String spath = select.get(i).path;
                                // Each picked video is checked against the same 50 MB limit.
                                // Pictures are returned rotated as base64, and other types report
                                // a cancel.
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

        // Runs for every request code, media ones included.
        super.onActivityResult(requestCode, resultCode, data);

        // Twitter and purchase results have their own branches. Anything else goes to the Facebook
        // callback manager when one exists.
        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {
            // Twitter sign-in result
            TwitterHelper.handleSignInResult(requestCode, resultCode, data);
        }  else if (requestCode == 1001) {

            // handling purchase result
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            // The purchase result must carry an intent, because data is read without a null check.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signatureData = data.getStringExtra("INAPP_DATA_SIGNATURE");
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("{");
            stringBuffer.append("\"resultCode\":");
            stringBuffer.append(resultCode);
            stringBuffer.append(",");
            stringBuffer.append("\"responseCode\":");
            stringBuffer.append(responseCode);
            // The JSON is built by hand. On success it is
            // {"resultCode":-1,"responseCode":0,"purchaseData":{...},"signature":"..."}, with
            // purchaseData inserted raw because it is already JSON and the signature quoted.
            // Otherwise only the two codes are sent.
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
            // callbackManager is null until initFacebook has run.
            if(this.callbackManager != null) {
                this.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

    }


    /**
     * 退出程序
     */
    private void clickBackButtonQD(String isBack) {
        // Only "true" exits: an active stream is stopped and released, the pull player is stopped,
        // then the activity finishes.
        if (isBack.equals("true")) {
            if(_isPublish) {
                stopPublish(true);
            }
            stopPlay();
            finish();
        }
    }

    private void gotoUpdateGame(String updateURL)
    {
        // The update address is opened with ACTION_VIEW by whatever app handles it.
        Intent actionGotoUpdate = new Intent(Intent.ACTION_VIEW);
        actionGotoUpdate.setData(Uri.parse(updateURL));
        startActivity(actionGotoUpdate);
    }

    public void openWebURL(String url)
    {
        // Any parsable string is accepted; an address with no handler app makes startActivity
        // throw.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Sends a synthetic tap at (0,0): a down event, then an up event, both through
     * dispatchTouchEvent. Both events are recycled afterwards.
     */
    public void setMouseClick() {

        long downTime = System.currentTimeMillis();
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

        motionEvent.recycle();
        motionEvent1.recycle();

    }

    /**
     * Teardown runs inside one try block, so the first exception skips every later step.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Billing is disposed of first and mHelper set to null, which also makes late billing
        // callbacks return early.
        try {

            if (mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }

            // Closing the sockets detaches their delegates, so no disconnect events reach the game
            // during shutdown.
            closeCommonSocket();
            closeGameSocket();
            releaseWakeLock();

            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            if (pushReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
            }

            destroyProgressTimer();

            if (viewHandler != null) {
                viewHandler.removeMessages(2);
                viewHandler = null;
            }

            // The headset receiver from initAudioPlay is unregistered, then stopplayer("") stops
            // any playing message and sends StopSuccess.
            unregisterHeadsetPlugReceiver();
            stopplayer("");

            stopPublish(true);

            if(_ksyMediaPlayer != null){
                _ksyMediaPlayer.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true at once below Android 6.0. Otherwise it checks the group for permissionType
     * and, if any is missing, requests the whole group with REQUEST_CODE and returns false;
     * callers do not wait for the answer.
     */
    private boolean haspermission(String permissionType){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean requestResult = true;
            // Recorded for onRequestPermissionsResult, which resumes only a pending voice stream.
            this.permissionType = permissionType;
            if (permissionType.equals("openCamera")) {
                //判断是否有相机权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
                    requestResult = false;
                }
            } else if (permissionType.equals("mediaSelect")) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
                    requestResult = false;
                }
            } else if (permissionType.equals("savePic")) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                    requestResult = false;
                }
            } else if (permissionType.equals("openVideo")) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
                    requestResult = false;
                }
            } else if (permissionType.equals("voiceRecord")) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
                    requestResult = false;
                }
            } else if (permissionType.equals("openCameraPreview")) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
                    requestResult = false;
                }
            } else if (permissionType.equals("location")) {
                this.permissionType = "location";
                // 精确或粗略定位任一已授权即可
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
                    requestResult = false;
                }

            } else if (permissionType.equals("recordAudio")) {
                //语音识别
                requestResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // An unknown type returns false without asking for anything.
                requestResult = false;
            }

            return requestResult;
        }
        // Before Android 6.0 permissions are granted at install, so every type passes.
        return true;
    }



    private void selectFromGallery(){
        // caller must be non-null. SELECT_PYQ_ORIGINAL_PIC (picture or video) and
        // SELECT_ORIGINAL_PIC (picture only) tell the results apart.
        if (caller.equals("UploadPicOrVideo")){
            // Mode 101 with a size cap of 50 MB allows videos as well as pictures for the moments
            // screen. Other callers get mode 100 without a size cap. Both modes allow one item.
            Intent openCameraIntent = new Intent(this, PickerActivity.class);
            openCameraIntent.putExtra("select_mode", 101);
            openCameraIntent.putExtra("max_select_size", VIDEO_PYQ_MAX_SIZE);
            openCameraIntent.putExtra("max_select_count", 1);
            startActivityForResult(openCameraIntent, SELECT_PYQ_ORIGINAL_PIC);
        }
        else{
            Intent openCameraIntent = new Intent(this, PickerActivity.class);
            openCameraIntent.putExtra("select_mode", 100);
            openCameraIntent.putExtra("max_select_count", 1);
            startActivityForResult(openCameraIntent, SELECT_ORIGINAL_PIC);
        }

    }

    /**
     * Needs mounted external storage. The photo goes to the app's pictures folder with a name from
     * the current second, and mImagePath and imageFileUri keep it for the result.
     */
    private void selectFromTake() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File pictureDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Second-resolution name "yyyyMMddHHmmss.jpg". Two shots in the same second write the
            // same file.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
            String fileName = "/" + timeStamp + ".jpg";
            File file = new File(pictureDir.getAbsolutePath(), fileName);
            mImagePath = file.getAbsolutePath();
            imageFileUri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            startActivityForResult(intent, TAKE_ORIGINAL_PIC);
        } else {
            // Without storage, the error event goes only to the three base64 callers.
            if (caller.equals("ZoneBg")) {
                nativeAndroid.callExternalInterface("openCameraZoneBgError", "");
            } else if (caller.equals("UploadPic")) {
                nativeAndroid.callExternalInterface("openCameraUploadPicError", "");
            } else if (caller.equals("UploadAvatar")) {
                nativeAndroid.callExternalInterface("openCameraUploadAvatarError", "");
            }
        }
    }

    /**
     * Loads the image in the background and saves it when done; see LoadImgAsyncTask.
     */
    private void savePic(String type) throws IOException {
        new LoadImgAsyncTask().execute(type);
    }


    /**
     * Writes the bitmap as JPEG at quality 100 under rootPath/savePic/, named by milliseconds,
     * then asks the media scanner to index it. A null bitmap returns silently.
     */
    public void savePhotoToLibrary(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        String bitmapPath = AppConst.rootPath + "savePic/";
        File file = new File(bitmapPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // 获取系统时间戳当作文件名
        long time = System.currentTimeMillis();
        String imageName = time+".jpg";
        File mBitmapFile = new File(file, imageName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mBitmapFile);
            // Write errors are printed but the scan below still runs, even for a file that was not
            // written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 把文件插入到系统图库
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scanner broadcast makes the file show up in the gallery without waiting for a full
        // rescan.
        Uri uri = Uri.fromFile(mBitmapFile);
        i.setData(uri);
        sendBroadcast(i);

    }

    /**
     * 保存图片到本地，并按分享类型通知脚本
     * @param shareType
     * @param bitmap
     * @param showMsg
     */
    public void saveImageToGalleryFriendAndPyq(String shareType,final Bitmap bitmap,Boolean showMsg) {
        // 首先保存图片
        if (bitmap == null) {
            // A null bitmap returns without sending savePicFailed or a success event.
            return;
        }
        // Same folder and naming as savePhotoToLibrary.
        String bitmapPath = AppConst.rootPath + "savePic/";
        File file = new File(bitmapPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // 获取系统时间戳当作文件名
        long time = System.currentTimeMillis();
        String imageName = time+".jpg";
        File mBitmapFile = new File(file, imageName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mBitmapFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            // Unlike savePhotoToLibrary, each write failure sends savePicFailed and returns before
            // the scan.
            nativeAndroid.callExternalInterface("savePicFailed", "");
            e.printStackTrace();
            return;
        } catch (IOException e) {
            nativeAndroid.callExternalInterface("savePicFailed", "");
            e.printStackTrace();
            return;
        } catch (Exception e) {
            nativeAndroid.callExternalInterface("savePicFailed", "");
            e.printStackTrace();
            return;
        }

        // 把文件插入到系统图库
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(mBitmapFile);
        i.setData(uri);
        sendBroadcast(i);

        // With showMsg, "friend" reports saveFriendPicSuccess and "pyq" reports savePicSuccess.
        // Other types send nothing.
        if(showMsg){
            if("friend".equals(shareType)){
                nativeAndroid.callExternalInterface("saveFriendPicSuccess", "");// 通知javascript脚本执行
            } else if("pyq".equals(shareType)){
                nativeAndroid.callExternalInterface("savePicSuccess", "");// 通知javascript脚本执行
            }
        }

    }

    /**
     * 保存单张图到本地
     * @param bitmap
     * @param showMsg
     */
    public void saveImageToGallery(final Bitmap bitmap,Boolean showMsg) {
        // 首先保存图片
        if (bitmap == null) {
            // Same save as saveImageToGalleryFriendAndPyq, but a success sends savePicSuccess
            // whatever the source. DealPicAsyncTask calls it with showMsg false for camera photos.
            return;
        }
        String bitmapPath = AppConst.rootPath + "savePic/";
        File file = new File(bitmapPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // 获取系统时间戳当作文件名
        long time = System.currentTimeMillis();
        String imageName = time+".jpg";
        File mBitmapFile = new File(file, imageName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mBitmapFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            nativeAndroid.callExternalInterface("savePicFailed", "");
            e.printStackTrace();
            return;
        } catch (IOException e) {
            nativeAndroid.callExternalInterface("savePicFailed", "");
            e.printStackTrace();
            return;
        } catch (Exception e) {
            nativeAndroid.callExternalInterface("savePicFailed", "");
            e.printStackTrace();
            return;
        }

        // 把文件插入到系统图库
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(mBitmapFile);
        i.setData(uri);
        sendBroadcast(i);

        if(showMsg){
            nativeAndroid.callExternalInterface("savePicSuccess", "");// 通知javascript脚本执行
        }

    }

    private void cutPic(String sendStr){
        // Empty or null input does nothing.
        if(sendStr==null||sendStr==""){
            return;
        }
        // Expects "x,y,width,height,base64". Base64 has no commas, so a valid message splits into
        // exactly 5 parts, and any other count does nothing.
        String[] str = sendStr.split(",");
        if(str.length == 5) {
            // Coordinates may be floats and are truncated toward zero: "10.7" gives 10.
            int x = (int) Float.parseFloat(str[0]);
            int y = (int) Float.parseFloat(str[1]);
            int bitmapwidth = (int) Float.parseFloat(str[2]);
            int bitmapheight = (int) Float.parseFloat(str[3]);
            String resultBase64 = str[4];
            Bitmap bitmap = base64ToBitmap(resultBase64);
            // Crops without scaling. "10,20,100,50,..." gives a 100x50 bitmap from (10,20), which
            // must lie inside the decoded image.
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, x, y, bitmapwidth, bitmapheight, null, false);
            String bitmap1Base64 = convertIconToString(bitmap1);
            nativeAndroid.callExternalInterface("CutBgSuccess", bitmap1Base64);
        }
    }

    private void cutAndScale(String sendStr){
        // Same format as cutPic.
        if(sendStr==null||sendStr==""){
            return;
        }
        String[] str = sendStr.split(",");
        if(str.length == 5) {
            int x = (int) Float.parseFloat(str[0]);
            int y = (int) Float.parseFloat(str[1]);
            int bitmapwidth = (int) Float.parseFloat(str[2]);
            int bitmapheight = (int) Float.parseFloat(str[3]);
            String resultBase64 = str[4];
            Bitmap bitmap = base64ToBitmap(resultBase64);


            // Scales by 150 divided by the crop width, so the width becomes about 150 px. A
            // 300x200 crop is scaled by 0.5 to 150x100, with filtering.
            Matrix matrix = new Matrix();

            // 缩放到150像素宽
            matrix.setScale(150 / Float.parseFloat(str[2]),
                    150 / Float.parseFloat(str[2]));

            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, x, y, bitmapwidth, bitmapheight, matrix, true);

            String bitmap1Base64 = convertIconToString(bitmap1);
            nativeAndroid.callExternalInterface("CutAvatarSuccess", bitmap1Base64);
        }
    }

    /**
     * base64ToBitmap
     * @param base64Data
     * @return 解码后的Bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        // Decodes base64 with the default flags. BitmapFactory returns null when the bytes are not
        // an image it can read.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

    }

    /**
     * 通过uri获取的bitmap大图，使用完之后记得要bitmap.recycle(),否则会造成内存泄漏
     * @param act
     * @param uri
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static Bitmap getBitmapFormUri(Activity act, Uri uri) throws FileNotFoundException, IOException {
        // Decodes in two passes. The first reads only the size; the second decodes with
        // inSampleSize. The stream is reopened because the first pass consumed it.
        InputStream input = act.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();//因为我们并不想要真的要获取bitmap,所以设置这个参数为true
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        // -1 means the decoder could not read a size, so the caller gets null.
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;

        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // The divisor is the long side over 480 for landscape or over 800 for portrait. A
        // 4000x3000 photo gives 4000/480 = 8, and a 3000x4000 photo gives 4000/800 = 5.
        if (originalWidth >= originalHeight && originalWidth > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (originalHeight / hh);
        }
        if (be <= 0)
            be = 1;
        //比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The decoder uses the power of two at or below this value, so 5 decodes at a quarter size
        // and 8 at an eighth: 4000x3000 becomes 500x375.
        bitmapOptions.inSampleSize = be;//设置缩放比例
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        input = act.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        // The result goes through compressImage, so it is JPEG-recompressed until it is about 100
        // KB or less.
        return compressImage(bitmap);
    }

    /**
     * 压缩图片(分辨率压缩)
     * @param bmp
     * @param width
     * @param height
     * @return Bitmap对象
     */
    public static Bitmap compressScale(Bitmap bmp, float width , float height) {

        // Encodes once at quality 100. When that is over 1024 KB it encodes again at 80, and the
        // later decodes read this JPEG copy.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        // Integer KB: 1,049,600 bytes is 1025 KB and is re-encoded, while 1,048,576 bytes is
        // exactly 1024 and is not.
        if (byteArrayOutputStream.toByteArray().length / 1024>1024) {

            byteArrayOutputStream.reset();

            bmp.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);//这里按80%质量压缩，把压缩后的数据存放到 baos 中

        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

        //  开始读入图片

        BitmapFactory.Options newOpts = new BitmapFactory.Options();

        newOpts.inJustDecodeBounds = true;

        // Bounds-only decode: it reads the size and returns no bitmap.
        Bitmap  bitmap = BitmapFactory.decodeStream(byteArrayInputStream, null, newOpts);

        newOpts.inJustDecodeBounds = false;

        int w = newOpts.outWidth;

        int h = newOpts.outHeight;

        // 按照固定宽高进行缩放

        int be = 1;

        // Same rule as getBitmapFormUri but against width and height. At 256x256 a 1920x1080 frame
        // gives 1920/256 = 7, which the decoder rounds down to 4, giving 480x270.
        if(w >= h && w > width){//如果宽度大的话根据宽度固定大小缩放

            be = (int) (newOpts.outWidth / width);

        }else if (w < h && h > height) {//如果高度高的话根据高度固定大小缩放

            be = (int) (newOpts.outHeight / height);

        }

        if (be <= 0) {

            be = 1;

        }
        // A value of 1 keeps full size; be stays at least 1 after the check above.
        newOpts.inSampleSize = be;
        //  重新读入图片，读取缩放后的bitmap
        byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        bitmap = BitmapFactory.decodeStream(byteArrayInputStream, null, newOpts);
        //压缩好比例大小后再进行质量压缩
        return compressImage(bitmap);

    }

    /**
     * 图片压缩(大小压缩)
     * @param image
     * @return Bitmap图片
     */
    public static Bitmap compressImage(Bitmap image) {

        // The first encode is at quality 100. The loop below re-encodes only while the result is
        // over 100 KB.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        int options = 100;

        // Integer division means anything under 101 KB stops the loop. Each pass re-encodes at a
        // quality 10 lower than the last, until the data is small enough or quality 0 is used.
        while ( baos.toByteArray().length / 1024 > 100 && options >= 0) {

            baos.reset();

            image.compress(Bitmap.CompressFormat.JPEG, options, baos);

            options -= 10;

        }
        // The result is decoded from the last JPEG, so it has been through JPEG encoding even when
        // the loop never ran.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());

        return BitmapFactory.decodeStream(isBm, null, null);

    }

    /***
     * 将位图图片转化为Base64字符串
     * */
    public static String convertIconToString(Bitmap icon) {
        // JPEG at quality 80 with NO_WRAP. The string has no line breaks, and its alphabet has no
        // '_' or ',', so callers can join images with those characters.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        // Base64 alphabet is letters, digits, '+', '/' and '=' padding.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /***
     * 将字节图片转化为Base64字符串
     * */
    public static String convertIconBitmapToString(byte[] icon) {
        // Null in gives null out; otherwise NO_WRAP base64 of the bytes.
        String result = null;
        if (icon != null) {
            result = Base64.encodeToString(icon, Base64.NO_WRAP);
        }
        return result;
    }

    public static byte[] convertIconToByte(Bitmap icon) {
        // Same JPEG at quality 80 as convertIconToString, returned as raw bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        return baos.toByteArray();
    }

    //获取图片的旋转角度
    private static int readPictureDegree(String path) {
        // Maps EXIF orientation to clockwise degrees. Mirrored orientations, a missing tag and
        // read errors give 0.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /*
     * 旋转图片
     * @param bitmap
     * @param rotate
     * @return Bitmap
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotate){
        // A null bitmap gives null. Rotating by 90 or 270 swaps the width and height of the
        // result.
        if(bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    //保存从JS传输过来的userName和passWord
    public void saveUserInfoFromJS(String sendStr){
        // Parse errors leave empty strings. If only passWord is missing, userName keeps the value
        // already read.
        String userName = "";
        String passWord = "";
        try {
            JSONObject jsonObject = new JSONObject(sendStr);
            userName = jsonObject.getString("userName");
            passWord = jsonObject.getString("passWord");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Static fields: the signing, file-info and upload-info requests send these with each
        // call.
        AppConst.UserName = userName;
        AppConst.Password = passWord;
    }

    //打开视频
    private void openVideo(){
        // The output name is the current millisecond under werewolf/ on external storage. The
        // result handler reads the path from the returned intent's data instead of this path.
        String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/werewolf/"+System.currentTimeMillis()+".mp4";
        Uri uri=Uri.fromFile(new File(path));
        Intent intent=new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        // EXTRA_DURATION_LIMIT is in seconds, so recording stops at 10 s. TAKE_PYQ_ORIGINAL_VIDEO
        // marks the result.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        startActivityForResult(intent, TAKE_PYQ_ORIGINAL_VIDEO);
    }

    //播放朋友圈视频
    public void playVideoPYQ(String sendStr) {
        // Values read before a failing key are kept. After a parse error only videoFlg is forced
        // to "".
        String videoPath = "";
        String videoPic = "";
        String videoFlg = "";
        try {
            JSONObject jsonObject = new JSONObject(sendStr);
            videoPath = jsonObject.getString("videoPath");
            videoPic = jsonObject.getString("videoPic");
            videoFlg = jsonObject.getString("videoFlg");
        } catch (JSONException e) {
            e.printStackTrace();
            videoFlg = "";
        }
        // PYQVideoPlayActivity reads the URL, first picture and flag from these static fields.
        AppConst.pyqVideoUrl = videoPath;
        AppConst.videoFristPic = videoPic;
        AppConst.videoFlg = videoFlg;
        Intent pyqVideoActivity = new Intent();
        pyqVideoActivity.setClass(this,PYQVideoPlayActivity.class);
        this.startActivity(pyqVideoActivity);

        // Cleared so the socket disconnect handlers close the player the next time, once.
        isPYQVideoFinish = false;
    }

    private void  updateToShowPYQVideo (int size){
        //更新插入视频
        String videoPath = AppConst.pyqVideoUrl;;
        // The title is the file name: "/sdcard/werewolf/123.mp4" gives "123.mp4".
        String title = videoPath.substring(videoPath.lastIndexOf('/') + 1, videoPath.length());
        // Adds a MediaStore row for the compressed moments video so it shows in the gallery. size
        // is its length in bytes.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, videoPath);
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.SIZE, size);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        // Insertion happens on the caller's thread, here CompressVideoTask's worker.
        getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * post sends json to url and blocks on the calling thread. It returns the body, or "" for a
     * non-2xx reply or any exception, and callers then fail to parse "" as JSON.
     */
    public class HttpUtils {
        private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        /**
         * The JSON media type already carries the charset; the extra Content-Type header sets the
         * same type without it.
         */
        private String post(String url, String json) throws IOException {
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .url(url)
                    .post(body)
                    .build();
            Response response = null;
            String responseStr = "";
            try {
                // The response is closed in finally whether or not the body was read.
                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    responseStr = response.body().string();
                }
            } catch (Exception e) {
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            return responseStr;
        }
    }

	/**
	 * 上传朋友圈文件
	 * @param jsonResult
 	 */
	private void uploadPYQFileToAli(String jsonResult) {
		// Three upload kinds by uploadFlg: a moments video, up to nine pictures, or a background.
		// Each stores a result object in AppConst.pyqJsonObject under uploadFlg and starts tasks
		// whose callbacks fill that object's keys.
		try {
			isPYQUploadCanceled = false;
			JSONObject jsonObject = new JSONObject(jsonResult);
			final String uploadFlg = jsonObject.getString("uploadFlg");
			// Video: the picture, small picture and video keys start empty.
			// uploadPYQFileToAliComplete reports success once all three are filled.
			if(uploadFlg.equals("UploadMomentsVideo")){
				JSONObject resultJson = new JSONObject();
				final String video = jsonObject.getString("videoPath");
				final String videoPic = jsonObject.getString("videoPic");
				// A missing path or picture reports failure, but the empty result object below is
				// still stored.
				if (!video.equals("") && !videoPic.equals("")) {
					resultJson.put("videoKey", "");
					resultJson.put("videoPicKey", "");
					resultJson.put("smallVideoPicKey", "");
					UploadVideoTask task = new UploadVideoTask();
					task.execute(jsonResult);
				}else{
					nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed", "");
				}
				try {
					AppConst.pyqJsonObject.put(uploadFlg, resultJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(uploadFlg.equals("UploadMomentsPic")){
				// resultJson holds per-slot done flags and picKeyJson holds the object paths
				// returned.
				JSONObject resultJson = new JSONObject();
				JSONObject picKeyJson = new JSONObject();
				String pic1 = jsonObject.getString("pic1");
				String pic2 = jsonObject.getString("pic2");
				String pic3 = jsonObject.getString("pic3");
				String pic4 = jsonObject.getString("pic4");
				String pic5 = jsonObject.getString("pic5");
				String pic6 = jsonObject.getString("pic6");
				String pic7 = jsonObject.getString("pic7");
				String pic8 = jsonObject.getString("pic8");
				String pic9 = jsonObject.getString("pic9");

				// An empty slot counts as done ("1") for both sizes. A filled slot starts at "0"
				// and turns "1" as each of its two uploads completes. With pic1 and pic2 set, four
				// uploads must finish before success is sent.
				if(pic1.equals(""))
				{
					resultJson.put("pic1Flg", "1");
					resultJson.put("smallPic1Flg", "1");
				}else{
					resultJson.put("pic1Flg", "0");
					resultJson.put("smallPic1Flg", "0");

					JSONObject temp = new JSONObject();
					temp.put("uploadFlg", uploadFlg);
					temp.put("key", "1");
					temp.put("picStr", pic1);
					UploadPicTask task = new UploadPicTask();
					task.execute(temp.toString());
				}

				if(pic2.equals(""))
				{
					resultJson.put("pic2Flg", "1");
					resultJson.put("smallPic2Flg", "1");
				}else{
					resultJson.put("pic2Flg", "0");
					resultJson.put("smallPic2Flg", "0");
					JSONObject temp = new JSONObject();
					temp.put("uploadFlg", uploadFlg);
					temp.put("key", "2");
					temp.put("picStr", pic2);
					UploadPicTask task = new UploadPicTask();
					task.execute(temp.toString());
				}

				if(pic3.equals(""))
				{
					resultJson.put("pic3Flg", "1");
					resultJson.put("smallPic3Flg", "1");
				}else{
					resultJson.put("pic3Flg", "0");
					resultJson.put("smallPic3Flg", "0");
					JSONObject temp = new JSONObject();
					temp.put("uploadFlg", uploadFlg);
					temp.put("key", "3");
					temp.put("picStr", pic3);
					UploadPicTask task = new UploadPicTask();
					task.execute(temp.toString());
				}

				if(pic4.equals(""))
				{
					resultJson.put("pic4Flg", "1");
					resultJson.put("smallPic4Flg", "1");
				}else{
					resultJson.put("pic4Flg", "0");
					resultJson.put("smallPic4Flg", "0");
					JSONObject temp = new JSONObject();
					temp.put("uploadFlg", uploadFlg);
					temp.put("key", "4");
					temp.put("picStr", pic4);
					UploadPicTask task = new UploadPicTask();
					task.execute(temp.toString());
				}

				if(pic5.equals(""))
				{
					resultJson.put("pic5Flg", "1");
					resultJson.put("smallPic5Flg", "1");
				}else{
					resultJson.put("pic5Flg", "0");
					resultJson.put("smallPic5Flg", "0");
					JSONObject temp = new JSONObject();
					temp.put("uploadFlg", uploadFlg);
					temp.put("key", "5");
					temp.put("picStr", pic5);
					UploadPicTask task = new UploadPicTask();
					task.execute(temp.toString());
				}

				if(pic6.equals(""))
				{
					resultJson.put("pic6Flg", "1");
					resultJson.put("smallPic6Flg", "1");
				}else{
					resultJson.put("pic6Flg", "0");
					resultJson.put("smallPic6Flg", "0");
					JSONObject temp = new JSONObject();
					temp.put("uploadFlg", uploadFlg);
					temp.put("key", "6");
					temp.put("picStr", pic6);
					UploadPicTask task = new UploadPicTask();
					task.execute(temp.toString());
				}

				if(pic7.equals(""))
				{
					resultJson.put("pic7Flg", "1");
					resultJson.put("smallPic7Flg", "1");
				}else{
					resultJson.put("pic7Flg", "0");
					resultJson.put("smallPic7Flg", "0");
					JSONObject temp = new JSONObject();
					temp.put("uploadFlg", uploadFlg);
					temp.put("key", "7");
					temp.put("picStr", pic7);
					UploadPicTask task = new UploadPicTask();
					task.execute(temp.toString());
				}

				if(pic8.equals(""))
				{
					resultJson.put("pic8Flg", "1");
					resultJson.put("smallPic8Flg", "1");
				}else{
					resultJson.put("pic8Flg", "0");
					resultJson.put("smallPic8Flg", "0");
					JSONObject temp = new JSONObject();
					temp.put("uploadFlg", uploadFlg);
					temp.put("key", "8");
					temp.put("picStr", pic8);
					UploadPicTask task = new UploadPicTask();
					task.execute(temp.toString());
				}

				if(pic9.equals(""))
				{
					resultJson.put("pic9Flg", "1");
					resultJson.put("smallPic9Flg", "1");
				}else{
					resultJson.put("pic9Flg", "0");
					resultJson.put("smallPic9Flg", "0");
					JSONObject temp = new JSONObject();
					temp.put("uploadFlg", uploadFlg);
					temp.put("key", "9");
					temp.put("picStr", pic9);
					UploadPicTask task = new UploadPicTask();
					task.execute(temp.toString());
				}
				// All 18 path slots start empty. Slots with no picture stay empty in the final
				// event.
				try {
					picKeyJson.put("pic1Key", "");
					picKeyJson.put("pic2Key", "");
					picKeyJson.put("pic3Key", "");
					picKeyJson.put("pic4Key", "");
					picKeyJson.put("pic5Key", "");
					picKeyJson.put("pic6Key", "");
					picKeyJson.put("pic7Key", "");
					picKeyJson.put("pic8Key", "");
					picKeyJson.put("pic9Key", "");
					picKeyJson.put("smallPic1Key", "");
					picKeyJson.put("smallPic2Key", "");
					picKeyJson.put("smallPic3Key", "");
					picKeyJson.put("smallPic4Key", "");
					picKeyJson.put("smallPic5Key", "");
					picKeyJson.put("smallPic6Key", "");
					picKeyJson.put("smallPic7Key", "");
					picKeyJson.put("smallPic8Key", "");
					picKeyJson.put("smallPic9Key", "");

					// Both maps are stored under the same uploadFlg, which
					// tryUploadPYQPicResultToH5 looks up.
					AppConst.pyqJsonObject.put(uploadFlg, resultJson);
					AppConst.picKeyJson.put(uploadFlg, picKeyJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(uploadFlg.equals("UploadMomentsMoneBG"))
			{
				// Background: one key, bgPicKey, filled by a single Picture upload.
				JSONObject resultJson = new JSONObject();
				final String bgPic = jsonObject.getString("bgPic");
				if (!bgPic.equals("") && !bgPic.equals("")) {
					resultJson.put("bgPicKey", "");
					UploadMzoneBgTask task = new UploadMzoneBgTask();
					task.execute(jsonResult);
				}else{
					nativeAndroid.callExternalInterface("uploadMomentBgPicToAliFailed", "");
				}
				try {
					AppConst.pyqJsonObject.put(uploadFlg, resultJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 朋友圈短视频压缩处理
	 * @param in
	 * @param out
	 */
	private void pyqVideoCompress(String in,String out){
		// Asks for storage permission on Android 6.0 and later before running the encoder.
		GeneralUtils.checkForPermissionsMAndAbove(this, true);

		LoadJNI vk = new LoadJNI();
		Bitmap tempBitmap = getNetVideoBitmap(in);
		Uri uri = Uri.parse(in);

		// The output size is half the first frame: 1080x1920 gives "540x960". A null frame throws
		// here to the caller before the encoder runs.
		int videoHeight =  tempBitmap.getHeight();
		int videoWidth  =  tempBitmap.getWidth();
		String resolutionInfo = videoWidth/2 + "x" + videoHeight/2;   //压缩比例
		try {
			String workFolder = getApplicationContext().getFilesDir().getAbsolutePath();
			// Re-encodes to MPEG-4 video at 25 fps and 1800 kb/s, with 22050 Hz stereo audio at
			// 48000 b/s, into out, overwriting it (-y). The input is the path part of the URI
			// string.
			String[] complexCommand = {
					"ffmpeg", "-y", "-i", uri.getPath(),
					"-strict", "experimental",
					"-s", resolutionInfo,
					"-r", "25",
					"-vcodec", "mpeg4",
					"-b", "1800k",
					"-ab", "48000",
					"-ac", "2", "-ar", "22050", out
			};
			/************* FFmpeg processing *******************/
			vk.run(complexCommand, workFolder, getApplicationContext());
		} catch (Throwable e) {
		}
	}
	/**
	 * 停止上传
	 * @param jsonResult
	 */
	public void stopUploadProgress(final String jsonResult) {
		// Cancels the compress task if it is running and the current put if it is not finished,
		// then sets isPYQUploadCanceled. Later startUploadToAli calls return early, and put
		// callbacks stay silent. The argument is not read.
		try {
			//停止压缩处理
			if (compressVideoTask != null && !compressVideoTask.isCancelled() && (compressVideoTask.getStatus() == AsyncTask.Status.RUNNING )) {
				// 取消任务
				compressVideoTask.cancel(true);
				// Cancelling with true interrupts the worker; doInBackground checks isCancelled
				// before uploading.
				compressVideoTask = null;
			}

			//停止上传处理
			if(pyqTask != null && !pyqTask.isCanceled()  && !pyqTask.isCompleted())
			{
				// Only the put held in pyqTask is cancelled here.
				pyqTask.cancel();
				pyqTask = null;
			}
			// Set even when nothing was running, so a cancel before an upload starts still stops
			// it.
			isPYQUploadCanceled = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 接收到egret的上传朋友圈数据
	 * @param jsonObject
	 */
	public void startUploadToAli(JSONObject jsonObject)  {
		// Runs on a worker thread and blocks on HTTP calls: one to sign each request, one for the
		// bucket and object path. It then starts an async put. fileData must be a byte[] placed in
		// the JSON by the calling task.
		try {
			final String uploadFlg = jsonObject.getString("uploadFlg");
			final String type = jsonObject.getString("type");
			final String key = jsonObject.getString("key");
			// The byte array is stored directly in the JSONObject by the task and cast back here.
			final byte[] picArray = (byte[]) jsonObject.get("fileData");
			String uploadAddress = "";
			String bucketName = "";
			String mediaPath = "";
			// A cancelled upload stops here before any network call is made.
			if (isPYQUploadCanceled) {
				return;
			}
			// Only the video body starts the progress throttle; pictures do not report progress.
			if (uploadFlg.equals("UploadMomentsVideo") && type.equals("Video")) {
				isPYQPause = false;
				pyqTimeRunable.run();
			}
			// Each signing request posts the content to sign with the stored credentials to the
			// server, which returns signStr. Any failure returns an empty signature.
			OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
				@Override
				public String signContent(String content) {
					JSONObject json = new JSONObject();
					String hmac = "";
					try {
						json.put("content", content);
						json.put("userName", AppConst.UserName);
						json.put("password", AppConst.Password);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					HttpUtils httpUtils = new HttpUtils();
					try {
						// The random v parameter gives each request a different URL.
						String result = httpUtils.post(serverUrl + "/web/Killer/GetOSSSign.do" + "?v=" + Math.random(),json.toString());
						JSONObject jsonObject = new JSONObject(result);
						hmac = jsonObject.getString("signStr");
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 签名由服务器端计算
					return hmac;
				}
			};
			// Settings for each client: 150 s connect and socket timeouts, up to 5 parallel
			// requests and 2 retries. A new client is built for every file.
			ClientConfiguration conf = new ClientConfiguration();
			conf.setConnectionTimeout(150 * 1000); // 连接超时
			conf.setSocketTimeout(150 * 1000); // socket超时
			conf.setMaxConcurrentRequest(5); // 最大并发请求数
			conf.setMaxErrorRetry(2); // 失败后最大重试次数
			OSS oss = new OSSClient(getApplicationContext(), "https://oss-ap-southeast-1.aliyuncs.com/", credentialProvider, conf);
			// The info endpoint depends on uploadFlg. Pictures also send their slot key, and the
			// background sends only credentials.
			JSONObject tempJson = new JSONObject();
			try {
				if (uploadFlg.equals("UploadMomentsVideo")) {
					tempJson.put("userName", AppConst.UserName);
					tempJson.put("password", AppConst.Password);
					tempJson.put("type", type);
					uploadAddress = serverUrl + "/web/Killer/GetTieZiVideoInfo.do" + "?v=" + Math.random();
				} else if (uploadFlg.equals("UploadMomentsPic")) {
					tempJson.put("userName", AppConst.UserName);
					tempJson.put("password", AppConst.Password);
					tempJson.put("type", type);
					tempJson.put("key", key);
					uploadAddress = serverUrl + "/web/Killer/GetTieZiPicInfo.do" + "?v=" + Math.random();
				} else if (uploadFlg.equals("UploadMomentsMoneBG")) {
					tempJson.put("userName", AppConst.UserName);
					tempJson.put("password", AppConst.Password);
					uploadAddress = serverUrl + "/web/Killer/GetMzoneBgInfo.do" + "?v=" + Math.random();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any failure leaves bucketName and mediaPath "". The put below is still built with
			// them.
			try {
				HttpUtils httpUtils = new HttpUtils();
				String result = httpUtils.post(uploadAddress, tempJson.toString());

				JSONObject responseObj = new JSONObject(result);
				bucketName = responseObj.getString("bucketName");
				mediaPath = responseObj.getString("mediaPath");

			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			// The object key comes from the server, and onSuccess reads it back through
			// getObjectKey.
			PutObjectRequest put = new PutObjectRequest(bucketName, mediaPath, picArray);
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentType(getPYQType(type));
			metadata.setContentLength(picArray.length);
			put.setMetadata(metadata);
			// Each callback reads uploadFlg, type and key from the request's callback vars.
			final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
				@Override
				public void onSuccess(PutObjectRequest request, PutObjectResult result) {
					// Any finished part stops the progress throttle, since only the video part
					// started it.
					AppConst.sendPYQProcessFlg = false;
					isPYQPause = true;
					String uploadFlg = request.getCallbackVars().get("uploadFlg");
					String type = request.getCallbackVars().get("type");
					String key = request.getCallbackVars().get("key");
					String mediaPath = request.getObjectKey();
					// A cancelled upload does not report its completion.
					if (!isPYQUploadCanceled) {
						JSONObject tempJson = new JSONObject();
						try {
							tempJson.put("uploadFlg", uploadFlg);
							tempJson.put("type", type);
							tempJson.put("key", key);
							tempJson.put("mediaPath", mediaPath);
							uploadPYQFileToAliComplete(tempJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				@Override
				public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
					// Video and picture failures share one event, and the background has its own.
					String uploadFlg = request.getCallbackVars().get("uploadFlg");
					if (!isPYQUploadCanceled) {
						if (uploadFlg.equals("UploadMomentsVideo")) {
							nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed", "");
						} else if (uploadFlg.equals("UploadMomentsPic")) {
							nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed", "");
						} else if (uploadFlg.equals("UploadMomentsMoneBG")) {
							nativeAndroid.callExternalInterface("uploadMomentBgPicToAliFailed", "");
						}
					}
					if (clientExcepion != null) {
						// 本地异常如网络异常等
						clientExcepion.printStackTrace();
					}
					if (serviceException != null) {
						// 服务异常
						Log.e("ErrorCode", serviceException.getErrorCode());
						Log.e("RequestId", serviceException.getRequestId());
						Log.e("HostId", serviceException.getHostId());
						Log.e("RawMessage", serviceException.getRawMessage());
					}
				}
			};
			// 设置uploadFlg,type和key的值
			put.setCallbackVars(
					new HashMap<String, String>() {{
						// Callback vars carry the identifiers into the callbacks, which run later
						// on the library's threads.
						put("uploadFlg", uploadFlg);
						put("type", type);
						put("key", key);
					}}
			);

			// 异步上传时可以设置进度回调
			put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
				@Override
				public void onProgress(PutObjectRequest request, long currentSize,
									   long totalSize) {
					// Progress goes out only for the video part and only while the 500 ms flag is
					// up, so at most about two events a second.
					if (AppConst.sendPYQProcessFlg) {
						AppConst.sendPYQProcessFlg = false;
						String uploadFlg = request.getCallbackVars().get("uploadFlg");
						String type = request.getCallbackVars().get("type");
						if (uploadFlg.equals("UploadMomentsVideo") && type.equals("Video")) {
							JSONObject json = new JSONObject();
							try {
								json.put("currentSize", currentSize);
								json.put("totalSize", totalSize);
								nativeAndroid.callExternalInterface("uploadVideoProgress", json.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

			// pyqTask holds the latest put; each call overwrites it.
			pyqTask = oss.asyncPutObject(put, callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public void uploadPYQFileToAliComplete(JSONObject obj){
        // Merges one finished part into AppConst.pyqJsonObject and reports once that item is
        // complete. The video needs video, picture and small picture paths; pictures are handled
        // per slot; the background needs only its own path.
        try {
            String uploadFlg = obj.getString("uploadFlg");
            String type = obj.getString("type");
            String key = obj.getString("key");
            String mediaPath = obj.getString("mediaPath");
            // The first of the three video parts to find all keys filled sends
            // uploadMomentVideoToAliSuccess with the whole object.
            if(uploadFlg.equals("UploadMomentsVideo")){
                if(type.equals("Video")){
                    // optJSONObject returns null when nothing is stored under uploadFlg, which
                    // reports a failure.
                    JSONObject jsonObject = AppConst.pyqJsonObject.optJSONObject(uploadFlg);
                    if(jsonObject != null){
                        jsonObject.put("videoKey",mediaPath);
                        if(!"".equals(jsonObject.getString("videoKey")) &&
                                !"".equals(jsonObject.getString("videoPicKey")) &&
                                !"".equals(jsonObject.getString("smallVideoPicKey"))){
                            nativeAndroid.callExternalInterface("uploadMomentVideoToAliSuccess",
                                    jsonObject.toString());
                        }
                    }else {
                        nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed",
                                "");
                    }
                }else if(type.equals("Picture")){
                    JSONObject jsonObject = AppConst.pyqJsonObject.optJSONObject(uploadFlg);
                    if(jsonObject != null){
                        jsonObject.put("videoPicKey",mediaPath);
                        if(!"".equals(jsonObject.getString("videoKey")) &&
                                !"".equals(jsonObject.getString("videoPicKey")) &&
                                !"".equals(jsonObject.getString("smallVideoPicKey"))){
                            nativeAndroid.callExternalInterface("uploadMomentVideoToAliSuccess",
                                    jsonObject.toString());
                        }
                    }else {
                        nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed",
                                "");
                    }
                }else if(type.equals("SmallPicture")){
                    JSONObject jsonObject = AppConst.pyqJsonObject.optJSONObject(uploadFlg);
                    if(jsonObject != null){
                        jsonObject.put("smallVideoPicKey",mediaPath);
                        if(!"".equals(jsonObject.getString("videoKey")) &&
                                !"".equals(jsonObject.getString("videoPicKey")) &&
                                !"".equals(jsonObject.getString("smallVideoPicKey"))){
                            nativeAndroid.callExternalInterface("uploadMomentVideoToAliSuccess",
                                    jsonObject.toString());
                        }
                    }else {
                        nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed",
                                "");
                    }
                }
            }else if(uploadFlg.equals("UploadMomentsPic")){
                // Slot key "1" to "9" and part type choose which flag and path are filled.
                if(key.equals("1")){
                    if(type.equals("Picture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"pic1Flg","pic1Key",mediaPath);
                    }else if(type.equals("SmallPicture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"smallPic1Flg","smallPic1Key",mediaPath);
                    }
                }else if(key.equals("2")){
                    if(type.equals("Picture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"pic2Flg","pic2Key",mediaPath);
                    }else if(type.equals("SmallPicture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"smallPic2Flg","smallPic2Key",mediaPath);
                    }
                }else if(key.equals("3")){
                    if(type.equals("Picture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"pic3Flg","pic3Key",mediaPath);
                    }else if(type.equals("SmallPicture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"smallPic3Flg","smallPic3Key",mediaPath);
                    }
                }else if(key.equals("4")){
                    if(type.equals("Picture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"pic4Flg","pic4Key",mediaPath);
                    }else if(type.equals("SmallPicture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"smallPic4Flg","smallPic4Key",mediaPath);
                    }
                }else if(key.equals("5")){
                    if(type.equals("Picture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"pic5Flg","pic5Key",mediaPath);
                    }else if(type.equals("SmallPicture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"smallPic5Flg","smallPic5Key",mediaPath);
                    }
                }else if(key.equals("6")){
                    if(type.equals("Picture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"pic6Flg","pic6Key",mediaPath);
                    }else if(type.equals("SmallPicture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"smallPic6Flg","smallPic6Key",mediaPath);
                    }
                }else if(key.equals("7")){
                    if(type.equals("Picture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"pic7Flg","pic7Key",mediaPath);
                    }else if(type.equals("SmallPicture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"smallPic7Flg","smallPic7Key",mediaPath);
                    }
                }else if(key.equals("8")){
                    if(type.equals("Picture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"pic8Flg","pic8Key",mediaPath);
                    }else if(type.equals("SmallPicture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"smallPic8Flg","smallPic8Key",mediaPath);
                    }
                }else if(key.equals("9")){
                    if(type.equals("Picture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"pic9Flg","pic9Key",mediaPath);
                    }else if(type.equals("SmallPicture")){
                        tryUploadPYQPicResultToH5(uploadFlg,"smallPic9Flg","smallPic9Key",mediaPath);
                    }
                }
            }else if(uploadFlg.equals("UploadMomentsMoneBG")){
                if(type.equals("Picture")){
                    JSONObject jsonObject = AppConst.pyqJsonObject.optJSONObject(uploadFlg);
                    if(jsonObject != null){
                        jsonObject.put("bgPicKey",mediaPath);
                        // The background succeeds as soon as its path is set.
                        if(!"".equals(jsonObject.getString("bgPicKey"))){
                            nativeAndroid.callExternalInterface("uploadMomentBgPicToAliSuccess",
                                    jsonObject.toString());
                        }
                    }else {
                        nativeAndroid.callExternalInterface("uploadMomentBgPicToAliFailed",
                                "");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void tryUploadPYQPicResultToH5(String uploadFlg,String flgName,String picKeyName,String mediaPath){
        // Marks one picture part as done, stores its object path and sends
        // uploadMomentPicToAliSuccess with all paths once all 18 flags read "1".
        try {
            // getJSONObject throws JSONException for a missing entry rather than returning null,
            // and the catch only prints it.
            JSONObject jsonObject = AppConst.pyqJsonObject.getJSONObject(uploadFlg);
            JSONObject jsonObjectTwo = AppConst.picKeyJson.getJSONObject(uploadFlg);
            if(jsonObject != null){
                jsonObject.put(flgName,"1");
                jsonObjectTwo.put(picKeyName,mediaPath);
                String pic1Flg = jsonObject.getString("pic1Flg");
                String smallPic1Flg = jsonObject.getString("smallPic1Flg");
                String pic2Flg = jsonObject.getString("pic2Flg");
                String smallPic2Flg = jsonObject.getString("smallPic2Flg");
                String pic3Flg = jsonObject.getString("pic3Flg");
                String smallPic3Flg = jsonObject.getString("smallPic3Flg");
                String pic4Flg = jsonObject.getString("pic4Flg");
                String smallPic4Flg = jsonObject.getString("smallPic4Flg");
                String pic5Flg = jsonObject.getString("pic5Flg");
                String smallPic5Flg = jsonObject.getString("smallPic5Flg");
                String pic6Flg = jsonObject.getString("pic6Flg");
                String smallPic6Flg = jsonObject.getString("smallPic6Flg");
                String pic7Flg = jsonObject.getString("pic7Flg");
                String smallPic7Flg = jsonObject.getString("smallPic7Flg");
                String pic8Flg = jsonObject.getString("pic8Flg");
                String smallPic8Flg = jsonObject.getString("smallPic8Flg");
                String pic9Flg = jsonObject.getString("pic9Flg");
                String smallPic9Flg = jsonObject.getString("smallPic9Flg");

                // Empty slots were already set to "1" in uploadPYQFileToAli, so this waits only
                // for parts actually sent.
                if(pic1Flg.equals("1") &&
                        smallPic1Flg.equals("1") &&
                        pic2Flg.equals("1") &&
                        smallPic2Flg.equals("1") &&
                        pic3Flg.equals("1") &&
                        smallPic3Flg.equals("1") &&
                        pic4Flg.equals("1") &&
                        smallPic4Flg.equals("1") &&
                        pic5Flg.equals("1") &&
                        smallPic5Flg.equals("1") &&
                        pic6Flg.equals("1") &&
                        smallPic6Flg.equals("1") &&
                        pic7Flg.equals("1") &&
                        smallPic7Flg.equals("1") &&
                        pic8Flg.equals("1") &&
                        smallPic8Flg.equals("1") &&
                        pic9Flg.equals("1") &&
                        smallPic9Flg.equals("1")){


                    nativeAndroid.callExternalInterface("uploadMomentPicToAliSuccess",
                            jsonObjectTwo.toString());
                }
            }else {
                nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed",
                        "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public byte[] getSmallPicByteArray(String imageString, float ww, float hh){
        // Decodes the base64 picture, samples it down toward ww x hh through compressScale, and
        // returns the JPEG bytes at quality 80.
        Bitmap bitmap = base64ToBitmap(imageString);
        bitmap = compressScale(bitmap,ww,hh);
        return convertIconToByte(bitmap);
    }

    private void setCache(String key,String value,String cacheName){
        // Private SharedPreferences file cacheName. commit writes synchronously on the calling
        // thread, which can be a socket thread here.
        SharedPreferences sp = this.getSharedPreferences(cacheName,this.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getCache(String key,String cacheName){
        // A missing key reads as "".
        SharedPreferences sp = this.getSharedPreferences(cacheName,this.MODE_PRIVATE);
        return sp.getString(key, "");
    }


    private void deleteCache(String key,String cacheName){
        SharedPreferences sp = this.getSharedPreferences(cacheName, this.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    private void clearCache(String cacheName){
        // Removes every key in that preferences file.
        SharedPreferences sp = this.getSharedPreferences(cacheName, this.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * 开始录音,根据文件路径创建录音文件
     */
    private void startRecording(){
        // The file goes in today's cache folder from getSystemTimeString, named by milliseconds
        // with .mp3.
        File recordDir = new File(getSystemTimeString());
        recordFile = new File(recordDir, System.currentTimeMillis() + ".mp3");
        recorder = new MP3Recorder(8000);
        recorder.setFile(recordFile);
        recorder.start();
    }

    /**
     * 文件内容转换成base64字符串
     */
    public static String fileToBase64(File file){
        // Reads the file in one call sized by available() and returns NO_WRAP base64, or null when
        // opening or reading fails.
        String base64 = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // For a local file available() gives the remaining length, so one array covers the
            // file.
            byte[] bytes = new byte[in.available()];
            int length = in.read(bytes);
            base64 = Base64.encodeToString(bytes,0,length, Base64.NO_WRAP);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(in!= null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return base64;
    }

    /**
     * 文件转换成字节数组
     */
    public static byte[] fileToByte(File file){
        // Returns the whole file as bytes, or null when it cannot be opened or read.
        byte[] buffer = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            buffer = new byte[in.available()];
            in.read(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    /**
     * 将base64的数据转换成文件保存起来
     */
    public static File base64ToFile(String base64){
        // Writes the decoded bytes to rootPath as <millis>.mp3 and returns the File. It creates
        // rootPath if needed, but not missing parent folders.
        File file = null;
        FileOutputStream fos = null;
        try {
            File rootDir = new File(AppConst.rootPath);
            if (!rootDir.exists()){
                rootDir.mkdir();
            }
            // The File object is returned even if writing later fails.
            file = new File(rootDir, System.currentTimeMillis() + ".mp3");

            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            byte[] buffer = new byte[1024];
            fos = new FileOutputStream(file);
            int byteCount = 0;
            while ((byteCount = bais.read(buffer)) !=-1) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The caller gets a File whether or not the write succeeded.
        return file;

    }

    /**
     * 结束录音
     */
    private void stopRecording() {
        // The outcome is reported through recordComplete, which reads recordStopType.
        recorder.stop();
    }

    /**
     * 录音完成后将录音文件加入上传队列并通知H5
     */
    public void recordComplete(boolean longEnough,String key) {
        // Reports one of recordComplete, recordTooShort, recordCancel or recordError with key.
        // Only a complete, long enough recording is queued for upload; every other outcome with a
        // file deletes it.
        if(recordFile != null){
            if(recordStopType.equals("complete")){
                // longEnough false is reported as too short even when the stop type is "complete".
                if(longEnough){
                    try {
                        // Duration in milliseconds estimated from bitrate and file size; see
                        // getVideoTimeByBitRate.
                        String timeStr = getVideoTimeByBitRate(recordFile.getAbsolutePath());
                        JSONObject json = new JSONObject();
                        json.put("path",recordFile.getAbsolutePath());
                        json.put("time",timeStr);
                        json.put("key",key);
                        json.put("type","Audio");
                        json.put("fuid", AppConst.fuid);
                        // The recording joins the upload queue as type Audio with path, time, key
                        // and fuid. The completion event later uses key plus "_" plus time.
                        addToUploadingArray(json);
                        callEgretExternalInterface("recordComplete",key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    callEgretExternalInterface("recordTooShort",key);
                    if(recordFile.exists()){
                        recordFile.delete();
                    }
                }
            }else if(recordStopType.equals("cancel")){
                callEgretExternalInterface("recordCancel",key);
                if(recordFile.exists()){
                    recordFile.delete();
                }
            }else if(recordStopType.equals("short")){
                callEgretExternalInterface("recordTooShort",key);
                if(recordFile.exists()){
                    recordFile.delete();
                }
            }else {
                callEgretExternalInterface("recordError",key);
                if(recordFile.exists()){
                    recordFile.delete();
                }
            }
        }else {
            // No file means startRecording never ran, so there is nothing to delete.
            callEgretExternalInterface("recordError",key);
        }
    }

    private void dealJson(String json){
        // Collects every value of the object as a string in the object's key order. The first
        // value is queued alone, then the rest from last to second.
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<?> sIterator = jsonObject.keys();
            List<String> mList = new ArrayList<>();
            while (sIterator.hasNext()){
                mList.add(jsonObject.getString(sIterator.next().toString()));
            }
            // addToCacheArray inserts at the front, so adding c then b for [a,b,c] queues b before
            // c. a is added first and starts at once if the channel is idle.
            if(mList.size()>0){
                addToCacheArray(mList.get(0));
                for(int i=mList.size()-1; i>0; i--){
                    addToCacheArray(mList.get(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addToCacheArray(String str){
        // A Picture removes at most one queued entry with the same key before being re-added.
        // Other types may be queued twice.
        try {
            JSONObject json = new JSONObject(str);
            String key = json.getString("key");
            String type = json.getString("type");
            // An item that fails to parse skips the duplicate check but is still queued below.
            if(type.equals("Picture")){
                for(int i = 0; i < AppConst.MediaCacheList.size(); i++){
                    JSONObject json1 = new JSONObject(String.valueOf(AppConst.MediaCacheList.get(i)));
                    String key1 = json1.getString("key");
                    if(key1.equals(key)){
                        AppConst.MediaCacheList.remove(i);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The newest request goes to the front, so it is served next, then the queue is tried.
        AppConst.MediaCacheList.add(0, str);
        tryToCacheMedia();
    }

    private void tryToCacheMedia(){
        // Starts the front item only when the MINA session is connected, no download is in flight
        // and a download sync key exists.
        try {
            // mSession is null before the first connect; calling isConnected on it throws and the
            // catch prints it.
            if(mSession.isConnected()){
                if(!AppConst.isCacheFlg){
                    // The sync key is "" until the server answers. That answer calls back into
                    // this method.
                    if(AppConst.MediaCacheList.size()>0 && !OSSConst.downloadSyncKey.equals("")){
                        String mediaStr = (String) AppConst.MediaCacheList.get(0);
                        AppConst.MediaCacheList.remove(0);
                        cacheMedia(mediaStr);
                    }
                }
            }else {
                // A session that is not connected triggers a reconnect. Once connected and given a
                // sync key, the queue is tried again.
                connectMinaSocket();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cacheMedia(String mediaStr){
        // Looks url up in the media cache. If it is not cached or the file is gone, it marks a
        // download in flight and asks the server for it with the extension for its type. A cached
        // item is answered at once.
        try {
            JSONObject j = null;
            String url = "";
            String type = "";
            try {
                j = new JSONObject(mediaStr);
                url = j.getString("url");
                type = j.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The cache maps a media url to its local path.
            String mediaName = getCache(url, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
            if(mediaName.equals("") || mediaName == null || !fileIsExists(mediaName)){
                // isCacheFlg blocks tryToCacheMedia until the server's reply clears it.
                AppConst.isCacheFlg = true;
                downloadingMediaStr = mediaStr;
                if(type.equals("Audio")){
                    getFileFromOSS(url, "mp3", mediaStr);
                }else if(type.equals("Picture")){
                    getFileFromOSS(url, "jpg", mediaStr);
                }else if(type.equals("VideoPicture")){
                    getFileFromOSS(url, "jpg", mediaStr);
                }else if(type.equals("Video")){
                    getFileFromOSS(url, "mp4", mediaStr);
                }else{
                    // Nothing to download for another type: the next item is started instead.
                    AppConst.isCacheFlg = false;
                    downloadingMediaStr = "";
                    tryToCacheMedia();
                }
            }else {
                // For a cached item the next one starts before this reply is sent, so a run of
                // cached items is worked through recursively.
                AppConst.isCacheFlg = false;
                tryToCacheMedia();
                if(type.equals("Audio")){
                    callEgretExternalInterface("CacheAudioComplete",mediaStr);
                }else if(type.equals("Picture")){
                    // A cached picture is re-encoded as JPEG base64 and sent on GetPicComplete_
                    // plus the item's hashCode. A file that fails to decode sends nothing.
                    Bitmap bitmap = pathToBitmap(mediaName);
                    if(bitmap != null){
                        String base64 = convertIconToString(bitmap);
                        try {
                            j.put("base64", base64);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            callEgretExternalInterface("GetPicComplete_"+j.getString("hashCode"), j.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else if(type.equals("VideoPicture")){

                }else if(type.equals("Video")){

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void releaseCacheMediaPlayer() {
        cacheMediaPlayer.release();
        cacheMediaPlayer = null;
    }

    private void playRecording(String json){
        // JSON with url and key. The url is looked up in the cache, and only a cached file plays.
        try {
            JSONObject jsonObject = new JSONObject(json);
            String path = jsonObject.getString("url");
            String key = jsonObject.getString("key");
            playNetRecord(path,key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void pauseplayer() {
        // Toggles between paused and playing. In both cases proximity handling stops and the
        // screen-off lock is released.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        // After resuming through this toggle the sensor is not registered again.
        unregisterAudioPlayListener();
    }

    //stop the current playback, then play the given recording or report StopSuccess to js
    private void stopplayer(String nextRecording){
        // A paused player is not stopped or released here; playNetRecord releases it when the next
        // message starts.
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            releaseMediaPlayer();
            unregisterAudioPlayListener();
        }
        // A non-empty argument plays that recording next. An empty one sends StopSuccess.
        if(nextRecording != null && !nextRecording.equals("")) {
            playRecording(nextRecording);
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
        // Plays from the cache when both the video and its picture are stored and their files
        // exist. Otherwise it tells the game the video is downloading and queues both for the MINA
        // download.
        try {
            String urlPath = "";
            String urlPicture = "";
            String key = "";
            String fuid = "";
            String itemRendererKey = "";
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

            // Both cache lookups use the server url as key, as written by the download handlers.
            String cacheVideoUrl = getCache(urlPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
            String cachePictureUrl = getCache(urlPicture, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);

            // Both files must exist on disk. A stale cache entry goes back to downloading.
            if(cacheVideoUrl != null && !cacheVideoUrl.equals("") && cachePictureUrl != null && !cachePictureUrl.equals("") && fileIsExists(cacheVideoUrl) && fileIsExists(cachePictureUrl)) {
                AppConst.videoUrl = cacheVideoUrl;
                AppConst.videoReviewPicUrl = cachePictureUrl;
                this.callEgretExternalInterface("videoStartToPlay", jsonstring);

                Intent intent = new Intent();
                intent.setClass(this, NetVideoPlayActivity.class);
                startActivity(intent);
            }else {
                // The game receives its own JSON back so it can mark the item.
                this.callEgretExternalInterface("setVideoDownloading", jsonstring);

                // Starts the 1 s progress throttle that the video download's partial packets read.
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

                    // The picture is inserted in front of the video, so it downloads first. The
                    // video then completes and announces both.
                    AppConst.MediaCacheList.add(0, jo.toString());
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
        // Returns the retriever's default frame, or null when the source cannot be read.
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
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); } // API 29+ declares IOException
        }
        return bitmap;
    }

    public void openReviewActivity(String filePath) {
        // Static fields tell VideoPlayActivity what to show.
        AppConst.videoUrl = filePath;
        AppConst.videoFile = new File(filePath);
        Intent intent = new Intent();
        intent.setClass(this, VideoPlayActivity.class);
        startActivity(intent);
    }

    private void registerAudioPlayListener() {
        // The sensor is used only without a headset, at the fastest rate while a voice message
        // plays.
        if (_sensorManager != null && !headsetOnFlg) {
            _sensorManager.registerListener(sensorEventListener, mProximiny, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    private void unregisterAudioPlayListener() {
        // Releases the screen-off lock, which is not reference counted so one release clears it,
        // then stops sensor updates. Failures report MediaPlayerError.
        if (_sensorManager != null) {
            try {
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
        // The sensor manager and proximity sensor are looked up once here and reused by register
        // and unregister.
        _sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        headsetReceiver = new HeadsetReceiver();
        registerHeadsetPlugReceiver();
        localPowerManager = ((PowerManager)getSystemService(Context.POWER_SERVICE));
        // Holding a proximity screen-off lock turns the screen off while the sensor reads near.
        localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "");
        // Not reference counted, so several acquires are undone by one release.
        localWakeLock.setReferenceCounted(false);
        //Default speaker
        audioManager.setSpeakerphoneOn(true);
        // Created here but registered only during playback by registerAudioPlayListener.
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float distance;
                float[] values = event.values;

                if (values != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    try {
                        distance = values[0];
                        // A reading of exactly 0 counts as near: switch to the earpiece, send
                        // CloseToMobile and take the screen-off lock. Any other reading counts as
                        // far.
                        if (distance == 0.0) {
                            changeSpeakerFlg = false;
                            setSpeakerphoneOn(false);
                            callEgretExternalInterface("CloseToMobile", "");
                            // Acquiring an already held lock is skipped.
                            if(localWakeLock.isHeld()){
                                // Screen Off
                            }else{
                                localWakeLock.acquire();
                            }
                        } else {
                            // The first far reading after startup only takes the lock. Later far
                            // readings switch to the speaker.
                            if(isFirstSetSpeaker) {
                                isFirstSetSpeaker = false;
                                localWakeLock.acquire();
                            }else{
                                // Away from the ear the speaker comes back on.
                                setSpeakerphoneOn(true);
                                // ChangeToSpeaker goes out once per near-to-far change during
                                // playback. After playback has finished, a far reading removes the
                                // listener instead.
                                if(!changeSpeakerFlg && !completeFlg){
                                    changeSpeakerFlg = true;
                                    callEgretExternalInterface("ChangeToSpeaker", "");
                                }
                                if(completeFlg){
                                    unregisterAudioPlayListener();
                                }
                                callEgretExternalInterface("AwaryFromMobile", "");
                                if(localWakeLock.isHeld()){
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

    private synchronized void setSpeakerphoneOn(boolean speakerOn) {
        // speakerOn true: without a headset, normal mode with the speaker on; with a headset, the
        // speaker is off and communication mode is used unless a Bluetooth headset is connected.
        // speakerOn false: speaker off, communication mode unless Bluetooth, and without a headset
        // the voice-call volume is raised.
        try {
            if (speakerOn) {
                if(!headsetOnFlg){
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                }else{
                    // The mode changes only when the Bluetooth headset profile reads disconnected.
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
                // Communication mode routes audio to the earpiece, or MODE_IN_CALL before Android
                // 3.0.
                if (adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_DISCONNECTED){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }else{
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                    }
                }
                audioManager.setSpeakerphoneOn(false);
                // A wired headset leaves the voice-call volume as it is.
                if(!headsetOnFlg){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // The voice-call stream is set to the music stream's maximum index, whose
                        // range may differ from its own.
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
        // Plays only a cached recording: without a cached path, nothing plays and nothing is sent.
        // Any older player is stopped and released first.
        if(urlPath != null && !urlPath.equals("")) {
            try {
                // The previous message is stopped before the new one starts.
                if(mediaPlayer != null) {
                    mediaPlayer.stop();
                    releaseMediaPlayer();
                }
                // Set true so no ChangeToSpeaker is sent until a near reading clears it.
                changeSpeakerFlg = true;
                // The url maps to a local file only once the download channel has cached it.
                String path = getCache(urlPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
                if(!path.equals("") && path != null){
                    // The latest requested key. An older prepare that finishes later is ignored by
                    // the check below.
                    AppConst.playingAudioKey = returnKey;
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Only the newest request starts playing. It sends MediaPlayerBegin
                            // with the key and duration in whole seconds, starts, and listens to
                            // the sensor.
                            if(AppConst.playingAudioKey.equals(returnKey)){
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("key", returnKey);
                                    // Duration from milliseconds by integer division: 4700 ms
                                    // gives "4".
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
                // Errors report MediaPlayerError and release the player. Returning false lets the
                // completion listener also run.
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
                        // With the loudspeaker on, the sensor is removed now; otherwise
                        // completeFlg lets the next far reading remove it.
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

    private void releaseMediaPlayer() {
        // Releases and clears the shared static player.
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private HttpProxyCacheServer getProxy() {
        return App.getProxy(this.getApplicationContext());
    }

    private void continuePlayNetAudio() {
        // Resumes the current message with sensor and headset listening registered again.
        if(mediaPlayer!=null){
            registerAudioPlayListener();
            registerHeadsetPlugReceiver();
            mediaPlayer.start();
        }
    }

    private void registerHeadsetPlugReceiver() {
        // Listens only for wired headset plug events.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
    }

    private void unregisterHeadsetPlugReceiver() {
        // Unregisters the receiver that registerHeadsetPlugReceiver added.
        unregisterReceiver(headsetReceiver);
    }

    public void raiseVolume(Context con) {
        setVolume(con, true);
    }

    public void lowerVolume(Context con) {
        setVolume(con, false);
    }

    private void setVolume(Context con, boolean isRaise) {

        // Moves the music stream by one step and shows the system volume UI. A step below 0 or
        // above the stream maximum is ignored.
        if (audioManager != null) {

            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // With max 15 and now 15, raising gives 16, which is out of range, so nothing changes.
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
        // Records to rootPath as werewolf_<millis>.mp4. The result arrives as TAKE_ORIGINAL_VIDEO,
        // which reads the URI from the returned intent.
        String mFilePath =AppConst.rootPath+"werewolf_"+System.currentTimeMillis()+".mp4";
        Uri outputFileUri = Uri.fromFile(new File(mFilePath));
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Duration limit in seconds: recording stops at 5 s.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,5);
        startActivityForResult(intent, TAKE_ORIGINAL_VIDEO);
    }

    /****get image or video form picker****/
    private void openToSelectPicAndVideo(){
        // Mode 101 allows pictures and videos: up to 9 items, each at most 20971520 bytes (20 ×
        // 1024 × 1024).
        Intent toMediaPicker= new Intent(this, PickerActivity.class);
        toMediaPicker.putExtra("select_mode", 101);
        long maxSize=20971520;
        toMediaPicker.putExtra("max_select_size", maxSize);
        toMediaPicker.putExtra("max_select_count", 9);
        startActivityForResult(toMediaPicker, SELECT_ORIGINAL_PIC_VIDEO);
    }

    private void videoCompress(String videoUrl,String putPath,String compressFlg,String timeKey,String fuid,String dealKey){
        // isCompressFlg stays set for the whole run. Success and failure both clear it and pull
        // the next queued item.
        AppConst.isCompressFlg=true;
        //get width and height
        Bitmap bitmap =getNetVideoBitmap(videoUrl);
        Uri uri = Uri.parse(videoUrl);
        long vh = bitmap.getHeight();
        long vw = bitmap.getWidth();
        // Target size is half the first frame: a 1280x720 frame gives "640x360". A null frame
        // makes this throw before compression starts, and CompressQueueTask then moves on.
        vh=vh/2;
        vw=vw/2;
        String resolution =vw+"x"+vh;
        // The compressor writes to putPath at the half-size resolution and calls back with
        // progress, success or failure.
        VideoCompressor.compress(MainActivity.this, videoUrl, new VideoCompressListener() {
            @Override
            public void onSuccess(String message,String h,long v) {
                // message is used as the compressed file's path.
                compressComplete(videoUrl,message,compressFlg,timeKey);
                AppConst.isCompressFlg=false;
                tryToCompress();
            }

            @Override
            public void onFail(String message) {
                // A failed compression is reported as an upload failure of the Video under
                // dealKey.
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
                // Progress goes out as current out of a fixed 200.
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
    private void compressComplete(String srcPath,String compressedPath,String compressFlg,String timeKey){
        // Reads the compressed file, and for camera videos deletes the original and registers the
        // compressed copy. It then queues the upload under the key GetVideoPicAsyncTask stored the
        // metadata under.
        try {
            File file=new File(compressedPath);
            byte[] bytes=null;
            if(null!=file&&file.exists()){
                bytes=fileToByte(file);
            }
            // Only camera videos delete the original. Picked videos keep theirs and upload the
            // compressed copy.
            if(compressFlg.equals("deleteOriginalVideo")){
                deleteLocalFile(srcPath);
                AppConst.videoUrl=compressedPath;
                updateToShowVideo(bytes.length);
            }
            // Example: "/sdcard/DCIM/a.mp4" plus name "1700" hashes "sdcardDCIMamp41700". This is
            // the same input GetVideoPicAsyncTask used, so the keys match.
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
            jsonObject.put("path", compressedPath);
            jsonObject.put("key", dealKey);
            jsonObject.put("type", "Video");
            jsonObject.put("fuid", fuid);
            jsonObject.put("compressFlg", compressFlg);

            // A key here means one of the video's pictures already failed. The record is removed
            // and the video is not queued.
            if(OSSConst.videoErrorObj != null) {
                if(OSSConst.videoErrorObj.has(dealKey)) {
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
        // Compression starts only once every first-frame task has finished and the pending count
        // is zero.
        AppConst.compressJsonArray.put(jsonObject);
        if(AppConst.Video_Compress_Count==0){
            tryToCompress();
        }
    }
    private void tryToCompress(){
        // Takes the head of the queue only when no compression is running.
        if(AppConst.compressJsonArray.length()!=0){
            if(!AppConst.isCompressFlg) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = AppConst.compressJsonArray.getJSONObject(0);
                    try {
                        //实现删除JSONArray中指定下标的元素
                        Field values = JSONArray.class.getDeclaredField("values");
                        values.setAccessible(true);
                        ((List) values.get(AppConst.compressJsonArray)).remove(0);
                    } catch (Exception e) {
                    }
                    // Runs on the thread pool. The four values are path, source flag, name and
                    // compress flag, in CompressQueueTask's order.
                    new CompressQueueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject.getString("path"), jsonObject.getString("typeFlg"), jsonObject.getString("dealKey"), jsonObject.getString("compressFlg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将视频信息存入媒体库
     * @param videoSize    size of the video file in bytes
     */
    private void updateToShowVideo(int videoSize) {

        // Adds a MediaStore row for the compressed video at AppConst.videoUrl.
        String videoPath = AppConst.videoUrl;
        // The title is the file name: "/sdcard/v/a.mp4" gives "a.mp4".
        String title = videoPath.substring(videoPath.lastIndexOf('/') + 1, videoPath.length());


        // 要在数据中添加一条新的数据，首先创建一个ContentValues对象
        ContentValues v = new ContentValues();
        // 此处是利用MediaStore的静态变量将视频的地址保存到当中去。
        v.put(MediaStore.Video.Media.DATA, videoPath);
        // 此处是利用MediaStore的静态变量将视频的标题保存到当中去。
        v.put(MediaStore.Video.Media.TITLE, title);
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        v.put(MediaStore.Video.VideoColumns.SIZE, videoSize);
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
        // Size via available(), which for a local file gives its length within int range. A
        // missing file is created empty and reported as 0.
        File file = new File(path);
        long size = 0L;
        if(file.exists()){
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            // Files larger than Integer.MAX_VALUE bytes report that maximum.
            size = fis.available();
            fis.close();
        }else{
            // Creating the file means a later existence check on this path succeeds.
            file.createNewFile();
        }
        return size;
    }

    /*
    获取视频的的时长
     */
    public String getNetVideoTime(String videoUrl) {
        // Duration in milliseconds as a string, or "" when the source cannot be read.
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
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); } // API 29+ declares IOException
        }
        return duration;
    }
    //使用MediaMetadataRetriever.METADATA_KEY_BITRATE 获取比特率，结合文件长度计算时长
    public String getVideoTimeByBitRate(String path){
        // Estimates the duration from size and bitrate. Any failure, such as a missing bitrate,
        // gives "0".
        long durationMills = 0;
        try{
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            String bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            mmr.release();
            long bt = Long.parseLong(bitrate);
            long fileSize = getFileSize(path);
            // Example: 480,000 bytes at 128,000 bit/s gives 1000 × (3,840,000 / 128,000) = 30000
            // ms. The integer division happens before multiplying, so results are whole seconds.
            durationMills = 1000* ((fileSize * 8)/bt);
        }catch (Exception e){
            e.printStackTrace();
        }
        return (new StringBuilder().append(durationMills)).toString();
    }

    private Uri pathToUri(String path){
        return Uri.fromFile(new File(path));
    }

    /*process cache file*/
    private String dealString(String stringData){
        // Removes '/' and '.': "/sdcard/v/a.mp4" gives "sdcardvamp4". Used as hash input for media
        // keys.
        String stringCache=stringData.replace("/","");
        stringCache=stringCache.replace(".","");
        return stringCache;
    }

    public void uploadFileToAli(JSONObject jsonObject) {
        // Uploads one chat media file straight to object storage. It blocks on the sign and
        // file-info calls, then starts an async put. On success the object's address is merged
        // into AppConst.jsonObject under key.
        try {
            String bucketName = "";
            String picUrl = "";
            // The server answers with the same key; until then a failure is reported under it.
            String key = jsonObject.getString("key");
            // byteAry must hold the file bytes as a byte[].
            byte[] putData = (byte[]) jsonObject.get("byteAry");
            final String type = jsonObject.getString("type");
            // Only videos start the 500 ms progress throttle.
            if(type.equals("Video")){
                isPause = false;
                timeRunable.run();
            }
            // Signing posts the content and credentials to the sign endpoint; a failure returns
            // "".
            OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {

                @Override
                public String signContent(String content) {
                    String strSign = "";
                    JSONObject json = new JSONObject();
                    try {
                        json.put("content", content);
                        json.put("userName", AppConst.UserName);
                        json.put("password", AppConst.Password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        try {
                            String sign = new HttpUtils().post(serverUrl + "/web/Killer/GetOSSSign.do", json.toString());
                            JSONObject jsonObject = new JSONObject(sign);
                            strSign = jsonObject.getString("signStr");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return strSign;
                }
            };
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(150 * 1000); // 连接超时
            conf.setSocketTimeout(150 * 1000); // socket超时
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            conf.setMaxErrorRetry(2); // 失败后最大重试次数
            OSS oss = new OSSClient(getApplicationContext(), "https://oss-ap-southeast-1.aliyuncs.com/", credentialProvider, conf);
            JSONObject json = new JSONObject();
            try {
                // The file-info endpoint knows the two video pictures as plain Picture and
                // SmallPicture.
                if (type.equals("VideoPicture")) {
                    json.put("type", "Picture");
                } else if (type.equals("SmallVideoPicture")) {
                    json.put("type", "SmallPicture");
                } else {
                    json.put("type", jsonObject.getString("type"));
                }
                json.put("key", jsonObject.getString("key"));
                json.put("userName", AppConst.UserName);
                json.put("password", AppConst.Password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // This is a blocking call on the caller's thread. On any failure picUrl and
                // bucketName stay empty, so the put is refused. bucketName has its own catch, so a
                // missing bucketName still keeps the key and path already read.
                String strFileInfo = new HttpUtils().post(serverUrl + "/web/Killer/GetOSSFileInfo.do", json.toString());
                JSONObject jsonObj = new JSONObject(strFileInfo);
                key = jsonObj.getString("key");
                picUrl = jsonObj.getString("mediaPath");
                try {
                    bucketName = jsonObj.getString("bucketName");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Empty bucket and path are used as-is when the info lookup failed.
            PutObjectRequest put = new PutObjectRequest(bucketName, picUrl, putData);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(getType(type));
            metadata.setContentLength(putData.length);
            put.setMetadata(metadata);
            String time = "";
            String fuid = "";
            // time and fuid travel in the callback vars only for audio. Other types find fuid in
            // AppConst.jsonObject.
            if (type.equals("Audio")) {
                time = jsonObject.getString("time");
                fuid = jsonObject.getString("fuid");
            }
            // Raised so the first progress callback reports at once.
            AppConst.sendProcessFlg = true;
            final String finalKey = key;
            final String finalBucketName = bucketName;
            final String finalTime = time;
            final String finalFuid = fuid;
            put.setCallbackVars(new HashMap<String, String>() {{
                put("key", finalKey);
                put("type", type);
                put("bucketName", finalBucketName);
                put("time", finalTime);
                put("fuid", finalFuid);
            }});
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    // Video progress goes to the game at most once per throttle tick, with the
                    // item's fuid.
                    if (AppConst.sendProcessFlg) {
                        AppConst.sendProcessFlg = false;
                        if ((request.getCallbackVars().get("type")).equals("Video")) {
                            String key = request.getCallbackVars().get("key");
                            JSONObject videoJsonObj = null;
                            try {
                                videoJsonObj = AppConst.jsonObject.getJSONObject(key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String videoFuid = "";
                            if (videoJsonObj != null) {
                                try {
                                    videoFuid = videoJsonObj.getString("fuid");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            JSONObject object = new JSONObject();
                            try {
                                object.put("key", key);
                                object.put("currentSize", currentSize);
                                object.put("totalSize", totalSize);
                                object.put("fuid", videoFuid);
                                callEgretExternalInterface("UploadOSSProgress", object.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            // The completion callback merges each finished part into the item's metadata.
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // Any completed part stops the progress throttle.
                    AppConst.sendProcessFlg = false;
                    isPause = true;
                    String type = request.getCallbackVars().get("type");
                    String key = request.getCallbackVars().get("key");
                    String bucketName = request.getCallbackVars().get("bucketName");
                    // The public address is built from the bucket name and the returned object
                    // key.
                    String url = "https://" + bucketName + ".oss-ap-southeast-1.aliyuncs.com/" + request.getObjectKey();
                    if (type.equals("Video")) {
                        try {
                            JSONObject videoJsonObj = AppConst.jsonObject.getJSONObject(key);
                            if (videoJsonObj != null) {
                                videoJsonObj.put("videoUrl", url);
                                // Whichever of the three video parts finishes last sends
                                // UploadOSSComplete with flg 0 and removes the metadata entry.
                                if (!"".equals(videoJsonObj.getString("picUrl")) && !"".equals(videoJsonObj.getString("smallUrl"))) {
                                    videoJsonObj.put("flg", "0");
                                    videoJsonObj.put("type", "Video");
                                    callEgretExternalInterface("UploadOSSComplete", videoJsonObj.toString());
                                    AppConst.jsonObject.remove(key);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (type.equals("VideoPicture")) {
                        try {
                            JSONObject videoJsonObj = AppConst.jsonObject.getJSONObject(key);
                            if (videoJsonObj != null) {
                                videoJsonObj.put("picUrl", url);
                                if (!"".equals(videoJsonObj.getString("videoUrl")) && !"".equals(videoJsonObj.getString("smallUrl"))) {
                                    videoJsonObj.put("flg", "0");
                                    videoJsonObj.put("type", "Video");
                                    callEgretExternalInterface("UploadOSSComplete", videoJsonObj.toString());
                                    AppConst.jsonObject.remove(key);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (type.equals("SmallVideoPicture")) {
                        try {
                            JSONObject videoJsonObj = AppConst.jsonObject.getJSONObject(key);
                            if (videoJsonObj != null) {
                                videoJsonObj.put("smallUrl", url);
                                if (!"".equals(videoJsonObj.getString("videoUrl")) && !"".equals(videoJsonObj.getString("picUrl"))) {
                                    videoJsonObj.put("flg", "0");
                                    videoJsonObj.put("type", "Video");
                                    callEgretExternalInterface("UploadOSSComplete", videoJsonObj.toString());
                                    AppConst.jsonObject.remove(key);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (type.equals("Picture")) {
                        JSONObject object = new JSONObject();
                        try {
                            JSONObject pictureJsonObj = AppConst.jsonObject.getJSONObject(key);
                            if (pictureJsonObj != null) {
                                pictureJsonObj.put("url", url);
                                if (!"".equals(pictureJsonObj.getString("smallUrl"))) {
                                    pictureJsonObj.put("flg", "0");
                                    pictureJsonObj.put("type", "Picture");
                                    callEgretExternalInterface("UploadOSSComplete", pictureJsonObj.toString());
                                    AppConst.jsonObject.remove(key);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (type.equals("SmallPicture")) {
                        try {
                            JSONObject pictureJsonObj = AppConst.jsonObject.getJSONObject(key);
                            if (pictureJsonObj != null) {
                                pictureJsonObj.put("smallUrl", url);
                                if (!"".equals(pictureJsonObj.getString("url"))) {
                                    pictureJsonObj.put("flg", "0");
                                    pictureJsonObj.put("type", "Picture");
                                    callEgretExternalInterface("UploadOSSComplete", pictureJsonObj.toString());
                                    AppConst.jsonObject.remove(key);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (type.equals("Audio")) {
                        // Audio completes at once. Its key is sent as key_time, e.g. key k and
                        // time 3000 give "k_3000".
                        String time = request.getCallbackVars().get("time");
                        String fuid = request.getCallbackVars().get("fuid");
                        JSONObject object = new JSONObject();
                        try {
                            object.put("flg", "0");
                            object.put("type", "Audio");
                            object.put("key", key + "_" + time);
                            object.put("url", url);
                            object.put("fuid", fuid);
                            callEgretExternalInterface("UploadOSSComplete", object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // Failures report UploadOSSComplete with flg 1.
                    String key = request.getCallbackVars().get("key");
                    String type = request.getCallbackVars().get("type");
                    String mediaType = "";
                    // Parts collapse to the kind the game knows: every video part reports Video,
                    // both picture sizes report Picture.
                    if (type.equals("SmallVideoPicture") || type.equals("VideoPicture") || type.equals("Video")) {
                        mediaType = "Video";
                    } else if (type.equals("SmallPicture") || type.equals("Picture")) {
                        mediaType = "Picture";
                    } else if (type.equals("Audio")) {
                        mediaType = "Audio";
                    }
                    String fuid = "";
                    // fuid comes from the stored metadata for video and picture, and from the
                    // callback vars for audio.
                    if (mediaType.equals("Video") || mediaType.equals("Picture")) {
                        try {
                            JSONObject mediaJsonObject = AppConst.jsonObject.getJSONObject(key);
                            fuid = mediaJsonObject.getString("fuid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        fuid = request.getCallbackVars().get("fuid");
                    }
                    JSONObject object = new JSONObject();
                    try {
                        object.put("flg", "1");
                        object.put("type", mediaType);
                        object.put("key", key);
                        object.put("fuid", fuid);
                        callEgretExternalInterface("UploadOSSComplete", object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (clientException != null) {
                        // 本地异常如网络异常等
                        clientException.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        Log.i("ErrorCode", serviceException.getErrorCode());
                        Log.i("RequestId", serviceException.getRequestId());
                        Log.i("HostId", serviceException.getHostId());
                        Log.i("RawMessage", serviceException.getRawMessage());
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap getImageThumbnail(String imagePath, Boolean isSmall) {
        // Samples by height: landscape divides by 375 (small) or 200, portrait by 667 or 320. The
        // result is a center-cropped thumbnail at the reduced size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        int h = options.outHeight;
        int w = options.outWidth;
        long beWidth;
        // Example: a 3000x4000 portrait with isSmall gives 4000/667 = 5, target 600x800. The
        // decoder samples by 4 to 750x1000 and the thumbnail crops to 600x800.
        if (w > h) {
            if (isSmall) {
                beWidth = h / 375;
            } else {
                beWidth = h / 200;
            }
        } else {
            if (isSmall) {
                beWidth = h / 667;
            } else {
                beWidth = h / 320;
            }
        }
        if (beWidth <= 0) {
            beWidth = 1;
        }
        h = (int)(h / beWidth);
        w = (int) (w / beWidth);
        // The decoder rounds this down to a power of two, so the decoded image is at least the
        // target size.
        options.inSampleSize = (int)beWidth;
        // OPTIONS_RECYCLE_INPUT recycles the decoded full bitmap once the thumbnail is made.
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath, options), w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Picks the lookup by scheme. A content URI that is not a document is queried directly; any
     * other is treated as a documents URI.
     */
    public String getRealPathFromUri(Context context, Uri uri) {
        // Null context or uri gives null.
        if(context == null || uri == null) {
            return null;
        }
        if("file".equalsIgnoreCase(uri.getScheme())) {
            return getRealPathFromUri_Byfile(context, uri);
        }
        if("content".equalsIgnoreCase(uri.getScheme()) && !DocumentsContract.isDocumentUri(context, uri)) {
            return getRealPathFromUri_Api11To18(context, uri);
        }
        return getRealPathFromUri_AboveApi19(context, uri);
    }

    private static String getRealPathFromUri_Byfile(Context context, Uri uri){
        String uriStr = uri.toString();
        return uriStr.substring(uriStr.indexOf(":") + 3);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getRealPathFromUri_AboveApi19(Context context, Uri uri){
        // Document ids look like "image:1234". The number after ':' is looked up in the external
        // images table, and a row that is not found gives null.
        String imageID = DocumentsContract.getDocumentId(uri).split(":")[1];
        String[] projection = {MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media._ID + "=?";
        String[] selectionArgs = {imageID};

        Cursor mCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        int columnIndex = mCursor.getColumnIndex(projection[0]);

        String filePath = null;
        if(mCursor.moveToFirst()) {
            filePath = mCursor.getString(columnIndex);
        }
        mCursor.close();
        return filePath;
    }

    private String getRealPathFromUri_Api11To18(Context context, Uri uri) {
        // loadInBackground runs the query on the calling thread.
        String filePath = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();

        if(cursor != null) {
            int columnIndex = cursor.getColumnIndex(projection[0]);
            if(cursor.moveToFirst() && columnIndex >= 0) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }

    private String getRealPathFromUri_BelowApi11(Context context, Uri uri) {
        // Queries the URI directly for its data column.
        String filePath = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if(cursor != null) {
            int columnIndex = cursor.getColumnIndex(projection[0]);
            if(cursor.moveToFirst() && columnIndex >= 0) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }

    private void dealTantanPicRotate(String path, String caller) {
        // Rotates the picked photo upright. On ARM devices it runs the beauty filter; otherwise
        // the same image is returned twice as "original_original".
        try {
            tantanCaller = caller;
            int degree = readPictureDegree(path);
            selectbp = rotateBitmap(getBitmapFormUri(this, pathToUri(path)), degree);
            String imgStr = convertIconToString(selectbp);
            // The filter path answers from BilateralFilterTask's worker thread.
            if(!isArmeabiV7) {
                if ("UploadTantanPic".equals(caller)) {
                    nativeAndroid.callExternalInterface("mediaSelectUploadTantanPicSuccess", imgStr + "_" + imgStr);
                } else if ("UploadTantanPic1".equals(caller)) {
                    nativeAndroid.callExternalInterface("mediaSelectUploadTantanPicSuccess1", imgStr + "_" + imgStr);
                }
            }
            else{
                // Level 5 sets the filter strength; see BilateralFilterTask.
                new BilateralFilterTask().execute(Float.valueOf(5));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void tantanCutAndScale(String str) {
        // Like cutAndScale but with six parts, the sixth naming the event, and scaling the crop
        // width to 675 px.
        if ((str != null) && (str != "")) {
            String[] strArr = str.split(",");
            if (strArr.length == 6) {
                int x = (int) Float.parseFloat(strArr[0]);
                int y = (int) Float.parseFloat(strArr[1]);
                int width = (int) Float.parseFloat(strArr[2]);
                int height = (int) Float.parseFloat(strArr[3]);
                String bitmapStr = strArr[4];
                String action = strArr[5];
                Bitmap bitmap = base64ToBitmap(bitmapStr);
                Matrix matrix = new Matrix();
                // A 1350 px wide crop is halved to 675 px. Actions other than the two names send
                // nothing.
                matrix.setScale(675/Float.parseFloat(strArr[2]),675/Float.parseFloat(strArr[2]));
                String cutBitmapStr = convertIconToString(Bitmap.createBitmap(bitmap,x,y,width,height,matrix,true));
                if(action.equals("CutTantanAvatar")){
                    nativeAndroid.callExternalInterface("CutTantanAvatarSuccess", cutBitmapStr);
                }
                else if (action.equals("CutTantanAvatar1")){
                    nativeAndroid.callExternalInterface("CutTantanAvatarSuccess1", cutBitmapStr);
                }
            }
        }
    }

    private void getLocation() {
        // Opens the map screen with the network location provider named.
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, MapsActivity.class);
        intent.putExtra("provider", LocationManager.NETWORK_PROVIDER);
        startActivity(intent);
    }
    private void startSocketClient(String url) throws IOException {
        // url is "ip_port". A new client replaces socketClient on every call.
        String[] strArr = url.split("_");
        socketClient = new SocketClient();
        socketClient.getAddress().setRemoteIP(strArr[0]);
        socketClient.getAddress().setRemotePort(Integer.parseInt(strArr[1]));
        // 设置连接的超时时间
        socketClient.getAddress().setConnectionTimeout(15 * 1000);
        socketClient.setCharsetName("UTF-8");
        // connect is asynchronous here, and events arrive through the delegate registered below.
        socketClient.connect();
        delegate = new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                nativeAndroid.callExternalInterface("gameSocketConnectSuccess", "success");
            }

            @Override
            public void onDisconnected(SocketClient client) {
                // A dropped game socket cancels moments uploads, closes the moments player if it
                // is on top, sends socketClose and forgets the in-flight upload and download
                // items.
                stopUploadProgress("");
                if(isForeground(MainActivity.this, "PYQVideoPlayActivity") && !isPYQVideoFinish){
                    isPYQVideoFinish = true;
                    PYQVideoPlayActivity.pyqVideoPlayActivity.finish();
                }
                nativeAndroid.callExternalInterface("socketClose", "success");
                uploadingMediaJson = null;
                downloadingMediaStr = "";
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                // The packet text is passed to the game unchanged.
                String message = responsePacket.getMessage(); // 也可以通过getData()自行转换为byte[]后自行处理
                nativeAndroid.callExternalInterface("socketDataHandler", message);
            }
        };
        socketClient.registerSocketClientDelegate(delegate);
    }

    private void socketSendMessage(String message){
        // Sends only when the client's state reads "Connected". The message is encoded with the
        // platform charset, UTF-8 on Android.
        if (socketClient != null && String.valueOf(socketClient.getState()) == "Connected"){
            socketClient.sendData(message.getBytes());
        }
    }

    private void requestGameSocketConnectFlg() {
        // The state name is sent as gameSocketFlg.
        if(socketClient != null){
            nativeAndroid.callExternalInterface("gameSocketFlg", String.valueOf(socketClient.getState()));
        }
    }

    private void closeGameSocket() {
        // The delegate is detached before the disconnect, so onDisconnected and socketClose do not
        // follow. The upload cancel and player close are done here directly.
        if (socketClient != null) {
            socketClient.removeSocketClientDelegate(delegate);
            socketClient.disconnect();
            stopUploadProgress("");
            if (isForeground(this, "PYQVideoPlayActivity") && !isPYQVideoFinish) {
                isPYQVideoFinish = true;
                PYQVideoPlayActivity.pyqVideoPlayActivity.finish();
            }
        }
    }

    private void startUploadOSSSocketClient(String OSSServiceIP,String OSSServicePort) throws IOException {
        // The upload channel sends a heartbeat every 60 s. On connect it asks for an upload sync
        // key, and a disconnect not requested by the game reconnects at once.
        uploadOSSSocketClient = new SocketClient();

        uploadOSSSocketClient.getAddress().setRemoteIP(OSSServiceIP);
        uploadOSSSocketClient.getAddress().setRemotePort(Integer.parseInt(OSSServicePort));

        // Heartbeat content comes from OSSConst.
        uploadOSSSocketClient.getHeartBeatHelper().setSendData(OSSConst.buildActiveMessage());
        uploadOSSSocketClient.getHeartBeatHelper().setHeartBeatInterval(60 * 1000);

        uploadOSSSocketClient.getAddress().setConnectionTimeout(15 * 1000);
        // Packets end with OSSConst.packageTail.
        uploadOSSSocketClient.getSocketPacketHelper().setReceiveTrailerData(OSSConst.packageTail.getBytes());

        uploadOSSSocketClient.setCharsetName("UTF-8");

        // A new socket reconnects on its own again after an earlier closeUploadSocket.
        H5CloseUploadSocketFlg=false;
        uploadOSSSocketClient.connect();

        // Cleared so the first sync key answer can start the queue.
        OSSConst.isUploadingFlg=false;

        uploadOSSSocketClient.registerSocketClientDelegate(uploadOSSDelegate = new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {

                // The sync key reply arrives in dealUploadBytes, which restarts uploading.
                ossGetSyncKey("upload");
            }

            @Override
            public void onDisconnected(SocketClient client) {
                // Only a disconnect the game did not ask for reconnects.
                if(!H5CloseUploadSocketFlg){
                    H5CloseUploadSocketFlg=false;
                    uploadOSSSocketClient.connect();
                }
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                try {
                    byte[] resData=responsePacket.getData();

                    // Responses are appended to a shared buffer, and whole frames are cut from its
                    // front.
                    if (OSSConst.uploadCacheBytes == null) {

                        OSSConst.uploadCacheBytes = resData;
                    } else {

                        OSSConst.uploadCacheBytes = OSSConst.join(OSSConst.uploadCacheBytes, resData);

                    }

                    // each packet: 3 header bytes, 4 bytes body length, then the body
                    while (OSSConst.uploadCacheBytes.length > 4) {

                        // Example: a body length of 10 needs 17 bytes. With 20 buffered, 17 are
                        // handled and 3 stay for the next response.
                        byte[] len = new byte[4];

                        System.arraycopy(OSSConst.uploadCacheBytes, 3, len, 0, 4);

                        int lengthBody = OSSConst.byte2int(len);

                        byte[] dealResDataByte = new byte[lengthBody + 7];

                        // An incomplete frame waits for more data.
                        if (OSSConst.uploadCacheBytes.length < dealResDataByte.length) {
                            return;
                        }
                        System.arraycopy(OSSConst.uploadCacheBytes, 0, dealResDataByte, 0, dealResDataByte.length);
                        // The rest after this frame becomes the new buffer.
                        byte[] temp = new byte[OSSConst.uploadCacheBytes.length - lengthBody - 7];
                        System.arraycopy(OSSConst.uploadCacheBytes, dealResDataByte.length, temp, 0, OSSConst.uploadCacheBytes.length - lengthBody - 7);
                        OSSConst.uploadCacheBytes = temp;


                        dealUploadBytes(dealResDataByte);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void dealUploadBytes(byte[] messageBody){
        // Checks the two header bytes, then dispatches on the type byte at index 2.
        try {
            if (messageBody.length>4&&messageBody[0] == OSSConst.PACEAGE_HEADER1 && messageBody[1] == OSSConst.PACEAGE_HEADER2) {

                String jsonStr = OSSConst.getJsonStr(messageBody);

                // A new sync key queues the in-flight item again and restarts the queue.
                if (messageBody[2]==OSSConst.PACEAGE_TYPE_SERVER_SEND_SYNCKEY) {
                    try {
                        JSONObject json=new JSONObject(jsonStr);
                        OSSConst.uploadSyncKey=json.getString("synckey");


                        // The item is added at the end of the queue, behind items queued since.
                        if(uploadingMediaJson!=null){
                            addToUploadingArray(uploadingMediaJson);
                        }

                        OSSConst.isUploadingFlg = false;
                        tryToUpload();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (messageBody[2]==OSSConst.PACEAGE_TYPE_SERVER_ACCEPT_RECEIVE_FILE) {
                    // Accept: the echoed expansionContent gives the file path and MD5 to send in
                    // parts.
                    try {
                        JSONObject json=new JSONObject(jsonStr);
                        String synckey=json.getString("synckey");
                        String expansionContent=json.getString("expansionContent");
                        JSONObject expansionContentJson=new JSONObject(expansionContent);
                        OSSConst.uploadSyncKey=synckey;

                        // The path comes from the echoed content, not from local state.
                        File file=new File(expansionContentJson.getString("path"));

                        uploadOSSFile(file,expansionContentJson.getString("fileMD5"),expansionContent);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_REFUSE_RECEIVE_FILE) {
                    // Refuse: the item is reported as failed and the queue moves on.
                    try {
                        JSONObject json=new JSONObject(jsonStr);
                        String synckey=json.getString("synckey");
                        String reason=json.getString("reason");
                        String expansionContent=json.getString("expansionContent");
                        String md5=json.getString("md5");
                        String filePartMd5=json.getString("filePartMd5");
                        String partId=json.getString("partId");
                        OSSConst.uploadSyncKey=synckey;
                        // uploadOSSFailed reads key and type from the echoed content.
                        uploadOSSFailed(expansionContent);
                        OSSConst.isUploadingFlg = false;
                        tryToUpload();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_RECEIVE_FILE_PART || messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_REFUSE_SEND_FILE || messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_SEND_FILE) {
                    // nothing to do for these packet types
                } else if (messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_REFUSE_CLIENT_SEND_FILE) {
                    try {
                        JSONObject json=new JSONObject(jsonStr);
                        String reason=json.getString("reason");
                        String synckey=json.getString("synckey");
                        String expansionContent=json.getString("expansionContent");
                        OSSConst.uploadSyncKey=synckey;
                        uploadOSSFailed(expansionContent);
                        OSSConst.isUploadingFlg = false;
                        tryToUpload();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_RECEIVE_FILE_COMPLETE) {
                    // Complete: stops the progress throttle, merges the result and moves to the
                    // next item.
                    try{
                        JSONObject contentJson=new JSONObject(jsonStr);
                        String synckey=contentJson.getString("synckey");
                        String expansionContent=contentJson.getString("expansionContent");
                        OSSConst.uploadSyncKey=synckey;

                        // Ends the 500 ms progress chain.
                        AppConst.sendProcessFlg=false;
                        isPause=true;
                        uploadOSSComplete(expansionContent);

                        OSSConst.isUploadingFlg = false;
                        tryToUpload();


                    }catch (JSONException je){
                        je.printStackTrace();
                    }


                } else if (messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_RECEIVE_FILE_PROGRESS) {


                    // Progress comes in part counts from the server.
                    try{
                        JSONObject contentJson=new JSONObject(jsonStr);
                        String currentUploadedFileCount=contentJson.getString("currentUploadedFileCount");
                        String uploadFilePartCount=contentJson.getString("uploadFilePartCount");
                        String expansionContent=contentJson.getString("expansionContent");
                        JSONObject expansionContentJson=new JSONObject(expansionContent);
                        String key=expansionContentJson.getString("key");
                        String fuid=expansionContentJson.getString("fuid");
                        String compressFlg=expansionContentJson.getString("compressFlg");

                        // When compressFlg is anything but "no", including the "" that pictures
                        // and audio carry, the count is stretched: part 3 of 10 is sent as 13 of
                        // 20.
                        if(compressFlg==null||!compressFlg.equals("no")){
                            currentUploadedFileCount=""+(Integer.parseInt(currentUploadedFileCount)+Integer.parseInt(uploadFilePartCount));
                            uploadFilePartCount=""+Integer.parseInt(uploadFilePartCount)*2;
                        }

                        JSONObject progressJson=new JSONObject();
                        progressJson.put("key",key);
                        progressJson.put("currentSize",currentUploadedFileCount);
                        progressJson.put("totalSize",uploadFilePartCount);
                        progressJson.put("fuid",fuid);

                        callEgretExternalInterface("UploadOSSProgress",progressJson.toString());


                    }catch (JSONException je){
                        je.printStackTrace();
                    }



                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void uploadOSSSocketSendMessage(byte[] message){
        try{
            // Sends only while the upload client reads "Connected"; otherwise the bytes are
            // dropped.
            if(uploadOSSSocketClient!=null&&String.valueOf(uploadOSSSocketClient.getState())=="Connected"){
                uploadOSSSocketClient.sendData(message);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void requestUploadOSSSocketConnectFlg(){
        if(uploadOSSSocketClient!=null){
            nativeAndroid.callExternalInterface("uploadOSSSocketFlg",String.valueOf(uploadOSSSocketClient.getState()));
        }
    }

    private void closeUploadOSSSocket(){
        // Detaches the delegate so this disconnect does not reconnect, then clears the queue,
        // buffered bytes, in-flight item and recorded video errors.
        if(uploadOSSSocketClient!=null){
            uploadOSSSocketClient.removeSocketClientDelegate(uploadOSSDelegate);
            uploadOSSSocketClient.disconnect();
            H5CloseUploadSocketFlg=true;
            OSSConst.clearJsonArray(OSSConst.uploadJsonArray);
            OSSConst.uploadCacheBytes=null;
            uploadingMediaJson=null;
            OSSConst.videoErrorObj=null;
        }
    }

    private void startDownloadMinaSocket(String OSSServiceIP,String OSSServicePort){
        // Builds the connector and starts the connect loop on the executor.
        initMinaSocket(OSSServiceIP,OSSServicePort);
        connectMinaSocket();
    }

    private void initMinaSocket(String OSSServiceIP,String OSSServicePort) {
        // 1024-byte read buffer, 120 s write timeout, 15 minutes both-idle before sessionIdle,
        // debug logging, and a codec that turns frames into SocketMessage objects for
        // DefaultHandler.
        try {
            mAddress = new InetSocketAddress(OSSServiceIP, Integer.parseInt(OSSServicePort));
            mConnection = new NioSocketConnector();

            SocketSessionConfig sessionConfig = mConnection.getSessionConfig();
            // Read buffer in bytes.
            sessionConfig.setReadBufferSize(1024);

            // Write timeout in seconds.
            sessionConfig.setWriteTimeout(120);

            // Both-idle time in seconds: 15 × 60 = 900.
            sessionConfig.setIdleTime(IdleStatus.BOTH_IDLE, 15 * 60);

            LoggingFilter lf = new LoggingFilter();
            lf.setMessageSentLogLevel(LogLevel.DEBUG);
            lf.setMessageReceivedLogLevel(LogLevel.DEBUG);
            mConnection.getFilterChain().addLast("logging", lf);

            // The codec splits the byte stream into frames, so the handler gets one SocketMessage
            // per frame.
            mConnection.getFilterChain().addLast("codec",
                    new ProtocolCodecFilter(new ByteArrayCodecFactory(Charset.forName("UTF-8"))));
            mConnection.setHandler(new DefaultHandler());
            mConnection.setDefaultRemoteAddress(mAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives MINA events on MINA's threads. Messages go to dealDownloadBytesMina, and an
     * unrequested close reconnects.
     */
    private class DefaultHandler extends IoHandlerAdapter {
        @Override
        public void sessionOpened(IoSession session) throws Exception {
            super.sessionOpened(session);
        }

        /**
         * 接收mina socket消息
         */
        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            // The codec yields SocketMessage objects.
            SocketMessage socketMessage = (SocketMessage) message;
            dealDownloadBytesMina(socketMessage);
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
            super.sessionIdle(session, status);
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
			// A close that H5 did not request triggers an immediate reconnect; once
			// H5CloseDownloadSocketFlg is true the session stays closed until connected again.
			if(!H5CloseDownloadSocketFlg){
                H5CloseDownloadSocketFlg = false;
                connectMinaSocket();
			}
        }
    }

    private void connectMinaSocket(){

        // Clears the in-flight mark so the queue can restart once a sync key arrives.
        AppConst.isCacheFlg=false;
        // A session connected again reconnects on its own after an earlier close.
        H5CloseDownloadSocketFlg = false;

        // The loop runs on the single executor thread and sleeps 3 s between failed tries. It ends
        // on success, or on an exception such as an interrupt. On success it asks for the download
        // sync key.
        FutureTask<Void> futureTask = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // retry every 3 seconds until a session is connected
                    while (true) {
                        // awaitUninterruptibly blocks this thread until the attempt ends.
                        mConnectFuture = mConnection.connect();
                        mConnectFuture.awaitUninterruptibly();
                        mSession = mConnectFuture.getSession();

                        if (mSession != null && mSession.isConnected()) {
                            ossGetSyncKey("download");
                            return null;
                        }
                        Thread.sleep(3000);
                    }
                } catch (Exception e) {
                }
                return null;
            }
        });

        // Queued behind any loop already running on the same thread.
        executorService.execute(futureTask);
    }

    private void closeMinaSocket(){
        // Sets the flag before closing so sessionClosed does not reconnect.
        if(mSession != null && mSession.isConnected()){
            H5CloseDownloadSocketFlg = true;
            mSession.closeNow();
        }
    }

    private void sendMessageMina(byte[] message){
        // Wraps the bytes as a SocketMessage body for the codec to encode. Nothing is sent while
        // disconnected.
        if (null != mSession && mSession.isConnected()) {
            try {
                SocketMessage socketMessage = new SocketMessage();
                ByteBuffer buffer = ByteBuffer.allocate(message.length);
                buffer.put(message);
                socketMessage.setBody(buffer.array());
                mSession.write(socketMessage);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void startCommonSocketClient(String socketInfo) throws IOException {
        // socketInfo is "ip_port"; a new client replaces commonSocketClient.
        String[] socketInfoArray=socketInfo.split("_");

        String socketIP=socketInfoArray[0];
        int socketPort=Integer.parseInt(socketInfoArray[1]);

        commonSocketClient = new SocketClient();
        commonSocketClient.getAddress().setRemoteIP(socketIP);
        commonSocketClient.getAddress().setRemotePort(socketPort);

        commonSocketClient.getAddress().setConnectionTimeout(15 * 1000);
        commonSocketClient.setCharsetName("UTF-8");

        // Connects asynchronously; results arrive through the delegate registered next.
        commonSocketClient.connect();

        commonSocketClient.registerSocketClientDelegate(commonDelegate = new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                nativeAndroid.callExternalInterface("commonSocketConnectSuccess", "success");
            }

            @Override
            public void onDisconnected(SocketClient client) {

                // A dropped common socket cleans up the same way as the game socket, then sends
                // commonSocketClose.
                stopUploadProgress("");

                boolean isTopActivity = isForeground(MainActivity.this, "PYQVideoPlayActivity");
                if (isTopActivity && !isPYQVideoFinish) {
                    isPYQVideoFinish = true;
                    PYQVideoPlayActivity.pyqVideoPlayActivity.finish();
                }

                nativeAndroid.callExternalInterface("commonSocketClose", "success");
                uploadingMediaJson=null;
                downloadingMediaStr="";
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                nativeAndroid.callExternalInterface("commonSocketDataHandler", responsePacket.getMessage());

            }
        });
    }

    private void commonSocketSendMessage(String message){
        if(commonSocketClient!=null&&String.valueOf(commonSocketClient.getState())=="Connected"){
            commonSocketClient.sendData(message.getBytes());
        }
    }

    private void requestCommonSocketConnectFlg(){
        if(commonSocketClient!=null){
            nativeAndroid.callExternalInterface("commonSocketFlg",String.valueOf(commonSocketClient.getState()));
        }
    }

    private void closeCommonSocket(){
        // Detaching first means no commonSocketClose is sent; cleanup is done here.
        if(commonSocketClient!=null){
            commonSocketClient.removeSocketClientDelegate(commonDelegate);
            commonSocketClient.disconnect();

            stopUploadProgress("");

            boolean isTopActivity = isForeground(this, "PYQVideoPlayActivity");
            if (isTopActivity && !isPYQVideoFinish) {
                isPYQVideoFinish = true;
                PYQVideoPlayActivity.pyqVideoPlayActivity.finish();
            }
        }
    }

    public static boolean isForeground(Context context, String className) {

        // Empty name or null context gives false.
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks whether the top activity of the most recent task has a short class name
        // containing className. Since Android 5.0 this list is limited to the app's own tasks.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getShortClassName().contains(className)) {
                return true;
            }
        }
        return false;
    }
	//下载的长连接配置end
	
	private void dealDownloadBytesMina(SocketMessage sm) {
		// MINA version of dealDownloadBytes. The codec has already split the frame, so the type
		// comes from the message and the body is the JSON.
		byte[] bytes = sm.getBody();
		byte packageType = sm.getType();
		
		// A new sync key queues the in-flight item again and restarts the queue.
		if(packageType == OSSConst.PACEAGE_TYPE_SERVER_SEND_SYNCKEY) {
			String jsonStr = new String(bytes);
			JSONObject tmpJsonObj = null;
			try {
				tmpJsonObj = new JSONObject(jsonStr);
				OSSConst.downloadSyncKey = tmpJsonObj.getString("synckey");
				// The reference check against "" holds only while the field still holds the ""
				// constant it was given.
				if(downloadingMediaStr != "") {
					addToCacheArray(downloadingMediaStr);
				}
				AppConst.isCacheFlg = false;
				tryToCacheMedia();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(packageType == OSSConst.PACEAGE_TYPE_SERVER_REFUSE_SEND_FILE) {  //服务器拒绝发送文件
			String jsonStr = new String(bytes);
			JSONObject tmpJsonObj = null;
			try {
				tmpJsonObj = new JSONObject(jsonStr);
				String synckey = tmpJsonObj.getString("synckey");
				String reason = tmpJsonObj.getString("reason");
				String content = tmpJsonObj.getString("expansionContent");
				String fileMd5 = tmpJsonObj.getString("fileMd5");
				OSSConst.downloadSyncKey = synckey;
				// Reason -7 sends DownloadMediaFailed and drops the item. Reason -1 queues it
				// again. In both cases the partial file for the MD5 in today's folder is deleted
				// and the queue moves on.
				if(reason.equals("-7")) {
					callEgretExternalInterface("DownloadMediaFailed", content);
					downloadingMediaStr = "";
				} else if(reason.equals("-1")) {
					if(downloadingMediaStr != "") {
						addToCacheArray(downloadingMediaStr);
					}
				}
				JSONObject tmpJsonObj1 = new JSONObject(content);
				String type = tmpJsonObj1.getString("type");
				// Partial files live in today's folder, named by MD5 plus the type's extension.
				String dateTimes = getSystemTimeString();
				String deleteFilePath = "";
				if(type.equals("Audio")) {
					deleteFilePath = dateTimes + fileMd5 + ".mp3";
				} else if(type.equals("Picture") || type.equals("VideoPicture")) {
					deleteFilePath = dateTimes + fileMd5 + ".jpg";
				} else if(type.equals("Video")) {
				    deleteFilePath = dateTimes + fileMd5 + ".mp4";
				}
				deleteLocalFile(deleteFilePath);
				AppConst.isCacheFlg = false;
				tryToCacheMedia();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(packageType == OSSConst.PACEAGE_TYPE_SERVER_SEND_FILE) {  //服务器发送文件
			// Returns null when the body cannot be read, and the frame is then skipped.
			JSONObject respondJSON = OSSConst.getDownloadJsonStr(bytes);
			if(respondJSON == null) {
				return;
			}
			try {
				// A complete file clears the in-flight item. Otherwise the packet is a progress
				// part.
				Boolean completeFlg = respondJSON.getBoolean("completeFlg");
				if(completeFlg) {
					downloadingMediaStr = "";
					try {
						String type = respondJSON.getString("type");
						String dir = respondJSON.getString("dir");
						// Each finished type records url → local path in the media cache, then
						// starts the next item.
						if(type.equals("Audio")) {
							String url = respondJSON.getString("url");
							String localPath = dir + url + ".mp3";
							setCache(url, localPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							callEgretExternalInterface("CacheAudioComplete", respondJSON.toString());
							AppConst.isCacheFlg = false;
							tryToCacheMedia();
						} else if(type.equals("Picture")) {
							String url = respondJSON.getString("url");
							String localPath = dir + url + ".jpg";
							setCache(url, localPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							// A picture that decodes is sent as base64 on GetPicComplete_ plus its
							// hashCode.
							Bitmap bitmap = pathToBitmap(localPath);
							if(bitmap != null) {
								String base64String = convertIconToString(bitmap);
								respondJSON.put("base64", base64String);
								String hashCode = respondJSON.getString("hashCode");
								callEgretExternalInterface("GetPicComplete_"+hashCode, respondJSON.toString());
							}
							AppConst.isCacheFlg = false;
							tryToCacheMedia();
						} else if(type.equals("VideoPicture")) {  //视频缩略图
							// A video is announced only when both it and its picture are cached,
							// by whichever finishes second.
							String url = respondJSON.getString("url");
							String localPicPath = dir + url + ".jpg";
							setCache(url, localPicPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							String videoUrl = respondJSON.getString("videoUrl");
							String videoPath = getCache(videoUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							// The video is cached already, so the download is complete: the
							// throttle stops and the paths go to AppConst.
							if(videoPath != null && !videoPath.equals("")) {
								AppConst.sendDownloadProcessFlg = false;
								isPauseDownload = true;
								AppConst.videoUrl = videoPath;
								AppConst.videoReviewPicUrl = localPicPath;
								JSONObject tmpJsonObj = new JSONObject();
								tmpJsonObj.put("key", respondJSON.getString("key"));
								tmpJsonObj.put("fuid", respondJSON.getString("fuid"));
								tmpJsonObj.put("picUrl", url);
								tmpJsonObj.put("videoUrl", videoUrl);
								callEgretExternalInterface("videoDownloadComplete", tmpJsonObj.toString());
							}
							AppConst.isCacheFlg = false;
							tryToCacheMedia();
						} else if(type.equals("Video")) {  //视频
							String url = respondJSON.getString("url");
							String localVideoPath = dir + url + ".mp4";
							setCache(url, localVideoPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							String picUrl = respondJSON.getString("picUrl");
							String localPicPath = getCache(picUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							if(localPicPath!=null && !localPicPath.equals("")){
								AppConst.sendDownloadProcessFlg=false;
								isPauseDownload=true;
								AppConst.videoUrl = localVideoPath;
								AppConst.videoReviewPicUrl = localPicPath;
								JSONObject tmpJsonObj = new JSONObject();
								tmpJsonObj.put("key", respondJSON.getString("key"));
								tmpJsonObj.put("fuid", respondJSON.getString("fuid"));
								tmpJsonObj.put("picUrl", picUrl);
								tmpJsonObj.put("videoUrl", url);
								callEgretExternalInterface("videoDownloadComplete", tmpJsonObj.toString());
							}
							AppConst.isCacheFlg = false;
							tryToCacheMedia();
						}
						// Returns before the outer catch; a JSON error in a branch skips its
						// tryToCacheMedia call.
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Partial video parts send progress at most once a second, controlled by
					// timeDownloadRunable.
					try {
						String type = respondJSON.getString("type");
						if(type.equals("Video")) {
							if(AppConst.sendDownloadProcessFlg) {
								AppConst.sendDownloadProcessFlg = false;
								String partCount = respondJSON.getString("partCount");
								String currentPartId = respondJSON.getString("partId");
								String key = respondJSON.getString("key");
								String fuid = respondJSON.getString("fuid");
								JSONObject callBackObj = new JSONObject();
								callBackObj.put("key", key);
								callBackObj.put("currentSize", currentPartId);
								callBackObj.put("totalSize", partCount);
								callBackObj.put("fuid", fuid);
								callEgretExternalInterface("UploadOSSProgress", callBackObj.toString());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void closeDownloadOSSSocketMina() {
		// Closes the session, then clears the download queue, buffer, in-flight item and recorded
		// video errors.
		try {
			if(mSession!=null){
				// Set first: sessionClosed runs on MINA's thread and must see it.
				H5CloseDownloadSocketFlg = true;
				mSession.closeNow();
				// Queued downloads are dropped with the session.
				AppConst.MediaCacheList.clear();
				OSSConst.downloadCacheBytes = null;
				downloadingMediaStr = "";
				OSSConst.videoErrorObj = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 启动下载网络监听
	 * @param host
	 * @param port
	 * @throws IOException 
	 */
    private void startDownloadOSSSocketClient(String host , String port) throws IOException {
    	// Socket-library version of the download channel. It has the same 60 s heartbeat and
    	// packet tail as the upload channel and reconnects on a drop the game did not request.
    	downloadOSSSocketClient = new SocketClient();
		downloadOSSSocketClient.getAddress().setRemoteIP(host);
		downloadOSSSocketClient.getAddress().setRemotePort(Integer.parseInt(port));
		downloadOSSSocketClient.getAddress().setConnectionTimeout(15 * 1000);  //设置连接超时
		
		SocketHeartBeatHelper heartBeatHelper = downloadOSSSocketClient.getHeartBeatHelper();
		heartBeatHelper.setSendData(OSSConst.buildActiveMessage());  // 设置心跳包发送内容
		heartBeatHelper.setHeartBeatInterval(60*1000);  // 设置心跳发送间隔为1分钟
		
		//设置字符集为UTF-8
		downloadOSSSocketClient.setCharsetName("UTF-8");
		
		SocketPacketHelper socketPacketHelper = downloadOSSSocketClient.getSocketPacketHelper();
		socketPacketHelper.setReceiveTrailerData(OSSConst.packageTail.getBytes());
		// Connects before the delegate is built and registered below.
		downloadOSSSocketClient.connect();
		
		AppConst.isCacheFlg = false;
		
		// Responses are appended to a buffer and cut into frames under dealDownloadIdleFlg.
		downloadOSSDelegate = new SocketClientDelegate() {

			@Override
			public void onConnected(SocketClient client) {
				ossGetSyncKey("download");
			}

			@Override
			public void onDisconnected(SocketClient client) {
				// A drop not requested by the game reconnects at once.
				if(!H5CloseDownloadSocketFlg) {
					H5CloseDownloadSocketFlg = false;
					downloadOSSSocketClient.connect();  //链接尝试重连
				}
			}

			@Override
			public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {	
				try {
					byte[] resData = responsePacket.getData();
					if(OSSConst.downloadCacheBytes == null) {
						OSSConst.downloadCacheBytes = resData;
					} else {
						OSSConst.downloadCacheBytes = OSSConst.join(OSSConst.downloadCacheBytes , resData);
					}
					
					// While a frame loop is running, new data is only appended; the running loop
					// reads it.
					if(!dealDownloadIdleFlg) {
						return ;
					} else {
						dealDownloadIdleFlg = false;
					}
					
					// Each pass skips to the next header pair with dealByte, then cuts one frame
					// of 7 + body length bytes. A 100-byte body needs 107 bytes buffered.
					do{
						OSSConst.downloadCacheBytes = dealByte(OSSConst.downloadCacheBytes);
						
						// Seven bytes is header and length only, so the loop waits for a body.
						if(OSSConst.downloadCacheBytes==null || OSSConst.downloadCacheBytes.length <= 7) {
							break;
						}
						
						// 包头2字节 + 类型1字节 + 长度4字节，之后是包体
						byte[] len = new byte[4];
						System.arraycopy(OSSConst.downloadCacheBytes , 3, len, 0, 4);
						int realLen = OSSConst.byte2int(len);
						// 2 header bytes + 1 type byte + 4 length bytes + body.
						byte[] dealResDataByte = new byte[len.length + 3 + realLen];
						if(OSSConst.downloadCacheBytes.length < (len.length + 3 + realLen)) {
							break;
						}
						System.arraycopy(OSSConst.downloadCacheBytes, 0, dealResDataByte, 0, dealResDataByte.length);
						
						byte[] temp = new byte[OSSConst.downloadCacheBytes.length - dealResDataByte.length];
						System.arraycopy(OSSConst.downloadCacheBytes, dealResDataByte.length, temp, 0, OSSConst.downloadCacheBytes.length - dealResDataByte.length);
						OSSConst.downloadCacheBytes = temp;
						
						dealDownloadBytes(dealResDataByte);	
					}while(true);
					
					dealDownloadIdleFlg = true;
				} catch(Exception ex) {
					ex.printStackTrace();
					// The unreadable frame is dropped, so later responses are read again.
					OSSConst.downloadCacheBytes = null;
					dealDownloadIdleFlg = true;
				}
			}
		};
		
		//绑定委托
		downloadOSSSocketClient.registerSocketClientDelegate(downloadOSSDelegate);
    }
    
    private byte[] dealByte(byte[] buff) {
    	// Returns the buffer from the first header pair on: the same array when it starts there, a
    	// trimmed copy otherwise, and null when no pair is found, which empties the buffer.
    	byte[] result = null;
    	try {
    		int i = 0;
    		// Scans to length - 1 so buff[i + 1] stays in range.
    		for(i = 0 ; i < buff.length - 1 ; i++) {
    			if(buff[i]==OSSConst.PACEAGE_HEADER1 && buff[i+1]==OSSConst.PACEAGE_HEADER2) {
    				if(i!=0) {
    					result = new byte[buff.length - i];
    					System.arraycopy(buff, i, result, 0, buff.length - i);
    					return result;
    				} else {
    					return buff;
    				}
    			}
    		}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return result;
    }
	
    private void dealDownloadBytes(byte[] bytes) {
		try {
			// Frames of 4 bytes or fewer, or without both header bytes, are ignored.
			if(bytes.length <= 4) {
				return;
			}
			
			if(bytes[0]!=OSSConst.PACEAGE_HEADER1 || bytes[1]!=OSSConst.PACEAGE_HEADER2) {
				return;
			}
			
			// Same dispatch as dealDownloadBytesMina, with the JSON taken out of the raw frame by
			// OSSConst.getJsonStr.
			if(bytes[2] == OSSConst.PACEAGE_TYPE_SERVER_SEND_SYNCKEY) {
				String jsonStr = OSSConst.getJsonStr(bytes);
				JSONObject tmpJsonObj = null;
				try {
					tmpJsonObj = new JSONObject(jsonStr);
					OSSConst.downloadSyncKey = tmpJsonObj.getString("synckey");
					if(downloadingMediaStr != "") {
						addToCacheArray(downloadingMediaStr);
					}
					AppConst.isCacheFlg = false;
					tryToCacheMedia();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(bytes[2] == OSSConst.PACEAGE_TYPE_SERVER_REFUSE_SEND_FILE) {  //服务器拒绝发送文件
				String jsonStr = OSSConst.getJsonStr(bytes);
				JSONObject tmpJsonObj = null;
				try {
					tmpJsonObj = new JSONObject(jsonStr);
					String synckey = tmpJsonObj.getString("synckey");
					String reason = tmpJsonObj.getString("reason");
					String content = tmpJsonObj.getString("expansionContent");
					String fileMd5 = tmpJsonObj.getString("fileMd5");
					OSSConst.downloadSyncKey = synckey;
					if(reason.equals("-7")) {
						callEgretExternalInterface("DownloadMediaFailed", content);
						downloadingMediaStr = "";
					} else if(reason.equals("-1")) {
						if(downloadingMediaStr != "") {
							addToCacheArray(downloadingMediaStr);
						}
					}
					JSONObject tmpJsonObj1 = new JSONObject(content);
					String type = tmpJsonObj1.getString("type");
					String dateTimes = getSystemTimeString();
					String deleteFilePath = "";
					if(type.equals("Audio")) {
						deleteFilePath = dateTimes + fileMd5 + ".mp3";
					} else if(type.equals("Picture") || type.equals("VideoPicture")) {
						deleteFilePath = dateTimes + fileMd5 + ".jpg";
					} else if(type.equals("Video")) {
					    deleteFilePath = dateTimes + fileMd5 + ".mp4";
					}
					deleteLocalFile(deleteFilePath);
					AppConst.isCacheFlg = false;
					tryToCacheMedia();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(bytes[2] == OSSConst.PACEAGE_TYPE_SERVER_SEND_FILE) {  //服务器发送文件
				JSONObject respondJSON = OSSConst.getDownloadJsonStr(bytes);
				if(respondJSON == null) {
					return;
				}
				
				try {
					Boolean completeFlg = respondJSON.getBoolean("completeFlg");
					if(completeFlg) {
						downloadingMediaStr = "";
						try {
							String type = respondJSON.getString("type");
							String dir = respondJSON.getString("dir");
							if(type.equals("Audio")) {
								String url = respondJSON.getString("url");
								String localPath = dir + url + ".mp3";
								setCache(url, localPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								callEgretExternalInterface("CacheAudioComplete", respondJSON.toString());
								AppConst.isCacheFlg = false;
								tryToCacheMedia();
							} else if(type.equals("Picture")) {
								String url = respondJSON.getString("url");
								String localPath = dir + url + ".jpg";
								setCache(url, localPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								Bitmap bitmap = pathToBitmap(localPath);
								if(bitmap != null) {
									String base64String = convertIconToString(bitmap);
									respondJSON.put("base64", base64String);
									String hashCode = respondJSON.getString("hashCode");
									callEgretExternalInterface("GetPicComplete_"+hashCode, respondJSON.toString());
								}
								AppConst.isCacheFlg = false;
								tryToCacheMedia();
							} else if(type.equals("VideoPicture")) {  //视频缩略图
								String url = respondJSON.getString("url");
								String localPicPath = dir + url + ".jpg";
								setCache(url, localPicPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								String videoUrl = respondJSON.getString("videoUrl");
								String videoPath = getCache(videoUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								if(videoPath != null && !videoPath.equals("")) {
									AppConst.sendDownloadProcessFlg = false;
									isPauseDownload = true;
									AppConst.videoUrl = videoPath;
									AppConst.videoReviewPicUrl = localPicPath;
									JSONObject tmpJsonObj = new JSONObject();
									tmpJsonObj.put("key", respondJSON.getString("key"));
									tmpJsonObj.put("fuid", respondJSON.getString("fuid"));
									tmpJsonObj.put("picUrl", url);
									tmpJsonObj.put("videoUrl", videoUrl);
									callEgretExternalInterface("videoDownloadComplete", tmpJsonObj.toString());
								}
								AppConst.isCacheFlg = false;
								tryToCacheMedia();
							} else if(type.equals("Video")) {  //视频
								String url = respondJSON.getString("url");
								String localVideoPath = dir + url + ".mp4";
								setCache(url, localVideoPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								String picUrl = respondJSON.getString("picUrl");
								String localPicPath = getCache(picUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								if(localPicPath!=null && !localPicPath.equals("")){
									AppConst.sendDownloadProcessFlg=false;
									isPauseDownload=true;
									AppConst.videoUrl = localVideoPath;
									AppConst.videoReviewPicUrl = localPicPath;
									JSONObject tmpJsonObj = new JSONObject();
									tmpJsonObj.put("key", respondJSON.getString("key"));
									tmpJsonObj.put("fuid", respondJSON.getString("fuid"));
									tmpJsonObj.put("picUrl", picUrl);
									tmpJsonObj.put("videoUrl", url);
									callEgretExternalInterface("videoDownloadComplete", tmpJsonObj.toString());
								}
								AppConst.isCacheFlg = false;
								tryToCacheMedia();
							}
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							String type = respondJSON.getString("type");
							if(type.equals("Video")) {
								if(AppConst.sendDownloadProcessFlg) {
									AppConst.sendDownloadProcessFlg = false;
									String partCount = respondJSON.getString("partCount");
									String currentPartId = respondJSON.getString("partId");
									String key = respondJSON.getString("key");
									String fuid = respondJSON.getString("fuid");
									JSONObject callBackObj = new JSONObject();
									callBackObj.put("key", key);
									callBackObj.put("currentSize", currentPartId);
									callBackObj.put("totalSize", partCount);
									callBackObj.put("fuid", fuid);
									callEgretExternalInterface("UploadOSSProgress", callBackObj.toString());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    private void downloadOSSSocketSendMessage(byte[] bytes) {
    	try {
    		if(downloadOSSSocketClient!=null && String.valueOf(downloadOSSSocketClient.getState()) == "Connected") {
    			downloadOSSSocketClient.sendData(bytes);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void requestDownloadOSSSocketConnectFlg() {
    	if(downloadOSSSocketClient != null) {
    		// Reads the socket state without returning or sending it.
    		String.valueOf(downloadOSSSocketClient.getState());
    	}
    }
    
    private void closeDownloadOSSSocket() {
    	// Detaches the delegate so the disconnect does not reconnect, then clears queue, buffer,
    	// in-flight item and video errors.
    	try {
        	if(downloadOSSSocketClient != null) {
                //解除绑定
        		downloadOSSSocketClient.removeSocketClientDelegate(downloadOSSDelegate);
        		downloadOSSSocketClient.disconnect();
        		H5CloseDownloadSocketFlg = true;
        		AppConst.MediaCacheList.clear();
        		OSSConst.downloadCacheBytes = null;
        		downloadingMediaStr = "";
        		OSSConst.videoErrorObj = null;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	/**
	 * 获取SyncKey
	 * @param type 上传 || 下载
	 */
	private void ossGetSyncKey(String type) {
		// "upload" asks over the library socket and "download" over MINA. Any other type does
		// nothing.
		try {
			if(type.equals("upload")) {
				uploadOSSSocketSendMessage(OSSConst.buildGetSyncKeyMessage());
			} else if(type.equals("download")) {
				sendMessageMina(OSSConst.buildGetSyncKeyMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 请求上传文件 */
	private void requestSendFile(String fileName, String md5, String extension, long fileLength, int filePartCount, String expansionContent) {
		try {
			// Signed fields joined by '&' in a fixed order. "abc&abc&jpg&2048&1" is a 2048-byte
			// jpg in one part whose name and MD5 are both abc.
			String message = fileName + "&" + md5 + "&" + extension + "&" + fileLength + "&" + filePartCount;
			// HMAC-SHA1 under OSSConst.secretKey, sent as NO_WRAP base64.
			byte[] b = OSSConst.getHmacSHA1(message, OSSConst.secretKey);
			String sign = Base64.encodeToString(b, Base64.NO_WRAP);	//base64

			JSONObject object = new JSONObject();
			try {
				object.put("synckey", OSSConst.uploadSyncKey);
				object.put("fileName", fileName);
				object.put("md5", md5);
				object.put("fileType", extension);
				object.put("size", fileLength);
				object.put("filePartCount", filePartCount);
				object.put("fileSign", sign);
				object.put("expansionContent", expansionContent);

				// The server's accept or refuse comes back to dealUploadBytes with
				// expansionContent echoed.
				uploadOSSSocketSendMessage(OSSConst.buildRequestSendFileMessage(object.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}


		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/*
	 *  获取文件上传权限
	 *  */
	public void getUploadOSSPermission(JSONObject jsonObj) {
		// Builds the upload request for one queued item. It caches md5 → path, picks the extension
		// by type, counts parts by rounding up, and sends the request with an expansionContent
		// that every server reply echoes.
		try {
			String extension = "";
			long size;
			int filePartCount;
			String time = "";
			String fuid = "";
			String compressFlg = "";
			try {
				// Kept so a new sync key can queue the item again.
				uploadingMediaJson = jsonObj;
				String key = jsonObj.getString("key");
				String filePath = jsonObj.getString("path");
				File file = new File(filePath);
				String md5 = OSSConst.getFileMd5(file);
				// Every uploaded file is also cached locally under its MD5.
				setCache(md5, filePath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME); // 缓存所有的文件
				String type = jsonObj.getString("type");
				// A type outside these lists leaves the extension "".
				if (type.equals("SmallPicture") || type.equals("Picture") || type.equals("SmallVideoPicture") || type.equals("VideoPicture")) {
					extension = "jpg";
				} else if (type.equals("Video")) {
					extension = "mp4";
					isPause = false;
					timeRunable.run();
					AppConst.sendProcessFlg = true;
				} else if (type.equals("Audio")) {
					extension = "mp3";
				}
				size = file.length();
				// Parts round up: a file 2.5 parts long needs 3, and one exactly 2 parts long
				// needs 2.
				if (size % OSSConst.PACEAGE_MAX_FILE_LENGTH == 0) {
					// 包的数量
					filePartCount = (int) (size / OSSConst.PACEAGE_MAX_FILE_LENGTH);
				} else {
					filePartCount = (int) (size / OSSConst.PACEAGE_MAX_FILE_LENGTH) + 1;
				}
				if (type.equals("Audio")) {
					time = jsonObj.getString("time");
					fuid = jsonObj.getString("fuid");
				} else if (type.equals("Video")) {
					fuid = jsonObj.getString("fuid");
					compressFlg = jsonObj.getString("compressFlg");
				}
				// expansionContent carries key, MD5, type, path, time, fuid and compressFlg. The
				// progress and completion handlers read these.
				JSONObject object = new JSONObject();
				try {
					object.put("key", key);
					object.put("fileMD5", md5);
					object.put("type", type);
					object.put("path", filePath);
					object.put("time", time);
					object.put("fuid", fuid);
					object.put("compressFlg", compressFlg);

					String fileName = md5;
					requestSendFile(fileName, md5, extension, size, filePartCount, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/***
	 *  上传文件
	 */
	private void uploadOSSFile(File file, String md5, String expansionContent) {
		// Null or missing files return without telling the server or the game.
		if (file == null) {
			return;
		}
		RandomAccessFile in = null;
		try {
			if (!file.exists()) {
				return;
			}
			in = new RandomAccessFile(file, "r");
			// Reads the file in PACEAGE_MAX_FILE_LENGTH chunks and sends each with its own MD5 and
			// a 1-based partId, one after another without waiting for replies.
			byte[] paceage = null;
			byte[] bytes = new byte[OSSConst.PACEAGE_MAX_FILE_LENGTH];
			// 完整包的数量
			long pacCount = in.length() / OSSConst.PACEAGE_MAX_FILE_LENGTH;
			int len = 0;
			int index = 0;
			// read returns the bytes read, or -1 at the end.
			while ((len = in.read(bytes)) != -1) {
				// A short final chunk is copied into an array of its exact length. Full chunks use
				// the read buffer itself.
				if (len < OSSConst.PACEAGE_MAX_FILE_LENGTH) {
					paceage = new byte[len];
					System.arraycopy(bytes, 0, paceage, 0, len);
				} else {
					paceage = bytes;
				}
				if (paceage != null) {
					// Each chunk gets its own MD5 so the server can check parts one by one.
					MessageDigest mdInst = MessageDigest.getInstance("MD5");
					// 输入要检查的字节
					mdInst.update(paceage);
					// 得到16个字节类型的MD5散列值
					byte[] md5bResult = mdInst.digest();
					BigInteger bi = new BigInteger(1, md5bResult);
					// BigInteger drops leading zeros, so the loop below pads to 32 hex digits:
					// 0x0f... would otherwise print as "f...".
					String filePartMd5 = bi.toString(16);
					// 将十六进制变成32位
					while (filePartMd5.length() < 32) {
						filePartMd5 = "0" + filePartMd5;
					}

					JSONObject object = new JSONObject();
					// partId starts at 1.
					index++;
					try {
						object.put("synckey", OSSConst.uploadSyncKey);
						object.put("md5", md5);
						object.put("filePartMd5", filePartMd5);
						object.put("partId", index + "");
						object.put("expansionContent", expansionContent);

						uploadOSSSocketSendMessage(OSSConst.buildSendFileMessage(object.toString(), paceage));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/*
	 * 获取文件
	 */
	private void getFileFromOSS(String md5,String type, String expansionContent) {

		// md5 here is the media url used as the server's file id, and type is the extension.
		// expansionContent comes back in every reply.
		JSONObject object = new JSONObject();
		try {
			object.put("synckey", OSSConst.downloadSyncKey);
			object.put("md5", md5);
			object.put("type", type);
			object.put("expansionContent", expansionContent);

			sendMessageMina(OSSConst.buildGetFileMessage(object.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/*
	 * uploadOSSComplete
	 */
	private void uploadOSSComplete(String message) throws JSONException {
		// The same merge as uploadFileToAli's success, but the stored value is the file MD5 rather
		// than an address.
		uploadingMediaJson = null;
		if (message != null && !"".equals(message)) {
			try {
				JSONObject obj = new JSONObject(message);
				String type = obj.getString("type");
				String key = obj.getString("key");
				String fileMD5 = obj.getString("fileMD5");
				JSONObject object;
				// The video item completes when all three parts hold a value; see uploadFileToAli.
				if (type.equals("Video")) {
					object = AppConst.jsonObject.getJSONObject(key);
					if (object != null) {
						object.put("videoUrl", fileMD5);
						if (!"".equals(object.getString("picUrl")) && !"".equals(object.getString("smallUrl"))) {
							object.put("flg", "0");
							object.put("type", "Video");
							callEgretExternalInterface("UploadOSSComplete", object.toString());
							AppConst.jsonObject.remove(key);
						}

					}
				} else if (type.equals("VideoPicture")) {
					object = AppConst.jsonObject.getJSONObject(key);
					if (object != null) {
						object.put("picUrl", fileMD5);
						if (!"".equals(object.getString("videoUrl")) && !"".equals(object.getString("smallUrl"))) {
							object.put("flg", "0");
							object.put("type", "Video");
							callEgretExternalInterface("UploadOSSComplete", object.toString());
							AppConst.jsonObject.remove(key);
						}
					}
				} else if (type.equals("SmallVideoPicture")) {
					object = AppConst.jsonObject.getJSONObject(key);
					if (object != null) {
						object.put("smallUrl", fileMD5);
						if (!"".equals(object.getString("videoUrl")) && !"".equals(object.getString("picUrl"))) {
							object.put("flg", "0");
							object.put("type", "Video");
							callEgretExternalInterface("UploadOSSComplete", object.toString());
							AppConst.jsonObject.remove(key);
						}
					}
				} else if (type.equals("Picture")) {
					object = AppConst.jsonObject.getJSONObject(key);
					if (object != null) {
						object.put("url", fileMD5);
						if (!"".equals(object.getString("smallUrl"))) {
							object.put("flg", "0");
							object.put("type", "Picture");
							callEgretExternalInterface("UploadOSSComplete", object.toString());
							AppConst.jsonObject.remove(key);
						}
					}
				} else if (type.equals("SmallPicture")) {
					object = AppConst.jsonObject.getJSONObject(key);
					if (object != null) {
						object.put("smallUrl", fileMD5);
						if (!"".equals(object.getString("url"))) {
							object.put("flg", "0");
							object.put("type", "Picture");
							callEgretExternalInterface("UploadOSSComplete", object.toString());
							AppConst.jsonObject.remove(key);
						}
					}
				} else if (type.equals("Audio")) {
					// Audio is sent as key_time, e.g. key k and time 3000 give "k_3000".
					String time = obj.getString("time");
					String fuid = obj.getString("fuid");
					JSONObject obj2 = new JSONObject();
					try {
						obj2.put("flg", "0");
						obj2.put("type", "Audio");
						obj2.put("key", key + "_" + time);
						obj2.put("url", fileMD5);
						obj2.put("fuid", fuid);

						callEgretExternalInterface("UploadOSSComplete", obj2.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/*
	 * uploadOSSFailed
	 */
	private void uploadOSSFailed(String message) throws JSONException {
		// Clears the in-flight item and reports the failure to the game as UploadOSSComplete with
		// flg 1 and the media kind.
		try {
			uploadingMediaJson = null;
			if (message != null && !"".equals(message)) {
				JSONObject obj = new JSONObject(message);
				String key = obj.getString("key");
				String type = obj.getString("type");
				// When a video's picture fails, a queued Video with the same key is removed from
				// the queue. If the video is not queued yet, the failure is kept in videoErrorObj
				// so compressComplete drops it later.
				if (type.equals("SmallVideoPicture") || type.equals("VideoPicture")) {
					boolean isRemove = false;
					for (int i = OSSConst.uploadJsonArray.length() - 1; i > -1; i--) {
						JSONObject obj2 = OSSConst.uploadJsonArray.getJSONObject(i);
						if (key.equals(obj2.getString("key")) && "Video".equals(obj2.getString("type"))) {
							try {
								Field field = JSONArray.class.getDeclaredField("values");
								field.setAccessible(true);
								@SuppressWarnings("unchecked")
								java.util.List<Object> list = (java.util.List<Object>) field.get(OSSConst.uploadJsonArray);
								if (i >= 0 && i < list.size()) {
									list.remove(i);
								}
							} catch (Exception e) {

							}
							isRemove = true;
							break;
						}
					}
					// Remembered for compressComplete, which removes the entry instead of queuing
					// the video.
					if (!isRemove) {
						if (OSSConst.videoErrorObj == null) {
							OSSConst.videoErrorObj = new JSONObject();
						}
						OSSConst.videoErrorObj.put(key, message);
					}
				}

				// Parts collapse to Video, Picture or Audio, as in uploadFileToAli's failure.
				String newType = "";
				if (type.equals("SmallVideoPicture") || type.equals("VideoPicture") || type.equals("Video")) {
					newType = "Video";
				} else if (type.equals("SmallPicture") || type.equals("Picture")) {
					newType = "Picture";
				} else if (type.equals("Audio")) {
					newType = "Audio";
				}
				String fuid = "";
				if (newType.equals("Video") || newType.equals("Picture")) {
					try {
						fuid = AppConst.jsonObject.getJSONObject(key).getString("fuid");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					fuid = obj.getString("fuid");
				}

				JSONObject errorObj2 = new JSONObject();
				try {
					errorObj2.put("flg", "1");
					errorObj2.put("type", newType);
					errorObj2.put("key", key);
					errorObj2.put("fuid", fuid);
					callEgretExternalInterface("UploadOSSComplete", errorObj2.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 加到缓存数组里(上传)
	 */
	private void addToUploadingArray(JSONObject jsonOBJ) {
		// Appends to the end of the queue and tries to start it.
		OSSConst.uploadJsonArray.put(jsonOBJ);
		tryToUpload();
	}
	/*
	 *  尝试去上传
	 */
	private void tryToUpload() {
		// Starts the head item only when connected, idle and holding a sync key. A disconnected
		// client reconnects, and the sync key reply restarts the queue.
		try {
			// uploadOSSSocketClient is null until startUploadAndDownloadSocket runs; the catch
			// prints the resulting exception.
			if (uploadOSSSocketClient.isConnected()) {
				// Nothing starts while an item is in flight or before the sync key has arrived.
				if (OSSConst.uploadJsonArray.length() == 0 || OSSConst.isUploadingFlg || OSSConst.uploadSyncKey.equals("")) {
					// do nothing.
				} else {
					try {
						JSONObject uploaded = OSSConst.uploadJsonArray.getJSONObject(0);
						try {
							Field field = JSONArray.class.getDeclaredField("values");
							field.setAccessible(true);
							java.util.List<Object> list = (java.util.List<Object>) field.get(OSSConst.uploadJsonArray);
							list.remove(0);
						} catch (Exception e) {

						}
						// Set before the request, so the next item waits for complete, refuse or a
						// new sync key.
						OSSConst.isUploadingFlg = true;
						getUploadOSSPermission(uploaded);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Reconnecting leads to onConnected, which asks for a sync key.
				uploadOSSSocketClient.connect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * 加到缓存数组里(下载)
	 */
	private void getPicture(String message) throws JSONException {
		// Queues a picture request at the front of the download queue.
		addToCacheArray(message);
	}
	/*
	 * 路径转bitmap
	 */
	private Bitmap pathToBitmap(String path) {
		// decodeFile returns null for a missing or unreadable file.
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	/*
	 * 停止下载视频
	 */
	private void stopDownloadingVideo(final String message) throws JSONException {
		// Closes the download session without reconnecting, drops the in-flight item and buffer,
		// and removes the cache entries and today's files for the video and its picture.
		try {
			if (mSession.isConnected()) {
				// Socket 断开
				H5CloseDownloadSocketFlg = true;
				// The flag above is set first so sessionClosed does not reconnect.
				mSession.closeNow();
				// 清空下载的标记
				downloadingMediaStr = "";
				OSSConst.downloadCacheBytes = null;
				try {
					JSONObject fileidObj = new JSONObject(message);
					// 关闭Socket后,删除文件
					String videoUrl = fileidObj.getString("videoUrl");
					String picUrl = fileidObj.getString("picUrl");
					// Only files in today's folder are deleted.
					String folder = getSystemTimeString();
					if (videoUrl != null && !"".equals(videoUrl)) {
						deleteCache(videoUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
						String videoPath = folder + videoUrl + ".mp4";
						// A url such as "../x" would resolve outside the folder, so it is not
						// deleted.
						if (isInsideFolder(folder, videoPath)) {
							deleteLocalFile(videoPath);
						}
					}
					if (picUrl != null && !"".equals(picUrl)) {
						deleteCache(picUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
						String picPath = folder + picUrl + ".jpg";
						if (isInsideFolder(folder, picPath)) {
							deleteLocalFile(picPath);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Clears the in-flight mark; the queue is not restarted here.
				AppConst.isCacheFlg = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * 路径是否位于指定文件夹内
	 */
	private boolean isInsideFolder(String folder, String path) {
		// Compares canonical paths, so ".." and links are resolved. Folder /a/b with path
		// /a/b/../c.mp4 resolves to /a/c.mp4 and is outside.
		try {
			// The trailing separator keeps /a/bc from matching folder /a/b.
			String base = new File(folder).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/*
	 * 文件是否存在
	 */
	public boolean fileIsExists(String str) {
		// True only when the path exists. Any exception counts as missing.
		try {
			File f = new File(str);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/*
	 * 创建年/月/日文件夹
	 */
	public String getSystemTimeString() {
		// Returns rootPath/cache/year/month/day/ with unpadded numbers, for example
		// cache/<year>/3/7/ for month 3, day 7.
		Calendar ca = Calendar.getInstance();
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DATE);
		// Calendar months start at 0, hence the +1 above.
		String path = AppConst.rootPath + "cache/" + year + "/" + month + "/" + day + "/";
		File file = new File(path);
		try {
			// On first creation of a day's folder, the date → folder pair is added to a JSON map
			// in prefs for deleteExpiredFiles.
			if (!file.exists()) {
				file.mkdirs();
				String dateStr = year + "-" + month + "-" + day;
				String cacheDateStr = getCache(OSSConst.MEDIA_CACHE_DATE_FILE_NAME, OSSConst.MEDIA_CACHE_DATE_FILE_NAME);
				JSONObject jsonobj = null;
				if (cacheDateStr == null || cacheDateStr.equals("")) {
					jsonobj = new JSONObject();
					jsonobj.put(dateStr, path);
				} else {
					jsonobj = new JSONObject(cacheDateStr);
					jsonobj.put(dateStr, path);
				}
				setCache(OSSConst.MEDIA_CACHE_DATE_FILE_NAME, jsonobj.toString(), OSSConst.MEDIA_CACHE_DATE_FILE_NAME);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return path;
	}
	/*
	 * 删除过期的文件
	 */
	public void deleteExpiredFiles() {
		// For each recorded day older than EXPIRED_FILE_DATE days, removes its entry, saves the
		// map and deletes the folder.
		String cacheStr = getCache(OSSConst.MEDIA_CACHE_DATE_FILE_NAME, OSSConst.MEDIA_CACHE_DATE_FILE_NAME);
		if (cacheStr != null && !cacheStr.equals("")) {
			try {
				JSONObject jsonobj = new JSONObject(cacheStr);
				Iterator ite = jsonobj.keys();
				List<String> removeList = new ArrayList<String>();
				while (ite.hasNext()) {
					String key = ite.next().toString();
					String val = jsonobj.getString(key);
					String dateMark = Misc.getFormatSystemDate();
					// Days between the recorded date and today, by Misc.getDaysBetween.
					long spaceDate = Misc.getDaysBetween(key, dateMark);
					if (spaceDate > OSSConst.EXPIRED_FILE_DATE) {
						// 通过迭代器删除，避免遍历时修改
						ite.remove();
						setCache(OSSConst.MEDIA_CACHE_DATE_FILE_NAME, jsonobj.toString(), OSSConst.MEDIA_CACHE_DATE_FILE_NAME);
						DeleteFolder(val);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 自定义MD5函数
	public String getStringMd5(String plainText) {
		// MD5 of the platform-charset bytes as 32 lowercase hex digits. A byte 0x0a gives "0a".
		// Returns null on failure.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();

			int i;

			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				// Java bytes are signed; adding 256 maps -1 to 255 before formatting.
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			// 32位
			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Lets other code set the stop type before the recorder stops.
	 */
	public void setRecordStopType(String str) {
		this.recordStopType = str;
	}
	public boolean DeleteFolder(String sPath) {
		// Deletes a file or a whole folder. A missing path returns false.
		boolean flag = false;
		File file = new File(sPath);
		// 判断目录或文件是否存在
		if (!file.exists()) { // 不存在返回 false
			return flag;
		} else {
			// 判断是否为文件
			if (file.isFile()) { // 为文件时调用删除文件方法
				return deleteFile(sPath);
			} else { // 为目录时调用删除目录方法
				return deleteDirectory(sPath);
			}
		}
	}
	/**
	 * Deletes sPath only if it is an existing regular file and returns whether the delete
	 * succeeded.
	 */
	@Override
	public boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		if (file.isFile() && file.exists()) {
			flag = file.delete();
		}
		return flag;
	}
	/**
	 * Depth first: stops at the first file or subfolder that cannot be deleted and returns false,
	 * leaving the rest in place.
	 */
	public boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		try {
			if (!sPath.endsWith(File.separator)) {
				sPath = sPath + File.separator;
			} 
			File dirFile = new File(sPath);
			if (!dirFile.exists() || !dirFile.isDirectory()) {
				return false;
			}
			boolean flag = true;
			// listFiles returns null for an unreadable folder; the catch then returns false.
			File[] files = dirFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					flag = deleteFile(files[i].getAbsolutePath());
					if (!flag)
						break;
				} else {
					flag = deleteDirectory(files[i].getAbsolutePath());
					if (!flag)
						break;
				}
			}
			if (!flag)
				return false;
			if (dirFile.delete()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// 朋友圈播放器指定
	private String getPYQType(String flg) {
		String type = "";
		if (flg == "Audio") {
			type = "audio/mp3";
		} else if (flg == "Video") {
			type = "video/mpeg4";
		} else if (flg == "Picture" || flg == "SmallPicture") {
			type = "image/jpeg";
		}
		return type;
	}
	private String getType(String flg) {
		String type = "";
		if (flg == "Audio") {
			type = "audio/mp3";
		} else if (flg == "Video") {
			type = "video/mpeg4";
		} else if (flg == "Picture" || flg == "VideoPicture" || flg == "SmallVideoPicture") {
			type = "image/jpeg";
		}
		return type;
	}

    /**
     * On Android 6.0 and later, requests phone state and storage together when either is missing.
     */
    public void checkPermision() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionArray = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            for (int i = 0; i < permissionArray.length; i++) {
                // The request uses code 1, which onRequestPermissionsResult answers by starting
                // the PJGUtil helper.
                if (ContextCompat.checkSelfPermission(this,permissionArray[i]) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(this, permissions, 1);
                }
            }
        }
    }

    public void initGeTui() {
        //注册接收类
        pushReceiver = new MyReceiver(MainActivity.this);
        // A local broadcast receiver for the push action with the default category. onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter("com.abc.abc.getui.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, filter);

        // Starts the push service, then registers the intent service that receives its messages.
        PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), IntentService.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 starts the PJGUtil helper when the first permission asked for, phone state, is
        // granted.
        switch (requestCode) {
            case 1:
                // Only grantResults[0] is checked; storage may still be denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PJGUtil.initGeShuGeXiang(this);
                }
                break;
            case REQUEST_CODE:
                // A live-voice publish that asked for the microphone goes on without asking again:
                // it starts when granted, else the game gets getGameVoiceRecordPermissionFail.
                if ("recordAudio".equals(permissionType) && _ksyStreamer != null) {
                    startAudioWithPermCheck(false);
                }
                break;
            default:
                break;
        }
    }


	/**
	 * Runs on a worker thread and sends its result to the game from there. It returns
	 * "original_filtered" as two base64 JPEGs joined by '_'. There is no onPostExecute, so the
	 * returned bitmap is not used.
	 */
	private class BilateralFilterTask extends AsyncTask<Float, Bitmap, Bitmap>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Float... params) {
			// picA is the unfiltered photo. beautyBit is a copy that the filter writes into.
			String picA = convertIconToString(selectbp);
			Bitmap beautyBit = Bitmap.createBitmap(selectbp);

			// A level of 0 or less skips filtering and sends the same image twice.
			if(params[0] > 0){
				//灰度量级：颜色的范围 （0-255）不一样 平滑处理效果也不一样
				int diameter = (int) params[0].floatValue() * 5;
				//空间坐标中的sigma ：坐标的影响范围，相差很远的像素点会互相影响也会越大
				//值越大每个像素点的颜色会和更多的颜色混合在一起，更不真实
				double sigma = params[0] * 12.5;
				// Loads OpenCV from the app's own libraries before any Mat is created.
				OpenCVLoader.initDebug(); // load opencv_java

				Mat srcMat = new Mat();
				Mat beautyMat = new Mat();
				Mat temperatureMat = new Mat();
				Mat bilateralFilter2Image = new Mat();
				Mat bilateralFilter2ImageP128 = new Mat();
				Mat gaussianImage= new Mat();
				Mat enhanceMat= new Mat();
				Mat TempMat= new Mat();

				// Converts RGBA to RGB because the bilateral filter works on 1- or 3-channel
				// images.
				Utils.bitmapToMat(beautyBit,srcMat);
				// At level 5: diameter 25, sigma 62.5 and a 9x9 blur. The cast applies before
				// multiplying, so level 2.5 gives diameter 10.
				Imgproc.cvtColor(srcMat,srcMat,Imgproc.COLOR_RGBA2RGB);
				//第一步 磨皮
				Imgproc.bilateralFilter(srcMat,beautyMat,diameter,sigma,sigma);//磨皮
				//第二步 加白 主要成分在这里 增加过曝滤镜效果Core.addWeighted
				Core.subtract(beautyMat,srcMat,bilateralFilter2Image);//获取高频部分
				// The subtract saturates negatives to 0, so only pixels the filter brightened keep
				// a detail value; adding 128 shifts that layer upward. The blur kernel that
				// follows is 2n-1 wide for the level n rounded up, e.g. level 3 gives 5x5 and 2.5
				// gives 5x5 too, always odd as GaussianBlur requires.
				Core.add(bilateralFilter2Image,new Scalar(128.0,128.0,128.0,128.0),bilateralFilter2ImageP128);

				//高斯模糊
				Imgproc.GaussianBlur(bilateralFilter2ImageP128,gaussianImage,new Size(Math.ceil(params[0]) * 2.0 - 1.0, Math.ceil(params[0]) * 2.0 - 1.0),0.0,0.0);
				// Stretches the blurred layer by 2x - 255: 128 maps to 1, 255 stays 255, and
				// anything under 128 becomes 0.
				gaussianImage.convertTo(TempMat, gaussianImage.type(), 2, -255);
				Core.add(srcMat,TempMat,enhanceMat); // 增强图像

				//创造白皙效果  好多二次转色  可以使得视觉效果更加自然
				Core.addWeighted(srcMat,0.1f,enhanceMat,1.0 - 0.1f,0.0,temperatureMat);//增强图像颜色

				// Blends 10% original with 90% enhanced, then adds 10 to each channel, saturating
				// at 255.
				Core.add(temperatureMat,new Scalar(10,10,10),temperatureMat);//色彩调亮
				Utils.matToBitmap(temperatureMat,beautyBit);
			}

			// Sent from the worker thread. UploadTantanPic1 calls the runtime through
			// AppConst.MAIN_ACTIVITY.
			String picB = convertIconToString(beautyBit);
			String base64 = picA + "_" + picB;
			if("UploadTantanPic".equals(tantanCaller)){
				nativeAndroid.callExternalInterface("mediaSelectUploadTantanPicSuccess",base64);
			}else if("UploadTantanPic1".equals(tantanCaller)){
				AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("mediaSelectUploadTantanPicSuccess1",base64);
			}
			return beautyBit;
		}

	}

	/**
	 * params: video URI string, source flag, millisecond name, fuid. In the background it stores
	 * metadata, sends a thumbnail to the game and queues the first frame in two sizes for upload.
	 * onPostExecute queues the video for compression.
	 */
	class GetVideoPicAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setTime(System.currentTimeMillis(),"获取第一帧线程开始时间");
		}

		@Override
		protected String doInBackground(String... params) {
			//path,typeFlg,dealKey,fuid;
			try{
				// The path comes from the URI, and the key is MD5 of the path without '/' and '.'
				// plus the name.
				Uri uri = Uri.parse(params[0]);
				String srcPath = uri.getPath();
				String key = dealString(srcPath);
				String dealKeyString = key + params[2];
				// Same key as compressComplete and CompressQueueTask compute, so all three find
				// the same metadata.
				String stringMd5 = getStringMd5(dealKeyString);
				//缩略图（选择视频的第一帧图片）
				Bitmap selectbp = getNetVideoBitmap(params[0]);
				byte[] b = convertIconToByte(selectbp);
				String time = getVideoTimeByBitRate(srcPath);
				// The 256-sample copy becomes both the game's preview and the small upload.
				Bitmap destbp = compressScale(selectbp,256,256);
				byte[] b256 = convertIconToByte(destbp);
				try{
					JSONObject jo = new JSONObject();
					try {
						jo.put("key",stringMd5);
						jo.put("videoUrl","");
						jo.put("picUrl","");
						jo.put("smallUrl","");
						jo.put("width",selectbp.getWidth());
						jo.put("height",selectbp.getHeight());
						jo.put("time",time);
						jo.put("fuid",params[3]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// The key maps to the stored metadata that CompressQueueTask later reads fuid
						// from.
						AppConst.jsonObject.put(stringMd5, jo);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONObject jo3 = new JSONObject();
					try {
						jo3.put("type","Video");
						jo3.put("time",time);
						jo3.put("key",stringMd5);
						jo3.put("base64",convertIconToString(destbp));
						jo3.put("width",selectbp.getWidth());
						jo3.put("height",selectbp.getHeight());
						jo3.put("fuid",params[3]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The game receives the preview at once, before any upload.
					callEgretExternalInterface("SelectPicOrVideoComplete", jo3.toString());

					// Both pictures are written to files named by the key and queued as
					// VideoPicture and SmallVideoPicture.
					String filePathBig = OSSConst.createFileWithByte(b, stringMd5+"_BigImg.jpg");
					String filePathSmall = OSSConst.createFileWithByte(b256, stringMd5+"_SmallImg.jpg");
					JSONObject jo5 = new JSONObject();
					try {
						jo5.put("type", "VideoPicture");
						jo5.put("key", stringMd5);
						jo5.put("path", filePathBig);
					} catch (Exception e) {
						e.printStackTrace();
					}
					JSONObject jo6 = new JSONObject();
					try {
						jo6.put("type", "SmallVideoPicture");
						jo6.put("key", stringMd5);
						jo6.put("path", filePathSmall);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The two pictures are queued before the video, which waits for compression.
					addToUploadingArray(jo5);
					addToUploadingArray(jo6);
				}catch (Exception e){
					e.printStackTrace();
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			//重新创建一个json 用作onPostExecute 入参
			JSONObject jo7 = new JSONObject();
			// onPostExecute needs the path, flag and name to queue compression.
			try {
				jo7.put("path",params[0]);
				jo7.put("typeFlg",params[1]);
				jo7.put("dealKey",params[2]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jo7.toString();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setTime(System.currentTimeMillis(),"获取第一帧结束时间");
			// Decremented for every task, success or not, so the pending count returns to zero
			// once all started tasks finish.
			AppConst.Video_Compress_Count = AppConst.Video_Compress_Count - 1;
			JSONObject jo = null;
			Uri uri = null;
			try {
				jo = new JSONObject(result);
				uri = Uri.parse(jo.getString("path"));
				try{
					long fileSize = getFileSize(uri.getPath());
					// Only a size strictly greater than VIDEO_MAX_SIZE is marked "needCompress",
					// the exact string CompressQueueTask checks in params[3]. Both branches queue the
					// item. If getFileSize throws, nothing is queued for this video.
					if(fileSize > VIDEO_MAX_SIZE){
						jo.put("compressFlg","needCompress");
						putIntoCompressArray(jo);
					}else{
						jo.put("compressFlg","");
						putIntoCompressArray(jo);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns a camera or picked photo into a full-size and a thumbnail JPEG, stores metadata under
	 * its key, sends the thumbnail to the game, and queues Picture and SmallPicture uploads.
	 */
	class DealPicAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setTime(System.currentTimeMillis(),"处理图片线程开始时间");
		}

		@Override
		protected String doInBackground(String... params) {
			//params[0]为选择的文件的路径(拍照功能返回的也是一个路径)，params[1]为文件标记，params[2]为fuid
			try {
				// params: file path, millisecond name, fuid. The key is MD5 of the path without
				// '/' and '.' plus the name.
				String typeFlg = params[1];
				String dealKeyString = dealString(params[0]) + typeFlg;
				String stringMd5 = getStringMd5(dealKeyString);
				byte[] b = null;
				byte[] b256 = null;
				Bitmap bitmap = null;
				String small_base64 = "";
				Boolean fromCamera = false;
				// Camera photos read imageFileUri, which matches mImagePath. caller is reset so
				// the next camera result goes to the base64 path.
				if (caller.equals("ChatPic")) {
					caller = "";
					int imageDegree = readPictureDegree(params[0]);
					Bitmap bm = getBitmapFormUri(MainActivity.this,imageFileUri);
					// A square photo is replaced by its small thumbnail before rotating.
					if (bm.getHeight() == bm.getWidth()) {
						bm = getImageThumbnail(imageFileUri.getPath(), true);
					}
					bm = rotateBitmap(bm, imageDegree);
					bitmap = bm;
					b = convertIconToByte(bitmap);

					// The thumbnail gets the same EXIF rotation as the full image.
					Bitmap small_bm = rotateBitmap(getImageThumbnail(imageFileUri.getPath(), false), imageDegree);
					b256 = convertIconToByte(small_bm);
					small_base64 = convertIconBitmapToString(b256);
					fromCamera = true;
				} else {
					int imageDegree = readPictureDegree(params[0]);
					Bitmap selectbp = getBitmapFormUri(MainActivity.this, pathToUri(params[0]));
					selectbp = rotateBitmap(selectbp, imageDegree);
					bitmap = selectbp;
					b = convertIconToByte(selectbp);

					Bitmap small_bm = rotateBitmap(getImageThumbnail(params[0], false), imageDegree);
					b256 = convertIconToByte(small_bm);
					small_base64 = convertIconBitmapToString(b256);
				}

				// Files named key_BigImg.jpg and key_SmallImg.jpg; OSSConst returns their paths.
				String filePathBig = OSSConst.createFileWithByte(b, stringMd5+"_BigImg.jpg");
				String filePathSmall = OSSConst.createFileWithByte(b256, stringMd5+"_SmallImg.jpg");

				JSONObject jo = new JSONObject();
				try {
					jo.put("key", stringMd5);
					jo.put("url", "");
					jo.put("smallUrl", "");//这里待定
					jo.put("width", bitmap.getWidth());
					jo.put("height", bitmap.getHeight());
					jo.put("fuid", params[2]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					AppConst.jsonObject.put(stringMd5, jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONObject jo3 = new JSONObject();
				try {
					jo3.put("type", "Picture");
					jo3.put("base64", small_base64);
					jo3.put("width", bitmap.getWidth());
					jo3.put("height", bitmap.getHeight());
					jo3.put("key", stringMd5);
					jo3.put("fuid", params[2]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//返回base64给h5
				callEgretExternalInterface("SelectPicOrVideoComplete", jo3.toString());

				JSONObject jo4 = new JSONObject();
				try {
					jo4.put("type", "Picture");
					jo4.put("path", filePathBig);
					jo4.put("key", stringMd5);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject jo6 = new JSONObject();
				try {
					jo6.put("type", "SmallPicture");
					jo6.put("path", filePathSmall);
					jo6.put("key", stringMd5);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Full size first, then the thumbnail, both with the same key. The item completes
				// when both have URLs.
				addToUploadingArray(jo4);
				addToUploadingArray(jo6);
				// Camera photos are also saved to the gallery, without a success event.
				if(fromCamera){
					saveImageToGallery(bitmap, false);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e){
				e.printStackTrace();
			}

			return params[0];
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setTime(System.currentTimeMillis(),"处理图片结束时间");
		}
	}

	/**
	 * 上传背景图到阿里云
	 */
	class UploadMzoneBgTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setTime(System.currentTimeMillis(),"上传背景图片线程开始时间");
		}

		@Override
		protected String doInBackground(String... params) {
			// A task cancelled before it starts returns null without uploading.
			if(isCancelled()) {
				return null;
			}
			try {
				// Decodes the background's base64 and uploads it as a Picture with an empty key
				// under UploadMomentsMoneBG.
				JSONObject jo = new JSONObject(params[0]);
				String uploadFlg = jo.getString("uploadFlg");
				String base64Bg = jo.getString("bgPic");
				byte[] b = Base64.decode(base64Bg, Base64.DEFAULT);
				try {
					JSONObject jo4 = new JSONObject();
					jo4.put("uploadFlg", uploadFlg);
					jo4.put("type", "Picture");
					jo4.put("key", "");
					jo4.put("fileData", b);
					startUploadToAli(jo4);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return params[0];
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(isCancelled()) {
				return;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setTime(System.currentTimeMillis(),"上传背景图片结束时间");
		}
	}

	/**
	 * Runs one queued video. needCompress compresses and returns "compressing", leaving the flag
	 * to the compressor's callbacks. Anything else queues the file as it is with compressFlg "no".
	 */
	class CompressQueueTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setTime(System.currentTimeMillis(),"压缩线程开始时间");
		}

		@Override
		protected String doInBackground(String... params) {
			//path,typeFlg,dealKey,compressFlg;
			JSONObject jo1 = new JSONObject();
			try {
				String fuid = "";
				// Recomputes the key from the path and name to read fuid from the stored metadata.
				String key = dealString(Uri.parse(params[0]).getPath());
				String stringMd5 = getStringMd5(key+params[2]);
				JSONObject jo = null;
				try {
					jo = AppConst.jsonObject.getJSONObject(stringMd5);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(jo != null){
					try {
						fuid = jo.getString("fuid");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Uri uri = Uri.parse(params[0]);
				String srcPath = uri.getPath();
				// Only "needCompress" compresses; an empty flag uploads the original.
				if(params[3].equals("needCompress")){
					String tempVideoPath = getSystemTimeString();
					String tempVideoUrl = tempVideoPath+"werewolf_"+System.currentTimeMillis()+".mp4";
					String tempDeleteFlg;
					// Camera videos delete the original after compressing. Picked ones get
					// deleteCompressedVideo, which compressComplete does not act on.
					if(params[1].equals("take_original_video")){
						tempDeleteFlg = "deleteOriginalVideo";
					}else{
						tempDeleteFlg = "deleteCompressedVideo";
					}
					videoCompress(srcPath,tempVideoUrl,tempDeleteFlg,params[2],fuid,stringMd5);
					return "compressing";
				}else{
					// The original is queued under its own path. The 1 s pause runs before
					// onPostExecute pulls the next item.
					compressComplete(srcPath,srcPath,"no",params[2]);
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			return "noCompressing";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Unless a compression is still running ("compressing"), isCompressFlg is cleared and
			// the next queued item pulled here, after an exception ("") too.
			if(!"compressing".equals(result)){
				AppConst.isCompressFlg = false;
				tryToCompress();
			}
		}
	}

    /**
     * Uploads one moments picture twice under the same slot key: full size as Picture and a copy
     * sampled down toward 107 px as SmallPicture.
     */
    class UploadPicTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setTime(System.currentTimeMillis(), "上传图片线程开始时间");
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(params[0]);
                String uploadFlg = jsonObject.getString("uploadFlg");
                String key = jsonObject.getString("key");
                String picStr = jsonObject.getString("picStr");
                // The full-size bytes are the game's JPEG, unchanged.
                byte[] byteFile = Base64.decode(picStr, Base64.DEFAULT);

                // The small copy is sampled and recompressed through compressScale.
                byte[] smallPicByte = getSmallPicByteArray(picStr, 107, 107);
                try {

                    JSONObject jsonObjectPic = new JSONObject();
                    jsonObjectPic.put("uploadFlg", uploadFlg);
                    jsonObjectPic.put("type", "Picture");
                    jsonObjectPic.put("key", key);
                    jsonObjectPic.put("fileData", byteFile);

                    JSONObject jsonObjectSmallPic = new JSONObject();
                    jsonObjectSmallPic.put("uploadFlg", uploadFlg);
                    jsonObjectSmallPic.put("type", "SmallPicture");
                    jsonObjectSmallPic.put("key", key);
                    jsonObjectSmallPic.put("fileData", smallPicByte);

                    startUploadToAli(jsonObjectPic);
                    startUploadToAli(jsonObjectSmallPic);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return params[0];
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (isCancelled()) {
                return;
            }

        }

        //code执行完毕之后在这里
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setTime(System.currentTimeMillis(), "上传图片结束时间");
        }
    }

    /**
     * Compresses the moments video and uploads it. deleteFlg "1" replaces the original with the
     * compressed copy and registers it; "2" deletes the compressed copy after reading it into
     * memory.
     */
    class CompressVideoTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setTime(System.currentTimeMillis(), "压缩线程开始时间");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject opt = new JSONObject(params[0]);
                String uploadFlg = opt.getString("uploadFlg");
                String videoPath = opt.getString("videoPath");
                String deleteFlg = opt.getString("deleteFlg");//1删除原视频文件 ，2删除压缩文件
                // The output goes under werewolf/ on external storage, named by milliseconds.
                String zipVideoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/werewolf/" + System.currentTimeMillis() + ".mp4";

                // The Uri string of the source path is passed to the compressor, which writes its
                // output to zipVideoPath; if no file appears there, nothing is deleted and the
                // failure is reported below.
                new File(zipVideoPath).getParentFile().mkdirs();
                pyqVideoCompress(pathToUri(videoPath).toString(), zipVideoPath);
                byte[] zipByteFile = null;
                File file = new File(zipVideoPath);
                // The compressed bytes are read whole into memory before any file is deleted.
                if (file != null && file.exists()) {
                    zipByteFile = fileToByte(file);
                }
                if (zipByteFile == null) {
                    throw new IOException("no compressed video: " + zipVideoPath);
                }
                // Other deleteFlg values keep both files.
                if (deleteFlg.equals("1")) {
                    deleteLocalFile(videoPath);
                    AppConst.pyqVideoUrl = zipVideoPath;
                    updateToShowPYQVideo(zipByteFile.length);
                } else if (deleteFlg.equals("2")) {
                    deleteLocalFile(zipVideoPath);
                }

                // A cancel during compression skips the upload and any failure event.
                if (isCancelled()) {
                    return null;
                }
                JSONObject jsonObjectVideo = new JSONObject();
                jsonObjectVideo.put("uploadFlg", uploadFlg);
                jsonObjectVideo.put("type", "Video");
                jsonObjectVideo.put("key", "");
                jsonObjectVideo.put("fileData", zipByteFile);
                startUploadToAli(jsonObjectVideo);

            } catch (Exception e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed", "");
                }
            }
            return params[0];
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (isCancelled()) {
                return;
            }

        }

        //code执行完毕之后在这里
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setTime(System.currentTimeMillis(), "压缩线程结束时间");
        }
    }

    /**
     * Uploads the cover picture and its small copy first. onPostExecute then starts
     * CompressVideoTask with uploadFlg, videoPath and deleteFlg.
     */
    class UploadVideoTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setTime(System.currentTimeMillis(), "上传视频，开始上传线程开始时间");
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            JSONObject config = new JSONObject();
            try {
                JSONObject jsonObject = new JSONObject(params[0]);
                String uploadFlg = jsonObject.getString("uploadFlg");
                String videoPath = jsonObject.getString("videoPath");
                String videoPic = jsonObject.getString("videoPic");
                String deleteFlg = jsonObject.getString("deleteFlg");

                // The cover arrives as base64 from the game.
                byte[] picBytes = Base64.decode(videoPic, Base64.DEFAULT);
                byte[] smallPicByte = getSmallPicByteArray(videoPic, 107, 107);

                try {
                    JSONObject jsonObjectPic = new JSONObject();
                    jsonObjectPic.put("uploadFlg", uploadFlg);
                    jsonObjectPic.put("type", "Picture");
                    jsonObjectPic.put("key", "");
                    jsonObjectPic.put("fileData", picBytes);

                    JSONObject jsonObjectSmallPic = new JSONObject();
                    jsonObjectSmallPic.put("uploadFlg", uploadFlg);
                    jsonObjectSmallPic.put("type", "SmallPicture");
                    jsonObjectSmallPic.put("key", "");
                    jsonObjectSmallPic.put("fileData", smallPicByte);

                    // Both cover uploads start before compression; their results fill videoPicKey
                    // and smallVideoPicKey.
                    startUploadToAli(jsonObjectPic);
                    startUploadToAli(jsonObjectSmallPic);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    config.put("uploadFlg", uploadFlg);
                    config.put("videoPath", videoPath);
                    config.put("deleteFlg", deleteFlg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return config.toString();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (isCancelled()) {
                return;
            }

        }

        //code执行完毕之后在这里
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setTime(System.currentTimeMillis(), "上传视频图片线程结束时间");
            try {
                // Kept in compressVideoTask so stopUploadProgress can cancel it. It runs on the
                // thread pool.
                compressVideoTask = new CompressVideoTask();
                compressVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the rotated, downscaled picture to the game as base64 from the worker thread.
     */
    class DealPYQPicAsyncTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setTime(System.currentTimeMillis(), "处理图片线程开始时间");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                int degree = readPictureDegree(params[0]);
                String url = params[0];
                // The EXIF rotation is read from the path before decoding.
                Bitmap bitmap = rotateBitmap(getBitmapFormUri(MainActivity.this, pathToUri(url)), degree);
                String str = convertIconToString(bitmap);
                nativeAndroid.callExternalInterface("mediaSelectPYQUploadPicSuccess", str);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params[0];
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        //code执行完毕之后在这里
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setTime(System.currentTimeMillis(), "处理图片结束时间");
        }
    }

    /**
     * Sends the first frame as base64, the duration in milliseconds and the path. The flag picks
     * shootVideoSuccess or choseVideoSuccess. If no frame can be read, nothing is sent.
     */
    class GetPYQVideoPicAsyncTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setTime(System.currentTimeMillis(), "获取第一帧线程开始时间");
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                Uri uri = Uri.parse(params[0]);
                String path = uri.getPath();
                // The frame comes from the URI, the duration from the path.
                String picStr = convertIconToString(getNetVideoBitmap(params[0]));
                String time = getVideoTimeByBitRate(path);
                try {
                    JSONObject opt = new JSONObject();
                    opt.put("videoTime", time);
                    opt.put("videoPic", picStr);
                    opt.put("videoPath", path);
                    // Camera clips use "take_original_video"; every other flag counts as a picked
                    // clip.
                    if (params[1].equals("take_original_video")) {
                        nativeAndroid.callExternalInterface("shootVideoSuccess", opt.toString());
                    } else {
                        nativeAndroid.callExternalInterface("choseVideoSuccess", opt.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params[0];
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (isCancelled()) {
                return;
            }
        }

        //code执行完毕之后在这里
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setTime(System.currentTimeMillis(), "获取第一帧结束时间");
        }
    }

    /**
     * Loads an image to save. "friend" reads the cached file for url and "pyq" downloads url into
     * memory. onPostExecute saves the result.
     */
    class LoadImgAsyncTask extends AsyncTask<String, Integer, Bitmap> {

        /**
         * Set in doInBackground and read in onPostExecute, which runs after it.
         */
        private String optType = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;

            String opt = params[0];
            String url = "";
            try {
                JSONObject object = new JSONObject(opt);

                url = object.getString("url");
                optType = object.getString("type");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A friend picture that is not in the cache leaves the bitmap null, and the save then
            // returns without an event.
            if ("friend".equals(optType)) {
                String imgPath = getCache(url, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
                if (null != imgPath && !imgPath.equals("")) {
                    bitmap = BitmapFactory.decodeFile(imgPath);
                }
            } else if ("pyq".equals(optType)) {
                ByteArrayOutputStream outputStream = null;
                InputStream is = null;
                try {
                    // The whole image is buffered in memory before decoding.
                    outputStream = new ByteArrayOutputStream();
                    URL netUrl = new URL(url);
                    is = netUrl.openConnection().getInputStream();
                    int len;
                    byte[] buffer = new byte[1024];
                    while ((len = is.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    // A body that is not an image decodes to null and is not saved.
                    bitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.toByteArray().length);
                } catch (MalformedURLException e) {
                    nativeAndroid.callExternalInterface("savePicFailed", "");
                    e.printStackTrace();
                } catch (IOException e) {
                    nativeAndroid.callExternalInterface("savePicFailed", "");
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }

                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Saves and sends the success event for the type.
            saveImageToGalleryFriendAndPyq(optType, bitmap, true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            System.out.println("progress..." + values[0]);
        }
    }
}
