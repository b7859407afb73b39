package com.ralvatec.werewolf;
import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.abc.abc.getui.IntentService;
import com.abc.abc.getui.MyReceiver;
import com.abc.abc.getui.PushService;
import com.igexin.sdk.PushManager;
import com.sypj.gexiang.PJGUtil;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MainActivity extends Activity {

    private static MediaPlayer mediaPlayer;

	private Uri imageFileUri;

	private EgretNativeAndroid nativeAndroid;

	private Bitmap selectbp;

	private String tantanCaller;

	private String caller;

    private long VIDEO_MAX_SIZE;//超过此大小的视频需要压缩

	private boolean headsetOnFlg;

	private boolean H5CloseDownloadSocketFlg;

    public void checkPermision() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissionArray = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            for (int i = 0; i < permissionArray.length; i++) {
                // Any missing permission triggers a request for both, with request code 1 handled
                // in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this,permissionArray[i]) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(this, permissions, 1);
                }
            }
        }
    }

    public void initGeTui() {
        //注册接收类
        MyReceiver receiver = new MyReceiver(MainActivity.this);
        IntentFilter filter = new IntentFilter("com.abc.abc.getui.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local registration means only in-process broadcasts with this action and the DEFAULT
        // category reach the receiver. It is registered before the push SDK starts, so early
        // broadcasts are caught.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The application context is passed so the push SDK does not hold on to this activity.
        PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), IntentService.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result, READ_PHONE_STATE, is checked. An empty result array, as
                // when the dialog is dismissed, skips initialisation.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PJGUtil.initGeShuGeXiang(this);
                }
                break;
            default:
                break;
        }
    }


	private class BilateralFilterTask extends AsyncTask<Float, Bitmap, Bitmap>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Float... params) {
			// picA is encoded before any filtering, so the string sent to H5 is the original, then
			// "_", then the processed image.
			String picA = convertIconToString(selectbp);
			Bitmap beautyBit = Bitmap.createBitmap(selectbp);

			// For a level of 2.7 the int cast binds before the multiply, so the diameter is 2*5=10
			// while the sigma is 2.7*12.5=33.75. A level of zero or less skips all filtering and
			// picB encodes the unchanged copy.
			if(params[0] > 0){
				//灰度量级：颜色的范围 （0-255）不一样 平滑处理效果也不一样
				int value1 = (int) params[0].floatValue() * 5;
				//空间坐标中的sigma ：坐标的影响范围，相差很远的像素点会互相影响也会越大
				//值越大每个像素点的颜色会和更多的颜色混合在一起，更不真实
				double value2 = params[0] * 12.5;
				OpenCVLoader.initDebug(); // load opencv_java

				Mat srcMat = new Mat();
				Mat beautyMat = new Mat();
				Mat temperatureMat = new Mat();
				Mat bilateralFilter2Image = new Mat();
				Mat bilateralFilter2ImageP128 = new Mat();
				Mat gaussianImage= new Mat();
				Mat enhanceMat= new Mat();
				Mat TempMat= new Mat();

				Utils.bitmapToMat(beautyBit,srcMat);
				// bilateralFilter accepts only 1- or 3-channel 8-bit input, so alpha is dropped
				// here; matToBitmap later writes the 3-channel result back into the ARGB bitmap.
				Imgproc.cvtColor(srcMat,srcMat,Imgproc.COLOR_RGBA2RGB);
				//第一步 磨皮
				Imgproc.bilateralFilter(srcMat,beautyMat,value1,value2,value2);//磨皮
				//第二步 加白 主要成分在这里 增加过曝滤镜效果Core.addWeighted
				Core.subtract(beautyMat,srcMat,bilateralFilter2Image);//获取高频部分
				// The subtract saturates negatives to 0, so only pixels the filter brightened keep
				// a detail value; adding 128 shifts that layer upward. The blur kernel that
				// follows is 2n-1 wide, e.g. level 3 gives 5x5, which is odd for whole-number
				// levels as GaussianBlur requires.
				Core.add(bilateralFilter2Image,new Scalar(128.0,128.0,128.0,128.0),bilateralFilter2ImageP128);

				//高斯模糊
				Imgproc.GaussianBlur(bilateralFilter2ImageP128,gaussianImage,new Size(params[0] * 2.0F - 1.0F, params[0] * 2.0F - 1.0F),0.0,0.0);
				// Maps each value v to 2v-255, undoing the 128 shift at double strength: 128
				// becomes 1, 200 becomes 145, and anything at or below 127 clamps to 0.
				gaussianImage.convertTo(TempMat, gaussianImage.type(), 2, -255);
				Core.add(srcMat,TempMat,enhanceMat); // 增强图像

				//创造白皙效果  好多二次转色  可以使得视觉效果更加自然
				Core.addWeighted(srcMat,0.1f,enhanceMat,1.0 - 0.1f,0.0,temperatureMat);//增强图像颜色

				// Adds 10 per colour channel; sums above 255 saturate at 255.
				Core.add(temperatureMat,new Scalar(10,10,10),temperatureMat);//色彩调亮
				Utils.matToBitmap(temperatureMat,beautyBit);
			}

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
				Uri uri = Uri.parse(params[0]);
				String srcPath = uri.getPath();
				String key = dealString(srcPath);
				String dealKeyString = key + params[2];
				String stringMd5 = getStringMd5(dealKeyString);
				//缩略图（选择视频的第一帧图片）
				Bitmap selectbp = getNetVideoBitmap(params[0]);
				byte[] b = convertIconToByte(selectbp);
				String time = getVideoTimeByBitRate(srcPath);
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
						// The key maps to the stored metadata that MyAsyncTask later reads fuid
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
					callEgretExternalInterface("SelectPicOrVideoComplete", jo3.toString());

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
			// Decremented once per task, whether or not the frame extraction in doInBackground
			// succeeded.
			AppConst.Video_Compress_Count = AppConst.Video_Compress_Count - 1;
			JSONObject jo = null;
			Uri uri = null;
			try {
				jo = new JSONObject(result);
				uri = Uri.parse(jo.getString("path"));
				try{
					long fileSize = getFileSize(uri.getPath());
					// Only a size strictly greater than VIDEO_MAX_SIZE is marked "needCompress",
					// the exact string MyAsyncTask checks in params[3]. Both branches queue the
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
				String typeFlg = params[1];
				String dealKeyString = dealString(params[0]) + typeFlg;
				String stringMd5 = getStringMd5(dealKeyString);
				byte[] b = null;
				byte[] b256 = null;
				Bitmap bitmap = null;
				String small_base64 = "";
				Boolean flg = false;
				// caller is reset before processing, so only this selection takes the camera path.
				// A null caller throws here and the outer catch skips every notification and
				// upload.
				if (caller.equals("ChatPic")) {
					caller = "";
					int imageDegree = readPictureDegree(params[0]);
					// The bitmap comes from imageFileUri while the rotation is read from
					// params[0]; both must refer to the same captured file.
					Bitmap bm = getBitmapFormUri(MainActivity.this,imageFileUri);
					if (bm.getHeight() == bm.getWidth()) {
						bm = getImageThumbnail(imageFileUri.getPath(), true);
					}
					bm = rotateBitmap(bm, imageDegree);
					bitmap = bm;
					b = convertIconToByte(bitmap);

					Bitmap small_bm = rotateBitmap(getImageThumbnail(imageFileUri.getPath(), false), imageDegree);
					b256 = convertIconToByte(small_bm);
					small_base64 = convertIconBitmapToString(b256);
					flg = true;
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
				addToUploadingArray(jo4);
				addToUploadingArray(jo6);
				// Only the camera path ("ChatPic") saves to the gallery.
				if(flg){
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
			if(isCancelled()) {
				return null;
			}
			try {
				JSONObject jo = new JSONObject(params[0]);
				String uploadFlg = jo.getString("uploadFlg");
				String base64Bg = jo.getString("bgPic");
				// The key is left empty, and the decoded bytes travel inside jo4 under "fileData"
				// instead of as text.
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

    class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_HEADSET_PLUG://有线耳机的获取
                    // A missing "state" extra defaults to 0 and is treated as unplugged; other
                    // values are ignored.
                    int state = intent.getIntExtra("state", 0);
                    //判断耳机在插入和移除的状态
                    if (state == 1) {//插入耳机时的处理
                        setSpeakerphoneOn(false);
                        headsetOnFlg = true;
                        unregisterAudioPlayListener();//感应接听不生效
                    } else if (state == 0) {//移除耳机时的处理
                        setSpeakerphoneOn(true);
                        headsetOnFlg = false;
                        // The proximity listener is re-armed only while audio is playing.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            registerAudioPlayListener();//感应接听生效
                        }
                    }
                    break;
            }
        }
    }

	class MyAsyncTask extends AsyncTask<String, Integer, String> {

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
				String key = dealString(Uri.parse(params[0]).getPath());
				// This must produce the same key as GetVideoPicAsyncTask (md5 of dealString(path)
				// plus dealKey), or the fuid lookup below finds nothing and fuid stays "".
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
				if(params[3].equals("needCompress")){
					String tempVideoPath = getSystemTimeString();
					String tempVideoUrl = tempVideoPath+"werewolf_"+System.currentTimeMillis()+".mp4";
					String tempDeleteFlg;
					// A video taken with the camera deletes its original after compression; a
					// chosen video deletes the compressed copy instead.
					if(params[1].equals("take_original_video")){
						tempDeleteFlg = "deleteOriginalVideo";
					}else{
						tempDeleteFlg = "deleteCompressedVideo";
					}
					videoCompress(srcPath,tempVideoUrl,tempDeleteFlg,params[2],fuid,stringMd5);
					return "compressing";
				}else{
					compressComplete(srcPath,srcPath,"no",params[2]);
					// Holds the task about one second before onPostExecute starts the next queued
					// compression.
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
			// Only the "noCompressing" result clears isCompressFlg and pulls the next queued item
			// here; "compressing" and "" (an exception) leave the flag unchanged.
			if("noCompressing".equals(result)){
				AppConst.isCompressFlg = false;
				tryToCompress();
			}
		}
	}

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
            // Assumes the session decoder always yields SocketMessage; any other type throws
            // ClassCastException.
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
			// H5CloseDownloadSocketFlg is true the session stays closed.
			if(!H5CloseDownloadSocketFlg){
                H5CloseDownloadSocketFlg = false;
                connectMinaSocket();
			}
        }
    }

	public class HttpUtils {
		OkHttpClient client = new OkHttpClient();

		private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

		private String post(String url, String json) throws IOException {
			RequestBody body = RequestBody.create(JSON, json);
			Request request = new Request.Builder()
					.addHeader("Content-Type", "application/json")
					.url(url)
					.post(body)
					.build();
			Response response = null;
			String str = "";
			// Returns "" both on a non-2xx status and on any exception, so an empty body cannot be
			// told apart from a failure.
			try {
				response = client.newCall(request).execute();
				if (response.isSuccessful()) {
					str = response.body().string();
				}
			} catch (Exception e) {
				// 请求失败时返回空字符串
			} finally {
				// The response is closed in every case to release the connection back to the pool.
				if (response != null) {
					response.close();
				}
			}
			return str;
		}

	}

}
