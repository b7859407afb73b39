package com.ralvatec.werewolf;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import com.vilyever.socketclient.SocketClient;
import com.vilyever.socketclient.helper.SocketClientDelegate;
import com.vilyever.socketclient.helper.SocketResponsePacket;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private boolean H5CloseUploadSocketFlg;
    private JSONObject uploadingMediaJson;

    private SocketClient uploadOSSSocketClient;
    private SocketClientDelegate uploadOSSDelegate;

    private void startUploadOSSSocketClient(String OSSServiceIP,String OSSServicePort) throws IOException {
        uploadOSSSocketClient = new SocketClient();

        uploadOSSSocketClient.getAddress().setRemoteIP(OSSServiceIP);
        uploadOSSSocketClient.getAddress().setRemotePort(Integer.parseInt(OSSServicePort));

        uploadOSSSocketClient.getHeartBeatHelper().setSendData(OSSConst.buildActiveMessage());
        uploadOSSSocketClient.getHeartBeatHelper().setHeartBeatInterval(60 * 1000);

        uploadOSSSocketClient.getAddress().setConnectionTimeout(15 * 1000);
        uploadOSSSocketClient.getSocketPacketHelper().setReceiveTrailerData(OSSConst.packageTail.getBytes());

        uploadOSSSocketClient.setCharsetName("UTF-8");

        uploadOSSSocketClient.connect();

        OSSConst.isUploadingFlg=false;

        uploadOSSSocketClient.registerSocketClientDelegate(uploadOSSDelegate = new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {

                ossGetSyncKey("upload");
            }

            @Override
            public void onDisconnected(SocketClient client) {
                if(!H5CloseUploadSocketFlg){
                    H5CloseUploadSocketFlg=false;
                    uploadOSSSocketClient.connect();
                }
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                try {
                    byte[] byte_1=responsePacket.getData();

                    if (OSSConst.uploadCacheBytes == null) {

                        OSSConst.uploadCacheBytes = byte_1;
                    } else {

                        OSSConst.uploadCacheBytes = OSSConst.join(OSSConst.uploadCacheBytes, byte_1);

                    }

                    // each packet: 3 header bytes, 4 bytes body length, then the body
                    while (OSSConst.uploadCacheBytes.length > 4) {

                        byte[] byte_2 = new byte[4];

                        System.arraycopy(OSSConst.uploadCacheBytes, 3, byte_2, 0, 4);

                        int lengthBody = OSSConst.byte2int(byte_2);

                        byte[] byte_3 = new byte[lengthBody + 7];

                        if (OSSConst.uploadCacheBytes.length < byte_3.length) {
                            return;
                        }
                        System.arraycopy(OSSConst.uploadCacheBytes, 0, byte_3, 0, byte_3.length);
                        byte[] byte_4 = new byte[OSSConst.uploadCacheBytes.length - lengthBody - 7];
                        System.arraycopy(OSSConst.uploadCacheBytes, byte_3.length, byte_4, 0, OSSConst.uploadCacheBytes.length - lengthBody - 7);
                        OSSConst.uploadCacheBytes = byte_4;


                        dealUploadBytes(byte_3);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void dealUploadBytes(byte[] messageBody){
        try {
            if (messageBody.length>4&&messageBody[0] == OSSConst.PACEAGE_HEADER1 && messageBody[1] == OSSConst.PACEAGE_HEADER2) {

                String jsonStr = OSSConst.getJsonStr(messageBody);

                if (messageBody[2]==OSSConst.PACEAGE_TYPE_SERVER_SEND_SYNCKEY) {
                    try {
                        JSONObject json=new JSONObject(jsonStr);
                        OSSConst.uploadSyncKey=json.getString("synckey");


                        if(uploadingMediaJson!=null){
                            addToUploadingArray(uploadingMediaJson);
                        }

                        OSSConst.isUploadingFlg = false;
                        tryToUpload();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (messageBody[2]==OSSConst.PACEAGE_TYPE_SERVER_ACCEPT_RECEIVE_FILE) {
                    try {
                        JSONObject json=new JSONObject(jsonStr);
                        String synckey=json.getString("synckey");
                        String expansionContent=json.getString("expansionContent");
                        JSONObject expansionContentJson=new JSONObject(expansionContent);
                        OSSConst.uploadSyncKey=synckey;

                        File file=new File(expansionContentJson.getString("path"));

                        uploadOSSFile(file,expansionContentJson.getString("fileMD5"),expansionContent);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_REFUSE_RECEIVE_FILE) {
                    try {
                        JSONObject json=new JSONObject(jsonStr);
                        String synckey=json.getString("synckey");
                        String reason=json.getString("reason");
                        String expansionContent=json.getString("expansionContent");
                        String md5=json.getString("md5");
                        String filePartMd5=json.getString("filePartMd5");
                        String partId=json.getString("partId");
                        OSSConst.uploadSyncKey=synckey;
                        uploadOSSFailed(expansionContent);
                        OSSConst.isUploadingFlg = false;
                        tryToUpload();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_RECEIVE_FILE_PART || messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_REFUSE_SEND_FILE || messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_SEND_FILE) {
                    // nothing to do for these packet types
                } else if (messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_REFUSE_CLIENT_SEND_FILE) {
                    try {
                        JSONObject json=new JSONObject(jsonStr);
                        String reason=json.getString("reason");
                        String synckey=json.getString("synckey");
                        String expansionContent=json.getString("expansionContent");
                        OSSConst.uploadSyncKey=synckey;
                        uploadOSSFailed(expansionContent);
                        OSSConst.isUploadingFlg = false;
                        tryToUpload();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_RECEIVE_FILE_COMPLETE) {
                    try{
                        JSONObject contentJson=new JSONObject(jsonStr);
                        String synckey=contentJson.getString("synckey");
                        String expansionContent=contentJson.getString("expansionContent");
                        OSSConst.uploadSyncKey=synckey;

                        AppConst.sendProcessFlg=false;
                        isPause=true;
                        uploadOSSComplete(expansionContent);

                        OSSConst.isUploadingFlg = false;
                        tryToUpload();


                    }catch (JSONException je){
                        je.printStackTrace();
                    }


                } else if (messageBody[2] == OSSConst.PACEAGE_TYPE_SERVER_RECEIVE_FILE_PROGRESS) {


                    try{
                        JSONObject contentJson=new JSONObject(jsonStr);
                        String currentUploadedFileCount=contentJson.getString("currentUploadedFileCount");
                        String uploadFilePartCount=contentJson.getString("uploadFilePartCount");
                        String expansionContent=contentJson.getString("expansionContent");
                        JSONObject expansionContentJson=new JSONObject(expansionContent);
                        String key=expansionContentJson.getString("key");
                        String fuid=expansionContentJson.getString("fuid");
                        String compressFlg=expansionContentJson.getString("compressFlg");

                        if(compressFlg==null||!compressFlg.equals("no")){
                            currentUploadedFileCount=""+(Integer.parseInt(currentUploadedFileCount)+Integer.parseInt(uploadFilePartCount));
                            uploadFilePartCount=""+Integer.parseInt(uploadFilePartCount)*2;
                        }

                        JSONObject progressJson=new JSONObject();
                        progressJson.put("key",key);
                        progressJson.put("currentSize",currentUploadedFileCount);
                        progressJson.put("totalSize",uploadFilePartCount);
                        progressJson.put("fuid",fuid);

                        callEgretExternalInterface("UploadOSSProgress",progressJson.toString());


                    }catch (JSONException je){
                        je.printStackTrace();
                    }



                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void uploadOSSSocketSendMessage(byte[] message){
        try{
            if(uploadOSSSocketClient!=null&&String.valueOf(uploadOSSSocketClient.getState())=="Connected"){
                uploadOSSSocketClient.sendData(message);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void requestUploadOSSSocketConnectFlg(){
        if(uploadOSSSocketClient!=null){
            String result=String.valueOf(uploadOSSSocketClient.getState());
            nativeAndroid.callExternalInterface("uploadOSSSocketFlg",result);
        }
    }

    private void closeUploadOSSSocket(){
        if(uploadOSSSocketClient!=null){
            uploadOSSSocketClient.removeSocketClientDelegate(uploadOSSDelegate);
            uploadOSSSocketClient.disconnect();
            H5CloseUploadSocketFlg=true;
            OSSConst.clearJsonArray(OSSConst.uploadJsonArray);
            OSSConst.uploadCacheBytes=null;
            uploadingMediaJson=null;
            OSSConst.videoErrorObj=null;
        }
    }

    private void startDownloadMinaSocket(String OSSServiceIP,String OSSServicePort){
        initMinaSocket(OSSServiceIP,OSSServicePort);
        connectMinaSocket();
    }

    private NioSocketConnector mConnection;
    private InetSocketAddress mAddress;
    private IoSession mSession;
    private ConnectFuture mConnectFuture;
    private String downloadingMediaStr;

    private void initMinaSocket(String OSSServiceIP,String OSSServicePort) {
        try {
            mAddress = new InetSocketAddress(OSSServiceIP, Integer.parseInt(OSSServicePort));
            mConnection = new NioSocketConnector();

            SocketSessionConfig sessionConfig = mConnection.getSessionConfig();
            sessionConfig.setReadBufferSize(1024);

            sessionConfig.setWriteTimeout(120);

            sessionConfig.setIdleTime(IdleStatus.BOTH_IDLE, 15 * 60);

            LoggingFilter lf = new LoggingFilter();
            lf.setMessageSentLogLevel(LogLevel.DEBUG);
            lf.setMessageReceivedLogLevel(LogLevel.DEBUG);
            mConnection.getFilterChain().addLast("logging", lf);

            mConnection.getFilterChain().addLast("codec",
                    new ProtocolCodecFilter(new ByteArrayCodecFactory(Charset.forName("UTF-8"))));
            mConnection.setHandler(new DefaultHandler());
            mConnection.setDefaultRemoteAddress(mAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    private class DefaultHandler extends IoHandlerAdapter{
        @Override
        public void sessionOpened(IoSession session) throws Exception {
            super.sessionOpened(session);
        }

        @Override
        public void messageReceived(IoSession iosession, Object message) throws Exception {
            SocketMessage socketMessage = (SocketMessage) message;

            dealDownloadBytesMina(socketMessage);

        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status)
        throws Exception {
            super.sessionIdle(session, status);
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            if(!H5CloseDownloadSocketFlg){
                H5CloseDownloadSocketFlg=false;
                connectMinaSocket();
            }
        }
    }

    private void connectMinaSocket(){

        AppConst.isCacheFlg=false;

        FutureTask<Void> futureTask = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // retry every 3 seconds until a session is connected
                    while (true) {
                        mConnectFuture = mConnection.connect();
                        mConnectFuture.awaitUninterruptibly();
                        mSession = mConnectFuture.getSession();

                        if (mSession != null && mSession.isConnected()) {
                            ossGetSyncKey("download");
                            return null;
                        }
                        Thread.sleep(3000);
                    }
                } catch (Exception e) {
                }
                return null;
            }
        });

        executorService.execute(futureTask);
    }

    private void closeMinaSocket(){
        if(mSession.isConnected()){
            mSession.closeNow();
        }
    }

    private void sendMessageMina(byte[] message){
        if (null != mSession && mSession.isConnected()) {
            try {
                SocketMessage socketMessage = new SocketMessage();
                ByteBuffer buffer = ByteBuffer.allocate(message.length);
                buffer.put(message);
                socketMessage.setBody(buffer.array());
                mSession.write(socketMessage);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private boolean isPause;

    private boolean isPYQVideoFinish;

    private EgretNativeAndroid nativeAndroid;

    private SocketClient commonSocketClient;

    private SocketClientDelegate commonDelegate;

    private void startCommonSocketClient(String socketInfo) throws IOException {
        String[] socketInfoArray=socketInfo.split("_");

        String socketIP=socketInfoArray[0];
        int socketPort=Integer.parseInt(socketInfoArray[1]);

        commonSocketClient = new SocketClient();
        commonSocketClient.getAddress().setRemoteIP(socketIP);
        commonSocketClient.getAddress().setRemotePort(socketPort);

        commonSocketClient.getAddress().setConnectionTimeout(15 * 1000);
        commonSocketClient.setCharsetName("UTF-8");

        commonSocketClient.connect();

        commonSocketClient.registerSocketClientDelegate(commonDelegate = new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                nativeAndroid.callExternalInterface("commonSocketConnectSuccess", "success");
            }

            @Override
            public void onDisconnected(SocketClient client) {

                stopUploadProgress("");

                boolean isTopActivity = isForeground(MainActivity.this, "PYQVideoPlayActivity");
                if (isTopActivity && !isPYQVideoFinish) {
                    isPYQVideoFinish = true;
                    PYQVideoPlayActivity.pyqVideoPlayActivity.finish();
                }

                nativeAndroid.callExternalInterface("commonSocketClose", "success");
                uploadingMediaJson=null;
                downloadingMediaStr="";
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                String responeStr = responsePacket.getMessage();

                nativeAndroid.callExternalInterface("commonSocketDataHandler", responeStr);

            }
        });
    }

    private void commonSocketSendMessage(String message){
        if(commonSocketClient!=null&&String.valueOf(commonSocketClient.getState())=="Connected"){
            commonSocketClient.sendData(message.getBytes());
        }
    }

    private void requestCommonSocketConnectFlg(){
        if(commonSocketClient!=null){
            String result=String.valueOf(commonSocketClient.getState());
            nativeAndroid.callExternalInterface("commonSocketFlg",result);
        }
    }

    private void closeCommonSocket(){
        if(commonSocketClient!=null){
            commonSocketClient.removeSocketClientDelegate(commonDelegate);
            commonSocketClient.disconnect();

            stopUploadProgress("");

            boolean isTopActivity = isForeground(this, "PYQVideoPlayActivity");
            if (isTopActivity && !isPYQVideoFinish) {
                isPYQVideoFinish = true;
                PYQVideoPlayActivity.pyqVideoPlayActivity.finish();
            }
        }
    }

    public static boolean isForeground(Context context, String className) {

        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getShortClassName().contains(className)) {
                return true;
            }
        }
        return false;
    }

}
