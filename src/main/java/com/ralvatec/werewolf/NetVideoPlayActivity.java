/*
 * Plays a video from a path held in AppConst behind a preview image, with a spinning loading icon,
 * a seek bar and controls that hide themselves. onCreate starts a background task that decodes the
 * preview bitmap. When it finishes, loadReviewPicComplete sizes the video view from the bitmap's
 * aspect ratio and starts playback. A Handler loop driven by what==1 messages keeps the time text
 * and seek bar in step with the player. A second Handler hides the controls three seconds after
 * they are shown, and isPlayingFlg and showProcessFlg track the playback and control state shared
 * by the listeners.
 */
package com.ralvatec.werewolf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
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

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class NetVideoPlayActivity extends Activity implements View.OnClickListener {

	/**
	 * Stays null until loadReviewPicComplete runs, which is why onStop and onResume check it.
	 */
	private VideoView videoView;

	private ImageView mPlayImage, reviewPic, loadingPic, closeBtn, playBtn;

	private ImageView videoPlayingBg;

	private SeekBar mSeekBar;

	private TextView mTimeText, totalTimeText;

	/**
	 * Set true by startPlay and false on completion or in onResume; it tells a paused video apart
	 * from one that has not started or has ended.
	 */
	private boolean isPlayingFlg;

	/**
	 * Tracks whether the control overlay is shown; dealPricessSeekBar is the only writer, and
	 * every toggle reads it.
	 */
	private boolean showProcessFlg;

	private Handler handler;

	private DisplayMetrics displayMetrics;

	/**
	 * Size given to the video view and the preview image in loadReviewPicComplete.
	 */
	private int widthPix, heightPix;

	private Animation rotate;

	private Handler hideProcessHandler;

	private Runnable runnable;

	/**
	 * Written by DownloadImageTask on a background thread and read in onPostExecute on the UI
	 * thread.
	 */
	private Bitmap reviewBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.net_video_play_layout);

		playBtn = (ImageView) findViewById(R.id.playBtn);
		playBtn.setOnClickListener(this);
		playBtn.setVisibility(View.INVISIBLE);

		reviewPic = (ImageView) findViewById(R.id.reviewPic);
		reviewPic.setVisibility(View.INVISIBLE);
		reviewPic.setOnClickListener(this);

		loadingPic = (ImageView) findViewById(R.id.loadingPic);

		// 創建轉動動畫
		rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
		// 設置勻速旋轉，在xml文件中設置會出現卡頓
		LinearInterpolator lin = new LinearInterpolator();
		rotate.setInterpolator(lin);
		loadingPic.startAnimation(rotate);

		Drawable bkColor = getResources().getDrawable(R.drawable.bkcolor);
		getWindow().setBackgroundDrawable(bkColor);

		// initView must run before the download task is started, because loadReviewPicComplete and
		// the listeners use the handlers and views it creates.
		initView();

		String videoReviewPicUrl = AppConst.videoReviewPicUrl;
		// loadReviewPicComplete is reached only through this task, so with a null or empty preview
		// URL the video view is never configured.
		if (videoReviewPicUrl != null && !videoReviewPicUrl.equals("")) {
			new DownloadImageTask().execute(videoReviewPicUrl);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// The button has three states: playing pauses; paused after a start resumes and
			// restarts the progress loop and hide timer; otherwise (not started or finished) the
			// preview is swapped for the video and playback starts.
			case R.id.pauseBtn:
				if (videoView.isPlaying()) {
					videoView.pause();
					hideProcessHandler.removeCallbacks(runnable);
					mPlayImage.setImageResource(R.drawable.start);
				} else if (isPlayingFlg) {
					// 刪除當前的消息
					handler.removeMessages(1);
					videoView.start();
					hideProcessHandler.removeCallbacks(runnable);
					hideProcessHandler.postDelayed(runnable, 3000);
					mPlayImage.setImageResource(R.drawable.pause);

					Message msg = Message.obtain();
					msg.arg1 = videoView.getDuration();
					msg.arg2 = videoView.getCurrentPosition();
					msg.what = 1;
					handler.sendMessageDelayed(msg, 0);
				} else {
					reviewPic.setVisibility(View.INVISIBLE);
					playBtn.setVisibility(View.INVISIBLE);
					videoView.setVisibility(View.VISIBLE);
					loadingPic.setVisibility(View.VISIBLE);
					loadingPic.startAnimation(rotate);
					startPlay();
				}

				break;
			case R.id.closeBtn:
				finish();
				break;
			case R.id.reviewPic:
				if (showProcessFlg) {
					dealPricessSeekBar(false);
				} else {
					dealPricessSeekBar(true);
				}
				break;

			case R.id.playBtn:
				reviewPic.setVisibility(View.INVISIBLE);
				playBtn.setVisibility(View.INVISIBLE);
				videoView.setVisibility(View.VISIBLE);
				loadingPic.setVisibility(View.VISIBLE);
				loadingPic.startAnimation(rotate);
				startPlay();
			default:
				break;
		}
	}

	/**
	 * Puts the screen back into preview state: it shows the preview image and play button, resets
	 * the seek bar and time, and hides the controls.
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

	public void callEgretExternalInterface(String funcName, String funcArgs) {
	}

	private HttpProxyCacheServer getProxy() {
		return App.getProxy(getApplicationContext());
	}

	private void initView() {
		mPlayImage = (ImageView) findViewById(R.id.pauseBtn);
		mSeekBar = (SeekBar) findViewById(R.id.sBar);
		mTimeText = (TextView) findViewById(R.id.timeText);
		totalTimeText = (TextView) findViewById(R.id.totalTimeText);
		closeBtn = (ImageView) findViewById(R.id.closeBtn);
		videoPlayingBg= (ImageView) findViewById(R.id.video_playing_bg);

		mPlayImage.setOnClickListener(this);
		closeBtn.setOnClickListener(this);

		hideProcessHandler = new Handler();

		// Posted with a 3000 ms delay to hide the overlay; every call site removes it first so
		// only the latest timer counts.
		runnable = new Runnable() {
			@Override
			public void run() {
				dealPricessSeekBar(false);
			}
		};

		// The overlay starts hidden and appears on the first tap.
		mPlayImage.setVisibility(View.INVISIBLE);		
		mSeekBar.setVisibility(View.INVISIBLE);
		mTimeText.setVisibility(View.INVISIBLE);
		totalTimeText.setVisibility(View.INVISIBLE);
		closeBtn.setVisibility(View.INVISIBLE);
		videoPlayingBg.setVisibility(View.INVISIBLE);

		mTimeText.setText("00:00");
		totalTimeText.setText("00:00");

		// Each what==1 message carries arg1 duration and arg2 position in milliseconds; after
		// updating the views it posts the next snapshot with no delay for as long as the video is
		// playing, so the loop stops on pause.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				if (msg.what == 1) {
					// 收到消息后，要進行的操作
					int duration = msg.arg1;
					int currentPosition = msg.arg2;
					// 格式："HH:MM:SS","MM:SS"
					mTimeText.setText(changeTimeFormat(currentPosition));
					mSeekBar.setMax(duration);
					mSeekBar.setProgress(currentPosition);

					// 播放中持續發消息更新進度
					Message netMsg = Message.obtain();
					netMsg.arg1 = videoView.getDuration();
					netMsg.arg2 = videoView.getCurrentPosition();
					netMsg.what = 1;

					if (videoView.isPlaying()) {
						handler.sendMessageDelayed(netMsg, 0);
					}
				}
			}
		};

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// 停止拖動
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 啟動定時刪除，3秒
				if (videoView.isPlaying()) {
					hideProcessHandler.removeCallbacks(runnable);
					hideProcessHandler.postDelayed(runnable, 3000);
				}
			}

			// 開始拖動
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideProcessHandler.removeCallbacks(runnable);
			}

			/***
			 * 進度改變
			 *
			 * @param seekBar
			 * @param progress
			 * @param fromUser 从界面接收回调函数
			 */
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 刪除當前的消息
				handler.removeMessages(1);
				if (fromUser) {
					videoView.seekTo(progress);
				}
				Message msg = Message.obtain();
				msg.arg1 = videoView.getDuration();
				msg.arg2 = videoView.getCurrentPosition();
				msg.what = 1;
				handler.sendMessageDelayed(msg, 0);
			}
		});

	}

	private void loadReviewPicComplete() {
		try {

			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int winWidthPix = displayMetrics.widthPixels;
			int winHeightPix = displayMetrics.heightPixels;
			final String videoUrl = AppConst.videoUrl;

			// If the path is empty or the bitmap failed to decode, nothing is set up and the
			// loading icon keeps spinning.
			if (videoUrl != null && !videoUrl.equals("") && reviewBitmap != null) {

				// Only the ratio of these two values is used, so halving them changes nothing
				// beyond rounding.
				int videoWidth = reviewBitmap.getWidth()/2;
				int videoHeight = reviewBitmap.getHeight()/2;

				videoView = (VideoView) findViewById(R.id.netVideoView);
				videoView.setOnTouchListener(new VideoView.OnTouchListener() {
					@Override  
		            public boolean onTouch(View v, MotionEvent event) {
		                // From Android O only ACTION_UP toggles the overlay; on older versions
		                // every event delivered here toggles it. Returning false leaves the event
		                // to the view.
		                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
		                    if(event.getAction() == event.ACTION_UP ){
		                    	if (showProcessFlg) {
									dealPricessSeekBar(false);
								} else {
									dealPricessSeekBar(true);

								}
		                    }
		                }else {
		                	if (showProcessFlg) {
								dealPricessSeekBar(false);
							} else {
								dealPricessSeekBar(true);

							}
		                }
		                return false;
		            }
		        }); 

				// Portrait content fills the window. Landscape content is letterboxed: a 1280x720
				// bitmap gives 640x360, and on a 1080x1920 window heightPix = 1080*360/640 = 607
				// and Y = (1920-607)/2 = 656.
				if (videoHeight > videoWidth) {
					widthPix = winWidthPix;
					heightPix = winHeightPix;
					videoView.setY(0);
					reviewPic.setY(0);
				} else {
					widthPix = winWidthPix;
					heightPix = winWidthPix * videoHeight / videoWidth;
					videoView.setY((winHeightPix - heightPix) / 2);

					reviewPic.setY((winHeightPix - heightPix) / 2);
				}

				videoView.setMediaController(new MediaController(this));
				videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());
				videoView.setOnPreparedListener(
						new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								// Preparation ends the loading state, fixes the total time, and
								// sends the first progress message to start the update loop.
								loadingPic.clearAnimation();
								loadingPic.setVisibility(View.INVISIBLE);

								// 設置總時長
								totalTimeText.setText(changeTimeFormat(videoView.getDuration()));

								// 立即傳一個消息過去，进行正的时间的更新
								Message msg = Message.obtain();
								msg.arg1 = videoView.getDuration();
								msg.arg2 = videoView.getCurrentPosition();
								msg.what = 1;
								handler.sendMessageDelayed(msg, 0);
							}
						}
				);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					videoView.setOnInfoListener(
							new MediaPlayer.OnInfoListener() {
								@Override
								public boolean onInfo(MediaPlayer mp, int what, int extra) {
									if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
									} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
										mp.isPlaying();
									}
									return true;
								}
							}
					);
				}

				videoView.setLayoutParams(new RelativeLayout.LayoutParams(widthPix, heightPix));
				reviewPic.setLayoutParams(new RelativeLayout.LayoutParams(widthPix, heightPix));

				// This replaces the controller set earlier with one that is hidden, so only the
				// custom overlay shows.
				MediaController mc = new MediaController(this);
				mc.setVisibility(View.INVISIBLE);
				videoView.setMediaController(mc);

				videoView.setVideoPath(videoUrl);

				// start is called right after setVideoPath; the prepared listener removes the
				// loading icon once the player is ready.
				startPlay();
				videoView.requestFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 格式化时间参数
	 *
	 * @param currentPosition
	 * @return
	 */
	private String changeTimeFormat(int currentPosition) {
		// Formats milliseconds as UTC clock time and drops the hours: 75000 gives "00:01:15" and
		// then "01:15". 3725000 gives "01:02:05" and then "02:05", so the hours are lost.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		String hms = dateFormat.format(currentPosition);
		// 去掉小时部分，只保留 mm:ss
		return hms.substring(3, hms.length());
	}

	/***
	 * 控制SeekBar
	 *
	 * @param show
	 */
	private void dealPricessSeekBar(boolean show) {
		showProcessFlg = show;
		if (!show) {
			// 隐藏其他相关控制控件
			mPlayImage.setVisibility(View.INVISIBLE);
			mSeekBar.setVisibility(View.INVISIBLE);
			mTimeText.setVisibility(View.INVISIBLE);
			totalTimeText.setVisibility(View.INVISIBLE);
			closeBtn.setVisibility(View.INVISIBLE);
			videoPlayingBg.setVisibility(View.INVISIBLE);
		} else {
			// 显示其他相关控制控件
			mPlayImage.setVisibility(View.VISIBLE);
			mSeekBar.setVisibility(View.VISIBLE);
			mTimeText.setVisibility(View.VISIBLE);
			totalTimeText.setVisibility(View.VISIBLE);
			closeBtn.setVisibility(View.VISIBLE);
			videoPlayingBg.setVisibility(View.VISIBLE);
			
			// 启动定时刪除，3秒
			if (videoView.isPlaying() || !isPlayingFlg) {
				hideProcessHandler.removeCallbacks(runnable);
				hideProcessHandler.postDelayed(runnable, 3000);
			}
		}
	}

	private void startPlay() {
		videoView.start();
		isPlayingFlg = true;
		mPlayImage.setImageResource(R.drawable.pause);
	}

	/**
	 * The String result is unused; the decoded image goes through reviewBitmap.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// Decodes from a local file path; a failed decode leaves reviewBitmap null.
				reviewBitmap = BitmapFactory.decodeFile(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so touching views and starting playback here is
			// allowed.
			reviewPic.setImageBitmap(reviewBitmap);
			loadReviewPicComplete();
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The video view exists only after the preview has loaded.
		if(videoView != null){
			if(videoView.isPlaying()){
				videoView.pause();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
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
		// When coming back after the view was set up, this resets the screen to the same preview
		// state used on completion. On the first resume videoView is still null while the download
		// runs.
		if(videoView != null){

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
}
