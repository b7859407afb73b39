package com.ralvatec.werewolf;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Base64;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.mina.core.session.IoSession;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static MediaPlayer mediaPlayer;
    private EgretNativeAndroid nativeAndroid;
    private MP3Recorder recorder;
    private File recordFile;
    private String recordStopType;
    private static MediaPlayer cacheMediaPlayer;
    private String downloadingMediaStr;
    private IoSession mSession;

    /**
     * Each completion writes its path into the per-flag object kept in AppConst.pyqJsonObject.
     * Results from separate upload callbacks therefore build up in one place, and success is
     * reported with the whole object.
     */
    public void uploadPYQFileToAliComplete(JSONObject obj){
        try {
            String uploadFlg = obj.getString("uploadFlg");
            String type = obj.getString("type");
            String key = obj.getString("key");
            String mediaPath = obj.getString("mediaPath");
            if(uploadFlg.equals("UploadMomentsVideo")){
                if(type.equals("Video")){
                    JSONObject jsonObject = AppConst.pyqJsonObject.getJSONObject(uploadFlg);
                    if(jsonObject != null){
                        // Video fills videoKey, Picture fills videoPicKey and SmallPicture fills
                        // smallVideoPicKey. The success event is checked after each of the three
                        // arrives, since they can finish in any order.
                        jsonObject.put("videoKey",mediaPath);
                        if(jsonObject.getString("videoKey") != "" &&
                                jsonObject.getString("videoPicKey") != "" &&
                                jsonObject.getString("smallVideoPicKey") != ""){
                            nativeAndroid.callExternalInterface("uploadMomentVideoToAliSuccess",
                                    jsonObject.toString());
                        }
                    }else {
                        nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed",
                                "");
                    }
                }else if(type.equals("Picture")){
                    JSONObject jsonObject = AppConst.pyqJsonObject.getJSONObject(uploadFlg);
                    if(jsonObject != null){
                        jsonObject.put("videoPicKey",mediaPath);
                        if(jsonObject.getString("videoKey") != "" &&
                                jsonObject.getString("videoPicKey") != "" &&
                                jsonObject.getString("smallVideoPicKey") != ""){
                            nativeAndroid.callExternalInterface("uploadMomentVideoToAliSuccess",
                                    jsonObject.toString());
                        }
                    }else {
                        nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed",
                                "");
                    }
                }else if(type.equals("SmallPicture")){
                    JSONObject jsonObject = AppConst.pyqJsonObject.getJSONObject(uploadFlg);
                    if(jsonObject != null){
                        jsonObject.put("smallVideoPicKey",mediaPath);
                        if(jsonObject.getString("videoKey") != "" &&
                                jsonObject.getString("videoPicKey") != "" &&
                                jsonObject.getString("smallVideoPicKey") != ""){
                            nativeAndroid.callExternalInterface("uploadMomentVideoToAliSuccess",
                                    jsonObject.toString());
                        }
                    }else {
                        nativeAndroid.callExternalInterface("uploadMomentFileToAliFailed",
                                "");
                    }
                }
            }else if(uploadFlg.equals("UploadMomentsPic")){
                // Keys "1" to "9" select one of nine picture slots, each with a full and a small
                // picture. Any other key, or any type other than Picture or SmallPicture, is
                // ignored without a reply.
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
                    JSONObject jsonObject = AppConst.pyqJsonObject.getJSONObject(uploadFlg);
                    if(jsonObject != null){
                        jsonObject.put("bgPicKey",mediaPath);
                        if(jsonObject.getString("bgPicKey") != ""){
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

    /**
     * Sets this slot's flag to "1" in pyqJsonObject and stores the path in picKeyJson under the
     * same uploadFlg. Flags and paths live in different objects, and only picKeyJson is sent on
     * success.
     */
    public void tryUploadPYQPicResultToH5(String uploadFlg,String flgName,String picKeyName,String mediaPath){
        try {
            JSONObject jsonObject = AppConst.pyqJsonObject.getJSONObject(uploadFlg);
            JSONObject jsonObjectTwo = AppConst.picKeyJson.getJSONObject(uploadFlg);
            if(jsonObject != null){
                jsonObject.put(flgName,"1");
                jsonObjectTwo.put(picKeyName,mediaPath);
                // All 18 flags (9 slots times full and small) are read every call. If any flag
                // entry is missing, getString throws and the exception is only logged, so no event
                // is sent.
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

                // Success is sent only by the call that sets the last of the 18 flags; earlier
                // calls return silently.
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

    /**
     * Decodes the base64 image, scales it using ww and hh, then encodes the bitmap back to bytes.
     */
    public byte[] getSmallPicByteArray(String imageString, float ww, float hh){
        Bitmap bitmap = base64ToBitmap(imageString);
        bitmap = compressScale(bitmap,ww,hh);
        byte[] content = convertIconToByte(bitmap);
        return content;
    }

    /**
     * Each cacheName is its own preferences file. commit() writes synchronously, so the value is
     * on disk when this returns.
     */
    private void setCache(String key,String value,String cacheName){
        SharedPreferences sp = this.getSharedPreferences(cacheName,this.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A missing key returns "", which cacheMedia treats as not cached.
     */
    private String getCache(String key,String cacheName){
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
        SharedPreferences sp = this.getSharedPreferences(cacheName, this.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * 开始录音,根据文件路径创建录音文件
     */
    private void startRecording(){
        // The result of getSystemTimeString is used as the directory. The file name is the current
        // millis plus ".mp3", so a millis value of 1234 gives 1234.mp3, and two recordings started
        // in the same millisecond share a name.
        String upLoadUrl = getSystemTimeString();
        File localFile = new File(upLoadUrl);
        String str = System.currentTimeMillis() + ".mp3";
        recordFile = new File(localFile, str);
        recorder = new MP3Recorder(8000);
        recorder.setFile(recordFile);
        recorder.start();
    }

    /**
     * 文件内容转换成base64字符串
     */
    public static String fileToBase64(File file){
        String base64 = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from available() and filled by one read. Only the returned
            // length is encoded, so an empty file gives "". Any I/O error returns null.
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
        byte[] buffer = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Returns null if the file cannot be opened; an empty file gives an empty array.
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
        File file = null;
        FileOutputStream fos = null;
        try {
            String rootPath = AppConst.rootPath;
            File drink = new File(rootPath);
            // mkdir creates only the last path level, so the parent of AppConst.rootPath must
            // already exist.
            if (!drink.exists()){
                drink.mkdir();
            }
            String str = System.currentTimeMillis() + ".mp3";
            file = new File(drink, str);

            // Invalid base64 throws IllegalArgumentException, which is not caught here. On a write
            // error the returned File may point to a partial or missing file.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            byte[] buffer = new byte[1024];
            fos = new FileOutputStream(file);
            int byteCount = 0;
            // Copies in 1024-byte chunks until the in-memory stream reports -1.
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
        return file;

    }

    /**
     * 结束录音
     */
    private void stopRecording() {
        recorder.stop();
    }

    /**
     * 录音完成后将录音文件加入上传队列并通知H5
     */
    public void recordComplete(boolean b,String key) {
        if(recordFile != null){
            if(recordStopType.equals("complete")){
                // b false is reported as too short even when the stop type is "complete".
                if(b){
                    try {
                        String timeStr = getVideoTimeByBitRate(recordFile.getAbsolutePath());
                        JSONObject json = new JSONObject();
                        json.put("path",recordFile.getAbsolutePath());
                        json.put("time",timeStr);
                        json.put("key",key);
                        json.put("type","Audio");
                        json.put("fuid", AppConst.fuid);
                        // The file is queued for upload before H5 is notified, so H5 is told only
                        // after the entry exists in the upload array.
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
            callEgretExternalInterface("recordError",key);
        }
    }

    /**
     * Values are taken in the order JSONObject.keys() yields them. The first is added first, then
     * the rest from last to second. addToCacheArray inserts at the head, so with values A, B, C,
     * D, A can be taken for download at once and the queue head then reads B, C, D.
     */
    private void dealJson(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<?> sIterator = jsonObject.keys();
            List<String> mList = new ArrayList<>();
            while (sIterator.hasNext()){
                mList.add(jsonObject.getString(sIterator.next().toString()));
            }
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

    /**
     * For Picture, the first queued entry with the same key is removed before the new one is
     * inserted. A repeated request is moved to the front instead of duplicated. Other types are
     * never de-duplicated.
     */
    public void addToCacheArray(String str){
        try {
            JSONObject json = new JSONObject(str);
            String key = json.getString("key");
            String type = json.getString("type");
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
        // Runs even if str failed to parse, so a malformed entry is still queued at the front.
        AppConst.MediaCacheList.add(0, str);
        tryToCacheMedia();
    }

    /**
     * Only one download runs at a time; AppConst.isCacheFlg blocks new starts while one is active.
     * Nothing is dequeued until OSSConst.downloadSyncKey is non-empty.
     */
    private void tryToCacheMedia(){
        try {
            // A disconnected session triggers a reconnect and leaves the queue untouched. Every
            // exception, including one from a null session, is only logged.
            if(mSession.isConnected()){
                if(!AppConst.isCacheFlg){
                    if(AppConst.MediaCacheList.size()>0 && !OSSConst.downloadSyncKey.equals("")){
                        String mediaStr = (String) AppConst.MediaCacheList.get(0);
                        AppConst.MediaCacheList.remove(0);
                        cacheMedia(mediaStr);
                    }
                }
            }else {
                connectMinaSocket();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cacheMedia(String mediaStr){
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
            // The cache maps url to a stored file name in the MEDIA_CACHE_LIST_FILE_NAME
            // preferences file. The entry counts as cached only if that file still exists.
            String mediaName = getCache(url, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
            if(mediaName.equals("") || mediaName == null || !fileIsExists(mediaName)){
                // The flag and downloadingMediaStr are set before the download starts, so
                // tryToCacheMedia cannot start a second download meanwhile.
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
                }
            }else {
                // The flag is cleared and the next item is started before this item's result is
                // sent. A run of already cached entries nests one call per entry.
                AppConst.isCacheFlg = false;
                tryToCacheMedia();
                if(type.equals("Audio")){
                    callEgretExternalInterface("CacheAudioComplete",mediaStr);
                }else if(type.equals("Picture")){
                    Bitmap bitmap = pathToBitmap(mediaName);
                    if(bitmap != null){
                        String base64 = convertIconToString(bitmap);
                        try {
                            j.put("base64", base64);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // The event name carries the request's hashCode, so only the matching
                            // H5 listener receives the picture.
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


    /**
     * The field is nulled after release so a released player is never reused.
     */
    private void releaseCacheMediaPlayer() {
        cacheMediaPlayer.release();
        cacheMediaPlayer = null;
    }

    /**
     * The JSON must contain url and key. If either is missing, nothing plays and the error is only
     * logged.
     */
    private void playRecording(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            String path = jsonObject.getString("url");
            String key = jsonObject.getString("key");
            playNetRecord(path,key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles between pause and resume; the play listener is unregistered in both cases.
     */
    private void pauseplayer() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        unregisterAudioPlayListener();
    }

}
