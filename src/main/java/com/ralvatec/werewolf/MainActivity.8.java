package com.ralvatec.werewolf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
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
import com.vilyever.socketclient.SocketClient;
import com.vilyever.socketclient.helper.SocketClientDelegate;
import com.vilyever.socketclient.helper.SocketResponsePacket;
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

public class MainActivity extends Activity {
    private static String serverUrl = "";
    private EgretNativeAndroid nativeAndroid;
    private boolean isPYQVideoFinish = false;
    private JSONObject uploadingMediaJson;
    private Bitmap selectbp;
    private boolean isPause;
    private String downloadingMediaStr;
    private boolean isArmeabiV7;
    private String tantanCaller;
    private Runnable timeRunable;

    /**
     * Each HttpUtils holds its own OkHttpClient, and callers make a new HttpUtils per request.
     */
    public class HttpUtils {
        private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        /**
         * Returns the response body only for a 2xx status. Any other status or any exception gives
         * "", which makes the callers' new JSONObject(...) throw.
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
                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    responseStr = response.body().string();
                }
            } catch (Exception e) {
            } finally {
                // Closing releases the connection even when the body was never read.
                if (response != null) {
                    response.close();
                }
            }
            return responseStr;
        }
    }

    /**
     * Uploads jsonObject's "byteAry" (a byte[]) to OSS. It first asks the server for a signature
     * and for the object's bucket and path. Results go back to the game through UploadOSSComplete
     * and, for Video, UploadOSSProgress. "type" and "key" are required, and Audio also needs
     * "time" and "fuid". A missing field throws JSONException, which is caught at the end, and
     * nothing is uploaded.
     */
    public void uploadFileToAli(JSONObject jsonObject) {
        try {
            String bucketName = "";
            String picUrl = "";
            String key = "";
            // The value must be a byte[]. Anything else throws ClassCastException, which the
            // JSONException handler does not catch.
            byte[] putData = (byte[]) jsonObject.get("byteAry");
            final String type = jsonObject.getString("type");
            if(type.equals("Video")){
                isPause = false;
                timeRunable.run();
            }
            // The SDK calls this for each request it signs. If the server call or parsing fails,
            // an empty signature is returned.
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
            // 150 * 1000 ms is 150 seconds for both timeouts.
            conf.setConnectionTimeout(150 * 1000); // 连接超时
            conf.setSocketTimeout(150 * 1000); // socket超时
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            // Two retries after the first attempt allow up to three tries in all. A new client is
            // made per call, so these limits apply to one upload, not all of them.
            conf.setMaxErrorRetry(2); // 失败后最大重试次数
            OSS oss = new OSSClient(getApplicationContext(), "http://oss-ap-southeast-1.aliyuncs.com/", credentialProvider, conf);
            JSONObject json = new JSONObject();
            try {
                // Both video cover types are requested as picture types, so the server names them
                // like pictures. The callback vars below keep the original type, so onSuccess
                // still files them under the video entry.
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
                // This is a blocking call on the caller's thread. On any failure key, picUrl and
                // bucketName stay empty. bucketName has its own catch, so a missing bucketName
                // still keeps the key and path already read.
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
            // picUrl, the server's mediaPath, is the object key inside the bucket.
            PutObjectRequest put = new PutObjectRequest(bucketName, picUrl, putData);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(getType(type));
            metadata.setContentLength(putData.length);
            put.setMetadata(metadata);
            String time = "";
            String fuid = "";
            // Only Audio sends time and fuid through the callback. The other types read fuid from
            // AppConst.jsonObject instead.
            if (type.equals("Audio")) {
                time = jsonObject.getString("time");
                fuid = jsonObject.getString("fuid");
            }
            // The flag is static and shared, so only the first progress event after any upload
            // starts is forwarded. An upload that is not a video still clears it without reporting
            // anything.
            AppConst.sendProcessFlg = true;
            final String finalKey = key;
            final String finalBucketName = bucketName;
            final String finalTime = time;
            final String finalFuid = fuid;
            // The callbacks only get the request back, so everything they need travels in these
            // vars.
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
                    if (AppConst.sendProcessFlg) {
                        AppConst.sendProcessFlg = false;
                        // Only the type in the callback vars is checked, so video cover uploads
                        // never report progress.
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
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // Success of any type sets isPause. This is the counterpart of clearing it
                    // before timeRunable runs for a Video upload.
                    AppConst.sendProcessFlg = false;
                    isPause = true;
                    String type = request.getCallbackVars().get("type");
                    String key = request.getCallbackVars().get("key");
                    String bucketName = request.getCallbackVars().get("bucketName");
                    String url = "https://" + bucketName + ".oss-ap-southeast-1.aliyuncs.com/" + request.getObjectKey();
                    // The entry under key in AppConst.jsonObject must already exist and hold
                    // videoUrl, picUrl and smallUrl fields. getJSONObject and getString throw
                    // JSONException on a missing one; that is caught here and no completion
                    // message is sent.
                    if (type.equals("Video")) {
                        try {
                            JSONObject videoJsonObj = AppConst.jsonObject.getJSONObject(key);
                            if (videoJsonObj != null) {
                                videoJsonObj.put("videoUrl", url);
                                if (videoJsonObj.getString("picUrl") != "" && videoJsonObj.getString("smallUrl") != "") {
                                    videoJsonObj.put("flg", "0");
                                    videoJsonObj.put("type", "Video");
                                    callEgretExternalInterface("UploadOSSComplete", videoJsonObj.toString());
                                    // Removing the entry after UploadOSSComplete means a later
                                    // callback for the same key throws on lookup and sends
                                    // nothing.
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
                                if (videoJsonObj.getString("videoUrl") != "" && videoJsonObj.getString("smallUrl") != "") {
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
                                if (videoJsonObj.getString("videoUrl") != "" && videoJsonObj.getString("picUrl") != "") {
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
                                if (pictureJsonObj.getString("smallUrl") != "") {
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
                                if (pictureJsonObj.getString("url") != "") {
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
                        // Audio has no entry in AppConst.jsonObject and is reported as soon as it
                        // finishes. The key carries the duration, e.g. key "k1" and time "12" give
                        // "k1_12".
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
                    // A failure reports the parent media type with flg "1", one message per failed
                    // part. The pending entry is not removed. A type outside the six known ones
                    // gives an empty mediaType.
                    String key = request.getCallbackVars().get("key");
                    String type = request.getCallbackVars().get("type");
                    String mediaType = "";
                    if (type.equals("SmallVideoPicture") || type.equals("VideoPicture") || type.equals("Video")) {
                        mediaType = "Video";
                    } else if (type.equals("SmallPicture") || type.equals("Picture")) {
                        mediaType = "Picture";
                    } else if (type.equals("Audio")) {
                        mediaType = "Audio";
                    }
                    String fuid = "";
                    if (mediaType.equals("Video") || mediaType.equals("Picture")) {
                        try {
                            // Video and picture parts take fuid from the pending entry, and a
                            // missing entry leaves it empty. Only Audio carries fuid in the
                            // callback vars.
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

    /**
     * Decodes the file twice. The first pass only reads its size. The step is derived from the
     * height alone by integer division. E.g. 3000x2000 with isSmall gives 2000/375 = 5, a 600x400
     * target and inSampleSize 5, which BitmapFactory rounds down to a power of two. Portrait
     * 1080x1920 with isSmall gives 1920/667 = 2 and 540x960. isSmall must not be null, or unboxing
     * throws.
     */
    public static Bitmap getImageThumbnail(String imagePath, Boolean isSmall) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        int h = options.outHeight;
        int w = options.outWidth;
        long beWidth;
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
        // Images shorter than the divisor give 0. Clamping to 1 keeps them at full size and avoids
        // dividing by zero below.
        if (beWidth <= 0) {
            beWidth = 1;
        }
        h = (int)(h / beWidth);
        w = (int) (w / beWidth);
        options.inSampleSize = (int)beWidth;
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath, options), w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Picks the lookup by scheme. Any scheme other than file or content is treated as a documents
     * URI.
     */
    public String getRealPathFromUri(Context context, Uri uri) {
        if(context == null || uri == null) {
            return null;
        }
        if("file".equalsIgnoreCase(uri.getScheme())) {
            return getRealPathFromUri_Byfile(context, uri);
        }
        if("content".equalsIgnoreCase(uri.getScheme())) {
            return getRealPathFromUri_Api11To18(context, uri);
        }
        return getRealPathFromUri_AboveApi19(context, uri);
    }

    private static String getRealPathFromUri_Byfile(Context context, Uri uri){
        String uriStr = uri.toString();
        String filePath = uriStr.substring(uriStr.indexOf(":") + 3);
        return filePath;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getRealPathFromUri_AboveApi19(Context context, Uri uri){
        // Document ids look like "image:1234". The part after the colon is used as the MediaStore
        // _ID, and an id with no colon throws ArrayIndexOutOfBoundsException. Only external images
        // are searched.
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
        String filePath = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
        // loadInBackground runs the query on the calling thread.
        Cursor cursor = loader.loadInBackground();

        if(cursor != null) {
            cursor.moveToFirst();
            filePath = cursor.getString(cursor.getColumnIndex(projection[0]));
            cursor.close();
        }
        return filePath;
    }

    private String getRealPathFromUri_BelowApi11(Context context, Uri uri) {
        String filePath = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if(cursor != null) {
            cursor.moveToFirst();
            filePath = cursor.getString(cursor.getColumnIndex(projection[0]));
            cursor.close();
        }
        return filePath;
    }

    /**
     * Rotates the picked image by its stored degree and encodes it. If isArmeabiV7 is false the
     * result goes back at once, the same string twice joined by "_". Otherwise BilateralFilterTask
     * runs with 5. caller and the bitmap are kept in fields so they outlive this call.
     */
    private void dealTantanPicRotate(String path, String caller) {
        try {
            tantanCaller = caller;
            int degree = readPictureDegree(path);
            selectbp = rotateBitmap(getBitmapFormUri(this, pathToUri(path)), degree);
            String imgStr = convertIconToString(selectbp);
            if(!isArmeabiV7) {
                if ("UploadTantanPic".equals(caller)) {
                    nativeAndroid.callExternalInterface("mediaSelectUploadTantanPicSuccess", imgStr + "_" + imgStr);
                } else if ("UploadTantanPic1".equals(caller)) {
                    nativeAndroid.callExternalInterface("mediaSelectUploadTantanPicSuccess1", imgStr + "_" + imgStr);
                }
            }
            else{
                new BilateralFilterTask().execute(Float.valueOf(5));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects "x,y,width,height,base64,action"; any other part count is ignored. Non-numeric parts
     * throw NumberFormatException. The scale 675/width makes the crop about 675 px wide, and
     * height scales by the same factor, e.g. 300x400 becomes 675x900. createBitmap throws if the
     * rectangle exceeds the bitmap.
     */
    private void tantanCutAndScale(String str) {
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
                // The raw float width is used here, not the truncated int, so fractional widths
                // still scale to 675.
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
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, MapsActivity.class);
        intent.putExtra("provider", LocationManager.NETWORK_PROVIDER);
        startActivity(intent);
    }

    private SocketClient socketClient;
    private SocketClientDelegate delegate;
    private void startSocketClient(String url) throws IOException {
        String[] strArr = url.split("_");
        socketClient = new SocketClient();
        socketClient.getAddress().setRemoteIP(strArr[0]);
        socketClient.getAddress().setRemotePort(Integer.parseInt(strArr[1]));
        // 设置连接的超时时间
        socketClient.getAddress().setConnectionTimeout(15 * 1000);
        socketClient.setCharsetName("UTF-8");
        socketClient.connect();
        delegate = new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                nativeAndroid.callExternalInterface("gameSocketConnectSuccess", "success");
            }

            @Override
            public void onDisconnected(SocketClient client) {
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
                String message = responsePacket.getMessage(); // 也可以通过getData()自行转换为byte[]后自行处理
                nativeAndroid.callExternalInterface("socketDataHandler", message);
            }
        };
        socketClient.registerSocketClientDelegate(delegate);
    }

    private void socketSendMessage(String message){
        if (socketClient != null && String.valueOf(socketClient.getState()) == "Connected"){
            socketClient.sendData(message.getBytes());
        }
    }

    private void requestGameSocketConnectFlg() {
        if(socketClient != null){
            // The state is reported as its string form.
            String flg = String.valueOf(socketClient.getState());
            nativeAndroid.callExternalInterface("gameSocketFlg", flg);
        }
    }

    /**
     * The delegate is removed before disconnecting, so onDisconnected does not run for a
     * deliberate close. This method repeats its upload stop and player finish, but sends no
     * socketClose and keeps the media state.
     */
    private void closeGameSocket() {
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
}
