package com.ralvatec.werewolf;
import android.Manifest;
import android.app.Activity;
import android.by.support.v4.app.ByActivityCompat;
import android.by.support.v4.content.ByContextCompat;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import com.dmcbig.mediapicker.PickerActivity;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private EgretNativeAndroid nativeAndroid;

    private String permissionType;
    private String caller;
    private String mImagePath;
    private Uri imageFileUri;

    private boolean isPYQVideoFinish;

    private long VIDEO_PYQ_MAX_SIZE;

    /**
     * Returns true at once below API 23, since permissions are granted at install there. It
     * returns false when a request was just issued, and the caller has to wait for the result.
     * Every type shares request code 10, so permissionType records which action is pending.
     */
    private boolean haspermission(String permissionType){
        if (Build.VERSION.SDK_INT >= 23) {
            boolean requestResult = true;
            this.permissionType = permissionType;
            if (permissionType.equals("openCamera")) {
                //判断是否有相机权限
                if (ByContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED || ByContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ByContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ByActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
                    requestResult = false;
                }
            } else if (permissionType.equals("mediaSelect")) {
                if (ByContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ByActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
                    requestResult = false;
                }
            } else if (permissionType.equals("savePic")) {
                if (ByContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ByActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                    requestResult = false;
                }
            } else if (permissionType.equals("openVideo")) {
                if (ByContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED || ByContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        || ByContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ByContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ByActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
                    requestResult = false;
                }
            } else if (permissionType.equals("voiceRecord")) {
                if (ByContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        || ByContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ByContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ByActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
                    requestResult = false;
                }
            } else if (permissionType.equals("openCameraPreview")) {
                if (ByContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED || ByContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                        || ByContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ByContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ByActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
                    requestResult = false;
                }
            } else if (permissionType.equals("location")) {
                // Either fine or coarse location is enough. Both are asked for only when neither
                // is granted.
                this.permissionType = "location";
                // 精确或粗略定位任一已授权即可
                if (ByContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ByContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ByActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
                    requestResult = false;
                }

            } else if (permissionType.equals("recordAudio")) {
                //语音识别
                requestResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // An unknown type is refused without asking the user. "recordAudio" above also
                // only checks and never asks.
                requestResult = false;
            }

            return requestResult;
        }
        return true;
    }



    private void selectFromGallery(){
        // caller must be non-null. Request code 131 (picture or video) and 126 (picture only) tell
        // the results apart.
        if (caller.equals("UploadPicOrVideo")){
            Intent openCameraIntent = new Intent(this, PickerActivity.class);
            openCameraIntent.putExtra("select_mode", 101);
            openCameraIntent.putExtra("max_select_size", VIDEO_PYQ_MAX_SIZE);
            openCameraIntent.putExtra("max_select_count", 1);
            startActivityForResult(openCameraIntent, 131);
        }
        else{
            Intent openCameraIntent = new Intent(this, PickerActivity.class);
            openCameraIntent.putExtra("select_mode", 100);
            openCameraIntent.putExtra("max_select_count", 1);
            startActivityForResult(openCameraIntent, 126);
        }

    }

    private void selectFromTake() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File pictureDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // The name has one-second resolution, so two shots in the same second write to the
            // same file.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
            String fileName = "/" + timeStamp + ".jpg";
            File file = new File(pictureDir.getAbsolutePath(), fileName);
            // The path is kept because the camera writes straight to EXTRA_OUTPUT and its result
            // may carry no image data.
            mImagePath = file.getAbsolutePath();
            imageFileUri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            startActivityForResult(intent, 127);
        } else {
            // Only these three callers get an error callback. Any other caller gets none.
            if (caller.equals("ZoneBg")) {
                nativeAndroid.callExternalInterface("openCameraZoneBgError", "");
            } else if (caller.equals("UploadPic")) {
                nativeAndroid.callExternalInterface("openCameraUploadPicError", "");
            } else if (caller.equals("UploadAvatar")) {
                nativeAndroid.callExternalInterface("openCameraUploadAvatarError", "");
            }
        }
    }

    private void savePic(String type) throws IOException {
        new LoadImgAsyncTask().execute(type);
    }


    public void savePhotoToLibrary(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // mkdir creates only the last folder, so AppConst.rootPath must already exist.
        String bitmapPath = AppConst.rootPath + "savePic/";
        File file = new File(bitmapPath);
        if (!file.exists()) {
            file.mkdir();
        }
        // 获取系统时间戳当作文件名
        long time = System.currentTimeMillis();
        // Millisecond names keep saves in the same session from overwriting each other.
        String imageName = time+".jpg";
        File mBitmapFile = new File(file, imageName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mBitmapFile);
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
            return;
        }
        String bitmapPath = AppConst.rootPath + "savePic/";
        File file = new File(bitmapPath);
        if (!file.exists()) {
            file.mkdir();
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
        } catch (IOException e) {
            nativeAndroid.callExternalInterface("savePicFailed", "");
            e.printStackTrace();
        } catch (Exception e) {
            nativeAndroid.callExternalInterface("savePicFailed", "");
            e.printStackTrace();
        }

        // 把文件插入到系统图库
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(mBitmapFile);
        i.setData(uri);
        sendBroadcast(i);

        // showMsg must not be null, since it is unboxed here. Any shareType other than "friend" or
        // "pyq" sends no success callback.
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
            return;
        }
        String bitmapPath = AppConst.rootPath + "savePic/";
        File file = new File(bitmapPath);
        if (!file.exists()) {
            file.mkdir();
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
        } catch (IOException e) {
            nativeAndroid.callExternalInterface("savePicFailed", "");
            e.printStackTrace();
        } catch (Exception e) {
            nativeAndroid.callExternalInterface("savePicFailed", "");
            e.printStackTrace();
        }

        // 把文件插入到系统图库
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(mBitmapFile);
        i.setData(uri);
        sendBroadcast(i);

        // showMsg must not be null, since it is unboxed here.
        if(showMsg){
            nativeAndroid.callExternalInterface("savePicSuccess", "");// 通知javascript脚本执行
        }

    }

    private void cutPic(String sendStr){
        if(sendStr==null||sendStr==""){
            return;
        }
        // The expected form is "x,y,width,height,base64". Base64 has no commas, so exactly five
        // fields come back, and any other count is ignored with no callback.
        String[] str = sendStr.split(",");
        if(str.length == 5) {
            // Fractions are truncated toward zero. The crop rectangle must lie inside the decoded
            // bitmap, or createBitmap throws.
            int x = (int) Float.parseFloat(str[0]);
            int y = (int) Float.parseFloat(str[1]);
            int bitmapwidth = (int) Float.parseFloat(str[2]);
            int bitmapheight = (int) Float.parseFloat(str[3]);
            String resultBase64 = str[4];
            Bitmap bitmap = base64ToBitmap(resultBase64);
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, x, y, bitmapwidth, bitmapheight, null, false);
            String bitmap1Base64 = convertIconToString(bitmap1);
            nativeAndroid.callExternalInterface("CutBgSuccess", bitmap1Base64);
        }
    }

    private void cutAndScale(String sendStr){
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
        // Malformed Base64 throws IllegalArgumentException. Bytes that are not an image make
        // decodeByteArray return null.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap;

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
        InputStream input = act.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();//因为我们并不想要真的要获取bitmap,所以设置这个参数为true
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        // outWidth and outHeight stay -1 when the stream is not a decodable image.
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;

        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // The longer side picks the sample factor. 1920x1080 gives (int)(1920 / 480) = 4, which
        // decodes to 480x270. The decoder may round factors that are not powers of two.
        if (originalWidth >= originalHeight && originalWidth > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (originalHeight / hh);
        }
        if (be <= 0)
            be = 1;
        //比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = be;//设置缩放比例
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // The first decode consumed the stream, so the pixel pass must reopen the uri.
        input = act.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        // The sampled bitmap then goes through the 100 KB quality loop in compressImage.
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

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        // Over 1024 KB at quality 100, the image is re-encoded once at 80 before the size check.
        if (byteArrayOutputStream.toByteArray().length / 1024>1024) {

            byteArrayOutputStream.reset();

            bmp.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);//这里按80%质量压缩，把压缩后的数据存放到 baos 中

        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

        //  开始读入图片

        BitmapFactory.Options newOpts = new BitmapFactory.Options();

        newOpts.inJustDecodeBounds = true;

        // This pass only fills outWidth and outHeight. It returns no pixels.
        Bitmap  bitmap = BitmapFactory.decodeStream(byteArrayInputStream, null, newOpts);

        newOpts.inJustDecodeBounds = false;

        int w = newOpts.outWidth;

        int h = newOpts.outHeight;

        // 按照固定宽高进行缩放

        int be = 1;

        if(w >= h && w > width){//如果宽度大的话根据宽度固定大小缩放

            be = (int) (newOpts.outWidth / width);

        }else if (w < h && h > height) {//如果高度高的话根据高度固定大小缩放

            be = (int) (newOpts.outHeight / height);

        }

        if (be <= 0) {

            be = 1;

        }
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

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        int options = 100;

        // Integer division means anything under 101 KB stops the loop. Each pass re-encodes at a
        // quality 10 lower than the last, until the data is small enough.
        while ( baos.toByteArray().length / 1024 > 100) {

            baos.reset();

            image.compress(Bitmap.CompressFormat.JPEG, options, baos);

            options -= 10;

        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());

        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);

        return bitmap;

    }

    /***
     * 将位图图片转化为Base64字符串
     * */
    public static String convertIconToString(Bitmap icon) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] bt = baos.toByteArray();
        // NO_WRAP keeps the result on one line for the script callback.
        String result= Base64.encodeToString(bt, Base64.NO_WRAP);
        return result;
    }

    /***
     * 将字节图片转化为Base64字符串
     * */
    public static String convertIconBitmapToString(byte[] icon) {
        // A null array gives null, not an empty string.
        String result = null;
        if (icon != null) {
            result = Base64.encodeToString(icon, Base64.NO_WRAP);
        }
        return result;
    }

    public static byte[] convertIconToByte(Bitmap icon) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] bt = baos.toByteArray();
        return bt;
    }

    //获取图片的旋转角度
    private static int readPictureDegree(String path) {
        // Flipped or transposed orientations, and files that cannot be read, all count as 0.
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
        if(bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotate);
        // Filtering smooths the resampled pixels. For 90 and 270 the result has width and height
        // swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    //保存从JS传输过来的userName和passWord
    public void saveUserInfoFromJS(String sendStr){
        String userName = "";
        String passWord = "";
        // getString throws on a missing key. userName keeps its value if only passWord is missing,
        // and both stay empty if the JSON fails to parse.
        try {
            JSONObject jsonObject = new JSONObject(sendStr);
            userName = jsonObject.getString("userName");
            passWord = jsonObject.getString("passWord");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppConst.UserName = userName;
        AppConst.Password = passWord;
    }

    //打开视频
    private void openVideo(){
        String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/werewolf/"+System.currentTimeMillis()+".mp4";
        Uri uri=Uri.fromFile(new File(path));
        Intent intent=new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        // EXTRA_DURATION_LIMIT is in seconds, so recording stops at 10 s. Request code 130 marks
        // the result.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        startActivityForResult(intent, 130);
    }

    //播放朋友圈视频
    public void playVideoPYQ(String sendStr) {
        String videoPath = "";
        String videoPic = "";
        String videoFlg = "";
        // The player reads its input from AppConst, so these fields must be set before
        // startActivity. A parse failure leaves videoFlg empty, and path and picture keep whatever
        // parsed before the failure.
        try {
            JSONObject jsonObject = new JSONObject(sendStr);
            videoPath = jsonObject.getString("videoPath");
            videoPic = jsonObject.getString("videoPic");
            videoFlg = jsonObject.getString("videoFlg");
        } catch (JSONException e) {
            e.printStackTrace();
            videoFlg = "";
        }
        AppConst.pyqVideoUrl = videoPath;
        AppConst.videoFristPic = videoPic;
        AppConst.videoFlg = videoFlg;
        Intent pyqVideoActivity = new Intent();
        pyqVideoActivity.setClass(this,PYQVideoPlayActivity.class);
        this.startActivity(pyqVideoActivity);

        // This flag is cleared once the player is launched.
        isPYQVideoFinish = false;
    }

    private void  updateToShowPYQVideo (int size){
        //更新插入视频
        String videoPath = AppConst.pyqVideoUrl;;
        // The title keeps the leading slash: "/sdcard/werewolf/123.mp4" gives "/123.mp4". The path
        // must contain a '/', or lastIndexOf returns -1 and substring throws.
        String title = videoPath.substring(videoPath.lastIndexOf('/'), videoPath.length());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, videoPath);
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.SIZE, size);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }


}
