package com.ralvatec.werewolf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the Egret runtime with video compression and Aliyun OSS uploads for moments posts.
 */
public class MainActivity extends Activity  {
	private EgretNativeAndroid nativeAndroid;
	private boolean isPYQPause;
	private boolean isPYQUploadCanceled;
	private CompressVideoTask compressVideoTask;
	private OSSAsyncTask pyqTask;
	private Runnable pyqTimeRunable;

	private static String serverUrl = "";
	public class HttpUtils{
		private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

		OkHttpClient client   = new OkHttpClient();
		/**
		 * 访问网络方法
		 */
		private String post(String urlStr, String jsonStr) throws IOException {
			RequestBody requestBody = RequestBody.create(JSON, jsonStr);
			String returnStr = "";
			Request request = new Request.Builder()
					.addHeader("Content-Type", "application/json")
					.url(urlStr)
					.post(requestBody)
					.build();
			Response response = null;
			try {
				// execute() blocks the calling thread until the response arrives, so this must not
				// run on the Android main thread.
				response = client.newCall(request).execute();
				// A non-2xx status or any exception leaves the result "", which callers then fail
				// to parse as JSON.
				if (response.isSuccessful()){
					returnStr = response.body().string();
				}
			} catch (Exception e) {

			} finally {
				if (response !=null) response.close();
			}
			return returnStr;
		}
	}

	/**
	 * 上传朋友圈文件
	 * @param jsonResult
 	 */
	private void uploadPYQFileToAli(String jsonResult) {
		try {
			// Cleared first so startUploadToAli accepts uploads again after an earlier stop.
			isPYQUploadCanceled = false;
			JSONObject jsonObject = new JSONObject(jsonResult);
			final String uploadFlg = jsonObject.getString("uploadFlg");
			// Only these three uploadFlg values are handled; any other is ignored without a reply.
			if(uploadFlg.equals("UploadMomentsVideo")){
				JSONObject resultJson = new JSONObject();
				final String video = jsonObject.getString("videoPath");
				final String videoPic = jsonObject.getString("videoPic");
				// Both paths are required; otherwise the failure is sent to Egret and an empty
				// resultJson is still stored below.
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

				// Each slot gets flag "1" when empty and "0" when an upload is started; key "1" to
				// "9" tells the task which slot it fills.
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
				// Empty placeholders for all 18 keys, for both large and small pictures, replace
				// any keys from an earlier batch under the same uploadFlg.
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

					AppConst.pyqJsonObject.put(uploadFlg, resultJson);
					AppConst.picKeyJson.put(uploadFlg, picKeyJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(uploadFlg.equals("UploadMomentsMoneBG"))
			{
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
		GeneralUtils.checkForPermissionsMAndAbove(this, true);

		LoadJNI vk = new LoadJNI();
		Bitmap tempBitmap = getNetVideoBitmap(in);
		Uri uri = Uri.parse(in);

		// Outside the try, so a null bitmap throws here before ffmpeg runs.
		int videoHeight =  tempBitmap.getHeight();
		int videoWidth  =  tempBitmap.getWidth();
		// Integer halving of each side, e.g. 1280x720 gives "640x360" and 1081x607 gives
		// "540x303".
		String resolutionInfo = videoWidth/2 + "x" + videoHeight/2;   //压缩比例
		// Any failure, native ones included, is swallowed, so the method returns normally whether
		// or not out was written.
		try {
			String workFolder = getApplicationContext().getFilesDir().getAbsolutePath();
			// -y overwrites out; output is 25 fps MPEG-4 video at 1800 kbit/s with stereo audio at
			// 48000 bit/s and 22050 Hz.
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
		try {
			//停止压缩处理
			if (compressVideoTask != null && !compressVideoTask.isCancelled() && (compressVideoTask.getStatus() == AsyncTask.Status.RUNNING )) {
				// 取消任务
				compressVideoTask.cancel(true);
				compressVideoTask = null;
			}

			//停止上传处理
			if(pyqTask != null && !pyqTask.isCanceled()  && !pyqTask.isCompleted())
			{
				pyqTask.cancel();
				pyqTask = null;
			}
			// Set even when nothing was running, so a later start call and any upload callbacks
			// stay silent.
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
		try {
			// If uploadFlg, type, key or fileData is missing, the JSONException is caught at the
			// end of the method, so nothing is uploaded and Egret gets no failure call.
			final String uploadFlg = jsonObject.getString("uploadFlg");
			final String type = jsonObject.getString("type");
			final String key = jsonObject.getString("key");
			// fileData must be stored in the JSONObject as a real byte[]; any other value throws
			// ClassCastException, which the JSONException handler below does not catch.
			final byte[] picArray = (byte[]) jsonObject.get("fileData");
			String uploadAddress = "";
			String bucketName = "";
			String mediaPath = "";
			// After stopUploadProgress, every later call returns here until uploadPYQFileToAli
			// clears the flag for a new batch.
			if (isPYQUploadCanceled) {
				return;
			}
			if (uploadFlg.equals("UploadMomentsVideo") && type.equals("Video")) {
				// Clears the pause flag and starts the timer runnable only for a video file;
				// onSuccess sets the flag back to true, onFailure does not.
				isPYQPause = false;
				pyqTimeRunable.run();
			}
			// The SDK passes the string to sign; the server computes the signature. On any network
			// or parse error this returns "".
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
						// Math.random() makes each URL distinct so no cached response is reused.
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
			// 150 * 1000 ms is 150 seconds for both the connect and the socket timeout.
			ClientConfiguration conf = new ClientConfiguration();
			conf.setConnectionTimeout(150 * 1000); // 连接超时
			conf.setSocketTimeout(150 * 1000); // socket超时
			conf.setMaxConcurrentRequest(5); // 最大并发请求数
			conf.setMaxErrorRetry(2); // 失败后最大重试次数
			OSS oss = new OSSClient(getApplicationContext(), "https://oss-ap-southeast-1.aliyuncs.com/", credentialProvider, conf);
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
			// If this request or its parsing fails, bucketName and mediaPath stay "" and the put
			// below still goes ahead with them.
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
			PutObjectRequest put = new PutObjectRequest(bucketName, mediaPath, picArray);
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentType(getPYQType(type));
			metadata.setContentLength(picArray.length);
			put.setMetadata(metadata);
			final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
				@Override
				public void onSuccess(PutObjectRequest request, PutObjectResult result) {
					// Success closes the progress gate and marks the timer paused before results
					// are passed on.
					AppConst.sendPYQProcessFlg = false;
					isPYQPause = true;
					String uploadFlg = (String) request.getCallbackVars().get("uploadFlg");
					String type = (String) request.getCallbackVars().get("type");
					String key = (String) request.getCallbackVars().get("key");
					String mediaPath = request.getObjectKey();
					// Once stopped, a finished upload reports nothing back to Egret.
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
					String uploadFlg = (String) request.getCallbackVars().get("uploadFlg");
					if (!isPYQUploadCanceled) {
						// Video and picture failures send the same message; only the background
						// picture has its own.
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
						// onSuccess, onFailure and onProgress read these keys back from the
						// request, so the key names must match there.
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
					// Progress is sent only while sendPYQProcessFlg is true, and the flag is
					// cleared at once, so each time it is set again exactly one progress message
					// gets through.
					if (AppConst.sendPYQProcessFlg) {
						AppConst.sendPYQProcessFlg = false;
						String uploadFlg = (String) request.getCallbackVars().get("uploadFlg");
						String type = (String) request.getCallbackVars().get("type");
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

			// Kept so stopUploadProgress can cancel it; only the most recent upload is held, so
			// earlier concurrent picture uploads cannot be cancelled through this field.
			pyqTask = oss.asyncPutObject(put, callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
