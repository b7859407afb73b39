package com.ralvatec.werewolf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import com.ralvatec.werewolf.util.Misc;
import com.vilyever.socketclient.SocketClient;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import org.apache.mina.core.session.IoSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private boolean isPause;
	private boolean H5CloseDownloadSocketFlg;
	private SocketClient uploadOSSSocketClient;
	private IoSession mSession;
	private Runnable timeRunable;

	private String recordStopType;

	private String downloadingMediaStr;

	private JSONObject uploadingMediaJson;

	/* 请求上传文件 */
	private void requestSendFile(String fileName, String md5, String extension, long fileLength, int filePartCount, String expansionContent) {
		try {
			// The signature covers these five fields joined by "&" in this fixed order, e.g.
			// "abc&abc&jpg&250&3"; changing the order or the separator changes the HMAC.
			String message = fileName + "&" + md5 + "&" + extension + "&" + fileLength + "&" + filePartCount;
			byte[] b = OSSConst.getHmacSHA1(message, OSSConst.secretKey);
			// NO_WRAP keeps the Base64 signature on one line with no trailing newline.
			String sign = Base64.encodeToString(b, Base64.NO_WRAP);	//base64

			JSONObject object = new JSONObject();
			try {
				object.put("synckey", OSSConst.uploadSyncKey);
				object.put("fileName", fileName);
				object.put("md5", md5);
				object.put("fileType", extension);
				object.put("size", fileLength);
				object.put("filePartCount", filePartCount);
				object.put("fileSign", sign);
				object.put("expansionContent", expansionContent);

				byte[] o = OSSConst.buildRequestSendFileMessage(object.toString());
				uploadOSSSocketSendMessage(o);
			} catch (JSONException e) {
				e.printStackTrace();
			}


		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/*
	 *  获取文件上传权限
	 *  */
	public void getUploadOSSPermission(JSONObject jsonObj) {
		try {
			String fileLength = "";
			long size;
			int filePartCount;
			String time = "";
			String fuid = "";
			String compressFlg = "";
			try {
				// Stored before any parsing that can throw, so the current upload entry is set
				// even when this method fails below.
				uploadingMediaJson = jsonObj;
				String key = jsonObj.getString("key");
				String filePath = jsonObj.getString("path");
				File file = new File(filePath);
				String md5 = OSSConst.getFileMd5(file);
				setCache(md5, filePath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME); // 缓存所有的文件
				String type = jsonObj.getString("type");
				// fileLength holds the extension here, not a length; a type outside these lists
				// leaves it "".
				if (type.equals("SmallPicture") || type.equals("Picture") || type.equals("SmallVideoPicture") || type.equals("VideoPicture")) {
					fileLength = "jpg";
				} else if (type.equals("Video")) {
					fileLength = "mp4";
					isPause = false;
					// Only a video upload starts timeRunable and raises sendProcessFlg.
					timeRunable.run();
					AppConst.sendProcessFlg = true;
				} else if (type.equals("Audio")) {
					fileLength = "mp3";
				}
				size = file.length();
				// Ceiling division; with a part length of 100 bytes, 250 bytes gives 3 parts and
				// 200 gives 2. An empty file gives 0 parts.
				if (size % OSSConst.PACEAGE_MAX_FILE_LENGTH == 0) {
					// 包的数量
					filePartCount = (int) (size / OSSConst.PACEAGE_MAX_FILE_LENGTH);
				} else {
					filePartCount = (int) (size / OSSConst.PACEAGE_MAX_FILE_LENGTH) + 1;
				}
				if (type.equals("Audio")) {
					time = jsonObj.getString("time");
					fuid = jsonObj.getString("fuid");
				} else if (type.equals("Video")) {
					fuid = jsonObj.getString("fuid");
					compressFlg = jsonObj.getString("compressFlg");
				}
				JSONObject object = new JSONObject();
				try {
					object.put("key", key);
					object.put("fileMD5", md5);
					object.put("type", type);
					object.put("path", filePath);
					object.put("time", time);
					object.put("fuid", fuid);
					object.put("compressFlg", compressFlg);

					String extension = fileLength;
					// The content MD5 serves as the remote file name.
					String fileName = md5;
					requestSendFile(fileName, md5, extension, size, filePartCount, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/***
	 *  上传文件
	 */
	private void uploadOSSFile(File file, String md5, String expansionContent) {
		if (file == null) {
			return;
		}
		RandomAccessFile in = null;
		try {
			if (!file.exists()) {
				return;
			}
			in = new RandomAccessFile(file, "r");
			byte[] paceage = null;
			// One buffer is reused for every full part; a short last read is copied into an array
			// of exactly len bytes, so that part and its MD5 cover only the bytes read.
			byte[] bytes = new byte[OSSConst.PACEAGE_MAX_FILE_LENGTH];
			// 完整包的数量
			long pacCount = in.length() / OSSConst.PACEAGE_MAX_FILE_LENGTH;
			int len = 0;
			int index = 0;
			while ((len = in.read(bytes)) != -1) {
				if (len < OSSConst.PACEAGE_MAX_FILE_LENGTH) {
					paceage = new byte[len];
					System.arraycopy(bytes, 0, paceage, 0, len);
				} else {
					paceage = bytes;
				}
				if (paceage != null) {
					MessageDigest mdInst = MessageDigest.getInstance("MD5");
					// 输入要检查的字节
					mdInst.update(paceage);
					// 得到16个字节类型的MD5散列值
					byte[] md5bResult = mdInst.digest();
					// Signum 1 keeps the digest positive, and toString(16) drops leading zeros,
					// which the loop below pads back to 32 hex digits.
					BigInteger bi = new BigInteger(1, md5bResult);
					String filePartMd5 = bi.toString(16);
					// 将十六进制变成32位
					while (filePartMd5.length() < 32) {
						filePartMd5 = "0" + filePartMd5;
					}

					JSONObject object = new JSONObject();
					// Incremented before use, so parts are numbered from "1" in read order.
					index++;
					try {
						object.put("synckey", OSSConst.uploadSyncKey);
						object.put("md5", md5);
						object.put("filePartMd5", filePartMd5);
						object.put("partId", index + "");
						object.put("expansionContent", expansionContent);

						byte[] o = OSSConst.buildSendFileMessage(object.toString(), paceage);
						uploadOSSSocketSendMessage(o);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// Closes the file on every path, including early parse and I/O failures.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/*
	 * 获取文件
	 */
	private void getFileFromOSS(String md5,String type, String expansionContent) {

		JSONObject object = new JSONObject();
		try {
			object.put("synckey", OSSConst.downloadSyncKey);
			object.put("md5", md5);
			object.put("type", type);
			object.put("expansionContent", expansionContent);

			byte[] message = OSSConst.buildGetFileMessage(object.toString());

			sendMessageMina(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/*
	 * uploadOSSComplete
	 */
	private void uploadOSSComplete(String message) throws JSONException {
		// Cleared first, so even an empty or unparsable message ends the current upload.
		uploadingMediaJson = null;
		if (message != null && !"".equals(message)) {
			try {
				JSONObject obj = new JSONObject(message);
				String type = obj.getString("type");
				String key = obj.getString("key");
				String fileMD5 = obj.getString("fileMD5");
				JSONObject object;
				// A video record collects videoUrl, picUrl and smallUrl from three separate
				// uploads. Each branch stores its own field and checks the other two. The callback
				// and the removal from AppConst.jsonObject happen only in the branch whose check
				// passes.
				if (type.equals("Video")) {
					object = AppConst.jsonObject.getJSONObject(key);
					if (object != null) {
						object.put("videoUrl", fileMD5);
						if (object.getString("picUrl") != "" && object.getString("smallUrl") != "") {
							object.put("flg", "0");
							object.put("type", "Video");
							callEgretExternalInterface("UploadOSSComplete", object.toString());
							AppConst.jsonObject.remove(key);
						}

					}
				} else if (type.equals("VideoPicture")) {
					object = AppConst.jsonObject.getJSONObject(key);
					if (object != null) {
						object.put("picUrl", fileMD5);
						if (object.getString("videoUrl") != "" && object.getString("smallUrl") != "") {
							object.put("flg", "0");
							object.put("type", "Video");
							callEgretExternalInterface("UploadOSSComplete", object.toString());
							AppConst.jsonObject.remove(key);
						}
					}
				} else if (type.equals("SmallVideoPicture")) {
					object = AppConst.jsonObject.getJSONObject(key);
					if (object != null) {
						object.put("smallUrl", fileMD5);
						if (object.getString("videoUrl") != "" && object.getString("picUrl") != "") {
							object.put("flg", "0");
							object.put("type", "Video");
							callEgretExternalInterface("UploadOSSComplete", object.toString());
							AppConst.jsonObject.remove(key);
						}
					}
				} else if (type.equals("Picture")) {
					// A picture record needs url and smallUrl, stored by two separate uploads.
					object = AppConst.jsonObject.getJSONObject(key);
					if (object != null) {
						object.put("url", fileMD5);
						if (object.getString("smallUrl") != "") {
							object.put("flg", "0");
							object.put("type", "Picture");
							callEgretExternalInterface("UploadOSSComplete", object.toString());
							AppConst.jsonObject.remove(key);
						}
					}
				} else if (type.equals("SmallPicture")) {
					object = AppConst.jsonObject.getJSONObject(key);
					if (object != null) {
						object.put("smallUrl", fileMD5);
						if (object.getString("url") != "") {
							object.put("flg", "0");
							object.put("type", "Picture");
							callEgretExternalInterface("UploadOSSComplete", object.toString());
							AppConst.jsonObject.remove(key);
						}
					}
				} else if (type.equals("Audio")) {
					String time = obj.getString("time");
					String fuid = obj.getString("fuid");
					JSONObject obj2 = new JSONObject();
					try {
						obj2.put("flg", "0");
						obj2.put("type", "Audio");
						// The key carries the duration, e.g. key "k1" and time "12" give "k1_12".
						obj2.put("key", key + "_" + time);
						obj2.put("url", fileMD5);
						obj2.put("fuid", fuid);

						callEgretExternalInterface("UploadOSSComplete", obj2.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/*
	 * uploadOSSFailed
	 */
	private void uploadOSSFailed(String message) throws JSONException {
		try {
			uploadingMediaJson = null;
			if (message != null && !"".equals(message)) {
				JSONObject obj = new JSONObject(message);
				String key = obj.getString("key");
				String type = obj.getString("type");
				if (type.equals("SmallVideoPicture") || type.equals("VideoPicture")) {
					boolean isRemove = false;
					// Walks backwards and stops at the first queued "Video" entry with the same
					// key, so the index stays valid for list.remove(i).
					for (int i = OSSConst.uploadJsonArray.length() - 1; i > -1; i--) {
						JSONObject obj2 = OSSConst.uploadJsonArray.getJSONObject(i);
						if (key.equals(obj2.getString("key")) && "Video".equals(obj2.getString("type"))) {
							try {
								// Removal goes through the private values list of JSONArray; any
								// failure there is swallowed.
								Field field = JSONArray.class.getDeclaredField("values");
								field.setAccessible(true);
								@SuppressWarnings("unchecked")
								java.util.List<Object> list = (java.util.List<Object>) field.get(OSSConst.uploadJsonArray);
								if (i >= 0 && i < list.size()) {
									list.remove(i);
								}
							} catch (Exception e) {

							}
							isRemove = true;
							break;
						}
					}
					// When no queued video entry matched, the failure message is kept in
					// videoErrorObj under the key; the object is created on first use.
					if (!isRemove) {
						if (OSSConst.videoErrorObj == null) {
							OSSConst.videoErrorObj = new JSONObject();
						}
						OSSConst.videoErrorObj.put(key, message);
					}
				}

				// Maps part types to the group type sent to the Egret side: the three video parts
				// give "Video", both pictures give "Picture", and any other type gives "".
				String newType = "";
				if (type.equals("SmallVideoPicture") || type.equals("VideoPicture") || type.equals("Video")) {
					newType = "Video";
				} else if (type.equals("SmallPicture") || type.equals("Picture")) {
					newType = "Picture";
				} else if (type.equals("Audio")) {
					newType = "Audio";
				}
				String fuid = "";
				// Video and picture uploads take fuid from their record in AppConst.jsonObject;
				// other types read it from the message, and a missing fuid there throws to the
				// outer catch, so nothing is reported.
				if (newType.equals("Video") || newType.equals("Picture")) {
					try {
						JSONObject jsonobj = AppConst.jsonObject.getJSONObject(key);
						fuid = jsonobj.getString("fuid");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					fuid = obj.getString("fuid");
				}

				JSONObject errorObj2 = new JSONObject();
				try {
					// "1" marks failure on the same UploadOSSComplete callback where success sends
					// "0".
					errorObj2.put("flg", "1");
					errorObj2.put("type", newType);
					errorObj2.put("key", key);
					errorObj2.put("fuid", fuid);
					callEgretExternalInterface("UploadOSSComplete", errorObj2.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 加到缓存数组里(上传)
	 */
	private void addToUploadingArray(JSONObject jsonOBJ) {
		OSSConst.uploadJsonArray.put(jsonOBJ);
		tryToUpload();
	}
	/*
	 *  尝试去上传
	 */
	private void tryToUpload() {
		try {
			if (uploadOSSSocketClient.isConnected()) {
				// A new upload starts only when connected, with the queue non-empty, no upload
				// running and an upload sync key present. Entries are taken from the head of the
				// queue.
				if (OSSConst.uploadJsonArray.length() == 0 || OSSConst.isUploadingFlg || OSSConst.uploadSyncKey.equals("")) {
					// do nothing.
				} else {
					try {
						JSONObject uploaded = OSSConst.uploadJsonArray.getJSONObject(0);
						try {
							Field field = JSONArray.class.getDeclaredField("values");
							field.setAccessible(true);
							java.util.List<Object> list = (java.util.List<Object>) field.get(OSSConst.uploadJsonArray);
							list.remove(0);
						} catch (Exception e) {

						}
						// Set before getUploadOSSPermission, so a second call cannot start another
						// upload meanwhile.
						OSSConst.isUploadingFlg = true;
						getUploadOSSPermission(uploaded);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				// When disconnected, this only connects; the queue is left as it is.
				uploadOSSSocketClient.connect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * 加到缓存数组里(下载)
	 */
	private void getPicture(String message) throws JSONException {
		addToCacheArray(message);
	}
	/*
	 * 路径转bitmap
	 */
	private Bitmap pathToBitmap(String path) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	/*
	 * 停止下载视频
	 */
	private void stopDownloadingVideo(final String message) throws JSONException {
		try {
			// Nothing is closed or deleted unless the download session is connected.
			if (mSession.isConnected()) {
				// Socket 断开
				mSession.closeNow();
				H5CloseDownloadSocketFlg = true;
				// 清空下载的标记
				downloadingMediaStr = "";
				OSSConst.downloadCacheBytes = null;
				try {
					JSONObject fileidObj = new JSONObject(message);
					// 关闭Socket后,删除文件
					String videoUrl = fileidObj.getString("videoUrl");
					String picUrl = fileidObj.getString("picUrl");
					// The paths are built in today's folder, so only files cached today can be
					// deleted here.
					String folder = getSystemTimeString();
					if (videoUrl != null && !"".equals(videoUrl)) {
						deleteCache(videoUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
						String videoPath = folder + videoUrl + ".mp4";
						// Files are deleted only when the resolved path stays inside the folder,
						// so names containing ".." cannot reach outside it.
						if (isInsideFolder(folder, videoPath)) {
							deleteLocalFile(videoPath);
						}
					}
					if (picUrl != null && !"".equals(picUrl)) {
						deleteCache(picUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
						String picPath = folder + picUrl + ".jpg";
						if (isInsideFolder(folder, picPath)) {
							deleteLocalFile(picPath);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AppConst.isCacheFlg = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * 路径是否位于指定文件夹内
	 */
	private boolean isInsideFolder(String folder, String path) {
		try {
			// The trailing separator stops a sibling such as ".../ab" from matching the base
			// ".../a".
			String base = new File(folder).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/*
	 * 文件是否存在
	 */
	public boolean fileIsExists(String str) {
		try {
			File f = new File(str);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/*
	 * 创建年/月/日文件夹
	 */
	public String getSystemTimeString() {
		Calendar ca = Calendar.getInstance();
		int year = ca.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0. The folder parts are not zero-padded, e.g.
		// ".../cache/<year>/3/7/".
		int month = ca.get(Calendar.MONTH) + 1;
		int day = ca.get(Calendar.DATE);
		String yearPath = AppConst.rootPath + "cache/";
		String path = yearPath + year + "/" + month + "/" + day + "/";
		File file = new File(path);
		try {
			// The date-to-folder mapping is merged into the date cache file only when the folder
			// is first created.
			if (!file.exists()) {
				file.mkdirs();
				String dateStr = year + "-" + month + "-" + day;
				String cacheDateStr = getCache(OSSConst.MEDIA_CACHE_DATE_FILE_NAME, OSSConst.MEDIA_CACHE_DATE_FILE_NAME);
				JSONObject jsonobj = null;
				if (cacheDateStr == null || cacheDateStr.equals("")) {
					jsonobj = new JSONObject();
					jsonobj.put(dateStr, path);
				} else {
					jsonobj = new JSONObject(cacheDateStr);
					jsonobj.put(dateStr, path);
				}
				setCache(OSSConst.MEDIA_CACHE_DATE_FILE_NAME, jsonobj.toString(), OSSConst.MEDIA_CACHE_DATE_FILE_NAME);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return path;
	}
	/*
	 * 删除过期的文件
	 */
	public void deleteExpiredFiles() {
		String cacheStr = getCache(OSSConst.MEDIA_CACHE_DATE_FILE_NAME, OSSConst.MEDIA_CACHE_DATE_FILE_NAME);
		if (cacheStr != null && !cacheStr.equals("")) {
			try {
				JSONObject jsonobj = new JSONObject(cacheStr);
				Iterator ite = jsonobj.keys();
				List<String> removeList = new ArrayList<String>();
				while (ite.hasNext()) {
					String key = ite.next().toString();
					String dateSource = key;
					String val = jsonobj.getString(key);
					String dateMark = Misc.getFormatSystemDate();
					long spaceDate = Misc.getDaysBetween(dateSource, dateMark);
					if (spaceDate > OSSConst.EXPIRED_FILE_DATE) {
						// 通过迭代器删除，避免遍历时修改
						ite.remove();
						setCache(OSSConst.MEDIA_CACHE_DATE_FILE_NAME, jsonobj.toString(), OSSConst.MEDIA_CACHE_DATE_FILE_NAME);
						DeleteFolder(val);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 自定义MD5函数
	public String getStringMd5(String plainText) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();

			int i;

			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				// Java bytes are signed; adding 256 maps -1 to 255, and values below 16 get a
				// leading "0" so each byte gives two digits.
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			// 32位
			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when hashing fails.
		return null;
	}
	public void setRecordStopType(String str) {
		this.recordStopType = str;
	}
	/**
	 * Returns false when the path does not exist; otherwise deletes it as a file or recursively as
	 * a directory.
	 */
	public boolean DeleteFolder(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 判断目录或文件是否存在
		if (!file.exists()) { // 不存在返回 false
			return flag;
		} else {
			// 判断是否为文件
			if (file.isFile()) { // 为文件时调用删除文件方法
				return deleteFile(sPath);
			} else { // 为目录时调用删除目录方法
				return deleteDirectory(sPath);
			}
		}
	}
	@Override
	public boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		if (file.isFile() && file.exists()) {
			flag = file.delete();
		}
		return flag;
	}
	/**
	 * Deletes children depth-first and stops at the first failure; the directory itself is removed
	 * only when every entry was deleted.
	 */
	public boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		try {
			if (!sPath.endsWith(File.separator)) {
				sPath = sPath + File.separator;
			} 
			File dirFile = new File(sPath);
			if (!dirFile.exists() || !dirFile.isDirectory()) {
				return false;
			}
			boolean flag = true;
			File[] files = dirFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					flag = deleteFile(files[i].getAbsolutePath());
					if (!flag)
						break;
				} else {
					flag = deleteDirectory(files[i].getAbsolutePath());
					if (!flag)
						break;
				}
			}
			if (!flag)
				return false;
			if (dirFile.delete()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// 朋友圈播放器指定
	private String getPYQType(String flg) {
		String type = "";
		if (flg == "Audio") {
			type = "audio/mp3";
		} else if (flg == "Video") {
			type = "video/mpeg4";
		} else if (flg == "Picture" || flg == "SmallPicture") {
			type = "image/jpeg";
		}
		return type;
	}
	/**
	 * Unlike getPYQType, this gives "image/jpeg" for the video picture types and not for
	 * SmallPicture.
	 */
	private String getType(String flg) {
		String type = "";
		if (flg == "Audio") {
			type = "audio/mp3";
		} else if (flg == "Video") {
			type = "video/mpeg4";
		} else if (flg == "Picture" || flg == "VideoPicture" || flg == "SmallVideoPicture") {
			type = "image/jpeg";
		}
		return type;
	}

}
