package com.ralvatec.werewolf;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import com.vilyever.socketclient.SocketClient;
import com.vilyever.socketclient.helper.SocketClientDelegate;
import com.vilyever.socketclient.helper.SocketHeartBeatHelper;
import com.vilyever.socketclient.helper.SocketPacketHelper;
import com.vilyever.socketclient.helper.SocketResponsePacket;
import java.io.IOException;
import org.apache.mina.core.session.IoSession;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	private String  downloadingMediaStr = "";
	
	private IoSession mSession;
	private boolean H5CloseDownloadSocketFlg = false;
	private boolean isPauseDownload;
	
	//下载的长连接配置start
	private SocketClient downloadOSSSocketClient;
	private SocketClientDelegate downloadOSSDelegate;
	private boolean flg = true;
	//下载的长连接配置end
	
	private void dealDownloadBytesMina(SocketMessage sm) {
		byte[] bytes = sm.getBody();
		byte packageType = sm.getType();
		
		if(packageType == OSSConst.PACEAGE_TYPE_SERVER_SEND_SYNCKEY) {
			String jsonStr = new String(bytes);
			JSONObject tmpJsonObj = null;
			try {
				tmpJsonObj = new JSONObject(jsonStr);
				OSSConst.downloadSyncKey = tmpJsonObj.getString("synckey");
				if(downloadingMediaStr != "") {
					addToCacheArray(downloadingMediaStr);
				}
				AppConst.isCacheFlg = false;
				tryToCacheMedia();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(packageType == OSSConst.PACEAGE_TYPE_SERVER_REFUSE_SEND_FILE) {  //服务器拒绝发送文件
			String jsonStr = new String(bytes);
			JSONObject tmpJsonObj = null;
			try {
				tmpJsonObj = new JSONObject(jsonStr);
				String synckey = tmpJsonObj.getString("synckey");
				String reason = tmpJsonObj.getString("reason");
				String content = tmpJsonObj.getString("expansionContent");
				String fileMd5 = tmpJsonObj.getString("fileMd5");
				OSSConst.downloadSyncKey = synckey;
				if(reason.equals("-7")) {
					callEgretExternalInterface("DownloadMediaFailed", content);
					downloadingMediaStr = "";
				} else if(reason.equals("-1")) {
					if(downloadingMediaStr != "") {
						addToCacheArray(downloadingMediaStr);
					}
				}
				JSONObject tmpJsonObj1 = new JSONObject(content);
				String type = tmpJsonObj1.getString("type");
				String dateTimes = getSystemTimeString();
				String deleteFilePath = "";
				if(type.equals("Audio")) {
					deleteFilePath = dateTimes + fileMd5 + ".mp3";
				} else if(type.equals("Picture") || type.equals("VideoPicture")) {
					deleteFilePath = dateTimes + fileMd5 + ".jpg";
				} else if(type.equals("Video")) {
				    deleteFilePath = dateTimes + fileMd5 + ".mp4";
				}
				deleteLocalFile(deleteFilePath);
				AppConst.isCacheFlg = false;
				tryToCacheMedia();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(packageType == OSSConst.PACEAGE_TYPE_SERVER_SEND_FILE) {  //服务器发送文件
			JSONObject respondJSON = OSSConst.getDownloadJsonStr(bytes);
			if(respondJSON == null) {
				return;
			}
			try {
				Boolean completeFlg = respondJSON.getBoolean("completeFlg");
				if(completeFlg) {
					downloadingMediaStr = "";
					try {
						String type = respondJSON.getString("type");
						String dir = respondJSON.getString("dir");
						if(type.equals("Audio")) {
							String url = respondJSON.getString("url");
							String localPath = dir + url + ".mp3";
							setCache(url, localPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							callEgretExternalInterface("CacheAudioComplete", respondJSON.toString());
							AppConst.isCacheFlg = false;
							tryToCacheMedia();
						} else if(type.equals("Picture")) {
							String url = respondJSON.getString("url");
							String localPath = dir + url + ".jpg";
							setCache(url, localPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							Bitmap bitmap = pathToBitmap(localPath);
							if(bitmap != null) {
								String base6stirng = convertIconToString(bitmap);
								respondJSON.put("base64", base6stirng);
								String hashCode = respondJSON.getString("hashCode");
								callEgretExternalInterface("GetPicComplete_"+hashCode, respondJSON.toString());
							}
							AppConst.isCacheFlg = false;
							tryToCacheMedia();
						} else if(type.equals("VideoPicture")) {  //视频缩略图
							String url = respondJSON.getString("url");
							String localPicPath = dir + url + ".jpg";
							setCache(url, localPicPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							String videoUrl = respondJSON.getString("videoUrl");
							String videoPath = getCache(videoUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							if(videoPath != null && !videoPath.equals("")) {
								AppConst.sendDownloadProcessFlg = false;
								isPauseDownload = true;
								AppConst.videoUrl = videoPath;
								AppConst.videoReviewPicUrl = localPicPath;
								JSONObject tmpJsonObj = new JSONObject();
								tmpJsonObj.put("key", respondJSON.getString("key"));
								tmpJsonObj.put("fuid", respondJSON.getString("fuid"));
								tmpJsonObj.put("picUrl", url);
								tmpJsonObj.put("videoUrl", videoUrl);
								callEgretExternalInterface("videoDownloadComplete", tmpJsonObj.toString());
							}
							AppConst.isCacheFlg = false;
							tryToCacheMedia();
						} else if(type.equals("Video")) {  //视频
							String url = respondJSON.getString("url");
							String localVideoPath = dir + url + ".mp4";
							setCache(url, localVideoPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							String picUrl = respondJSON.getString("picUrl");
							String localPicPath = getCache(picUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
							if(localPicPath!=null && !localPicPath.equals("")){
								AppConst.sendDownloadProcessFlg=false;
								isPauseDownload=true;
								AppConst.videoUrl = localVideoPath;
								AppConst.videoReviewPicUrl = localPicPath;
								JSONObject tmpJsonObj = new JSONObject();
								tmpJsonObj.put("key", respondJSON.getString("key"));
								tmpJsonObj.put("fuid", respondJSON.getString("fuid"));
								tmpJsonObj.put("picUrl", picUrl);
								tmpJsonObj.put("videoUrl", url);
								callEgretExternalInterface("videoDownloadComplete", tmpJsonObj.toString());
							}
							AppConst.isCacheFlg = false;
							tryToCacheMedia();
						}
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						String type = respondJSON.getString("type");
						if(type.equals("Video")) {
							if(AppConst.sendDownloadProcessFlg) {
								AppConst.sendDownloadProcessFlg = false;
								String fileCotentLen = respondJSON.getString("partCount");
								String currentPartId = respondJSON.getString("partId");
								String key = respondJSON.getString("key");
								String fuid = respondJSON.getString("fuid");
								JSONObject callBackObj = new JSONObject();
								callBackObj.put("key", key);
								callBackObj.put("currentSize", currentPartId);
								callBackObj.put("totalSize", fileCotentLen);
								callBackObj.put("fuid", fuid);
								callEgretExternalInterface("UploadOSSProgress", callBackObj.toString());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void closeDownloadOSSSocketMina() {
		try {
			if(mSession!=null){
				mSession.closeNow();
				H5CloseDownloadSocketFlg = true;
				AppConst.MediaCacheList.clear();
				OSSConst.downloadCacheBytes = null;
				downloadingMediaStr = "";
				OSSConst.videoErrorObj = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 启动下载网络监听
	 * @param host
	 * @param port
	 * @throws IOException 
	 */
    private void startDownloadOSSSocketClient(String host , String port) throws IOException {
    	downloadOSSSocketClient = new SocketClient();
		downloadOSSSocketClient.getAddress().setRemoteIP(host);
		downloadOSSSocketClient.getAddress().setRemotePort(Integer.parseInt(port));
		downloadOSSSocketClient.getAddress().setConnectionTimeout(15 * 1000);  //设置连接超时
		
		SocketHeartBeatHelper heartBeatHelper = downloadOSSSocketClient.getHeartBeatHelper();
		heartBeatHelper.setSendData(OSSConst.buildActiveMessage());  // 设置心跳包发送内容
		heartBeatHelper.setHeartBeatInterval(60*1000);  // 设置心跳发送间隔为1分钟
		
		//设置字符集为UTF-8
		downloadOSSSocketClient.setCharsetName("UTF-8");
		
		SocketPacketHelper socketPacketHelper = downloadOSSSocketClient.getSocketPacketHelper();
		socketPacketHelper.setReceiveTrailerData(OSSConst.packageTail.getBytes());
		downloadOSSSocketClient.connect();
		
		AppConst.isCacheFlg = false;
		
		downloadOSSDelegate = new SocketClientDelegate() {

			@Override
			public void onConnected(SocketClient client) {
				ossGetSyncKey("download");
			}

			@Override
			public void onDisconnected(SocketClient client) {
				if(!H5CloseDownloadSocketFlg) {
					H5CloseDownloadSocketFlg = false;
					downloadOSSSocketClient.connect();  //链接尝试重连
				}
			}

			@Override
			public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {	
				try {
					byte[] resData = responsePacket.getData();
					if(OSSConst.downloadCacheBytes == null) {
						OSSConst.downloadCacheBytes = resData;
					} else {
						OSSConst.downloadCacheBytes = OSSConst.join(OSSConst.downloadCacheBytes , resData);
					}
					
					if(!flg) {
						return ;
					} else {
						flg = false;
					}
					
					do{
						OSSConst.downloadCacheBytes = dealByte(OSSConst.downloadCacheBytes);
						
						if(OSSConst.downloadCacheBytes==null || OSSConst.downloadCacheBytes.length <= 7) {
							break;
						}
						
						// 包头2字节 + 类型1字节 + 长度4字节，之后是包体
						byte[] len = new byte[4];
						System.arraycopy(OSSConst.downloadCacheBytes , 3, len, 0, 4);
						int realLen = OSSConst.byte2int(len);
						byte[] dealResDataByte = new byte[len.length + 3 + realLen];
						if(OSSConst.downloadCacheBytes.length < (len.length + 3 + realLen)) {
							break;
						}
						System.arraycopy(OSSConst.downloadCacheBytes, 0, dealResDataByte, 0, dealResDataByte.length);
						
						byte[] temp = new byte[OSSConst.downloadCacheBytes.length - dealResDataByte.length];
						System.arraycopy(OSSConst.downloadCacheBytes, dealResDataByte.length, temp, 0, OSSConst.downloadCacheBytes.length - dealResDataByte.length);
						OSSConst.downloadCacheBytes = temp;
						
						dealDownloadBytes(dealResDataByte);	
					}while(true);
					
					flg = true;
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		
		//绑定委托
		downloadOSSSocketClient.registerSocketClientDelegate(downloadOSSDelegate);
    }
    
    private byte[] dealByte(byte[] buff) {
    	byte[] result = null;
    	try {
    		int i = 0;
    		for(i = 0 ; i < buff.length - 1 ; i++) {
    			if(buff[i]==OSSConst.PACEAGE_HEADER1 && buff[i+1]==OSSConst.PACEAGE_HEADER2) {
    				if(i!=0) {
    					result = new byte[buff.length - i];
    					System.arraycopy(buff, i, result, 0, buff.length - i);
    					return result;
    				} else {
    					return buff;
    				}
    			}
    		}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return result;
    }
	
    private void dealDownloadBytes(byte[] bytes) {
		try {
			if(bytes.length <= 4) {
				return;
			}
			
			if(bytes[0]!=OSSConst.PACEAGE_HEADER1 || bytes[1]!=OSSConst.PACEAGE_HEADER2) {
				return;
			}
			
			if(bytes[2] == OSSConst.PACEAGE_TYPE_SERVER_SEND_SYNCKEY) {
				String jsonStr = OSSConst.getJsonStr(bytes);
				JSONObject tmpJsonObj = null;
				try {
					tmpJsonObj = new JSONObject(jsonStr);
					OSSConst.downloadSyncKey = tmpJsonObj.getString("synckey");
					if(downloadingMediaStr != "") {
						addToCacheArray(downloadingMediaStr);
					}
					AppConst.isCacheFlg = false;
					tryToCacheMedia();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(bytes[2] == OSSConst.PACEAGE_TYPE_SERVER_REFUSE_SEND_FILE) {  //服务器拒绝发送文件
				String jsonStr = OSSConst.getJsonStr(bytes);
				JSONObject tmpJsonObj = null;
				try {
					tmpJsonObj = new JSONObject(jsonStr);
					String synckey = tmpJsonObj.getString("synckey");
					String reason = tmpJsonObj.getString("reason");
					String content = tmpJsonObj.getString("expansionContent");
					String fileMd5 = tmpJsonObj.getString("fileMd5");
					OSSConst.downloadSyncKey = synckey;
					if(reason.equals("-7")) {
						callEgretExternalInterface("DownloadMediaFailed", content);
						downloadingMediaStr = "";
					} else if(reason.equals("-1")) {
						if(downloadingMediaStr != "") {
							addToCacheArray(downloadingMediaStr);
						}
					}
					JSONObject tmpJsonObj1 = new JSONObject(content);
					String type = tmpJsonObj1.getString("type");
					String dateTimes = getSystemTimeString();
					String deleteFilePath = "";
					if(type.equals("Audio")) {
						deleteFilePath = dateTimes + fileMd5 + ".mp3";
					} else if(type.equals("Picture") || type.equals("VideoPicture")) {
						deleteFilePath = dateTimes + fileMd5 + ".jpg";
					} else if(type.equals("Video")) {
					    deleteFilePath = dateTimes + fileMd5 + ".mp4";
					}
					deleteLocalFile(deleteFilePath);
					AppConst.isCacheFlg = false;
					tryToCacheMedia();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(bytes[2] == OSSConst.PACEAGE_TYPE_SERVER_SEND_FILE) {  //服务器发送文件
				JSONObject respondJSON = OSSConst.getDownloadJsonStr(bytes);
				if(respondJSON == null) {
					return;
				}
				
				try {
					Boolean completeFlg = respondJSON.getBoolean("completeFlg");
					if(completeFlg) {
						downloadingMediaStr = "";
						try {
							String type = respondJSON.getString("type");
							String dir = respondJSON.getString("dir");
							if(type.equals("Audio")) {
								String url = respondJSON.getString("url");
								String localPath = dir + url + ".mp3";
								setCache(url, localPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								callEgretExternalInterface("CacheAudioComplete", respondJSON.toString());
								AppConst.isCacheFlg = false;
								tryToCacheMedia();
							} else if(type.equals("Picture")) {
								String url = respondJSON.getString("url");
								String localPath = dir + url + ".jpg";
								setCache(url, localPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								Bitmap bitmap = pathToBitmap(localPath);
								if(bitmap != null) {
									String base6stirng = convertIconToString(bitmap);
									respondJSON.put("base64", base6stirng);
									String hashCode = respondJSON.getString("hashCode");
									callEgretExternalInterface("GetPicComplete_"+hashCode, respondJSON.toString());
								}
								AppConst.isCacheFlg = false;
								tryToCacheMedia();
							} else if(type.equals("VideoPicture")) {  //视频缩略图
								String url = respondJSON.getString("url");
								String localPicPath = dir + url + ".jpg";
								setCache(url, localPicPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								String videoUrl = respondJSON.getString("videoUrl");
								String videoPath = getCache(videoUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								if(videoPath != null && !videoPath.equals("")) {
									AppConst.sendDownloadProcessFlg = false;
									isPauseDownload = true;
									AppConst.videoUrl = videoPath;
									AppConst.videoReviewPicUrl = localPicPath;
									JSONObject tmpJsonObj = new JSONObject();
									tmpJsonObj.put("key", respondJSON.getString("key"));
									tmpJsonObj.put("fuid", respondJSON.getString("fuid"));
									tmpJsonObj.put("picUrl", url);
									tmpJsonObj.put("videoUrl", videoUrl);
									callEgretExternalInterface("videoDownloadComplete", tmpJsonObj.toString());
								}
								AppConst.isCacheFlg = false;
								tryToCacheMedia();
							} else if(type.equals("Video")) {  //视频
								String url = respondJSON.getString("url");
								String localVideoPath = dir + url + ".mp4";
								setCache(url, localVideoPath, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								String picUrl = respondJSON.getString("picUrl");
								String localPicPath = getCache(picUrl, OSSConst.MEDIA_CACHE_LIST_FILE_NAME);
								if(localPicPath!=null && !localPicPath.equals("")){
									AppConst.sendDownloadProcessFlg=false;
									isPauseDownload=true;
									AppConst.videoUrl = localVideoPath;
									AppConst.videoReviewPicUrl = localPicPath;
									JSONObject tmpJsonObj = new JSONObject();
									tmpJsonObj.put("key", respondJSON.getString("key"));
									tmpJsonObj.put("fuid", respondJSON.getString("fuid"));
									tmpJsonObj.put("picUrl", picUrl);
									tmpJsonObj.put("videoUrl", url);
									callEgretExternalInterface("videoDownloadComplete", tmpJsonObj.toString());
								}
								AppConst.isCacheFlg = false;
								tryToCacheMedia();
							}
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							String type = respondJSON.getString("type");
							if(type.equals("Video")) {
								if(AppConst.sendDownloadProcessFlg) {
									AppConst.sendDownloadProcessFlg = false;
									String fileCotentLen = respondJSON.getString("partCount");
									String currentPartId = respondJSON.getString("partId");
									String key = respondJSON.getString("key");
									String fuid = respondJSON.getString("fuid");
									JSONObject callBackObj = new JSONObject();
									callBackObj.put("key", key);
									callBackObj.put("currentSize", currentPartId);
									callBackObj.put("totalSize", fileCotentLen);
									callBackObj.put("fuid", fuid);
									callEgretExternalInterface("UploadOSSProgress", callBackObj.toString());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    private void downloadOSSSocketSendMessage(byte[] bytes) {
    	try {
    		if(downloadOSSSocketClient!=null && String.valueOf(downloadOSSSocketClient.getState()) == "Connected") {
    			downloadOSSSocketClient.sendData(bytes);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void requestDownloadOSSSocketConnectFlg() {
    	if(downloadOSSSocketClient != null) {
    		String.valueOf(downloadOSSSocketClient.getState());
    	}
    }
    
    private void closeDownloadOSSSocket() {
    	try {
        	if(downloadOSSSocketClient != null) {
                //解除绑定
        		downloadOSSSocketClient.removeSocketClientDelegate(downloadOSSDelegate);
        		downloadOSSSocketClient.disconnect();
        		H5CloseDownloadSocketFlg = true;
        		AppConst.MediaCacheList.clear();
        		OSSConst.downloadCacheBytes = null;
        		downloadingMediaStr = "";
        		OSSConst.videoErrorObj = null;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	/**
	 * 获取SyncKey
	 * @param type 上传 || 下载
	 */
	private void ossGetSyncKey(String type) {
		try {
			if(type.equals("upload")) {
				uploadOSSSocketSendMessage(OSSConst.buildGetSyncKeyMessage());
			} else if(type.equals("download")) {
				sendMessageMina(OSSConst.buildGetSyncKeyMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
