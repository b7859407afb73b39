/*
 * Runs the launch screen that brings the game's downloadable resource groups up to date before the
 * game starts. onCreate shows a fading splash, and changeContentView then swaps in the progress
 * layout and, once storage permission is granted, calls getJSAndGroupVersionInfo. That builds the
 * bundled version map and starts GetServerInfoThread, which resolves the web server URL and chains
 * to GetUploadListThread; that thread parses the server's group list and calls searchUpdateZip on
 * the same background thread. searchUpdateZip compares versions against gameInfo.json on disk,
 * then either posts a start event through EventBus or hands the outdated groups to
 * downloadGameResourceZip. That method runs one UploadZipFile per group and an
 * UploadResultListener that waits on a shared CountDownLatch. Worker threads reach the UI only
 * through handler messages, while a Timer drives the progress drawable through viewHandler; the
 * stop flag set in onDestroy cuts downloads short.
 */
package com.ralvatec.werewolf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class UploadActivity extends Activity {

	/**
	 * Static reference to the latest created instance, set in onCreate and also registered with
	 * AppConst.
	 */
	public static UploadActivity uploadActivity;

	/**
	 * Bundle keys carried by THREAD_PROGRESS_CODE and THREAD_FINISH_CODE messages: the 1-based
	 * position of the group in the download list and its download percentage.
	 */
	private static final String THREAD_POSITION = "THREAD_POSITION";
	private static final String THREAD_PERCENT = "THREAD_PERCENT";

	/**
	 * Message codes handled by handler; viewHandler uses its own separate code, 2.
	 */
	private static final int PREPARE_UPLOAD_CODE = 100;
	private static final int SEARCH_UPLOAD_CODE = 101;
	private static final int THREAD_PROGRESS_CODE = 102;
	private static final int THREAD_FINISH_CODE = 103;
	private static final int THREAD_ALL_SUCCESS_CODE = 104;
	private static final int PERMISSION_DENIED = 105;

	/**
	 * Created in onCreate on the main thread, so worker threads post every text change through it
	 * instead of touching views directly.
	 */
	private Handler handler;

	/**
	 * Pool of threadCore + 1 threads: one thread is held by the UploadResultListener blocking on
	 * the latch, so with threadCore at 1 the group downloads run one after another.
	 */
	private ExecutorService executor;

	/**
	 * Sized to the number of groups and counted down once per group, only after that group's zip
	 * is fully extracted; a failed group never counts down.
	 */
	private CountDownLatch downLatch;

	private GetUploadListThread getUploadListThread;
	private GetServerInfoThread getServerInfoThread;

	/**
	 * Filled by GetUploadListThread from the server XML and read by searchUpdateZip.
	 */
	private List<ResourceGroupInfo> resourceWebVersionList;

	/**
	 * The entry being built between a container start tag and its end tag; null outside a
	 * container.
	 */
	private ResourceGroupInfo resourceWebVersionInfo;

	/**
	 * Set in checkApplicationVersion; the directory part of gameUrl becomes the subfolder of
	 * preloadPath that holds gameInfo.json and the extracted groups.
	 */
	private String gameUrl = "";
    private String preloadPath = "";
    /**
     * Maps group name to the version bundled in the config asset; -1 where the config lacks the
     * key.
     */
    private JSONObject resourceLocalVersionList;

    /**
     * Set once in onDestroy; the download loop, the unzip step and the failure callback all check
     * it.
     */
    private boolean stop = false;

    /**
     * serverUrl comes from the config asset; webServerUrl comes from the server-info response and
     * falls back to serverUrl. Both are static, so they survive into the next instance.
     */
    private static String serverUrl = "";
	private static String webServerUrl = "";
	/**
	 * Base URL for the group zip downloads, read from the config asset.
	 */
	private String jsPath = "";

	private static final int REQUEST_CODE = 111;
	private static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Number of groups in the current download, used as the denominator of the progress text;
	 * while it is 0 no progress text is shown.
	 */
	private int threadCount = 0;
	private int threadCore = 1;

    //进度条定时器
    private Timer progressTimer;
    /**
     * Created lazily by the first handler message and scheduled by PREPARE or SEARCH; cancelled
     * and nulled by destroyProgressTimer so the next message builds a fresh one.
     */
    private TimerTask progressTimerTask;
    private Handler viewHandler;
    //进度条视图
    private ImageView progressClipView;
    /**
     * Assigned in changeContentView; handler messages that touch it sit inside a try that prints
     * any exception.
     */
    private TextView launchMessageText;
    //进度变量
    private int progressLevel;
    //暂停标记
    private boolean isPause;
    
    //启动前背景视图
    private View preView;
    /**
     * Delays the swap from the splash view to the progress layout.
     */
    private Handler hidePreBGHandler;
    private Runnable hideRunnable;

	//计算下载时间
	private long totalStartTime;
	/**
	 * Start and end times of the whole download; they are only stored.
	 */
	private long totalCurrentTime;

	/**
	 * current_install_Code is the bundled Local_Version; old_install_Code is the value saved by
	 * the previous launch, or -1 if none was saved.
	 */
	private int current_install_Code;
	private int old_install_Code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uploadActivity = this;
		// Reads the two config values that the network threads need before any of them starts.
		AppConst.addActivity(uploadActivity);
		serverUrl = getJsonWithInfo("game/gameConfig.json", "SERVER_URL");
		jsPath = getJsonWithInfo("game/gameConfig.json", "JS_Path");

		AppConst.UPLOAD_ACTIVITY = this;
		// Keeps the screen awake so a long download is not interrupted by the display sleeping.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		progressLevel = 0;
		hidePreBGHandler = new Handler();
		// Runs changeContentView on the main thread once the splash has been shown.
		hideRunnable = new Runnable() {
			@Override
			public void run() {
				changeContentView();
			}
		};

		String packageName = getJsonWithInfo("game/gameConfig.json", "PACKAGE_NAME");
		String countryRegion = getJsonWithInfo("game/gameConfig.json", "countryRegion");
		preView = View.inflate(this, R.layout.app_start, null);
		// One specific package name and region pair gets an alternate splash background;
		// changeContentView repeats the same test to pick the matching progress layout.
		if (packageName.equals("Qban_WoW") && countryRegion.equals("Indonesia")) {
		    Drawable drawable = getResources().getDrawable(R.drawable.bg_wow);
		    preView.setBackground(drawable);
        }
		setContentView(preView);

		// Fades in from 20% to full opacity over 1000 ms; when the fade ends the swap is posted
		// 1000 ms later, so the splash stays up about two seconds.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
        alphaAnimation.setDuration(1000);
        preView.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears any pending swap first so the content view is never replaced twice.
                hidePreBGHandler.removeCallbacks(hideRunnable);
                hidePreBGHandler.postDelayed(hideRunnable, 1000);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

		handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	super.handleMessage(msg);

                Bundle bundle;
                try {
					bundle = (Bundle) msg.obj;
                    // The first message of any kind creates the timer; isPause stays true so that
                    // PREPARE or SEARCH can schedule it.
                    if (progressTimer == null && progressTimerTask == null) {
                        initProgressTimer();
                        isPause = true;
                    }
                    switch (msg.what) {
                        case PREPARE_UPLOAD_CODE:
                            if (isPause) {
                                // A 1 ms period with a step of 5 needs at least 2000 ticks to
                                // sweep the level from 0 to 10000, so one sweep takes about two
                                // seconds or more.
                                progressTimer.schedule(progressTimerTask, 0, 1);
                                isPause = false;
                            }
                            launchMessageText.setVisibility(View.VISIBLE);
                            launchMessageText.setText("");
                            break;
                        case SEARCH_UPLOAD_CODE:
                            if (isPause) {
                                progressTimer.schedule(progressTimerTask, 0, 1);
                                isPause = false;
                            }
                            launchMessageText.setVisibility(View.VISIBLE);
                            launchMessageText.setText("Checking Resource...");
                            break;
                        // For example, position 2 of 3 groups at 45% shows "Updating 2/3 45%...".
                        case THREAD_PROGRESS_CODE:

							int position = bundle.getInt(THREAD_POSITION);
							int percent = bundle.getInt(THREAD_PERCENT);

                            if (threadCount > 0) {
                                launchMessageText.setVisibility(View.VISIBLE);
                                launchMessageText.setText("Updating " + position + "/" + threadCount + " " + percent + "%...");
                            }


                            break;
                        case THREAD_FINISH_CODE:

							// Finishing one group changes nothing on screen; the overall result
							// arrives as THREAD_ALL_SUCCESS_CODE.
							bundle.getInt(THREAD_POSITION);
                            break;
                        case THREAD_ALL_SUCCESS_CODE:
                            // Flag "1" means the downloaded data in preloadPath was used or
                            // refreshed.
                            startGameAcitivity("1");
                            break;
                        case PERMISSION_DENIED:
                            // Stops the animation; isPause is set again because the timer is gone
                            // and a later message must recreate and schedule it.
                            destroyProgressTimer();
                            isPause = true;
                            launchMessageText.setVisibility(View.VISIBLE);
                            launchMessageText.setText("Reading permission is denied,\nplease check your settings.");
                            break;
                    }
                } catch (Exception ex) {
					ex.printStackTrace();
				}
            }
        };

        // Timer ticks run on the timer's own thread, so the level is applied to the drawable here
        // on the main thread.
        viewHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 2){
                    progressClipView.getDrawable().setLevel(progressLevel);
                }
            }
        };
	}

	public void changeContentView() {
        // Picks the layout that matches the splash background, resets the progress clip to level 0
        // and places the status text. If permission is missing, the flow continues in
        // onRequestPermissionsResult.
        String packageName = getJsonWithInfo("game/gameConfig.json", "PACKAGE_NAME");
        String countryRegion = getJsonWithInfo("game/gameConfig.json", "countryRegion");
        if (packageName.equals("Qban_WoW") && countryRegion.equals("Indonesia")) {
            View view = View.inflate(this, R.layout.activity_launch_wow, null);
            setContentView(view);
            try {
                progressClipView = (ImageView) findViewById(R.id.loading_clip1);
                if (progressClipView != null) {
                    progressClipView.getDrawable().setLevel(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            View view = View.inflate(this, R.layout.activity_launch, null);
            setContentView(view);
            try {
                progressClipView = (ImageView) findViewById(R.id.loading_clip);
                if (progressClipView != null) {
                    progressClipView.getDrawable().setLevel(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float height = displayMetrics.heightPixels;
        launchMessageText = (TextView) findViewById(R.id.launchMessageText);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(launchMessageText.getLayoutParams());
        // Places the text 34 dp below the vertical centre; for example, a 1920 px tall screen at
        // density 3 gives 960 + 102 = 1062 px.
        lp.topMargin = (int) (height / 2.0f + dip2px(64-30));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        launchMessageText.setLayoutParams(lp);
        launchMessageText.setVisibility(View.VISIBLE);

        // On first run this triggers the permission dialog and returns false, so the update check
        // starts from the permission callback instead.
        if (haspermission()) {
            getJSAndGroupVersionInfo();
        }
    }

    /**
     * Only builds the task and timer; scheduling happens in handler so that it starts with the
     * first status message.
     */
    public void initProgressTimer() {
        progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    if (msg != null) {
                        msg.what = 2;
                        viewHandler.sendMessage(msg);
                    }
                    // The level climbs 0, 5, ..., 10000 and the following tick wraps it back to 0,
                    // so the bar loops until it is cancelled.
                    progressLevel += 5;
                    if (progressLevel > 10000) {
                        progressLevel = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        progressTimer = new Timer();
    }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel; 34 dp at
     * density 2.75 gives 93.5, which rounds to 94.
     */
    public int dip2px(float dpValue) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return Math.round(dpValue * displayMetrics.density);
    }

    private boolean haspermission() {
        // Below API 23 the permission is granted at install time, so no runtime check is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives asynchronously in onRequestPermissionsResult with
                // REQUEST_CODE.
                requestPermissions(permissions, REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            Message msg;
            try {
            	// grantResults can be empty when the request is interrupted; the resulting index
            	// exception is caught below and nothing further starts.
            	if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                	// Cleanup and the .nomedia marker run only when the main activity instance
                	// exists; the update check runs either way.
                	if (AppConst.MAIN_ACTIVITY != null) {
                        AppConst.MAIN_ACTIVITY.deleteExpiredFiles();
                        creatNewNomediaFile();
                    }
                    getJSAndGroupVersionInfo();
        		} else {
        			msg = Message.obtain();
                    if (msg != null) {
                        msg.what = PERMISSION_DENIED;
                        handler.sendMessage(msg);
                    }
        		}
        	} catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void creatNewNomediaFile() {
        // Makes sure the cache directory exists and holds an empty .nomedia file, which tells the
        // Android media scanner to skip that folder.
        String path = AppConst.rootPath + "cache/";
        File cacheDir = new File(path);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File nomediaFile = new File(path,".nomedia");
        try {
            if (!nomediaFile.exists()) {
            	nomediaFile.createNewFile();
            }
        } catch (IOException e) {
        	Log.e("IOException", "exception in createNewFile() method");
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void getJSAndGroupVersionInfo() {
		// Runs on the main thread: it starts the animation with blank text, rebuilds the bundled
		// version map, then starts the network chain.
		Message msg = Message.obtain();
        if (msg != null) {
            msg.what = PREPARE_UPLOAD_CODE;
            handler.sendMessage(msg);
        }
		initResourceLocalVersionList();
		checkApplicationVersion();
	}

	private void initResourceLocalVersionList() {
		// Rebuilt on each call so the map always mirrors the current config asset.
		if (resourceLocalVersionList != null) {
			resourceLocalVersionList = null;
		}
        try {
            // Each key must equal the group name the server sends for that group, or
            // checkWebWithLocalInfo treats the group as missing and downloads it. A config key
            // that is absent stores -1, and such a group is then never scheduled for update.
            resourceLocalVersionList = new JSONObject();
            resourceLocalVersionList.put("achievement.res.json", getJsonWithVersion("game/gameConfig.json", "Achievement_Version"));
            resourceLocalVersionList.put("activities.res.json", getJsonWithVersion("game/gameConfig.json", "Activities_Version"));
            resourceLocalVersionList.put("auction.res.json", getJsonWithVersion("game/gameConfig.json", "Auction_Version"));
            resourceLocalVersionList.put("buyvip.res.json", getJsonWithVersion("game/gameConfig.json", "BuyVip_Version"));
            resourceLocalVersionList.put("checkin.res.json", getJsonWithVersion("game/gameConfig.json", "CheckIn_Version"));
            resourceLocalVersionList.put("couple.res.json", getJsonWithVersion("game/gameConfig.json", "Couple_Version"));
            resourceLocalVersionList.put("default.res.json", getJsonWithVersion("game/gameConfig.json", "Index_Version"));
            resourceLocalVersionList.put("family.res.json", getJsonWithVersion("game/gameConfig.json", "Family_Version"));
            resourceLocalVersionList.put("firstrecharge.res.json", getJsonWithVersion("game/gameConfig.json", "FirstRecharge_Version"));
            resourceLocalVersionList.put("friend.res.json", getJsonWithVersion("game/gameConfig.json", "Friend_Version"));
            resourceLocalVersionList.put("gameclient.res.json", getJsonWithVersion("game/gameConfig.json", "GameClient_Version"));
            resourceLocalVersionList.put("gamepetinfo.res.json", getJsonWithVersion("game/gameConfig.json", "GamePetInfo_Version"));
            resourceLocalVersionList.put("halloffame.res.json", getJsonWithVersion("game/gameConfig.json", "HallOfFame_Version"));
            resourceLocalVersionList.put("helpmovie.res.json", getJsonWithVersion("game/gameConfig.json", "HelpMovie_Version"));
            resourceLocalVersionList.put("loader.res.json", getJsonWithVersion("game/gameConfig.json", "Loader_Version"));
            resourceLocalVersionList.put("load.res.json", getJsonWithVersion("game/gameConfig.json", "Load_Version"));
            resourceLocalVersionList.put("clothinginfo.res.json", getJsonWithVersion("game/gameConfig.json", "ClothingInfo_Version"));
            resourceLocalVersionList.put("renwu.res.json", getJsonWithVersion("game/gameConfig.json", "RenWu_Version"));
            resourceLocalVersionList.put("luckybox.res.json", getJsonWithVersion("game/gameConfig.json", "LuckyBox_Version"));
            resourceLocalVersionList.put("mail.res.json", getJsonWithVersion("game/gameConfig.json", "Mail_Version"));
            resourceLocalVersionList.put("manual.res.json", getJsonWithVersion("game/gameConfig.json", "Manual_Version"));
            resourceLocalVersionList.put("matchinstructions.res.json", getJsonWithVersion("game/gameConfig.json", "MatchInstructions_Version"));
            resourceLocalVersionList.put("matchprops.res.json", getJsonWithVersion("game/gameConfig.json", "MatchProps_Version"));
            resourceLocalVersionList.put("matchscore.res.json", getJsonWithVersion("game/gameConfig.json", "MatchScore_Version"));
            resourceLocalVersionList.put("matchticket.res.json", getJsonWithVersion("game/gameConfig.json", "MatchTicket_Version"));
            resourceLocalVersionList.put("momentsclient.res.json", getJsonWithVersion("game/gameConfig.json", "MomentsClient_Version"));
            resourceLocalVersionList.put("onlineaward.res.json", getJsonWithVersion("game/gameConfig.json", "OnlineAward_Version"));
            resourceLocalVersionList.put("pet.res.json", getJsonWithVersion("game/gameConfig.json", "Pet_Version"));
            resourceLocalVersionList.put("rechargepit.res.json", getJsonWithVersion("game/gameConfig.json", "RechargePit_Version"));
            resourceLocalVersionList.put("soaringlist.res.json", getJsonWithVersion("game/gameConfig.json", "SoaringList_Version"));
            resourceLocalVersionList.put("task.res.json", getJsonWithVersion("game/gameConfig.json", "Task_Version"));
            resourceLocalVersionList.put("tantan.res.json", getJsonWithVersion("game/gameConfig.json", "Tantan_Version"));
            resourceLocalVersionList.put("alliance.res.json", getJsonWithVersion("game/gameConfig.json", "Alliance_Version"));
            resourceLocalVersionList.put("renwuMC", getJsonWithVersion("game/gameConfig.json", "RenWu_MC_Version"));
            resourceLocalVersionList.put("game", getJsonWithVersion("game/gameConfig.json", "JS_VERSION"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	public void checkApplicationVersion() {
		// preloadPath is the app's WerewolfGame storage folder with a trailing slash; if
		// getFilePath fails it becomes "/", which searchUpdateZip treats as unusable.
		preloadPath = getFilePath(UploadActivity.this, "WerewolfGame") + "/";
		gameUrl = serverUrl + "/werewolfH5Native/index.html";
        SharedPreferences sharedPreferences = getSharedPreferences("gameVersion", Context.MODE_PRIVATE);
        old_install_Code = sharedPreferences.getInt("old_install_Code", -1);
        current_install_Code = getJsonWithVersion("game/gameConfig.json", "Local_Version");

        // A newer bundled build, or no saved code, wipes the downloaded data so that stale groups
        // are not mixed with the new bundle; for example, saved 3 and bundled 4 wipes, while 4 and
        // 4 keeps the data. Both branches then start GetServerInfoThread.
        if (current_install_Code > old_install_Code || old_install_Code == -1) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putInt("old_install_Code",current_install_Code);
            // commit writes synchronously, so the new code is saved before the network thread
            // starts.
            sharedPreferencesEditor.commit();
            File preloadFile = new File(preloadPath);
            deleteDirWithFile(preloadFile);
            getServerInfoThread = new GetServerInfoThread();
            getServerInfoThread.start();
        } else {
            getServerInfoThread = new GetServerInfoThread();
            getServerInfoThread.start();
        }
    }

	/**
	 * Deletes depth-first, removing files and subfolders before the folder itself; it returns
	 * quietly for null, missing or non-directory input.
	 */
	public void deleteDirWithFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        if (dir.list() != null) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteDirWithFile(file);
                }
            }
        }
        dir.delete();
    }

	/**
	 * Prefers the app-specific external files folder when external storage is mounted, otherwise
	 * the internal files folder, and creates it. An exception before assignment makes it return
	 * "".
	 */
	public static String getFilePath(Context context, String dir) {
        String directory = "";
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                directory = context.getExternalFilesDir(dir).getAbsolutePath();
            } else {
                directory = context.getFilesDir() + File.separator + dir;
            }
            File file = new File(directory);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory;
    }

    public void searchUpdateZip() {
		// Runs on GetUploadListThread, so the status text is changed only through handler.
		Message msg = Message.obtain();
        if (msg != null) {
            msg.what = SEARCH_UPLOAD_CODE;
            handler.sendMessage(msg);
        }
		try {
			// preloadPath is "/" only when getFilePath produced no path; in that case nothing is
			// checked or started.
			if (!preloadPath.equals("/")) {
				String targetFileDir = preloadPath + getFileDirByUrl(gameUrl);
				String gameInfoPath = targetFileDir + "gameInfo.json";
				File gameInfoFile = new File(gameInfoPath);

				// A missing file, or one left empty or unreadable, is written anew from the local versions.
				if (!gameInfoFile.exists() || getJsonFromFile(gameInfoFile) == null) {
					List<ResourceGroupInfo> updateGroupList = checkWebWithLocalInfo(resourceLocalVersionList, resourceWebVersionList);

					if (updateGroupList != null && updateGroupList.size() > 0) {
						File file = new File(targetFileDir);
						if (!file.exists()) {
							file.mkdirs();
						}
						// The bundled map is written before downloading so that each finished
						// group can raise its own entry through updatePreloadPlistInfo.
						if (!gameInfoFile.exists()) {
							gameInfoFile.createNewFile();
						}
						FileWriter fileWriter = new FileWriter(gameInfoFile);
						BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
						bufferedWriter.write(resourceLocalVersionList.toString());
						bufferedWriter.close();
						downloadGameResourceZip(updateGroupList, targetFileDir, gameInfoPath);
					} else {
						// Flag "0": no gameInfo.json was kept and the bundled versions already
						// match the server.
						startGameAcitivity("0");
					}

				} else {
					JSONObject gameInfo = getJsonFromFile(gameInfoFile);

					if (gameInfo != null && gameInfo.length() > 0) {
						// Compares against the versions recorded after earlier downloads rather
						// than the bundled ones.
						List<ResourceGroupInfo> updateGroupList = checkWebWithLocalInfo(gameInfo, resourceWebVersionList);
						if (updateGroupList != null && updateGroupList.size() > 0) {
							downloadGameResourceZip(updateGroupList, targetFileDir, gameInfoPath);
						} else {
							startGameAcitivity("1");
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any failure here opens the tips screen with the GetZipError flag.
			ex.printStackTrace();
			showVersionTips("Parsing data error", "GetZipError");
		}
	}

	public JSONObject getJsonFromFile(File file) {
		// Reads the whole file with its lines joined without separators and parses it; returns
		// null when the file is missing or unreadable or the text is not a JSON object.
		BufferedReader bufferedReader = null;
		try {
			FileReader fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			String line = "";
			String json = "";
			while ((line = bufferedReader.readLine()) != null) {
				json += line;
			}
			JSONObject jsonObject = new JSONObject(json);
			return jsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}

	public List<ResourceGroupInfo> checkWebWithLocalInfo(JSONObject localInfo, List<ResourceGroupInfo> webInfo) {
		// Returns the web groups that need downloading: a group absent locally is included, while
		// a present group is included only when its local version is at least 0 and below the web
		// version. For example, local 5 against web 6 is included, web 5 is not, and local -1 is
		// never updated. Entries that are null, have an empty name or a negative web version are
		// skipped; empty or null inputs give an empty list; a non-integer local value gives null.
		List<ResourceGroupInfo> updateGroup = new ArrayList<>();
		if (webInfo != null && webInfo.size() > 0 && localInfo != null && localInfo.length() > 0) {
			for (int i = 0; i < webInfo.size(); i++) {
				ResourceGroupInfo rgi = webInfo.get(i);
				if (rgi != null) {
					String groupName = rgi.getGroupName();
					int groupVersion = rgi.getGroupVersion();
					try {
						if (!groupName.equals("") && groupVersion > -1) {
							if (localInfo.has(groupName)) {
								int localVersion = localInfo.getInt(groupName);

								if (localVersion > -1 && localVersion < groupVersion) {
									updateGroup.add(rgi);
								}
							} else {
								updateGroup.add(rgi);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}
		return updateGroup;
	}

	public void updatePreloadPlistInfo(String filePath, String key, int value) {
		// Raises a group's version in gameInfo.json once it is installed, or adds it if absent; it
		// never lowers an entry or changes one stored as -1, and it rewrites the whole file. With
		// one download slot in the pool, these writes happen one at a time.
		File preloadPlist = new File(filePath);
		if (preloadPlist.exists()) {
			JSONObject obj = this.getJsonFromFile(preloadPlist);
			try {
				if (!key.equals("") && value > -1 && obj != null && obj.length() > 0) {
					if (obj.has(key)) {
						int localVersion = obj.getInt(key);
						if (localVersion > -1 && value > localVersion) {
							obj.put(key, value);
						}
					} else {
						obj.put(key, value);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				FileWriter fileWriter = new FileWriter(preloadPlist);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(obj.toString());
				bufferedWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void downloadGameResourceZip(List<ResourceGroupInfo> lists, final String targetFileDir, final String gameInfoPath) {
		// References to any earlier latch and pool are dropped and replaced with fresh ones sized
		// for this list.
		if (downLatch != null) {
			downLatch = null;
		}
		if (executor != null && !executor.isTerminated()) {
			executor = null;
		}

		threadCount = lists.size();

		downLatch = new CountDownLatch(threadCount);
		executor = Executors.newFixedThreadPool(threadCore + 1);

		totalStartTime = System.currentTimeMillis();

		// Submitted first so that it holds its pool thread while it waits; it reports success only
		// after every group has counted down, and failure when interrupted by shutdownNow.
		executor.submit(new UploadResultListener(downLatch, new OnAllThreadResultListener() {
			@Override
			public void onSuccess() {
				totalCurrentTime = System.currentTimeMillis();
				handler.sendEmptyMessage(THREAD_ALL_SUCCESS_CODE);
			}

			@Override
			public void onFailed() {
				// When the activity is being destroyed the interrupt is expected, so no error
				// screen opens.
				if (!stop) {
					showVersionTips("Parsing data error", "GetZipError");
				}
			}
		}));
		for (int i = 0; i < threadCount; i++) {
			// One Bundle per group, reused for each of its messages, carrying its 1-based
			// position.
			final Bundle bundle = new Bundle();
			bundle.putInt(THREAD_POSITION, i + 1);
			executor.submit(new UploadZipFile(downLatch, targetFileDir, lists.get(i), new OnThreadResultListener() {
				@Override
				public void onProgressChange(int total, int finish) {

					// Integer percent of bytes read; for example, 1,536,000 of 4,096,000 bytes is
					// 37.5, which truncates to 37.
					bundle.putInt(THREAD_PERCENT, (int)(finish / (float)total * 100));
					Message.obtain(handler, THREAD_PROGRESS_CODE, bundle).sendToTarget();
				}

				@Override
				public void onFinish(String groupName, int value) {
					// Records the installed version on the worker thread before the UI is told.
					updatePreloadPlistInfo(gameInfoPath, groupName, value);
					Message.obtain(handler, THREAD_FINISH_CODE, bundle).sendToTarget();
				}

				@Override
				public void onError(String msg) {
					// Interrupts the waiting listener, which then reports failure; queued
					// downloads that have not started are dropped.
					executor.shutdownNow();
				}
			}));
		}
		// Accepts no new tasks; tasks already queued still run, and the pool threads exit when
		// they are done.
		executor.shutdown();
	}

	public void startGameAcitivity(String updateFlg) {
        // The event carries preloadPath, gameUrl and the flag as one JSON string; it is posted on
        // the calling thread.
        try {
            JSONObject obj = new JSONObject();
            obj.put("preloadPath", preloadPath);
            obj.put("gameUrl", gameUrl);
            obj.put("updateFlg", updateFlg);
            EventBus.getDefault().post(new MessageEvent(obj.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	private static String getFileDirByUrl(String url){
		return url.substring(0, url.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
	}

	private void showVersionTips(String tipStr, String errorFlg) {
        // Stops the animation, leaves the message in AppConst.warnStr and opens
        // VersionTipsActivity with the given flag; it is called from worker threads as well as the
        // main thread.
        destroyProgressTimer();
        isPause = true;
        AppConst.warnStr = tipStr;
        Intent intent = new Intent();
        intent.setClass(UploadActivity.this, VersionTipsActivity.class);
        intent.putExtra("errorFlg", errorFlg);
        startActivity(intent);
    }

    public void destroyProgressTimer() {
        // Both references are nulled so that the next handler message builds a fresh timer.
        try {
            if(progressTimer != null){
                progressTimer.cancel();
                progressTimer = null;
            }
            if(progressTimerTask != null){
                progressTimerTask.cancel();
                progressTimerTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
		    // Set before clearInfoCache so that the interrupt it causes does not open the error
		    // screen and running downloads stop writing.
		    stop = true;
            clearInfoCache();

            destroyProgressTimer();
            isPause = true;

            if (viewHandler != null) {
                viewHandler.removeMessages(2);
                viewHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Consumes Back, so the default activity finish is skipped and AppConst.exit() handles
			// leaving.
			case KeyEvent.KEYCODE_BACK:
                destroyProgressTimer();
                isPause = true;
				AppConst.exit();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/******
	 * Download Zip Files
	 ******/

	public class UploadZipFile implements Runnable {

		/**
		 * The latch shared by all groups of one download run.
		 */
		private CountDownLatch downLatch;
		private String groupName;
		private String fileName;
		private int fileVersion;
		private String targetDir;
		private OnThreadResultListener listener;

		/**
		 * Takes the group name, the zip name (group name plus ".zip") and the version from the
		 * group; the zip is saved in targetDir and extracted there.
		 */
		public UploadZipFile(CountDownLatch downLatch, String targetDir, ResourceGroupInfo group, OnThreadResultListener listener) {
			this.downLatch = downLatch;
			this.groupName = group.getGroupName();
			this.fileName = group.getGroupName() + ".zip";
			this.fileVersion = group.getGroupVersion();
			this.targetDir = targetDir;
			this.listener = listener;
		}

		@Override
		public void run() {
			boolean downloadOk = false;
			InputStream inputStream = null;
			BufferedInputStream bufferedInputStream = null;
			FileOutputStream fileOutputStream = null;
			HttpURLConnection conn = null;
			String filePath = targetDir + this.fileName;
			File zipFile = new File(filePath);
			// A leftover zip from an earlier attempt is removed so the appended data starts from
			// an empty file.
			if (zipFile.exists()) {
				zipFile.delete();
			}
			try {
			    // The version goes in the query string, so each version has its own URL; for
			    // example, group "a" at version 6 fetches jsPath + "/a.zip?v=6".
			    String url = jsPath + "/" + this.fileName + "?v=" + this.fileVersion;
				URL connUrl = new URL(url);
				conn = (HttpURLConnection) connUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = conn.getInputStream();
					int fileLength = conn.getContentLength();
					bufferedInputStream = new BufferedInputStream(inputStream);
					fileOutputStream = new FileOutputStream(zipFile, true);
					byte[] buffer = new byte[4096];
					int byteRead = -1;
					int totalRead = 0;
					long countTimeStart = System.currentTimeMillis();
					while ((byteRead = bufferedInputStream.read(buffer)) != -1) {
						// If the activity is destroyed mid-download, the partial zip is deleted
						// and the loop ends; downloadOk still becomes true, but the stop check
						// further down skips unzip.
						if (!stop) {
							fileOutputStream.write(buffer, 0, byteRead);
							totalRead += byteRead;
							int countTimeCount = (int) ((System.currentTimeMillis() - countTimeStart) / 1000);
							// Elapsed seconds are clamped to at least 1 so the division cannot be
							// by zero during the first second.
							countTimeCount = countTimeCount == 0 ? 1 : countTimeCount;
							int speed = (totalRead / countTimeCount) / 1024;
							listener.onProgressChange(fileLength, totalRead);
						} else {
							zipFile.delete();
							break;
						}

					}

					downloadOk = true;
				} else {
					// Any non-200 status reports an error and never counts down, so the run fails
					// through onError.
					listener.onError("Download data error!");
				}
			} catch (SocketTimeoutException tex) {
				listener.onError("Connection Timed Out.");
			} catch (IOException ioex) {
				listener.onError("Please check your internet connection.");
			} catch (NumberFormatException nfe) {
				listener.onError("Parsing data error!");
			} catch (Exception ex) {
				listener.onError("Parsing data error!");
			} finally {
				try {
					if (bufferedInputStream != null) {
						bufferedInputStream.close();
					}
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {
					// A failure while closing is reported as an error and skips unzip.
					e.printStackTrace();
					listener.onError("Download data error!");
					return;
				}
			}
			if (downloadOk) {
				if (!stop) {
					unzip(zipFile);
				}
			}
		}

		private void unzip(File zipFile) {
			// Extracts next to the zip itself; each canonical entry path is compared with the
			// canonical target folder, and entries that would land outside it, such as names with
			// "../", are skipped.
			String zipFileString = zipFile.getAbsolutePath();
			String targetFileDir = zipFile.getParent() + "/";
			FileInputStream inputStream;
			ZipInputStream inZip;
			ZipEntry zipEntry;
			String szName = "";
			try {
				String canonicalTargetDir = new File(targetFileDir).getCanonicalPath();
				inputStream = new FileInputStream(zipFileString);
				inZip = new ZipInputStream(new BufferedInputStream(inputStream));
				while ((zipEntry = inZip.getNextEntry()) != null) {
					try {
						FileOutputStream outOutputStream;
						BufferedOutputStream bos = null;
						byte[] buffer = new byte[4096];
						int read = 0;
						szName = zipEntry.getName();
						File file = new File(targetFileDir + szName);
						String canonicalFilePath = file.getCanonicalPath();
						if (!canonicalFilePath.equals(canonicalTargetDir)
								&& !canonicalFilePath.startsWith(canonicalTargetDir + File.separator)) {
							continue;
						}
						// Entry names ending in "/" are directories.
						if (szName.endsWith("/")) {
							file.mkdirs();
						} else {
							// 获取文件的输出流
							File parent = new File(file.getParent());
							// Parents are created here because a file entry may come before its
							// directory entry, or have none at all.
							if (!parent.exists()) {
								parent.mkdirs();
							}
							outOutputStream = new FileOutputStream(file);
							// 读取条目内容并写入文件
							bos = new BufferedOutputStream(outOutputStream, 4096);
							while ((read = inZip.read(buffer, 0, 4096)) != -1) {
								bos.write(buffer, 0, read);
							}
							bos.flush();
							bos.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						// A failing entry stops extraction and reports an error without counting
						// down.
						listener.onError("Parsing data error!");
						return;
					}
				}
				// 关闭流
				inZip.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				listener.onError("Parsing data error!");
				return;
			}
			// Only a fully extracted group deletes its zip, counts down the latch and then reports
			// its version.
			zipFile.delete();
			downLatch.countDown();
			listener.onFinish(groupName, fileVersion);
		}
	}

	/**
	 * Callbacks from UploadZipFile, all invoked on the download thread: byte progress (total, read
	 * so far), group finished with its version, and failure with a message.
	 */
	public interface OnThreadResultListener {

		void onProgressChange(int total, int finish);

		void onFinish(String groupName, int value);

		void onError(String msg);
	}

	/******
	 * All Threads
	 ******/

	public class UploadResultListener implements Runnable {
		/**
		 * Blocks a pool thread until every group has counted down the shared latch.
		 */
		private CountDownLatch downLatch;
		private OnAllThreadResultListener listener;

		public UploadResultListener(CountDownLatch downLatch, OnAllThreadResultListener listener) {
			this.downLatch = downLatch;
			this.listener = listener;
		}

		@Override
		public void run() {
			try {
				downLatch.await();
				listener.onSuccess();
			} catch (InterruptedException e) {
				e.printStackTrace();
				listener.onFailed();
			}
		}
	}

	/**
	 * Called from the pool thread: onSuccess after every group has finished, onFailed when the
	 * wait is interrupted.
	 */
	public interface OnAllThreadResultListener {

		void onSuccess();

		void onFailed();
	}

	private void clearInfoCache() {
        // shutdownNow interrupts both the waiting listener and any running download before the
        // references are dropped.
        if (executor != null && !executor.isTerminated()) {
             executor.shutdownNow();
             executor = null;
         }
         if (downLatch != null) {
             downLatch = null;
         }
         // The version lists and thread references are dropped so that nothing from this run is
         // reused.
         resourceWebVersionList = null;
         resourceLocalVersionList = null;

        getUploadListThread = null;
        getServerInfoThread = null;
    }

	/******
	 * Get JS Info
	 ******/

	private class GetUploadListThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Math.random in the query string makes each request URL unique.
			String url = webServerUrl + "/web/GetQbanKillTextMobileNativeVersionInfo.do?v=" + Math.random();
			HttpURLConnection conn = null;
			InputStream inputStream = null;
			boolean success = false;
			try {
				URL connUrl = new URL(url);
				conn = (HttpURLConnection) connUrl.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
					inputStream = conn.getInputStream();
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(inputStream, "UTF-8");
					// The document start creates a new list; each ResourceGroupInfo, JSGameVersion
					// or ResourceGroupMC element becomes one entry whose name comes from groupName
					// or jsName and whose version comes from groupVersion or jsVersion. For
					// example, a container holding name "a" and version 6 yields ("a", 6);
					// non-numeric version text throws NumberFormatException.
					for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
						switch (eventType) {
							case XmlPullParser.START_DOCUMENT:
								resourceWebVersionList = new ArrayList<ResourceGroupInfo>();
								break;
							case XmlPullParser.START_TAG:
								if (parser.getName().equals("ResourceGroupInfo")) {
									resourceWebVersionInfo = new ResourceGroupInfo();
								} else if (parser.getName().equals("JSGameVersion")) {
                                    resourceWebVersionInfo = new ResourceGroupInfo();
                                } else if (parser.getName().equals("ResourceGroupMC")) {
                                    resourceWebVersionInfo = new ResourceGroupInfo();
                                }
								// Name and version tags outside a container are ignored, because
								// the entry is null between containers.
								if (resourceWebVersionInfo != null) {
									if (parser.getName().equals("groupName")) {
										resourceWebVersionInfo.setGroupName(parser.nextText());
									} else if (parser.getName().equals("groupVersion")) {
										resourceWebVersionInfo.setGroupVersion(Integer.parseInt(parser.nextText()));
									} else if (parser.getName().equals("jsName")) {
										resourceWebVersionInfo.setGroupName(parser.nextText());
									} else if (parser.getName().equals("jsVersion")) {
										resourceWebVersionInfo.setGroupVersion(Integer.parseInt(parser.nextText()));
									}
								}
								break;
							case XmlPullParser.END_TAG:
								if (parser.getName().equals("ResourceGroupInfo") || parser.getName().equals("JSGameVersion") || parser.getName().equals("ResourceGroupMC")) {
									// The entry is added at the container's end tag, whether or
									// not its name and version were set.
									resourceWebVersionList.add(resourceWebVersionInfo);
									resourceWebVersionInfo = null;
								}
								break;
						}
					}
					// Set only for a 200 response that parses completely; any other status shows
					// no error and does not continue the chain.
					success = true;
				}
			} catch (SocketTimeoutException tex) {
				showVersionTips("Connection Timed Out", "GetJSInfoError");
				tex.printStackTrace();
			} catch (IOException ioex) {
				showVersionTips("Please check your internet connection", "GetJSInfoError");
				ioex.printStackTrace();
			} catch (NumberFormatException ne) {
				showVersionTips("Parsing data error!", "GetJSInfoError");
				ne.printStackTrace();
			} catch (Exception ex) {
				showVersionTips("Parsing data error", "GetJSInfoError");
				ex.printStackTrace();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			if (success) {
				// Still on this background thread, which is why searchUpdateZip reports to the UI
				// through handler.
				searchUpdateZip();
			}
		}
	}

	/**
	 * POSTs the game name, client type and game version from the config as a small XML body to
	 * serverUrl, then reads the serveUrl tag into webServerUrl. Only on success does it start
	 * GetUploadListThread, so the list request always uses the resolved URL.
	 */
	public class GetServerInfoThread extends Thread {

		@Override
		public void run() {
			super.run();
			String url = serverUrl + "/web/GetQbanKillTextMobileServerInfoH5.do";
			HttpURLConnection conn = null;
			InputStream inputStream = null;
			String gameName = getJsonWithInfo("game/gameConfig.json", "GAME_NAME");
			String RUN_MOBILE_OS = getJsonWithInfo("game/gameConfig.json", "RUN_MOBILE_OS");
			String GAME_VERSION = getJsonWithInfo("game/gameConfig.json", "GAME_VERSION");
			// The config values are inserted into the XML text as they are.
			String content = "<ROOT><getServerInfo><gameName>" + gameName + "</gameName>"
					+ "<clientType>" + RUN_MOBILE_OS + "</clientType>"
					+ "<gameVersion>" + GAME_VERSION + "</gameVersion>"
					+ "</getServerInfo></ROOT>";
			boolean success = false;
			try {
				URL connUrl = new URL(url);
				conn = (HttpURLConnection) connUrl.openConnection();
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("contentType", "application/x-www-form-urlencoded;charset=UTF-8;text/html");
				OutputStream outputStream = conn.getOutputStream();
				outputStream.write(content.getBytes());
				outputStream.flush();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = conn.getInputStream();
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(inputStream, "UTF-8");
					for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
						switch (eventType) {
							case XmlPullParser.START_TAG:
								// Only serveUrl tags are read; if there are several, the last one
								// wins.
								if (parser.getName().equals("serveUrl")) {
									webServerUrl = parser.nextText();
								}
								break;
						}
					}
					success = true;
				}
			} catch (SocketTimeoutException tex) {
				showVersionTips("Connection Timed Out", "GetJSInfoError");
				tex.printStackTrace();
			} catch (IOException ioex) {
				showVersionTips("Please check your internet connection", "GetJSInfoError");
				ioex.printStackTrace();
			} catch (NumberFormatException ne) {
				showVersionTips("Parsing data error!", "GetJSInfoError");
				ne.printStackTrace();
			} catch (Exception ex) {
				showVersionTips("Parsing data error", "GetJSInfoError");
				ex.printStackTrace();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			if (success) {
				// Falls back only when webServerUrl is still empty; because the field is static, a
				// value from an earlier launch in the same process is kept if the response has no
				// tag.
				if ("".equals(webServerUrl)) {
					webServerUrl = serverUrl;
				}
				// Published for other classes once it is resolved.
				AppConst.serverUrl = webServerUrl;
				getUploadListThread = new GetUploadListThread();
				getUploadListThread.start();
			}
		}
	}

    //解析Json
    public String getJsonWithInfo(String filePath, String key) {
        // Opens and parses the whole asset on every call; returns "" when the asset is missing,
        // the JSON is invalid or the key is absent.
        JSONObject jsonObject;
        String strValue = "";
        StringBuffer sb = new StringBuffer();
        InputStream in = null;
        BufferedReader reader = null;
        try {
            in = getAssets().open(filePath);
            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            jsonObject = new JSONObject(sb.toString());
            strValue = jsonObject.getString(key);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            return "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strValue;
    }

	public int getJsonWithVersion(String filePath, String key) {
		// Same reading as getJsonWithInfo, but returns the key as an int and -1 on any failure;
		// callers treat -1 as "no version".
		JSONObject jsonObject;
		int versionValue = -1;
		StringBuffer sb = new StringBuffer();
		InputStream in = null;
		BufferedReader reader = null;
		try {
			in = getAssets().open(filePath);
			reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			jsonObject = new JSONObject(sb.toString());
			versionValue = jsonObject.getInt(key);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			return -1;
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return versionValue;
	}

}
