package com.ralvatec.werewolf;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private EgretNativeAndroid nativeAndroid;
    private CompressVideoTask compressVideoTask;

    class UploadPicTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Start and end times of each task are passed to setTime with a label, for timing.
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
                // Flag 0 is Base64.DEFAULT.
                byte[] byteFile = Base64.decode(picStr, 0);

                // The same Base64 source also yields a 107 x 107 thumbnail. Both uploads share
                // uploadFlg and key and differ only by type.
                byte[] smallPicByte = getSmallPicByteArray(picStr, 107, 107);
                // A failure while building the upload objects skips both uploads, but the task
                // still returns its input.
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
                // The compressed file is named by the current time in milliseconds under a
                // werewolf folder on external storage, so each run gets its own name unless two
                // start in the same millisecond.
                String zipVideoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/werewolf/" + System.currentTimeMillis() + ".mp4";

                // The Uri string of the source path is passed to the compressor, which writes its
                // output to zipVideoPath; if no file appears there, zipByteFile stays null.
                pyqVideoCompress(pathToUri(videoPath).toString(), zipVideoPath);
                byte[] zipByteFile = null;
                File file = new File(zipVideoPath);
                if (file != null && file.exists()) {
                    zipByteFile = fileToByte(file);
                }
                // The compressed bytes are read into memory before either deletion, so flag 2 can
                // remove the compressed file and still upload its data.
                if (deleteFlg.equals("1")) {
                    deleteLocalFile(videoPath);
                    // With flag 1 the compressed file is kept and becomes the local copy shown for
                    // the post, replacing the deleted original.
                    AppConst.pyqVideoUrl = zipVideoPath;
                    updateToShowPYQVideo(zipByteFile.length);
                } else if (deleteFlg.equals("2")) {
                    deleteLocalFile(zipVideoPath);
                }

                // Cancellation is checked only after compression and deletion, so a cancelled task
                // still removes files but skips the upload.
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

                byte[] picBytes = Base64.decode(videoPic, 0);
                byte[] smallPicByte = getSmallPicByteArray(videoPic, 107, 107);

                try {
                    JSONObject jsonObjectPic = new JSONObject();
                    jsonObjectPic.put("uploadFlg", uploadFlg);
                    jsonObjectPic.put("type", "Picture");
                    // Video cover images are sent with an empty key, unlike UploadPicTask, which
                    // forwards the caller's key.
                    jsonObjectPic.put("key", "");
                    jsonObjectPic.put("fileData", picBytes);

                    JSONObject jsonObjectSmallPic = new JSONObject();
                    jsonObjectSmallPic.put("uploadFlg", uploadFlg);
                    jsonObjectSmallPic.put("type", "SmallPicture");
                    jsonObjectSmallPic.put("key", "");
                    jsonObjectSmallPic.put("fileData", smallPicByte);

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
            // This JSON is the input CompressVideoTask reads, so its field names must match those
            // read there.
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
                // Compression starts only after the cover images are sent. result is the config
                // JSON built in doInBackground, carrying uploadFlg, videoPath and deleteFlg. If
                // the input failed to parse, it is "{}" and the compress task fails on its first
                // getString without uploading.
                compressVideoTask = new CompressVideoTask();
                // The thread pool executor lets compression run beside other tasks instead of
                // queueing on the default serial executor.
                compressVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class DealPYQPicAsyncTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setTime(System.currentTimeMillis(), "处理图片线程开始时间");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The EXIF rotation is read from the original path first, so the decoded bitmap
                // can be turned upright before it is encoded to a string.
                int degree = readPictureDegree(params[0]);
                String url = params[0];
                Bitmap bitmap = rotateBitmap(getBitmapFormUri(MainActivity.this, pathToUri(url)), degree);
                String str = convertIconToString(bitmap);
                // The result is sent to the script side from the worker thread, not from
                // onPostExecute.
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
                // params[0] is a video URI string and params[1] names its source. The URI path is
                // used for the duration and is reported back as videoPath.
                Uri uri = Uri.parse(params[0]);
                String path = uri.getPath();
                String picStr = convertIconToString(getNetVideoBitmap(params[0]));
                String time = getVideoTimeByBitRate(path);
                try {
                    JSONObject opt = new JSONObject();
                    opt.put("videoTime", time);
                    opt.put("videoPic", picStr);
                    opt.put("videoPath", path);
                    // Only "take_original_video" counts as a new recording. Any other value is
                    // treated as a video chosen from storage.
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

    class LoadImgAsyncTask extends AsyncTask<String, Integer, Bitmap> {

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
                // optType is set in the background and read in onPostExecute. AsyncTask makes
                // fields written in doInBackground visible there. If parsing fails it stays "", no
                // branch runs and the save gets a null bitmap.
                optType = object.getString("type");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if ("friend".equals(optType)) {
                // Friend images come from the local media cache. An empty or null path leaves the
                // bitmap null.
                String imgPath = getCache(url, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
                if (null != imgPath && !imgPath.equals("")) {
                    bitmap = BitmapFactory.decodeFile(imgPath);
                }
            } else if ("pyq".equals(optType)) {
                ByteArrayOutputStream outputStream = null;
                InputStream is = null;
                try {
                    outputStream = new ByteArrayOutputStream();
                    URL netUrl = new URL(url);
                    is = netUrl.openConnection().getInputStream();
                    int len;
                    byte[] buffer = new byte[1024];
                    while ((len = is.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    bitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.toByteArray().length);
                } catch (MalformedURLException e) {
                    // On a bad URL or read failure the script side is told at once, and the null
                    // bitmap is still passed on to the save step.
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

            // The third argument is always true for images loaded here.
            saveImageToGalleryFriendAndPyq(optType, bitmap, true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            System.out.println("progress..." + values[0]);
        }
    }
}
