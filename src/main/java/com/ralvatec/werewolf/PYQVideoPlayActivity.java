/*
 * Plays one video full screen, taking its address, preview image and source flag from AppConst
 * fields. onCreate starts a spinning loading icon and gets the preview. When videoFlg is "1" it
 * decodes the preview from Base64. Otherwise DownloadImageTask fetches it off the main thread.
 * Both paths end in loadReviewPicComplete, which sizes the VideoView from the preview's shape,
 * wires the listeners and starts playback. The handler keeps the time label and seek bar in step
 * while the video plays. hideProcessHandler hides the control overlay three seconds after it is
 * shown.
 */
package com.ralvatec.werewolf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.danikula.videocache.HttpProxyCacheServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 播放视频
 */
public class PYQVideoPlayActivity extends Activity implements View.OnClickListener{

    /**
     * Assigned only in loadReviewPicComplete, so it is null until the preview has been handled;
     * onStop and onResume check for that.
     */
    private VideoView videoView;
    /**
     * Layout size shared by the video and the preview, computed in loadReviewPicComplete.
     */
    private int widthPix, heightPix;
    /**
     * Whether the control overlay is shown; taps on the video or the preview flip it through
     * dealPricessSeekBar.
     */
    private boolean showProcessFlg;
    private ImageView mPlayImage,closeBtn,reviewPic,playBtn,loadingPic, videoPlayingBg;

    private TextView mTimeText,totalTimeText;
    private SeekBar mSeekBar;
    private Handler handler;
    private Handler hideProcessHandler;
    private Runnable runnable;
    /**
     * Set by startPlay and cleared on completion and in onResume; when true but the video is not
     * playing, a pause-button tap resumes instead of starting over.
     */
    private boolean isPlayingFlg;
    private DisplayMetrics displayMetrics;

    /**
     * Loading spinner animation, restarted each time playback is started from the preview.
     */
    private Animation rotate;
    /**
     * Set in onCreate to the most recently created instance; its onDestroy clears it.
     */
    public static PYQVideoPlayActivity pyqVideoPlayActivity;

    /**
     * Preview image whose width and height set the video's shape; null if decoding or the download
     * fails.
     */
    private Bitmap reviewBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A later instance overwrites this, and onDestroy only clears it for the instance it still
        // names.
        pyqVideoPlayActivity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题
        setContentView(R.layout.net_video_play_layout);

        playBtn = findViewById(R.id.playBtn);
        playBtn.setOnClickListener(this);
        // playBtn and reviewPic stay hidden until playback completes or onResume resets the
        // screen.
        playBtn.setVisibility(View.INVISIBLE);

        reviewPic = findViewById(R.id.reviewPic);
        reviewPic.setVisibility(View.INVISIBLE);
        reviewPic.setOnClickListener(this);

        loadingPic = findViewById(R.id.loadingPic);
        rotate =  AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        // Keeps spinning until onPrepared clears it.
        loadingPic.startAnimation(rotate);

        Drawable drawable = getResources().getDrawable(R.drawable.bkcolor);
        getWindow().setBackgroundDrawable(drawable);

        initView();

        String videoFristPic = AppConst.videoFristPic;
        // With a null or empty preview string neither branch runs, so loadReviewPicComplete is not
        // reached and no video is set up.
        if (videoFristPic != null && !videoFristPic.equals("")) {
            String videoFlg = AppConst.videoFlg;
            // "1" means the preview is Base64 text and the video URL is played directly; any other
            // value means the preview is a URL and the video goes through the cache proxy.
            if (videoFlg.equals("1")) {
                reviewBitmap = convertStringToIcon(videoFristPic);
                reviewPic.setImageBitmap(reviewBitmap);
                // The Base64 path builds the video right away; the download path does so later, in
                // onPostExecute.
                loadReviewPicComplete();
            } else {
                new DownloadImageTask().execute(videoFristPic);
            }
        }
    }

    /**
     * 把base64字符串转化为Bitmap图片
     *
     * @param st base64字符串
     * @return 转换后图片
     */
    public static Bitmap convertStringToIcon(String st)
    {
        // Returns null when Base64 decoding throws on malformed text; decodeByteArray also gives
        // null for bytes that are not an image.
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray = Base64.decode(st, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.closeBtn) {
            this.finish();
        } else if (id == R.id.pauseBtn) {
            // Pausing cancels the pending auto-hide, so the overlay stays up while paused.
            if (videoView.isPlaying()) {
                videoView.pause();
                hideProcessHandler.removeCallbacks(runnable);
                mPlayImage.setImageResource(R.drawable.start);
            } else {
                if (isPlayingFlg) {
                    // Clearing queued refresh messages before sending a new one keeps a single
                    // refresh chain running.
                    handler.removeMessages(1);
                    videoView.start();
                    hideProcessHandler.removeCallbacks(runnable);
                    hideProcessHandler.postDelayed(runnable, 3000);
                    mPlayImage.setImageResource(R.drawable.pause);

                    Message message = Message.obtain();
                    message.arg1 = videoView.getDuration();
                    message.arg2 = videoView.getCurrentPosition();
                    message.what = 1;
                    handler.sendMessageDelayed(message, 0);
                } else {
                    reviewPic.setVisibility(View.INVISIBLE);
                    playBtn.setVisibility(View.INVISIBLE);

                    videoView.setVisibility(View.VISIBLE);
                    loadingPic.setVisibility(View.VISIBLE);
                    loadingPic.startAnimation(rotate);
                    startPlay();
                }
            }
        } else if (id == R.id.playBtn) {
            reviewPic.setVisibility(View.INVISIBLE);
            playBtn.setVisibility(View.INVISIBLE);

            videoView.setVisibility(View.VISIBLE);
            loadingPic.setVisibility(View.VISIBLE);
            loadingPic.startAnimation(rotate);

            startPlay();
        } else if (id == R.id.reviewPic) {
            // Tapping the preview toggles the overlay, as tapping the video does.
            if (showProcessFlg) {
                dealPricessSeekBar(false);
            } else {
                dealPricessSeekBar(true);
            }
        }
    }

    /**
     * Routes the remote video through the local cache server; used only when videoFlg is not "1".
     */
    private HttpProxyCacheServer getProxy() {
        return App.getProxy(getApplicationContext());
    }

    /**
     * Must run before loadReviewPicComplete, because the listeners set there use handler,
     * hideProcessHandler and runnable.
     */
    private void initView() {
        mPlayImage = (ImageView) findViewById(R.id.pauseBtn);
        mSeekBar = findViewById(R.id.sBar);
        mTimeText = findViewById(R.id.timeText);
        totalTimeText = findViewById(R.id.totalTimeText);
        closeBtn = findViewById(R.id.closeBtn);
        videoPlayingBg = findViewById(R.id.video_playing_bg);
        mPlayImage.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        hideProcessHandler = new Handler();
        // Posted with a 3000 ms delay to hide the overlay; each re-arm removes the earlier post
        // first.
        runnable = new Runnable() {
            @Override
            public void run() {
                dealPricessSeekBar(false);;
            }
        };

        mPlayImage.setVisibility(View.INVISIBLE);
        mSeekBar.setVisibility(View.INVISIBLE);
        mTimeText.setVisibility(View.INVISIBLE);
        totalTimeText.setVisibility(View.INVISIBLE);
        closeBtn.setVisibility(View.INVISIBLE);
        videoPlayingBg.setVisibility(View.INVISIBLE);

        mTimeText.setText("00:00");
        totalTimeText.setText("00:00");

        // Each message carries the duration and position taken when it was sent. After showing
        // them, the handler takes a fresh snapshot and resends it at once only while the video
        // plays, so the chain stops when playback pauses or ends. onPrepared, the resume click and
        // seek-bar changes restart it.
        handler = new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 1) {
                    int duration = message.arg1;//总长度
                    int currentPosition = message.arg2;//当前播放位置
                    mTimeText.setText(changeTimeFormat(currentPosition));
                    // Max is the duration in milliseconds, so a progress value can be passed
                    // straight to seekTo.
                    mSeekBar.setMax(duration);
                    mSeekBar.setProgress(currentPosition);
                    Message message2 = Message.obtain();
                    message2.arg1 = videoView.getDuration();
                    message2.arg2 = videoView.getCurrentPosition();
                    message2.what = 1;
                    if (videoView.isPlaying()) {
                        handler.sendMessageDelayed(message2, 0);
                    }
                }
            };
        };

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-arms the auto-hide only while playing, so a paused video keeps its overlay
                // after a drag.
                if (videoView.isPlaying()) {
                    hideProcessHandler.removeCallbacks(runnable);
                    hideProcessHandler.postDelayed(runnable, 3000);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                hideProcessHandler.removeCallbacks(runnable);
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for the handler's own setProgress calls. Only a user
                // drag moves playback, and any queued refresh is replaced by one read after the
                // seek.
                handler.removeMessages(1);
                if (fromUser) {
                    videoView.seekTo(progress);
                }
                Message message = Message.obtain();
                message.arg1 = videoView.getDuration();
                message.arg2 = videoView.getCurrentPosition();
                message.what = 1;
                handler.sendMessageDelayed(message, 0);
            }
        });
    }

    private void loadReviewPicComplete() {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        // Without a video URL nothing is set up and the spinner keeps turning.
        String pyqVideoUrl = AppConst.pyqVideoUrl;
        String videoFlg = AppConst.videoFlg;
        if (pyqVideoUrl != null && !pyqVideoUrl.equals("")) {
            Uri uri;
            if (videoFlg.equals("1")) {
                uri = Uri.parse(pyqVideoUrl);
            } else {
                uri = Uri.parse(getProxy().getProxyUrl(pyqVideoUrl));
            }
            // Only the ratio matters. On a 1080x1920 screen a 1280x720 preview gives 640x360, so
            // heightPix = 1080*360/640 = 607 and y = (1920-607)/2 = 656. Without a preview the
            // video fills the screen.
            int widthVideo = reviewBitmap != null ? reviewBitmap.getWidth() / 2 : 0;
            int heightVideo = reviewBitmap != null ? reviewBitmap.getHeight() / 2 : 0;
            videoView = (VideoView) findViewById(R.id.netVideoView);
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On API 26 and above only ACTION_UP toggles the overlay; below that, every
                    // event delivered here toggles it. Returning false leaves the event to
                    // VideoView.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (showProcessFlg) {
                                dealPricessSeekBar(false);
                            } else {
                                dealPricessSeekBar(true);
                            }
                        }
                    } else {
                        if (showProcessFlg) {
                            dealPricessSeekBar(false);
                        } else {
                            dealPricessSeekBar(true);
                        }
                    }
                    return false;
                }
            });
            // A taller-than-wide preview, or none, fills the screen. Otherwise the video takes
            // full width and is centred vertically. A square 800x800 preview on 1080x1920 gives
            // heightPix = 1080 and y = (1920-1080)/2 = 420.
            if (reviewBitmap == null || widthVideo < heightVideo) {
                widthPix = widthPixels;
                heightPix = heightPixels;
                videoView.setY(0);
                reviewPic.setY(0);
            } else {
                widthPix = widthPixels;
                heightPix = widthPixels * heightVideo / widthVideo;
                videoView.setY((heightPixels - heightPix) / 2);
                reviewPic.setY((heightPixels - heightPix) / 2);
            }
            videoView.setMediaController(new MediaController(this));

            videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Preparation is done: stop the spinner, show the total length and start the
                    // refresh chain.
                    loadingPic.clearAnimation();
                    loadingPic.setVisibility(View.INVISIBLE);
                    totalTimeText.setText(changeTimeFormat(videoView.getDuration()));
                    Message message = Message.obtain();
                    message.arg1 = videoView.getDuration();
                    message.arg2 = videoView.getCurrentPosition();
                    message.what = 1;
                    handler.sendMessageDelayed(message, 0);
                }
            });

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        //开始加载缓冲
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {

                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {//缓冲结束
                            if (mp.isPlaying()) {

                            }
                        }
                        return true;
                    }
                });
            }
            // Giving both views the same size and offset lets the preview cover exactly the
            // video's area.
            videoView.setLayoutParams(new RelativeLayout.LayoutParams(widthPix, heightPix));
            reviewPic.setLayoutParams(new RelativeLayout.LayoutParams(widthPix, heightPix));
            // 实例化MediaController
            final MediaController m = new MediaController(this);
            // Kept invisible so only the app's own overlay is seen; it replaces the controller set
            // earlier.
            m.setVisibility(View.INVISIBLE);
            videoView.setMediaController(m);
            if (uri != null) {
                videoView.setVideoURI(uri);
            }
            // Called right after setVideoURI; VideoView begins playing once preparation finishes.
            startPlay();
            videoView.requestFocus();
        }
    }

    /**
     * Returns to the preview state: video hidden, preview and play button shown, progress at zero.
     * Clearing isPlayingFlg makes the next pause-button tap start over.
     */
    class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            isPlayingFlg = false;
            videoView.setVisibility(View.INVISIBLE);
            reviewPic.setVisibility(View.VISIBLE);
            playBtn.setVisibility(View.VISIBLE);
            mSeekBar.setProgress(0);
            mTimeText.setText("00:00");
            dealPricessSeekBar(false);
            mPlayImage.setImageResource(R.drawable.start);
        }
    }

    /**
     * Formats milliseconds as minutes and seconds in GMT, so no zone offset is added. 75000 gives
     * "00:01:15", and substring(3) leaves "01:15". Hours are dropped, so 3725000 shows "02:05".
     */
    private String changeTimeFormat(int time) {
        SimpleDateFormat formater = new SimpleDateFormat("HH:mm:ss");
        formater.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String hms = formater.format(time);
        return hms.substring(3, hms.length());
    }

    /**
     * Shows or hides the six overlay controls together. When showing, it arms the 3-second
     * auto-hide if the video is playing or has not been started. A video paused mid-way keeps its
     * overlay until the next tap.
     */
    private void dealPricessSeekBar(boolean showPrecessFlg) {
        showProcessFlg = showPrecessFlg;
        if (!showPrecessFlg) {
            mPlayImage.setVisibility(View.INVISIBLE);
            mSeekBar.setVisibility(View.INVISIBLE);
            mTimeText.setVisibility(View.INVISIBLE);
            totalTimeText.setVisibility(View.INVISIBLE);
            closeBtn.setVisibility(View.INVISIBLE);
            videoPlayingBg.setVisibility(View.INVISIBLE);
        } else {
            mPlayImage.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            mTimeText.setVisibility(View.VISIBLE);
            totalTimeText.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);
            videoPlayingBg.setVisibility(View.VISIBLE);
            if (videoView.isPlaying() || !isPlayingFlg) {
                hideProcessHandler.removeCallbacks(runnable);
                hideProcessHandler.postDelayed(runnable, 3000);
            }
        }
    }

    /**
     * Sets isPlayingFlg, which onClick uses to tell a paused video from a finished one.
     */
    private void startPlay() {
        videoView.start();
        isPlayingFlg = true;
        mPlayImage.setImageResource(R.drawable.pause);
    }

    public void callEgretExternalInterface(String funcName, String funcArgs) {

    }

    private class DownloadImageTask extends AsyncTask<String, Void, String> {

        /**
         * Writes reviewBitmap on a worker thread. On an I/O or URL error it stays null, and the
         * video then fills the screen.
         */
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                reviewBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground, so loadReviewPicComplete sees the
            // downloaded bitmap.
            reviewPic.setImageBitmap(reviewBitmap);
            loadReviewPicComplete();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses in the background; onResume then resets to the preview, so playback does not
        // continue on return.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if no newer instance has replaced it.
        if (pyqVideoPlayActivity == this) {
            pyqVideoPlayActivity = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate. On the Base64 path videoView already exists then, so the
        // screen shows the preview and play button at once.
        if (videoView != null) {
            isPlayingFlg = false;
            videoView.setVisibility(View.INVISIBLE);
            reviewPic.setVisibility(View.VISIBLE);
            playBtn.setVisibility(View.VISIBLE);
            mSeekBar.setProgress(0);
            mTimeText.setText("00:00");
            dealPricessSeekBar(false);
            mPlayImage.setImageResource(R.drawable.start);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the player directly; other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
