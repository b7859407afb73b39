package com.ralvatec.werewolf;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConst {

    public static MainActivity MAIN_ACTIVITY;	//当前运行的MainActivity
    public static UploadActivity UPLOAD_ACTIVITY;	//上传视频的打开的页面
    public static int VIDEO_MIN_TIME = 2000;	//录制视频2s
    public static int AUDIO_MIN_TIME = 1000;	//录制语音最短时间1s
    public static int AUDIO_MAX_TIME = 60000;	//录制语音最多60s

    public static String UserName = ""; //阿里云用户名关于流的那个账号
    public static String Password = ""; //阿里云用户名关于流的那个账号的登录密码
    public static String videoFlg = ""; //上传的录像的flg
    public static String videoUrl = ""; //上传的录像上传到阿里云的URL地址
    public static String videoReviewPicUrl = ""; //上传的录像第一frame的jpg的阿里云的URL地址
    public static String videoFristPic = "";
    public static int Video_Compress_Count = 0; //上传的录像个数（压缩）
    public static String warnStr = ""; //异常信息
    public static JSONObject pyqJsonObject = new JSONObject();
    public static JSONObject picKeyJson = new JSONObject();
    public static boolean sendProcessFlg = false;    //判断上传动态进度条是否显示
    public static boolean sendDownloadProcessFlg = false;    //判断下载进度条是否显示
    public static boolean sendPYQProcessFlg = false;    //判断朋友圈加载进度条是否显示
    public static String fuid = "";    //发评论回复的fuid
    public static int recordVideoType = 0; //录制视频的状态
    public static JSONArray  compressJsonArray = new JSONArray();
    public static Boolean isCompressFlg = false;
    public static String pyqVideoUrl = "";
    public static String serverUrl = "";
    public static File videoFile;

    /**
     * This is resolved once at class load, so later storage changes are not picked up.
     */
    public static String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/werewolf/";
    public static JSONObject jsonObject = new JSONObject();
    public static String playingAudioKey = "";
    public static List MediaCacheList = new ArrayList();
    public static Boolean isCacheFlg = false;

    /**
     * Nothing in this class removes entries, so finished activities stay referenced until exit().
     */
    private static List<Activity> activityList = new LinkedList<Activity>();
    // add Activity
    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }
    // close all Activity
    public static void exit() {
        // Each registered activity is finished, then System.exit(0) ends the whole process
        // straight after.
        for (Activity activity : activityList) {
            activity.finish();
        }
        System.exit(0);
    }
}
