/*
 * Plays back the recorded video named by AppConst.videoUrl and lets the user discard or accept it.
 * Cancel deletes AppConst.videoFile and returns to the camera preview. Confirm sends the file as
 * Base64 to the Egret layer under "recordVideoComplete" and adds it to the media store. Type 0
 * fills the screen; type 1 is full width and centred vertically.
 */
package com.ralvatec.werewolf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

public class VideoPlayActivity extends Activity implements View.OnClickListener {

	private VideoView videoView;
	private File mVecordFile;
	private DisplayMetrics displayMetrics;
	
	private ImageView cancelBtn;
	private ImageView confirmBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//no title bar
		setContentView(R.layout.video_play_layout);		
		// If recordVideoType is neither 0 nor 1, both stay 0 and the view gets a 0x0 layout.
		int videoW = 0, videoH = 0;
		
		cancelBtn = (ImageView)findViewById(R.id.cancelBtn);
		confirmBtn = (ImageView)findViewById(R.id.confirmBtn);
		
		cancelBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		
		
		Drawable drawable = getResources().getDrawable(R.drawable.bkcolor);

		getWindow().setBackgroundDrawable(drawable); 


		//displayMetrics
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int widthPixels = displayMetrics.widthPixels;
		int heightPixels = displayMetrics.heightPixels;

		// 录制好的视频文件
		mVecordFile = AppConst.videoFile;
		String mVideoUrl = AppConst.videoUrl;
		// With no URL this returns early and videoView stays null; there is nothing to confirm.
		if(mVideoUrl == null || mVideoUrl.equals(""))
		{
			confirmBtn.setEnabled(false);
			return;
		}
		Uri mVideoUri = Uri.parse(mVideoUrl);
		videoView = (VideoView) findViewById(R.id.videoView);

		if(AppConst.recordVideoType == 0)
		{
			videoW = widthPixels;
			videoH = heightPixels;
			videoView.setY(0);
		} else if(AppConst.recordVideoType == 1)
		{
			videoW = widthPixels;
			// Height is width squared over screen height; for 1080x1920 that is 1080*1080/1920 =
			// 607, and setY gets (1920-607)/2 = 656.
			videoH = videoW*videoW/heightPixels;
			videoView.setY((heightPixels - videoH)/2);
		}

		videoView.setMediaController(new MediaController(this));
		// The completion listener restarts playback, so the clip keeps playing until the activity
		// closes.
		videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());
		android.widget.RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(videoW, videoH);
		videoView.setLayoutParams(fl);
		/*
         * 1.set mMediaController settings 
         */
        MediaController mMediaController = new MediaController(this);
        /*
         * 2.if want to hide mediacontroller
         */
        mMediaController.setVisibility(View.INVISIBLE);//hide progress bar., step 2
        
        /*
         * 3.addview for use mediacontroller
         */
        videoView.setMediaController(mMediaController);//step 3
        
		// Playback starts right away; the URI is only checked for null or empty, not for
		// readability.
		videoView.setVideoURI(mVideoUri);
		videoView.start();
		videoView.requestFocus();
	}

	/**
	 *   Video play event
	 */
	class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The first completion restarts the clip and turns on looping, so later plays loop in
			// the player without this callback.
			mp.start();
			mp.setLooping(true);
				
		}
	}
	
	/**
	 *   Pause play
	 */
	public void pausePalyer() {
		// Does nothing when the video isn't playing.
		if (videoView.isPlaying()) {
			videoView.pause();
		}
	}
	
	/**
	 *   Stop play
	 */
	public void stopPalyer() {
		// Pauses and rewinds to the start; does nothing when not playing.
		if (videoView.isPlaying()) {
			videoView.pause();
			videoView.seekTo(0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancelBtn:
				// The file is deleted before the camera preview reopens, so the next recording
				// starts without the discarded one.
				deleteLocalFile();
				AppConst.MAIN_ACTIVITY.openCameraPreview();
				finish();
				break;
			case R.id.confirmBtn:
				// The whole file is read into one string; the media store gets the file's size.
				callEgretExternalInterface("recordVideoComplete",MainActivity.fileToBase64(mVecordFile));
				// The size passed is the length of AppConst.videoFile, while the path registered
				// comes from AppConst.videoUrl.
				updateToShowVideo((int) mVecordFile.length());
				finish();
				break;
		}
	}
	
    /**
     * Forwards the event name and string payload to the external interface of the main activity's
     * launcher.
     */
    public void callEgretExternalInterface(String aEventName,String jsonString)
    {
    	AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface(aEventName, jsonString);
    }
	
	private void deleteLocalFile()
	{
		// Deletes only an existing file; the delete result is ignored.
		if(mVecordFile != null && mVecordFile.exists())
		{
			mVecordFile.delete();
		}
	}

	private void updateToShowVideo(int videoSize)
	{
		String mFilePath = AppConst.videoUrl;
		// The name is the file name, e.g. "/x/clip.mp4" gives "clip.mp4".
		String mVideoName = mFilePath.substring(
				mFilePath.lastIndexOf('/') + 1, mFilePath.length()) ;

		// This row gives the media store the path, title, display name, MIME type "video/mp4" and
		// size of the clip.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, mFilePath);
		values.put(MediaStore.Video.Media.TITLE, mVideoName);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.SIZE, videoSize);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, mVideoName);

		// Adds the row to the external video collection; the returned URI is not used.
		getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}
}
