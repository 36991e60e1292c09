/*
 * Wraps the chat SDK's setup, login, messaging and voice recording behind one shared instance that
 * also acts as the SDK's listener. init starts the SDK. onInitialized then installs notification
 * options and registers this object for incoming messages and connection events, and login results
 * arrive later through onConnectState. Voice recording runs as beginRecordVocie followed by
 * endRecordVoice or cancelRecordVocie, guarded by a record state held under mLock, and the
 * prepared message waits in mPreMessage until a stop or timeout callback sends it. Sent non-text
 * messages and downloaded incoming media are kept in mMessageList by message id, which is where
 * playVoiceMessageAutoDownload finds them; incoming text goes straight to the report callback.
 */
package com.lorvevio.chuangqi.chat;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECNotifyOptions;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * One object serves as the chat-receive, connect and init listener, so every SDK event handled
 * here goes through the fields of the single shared instance.
 */
public class YTXChatHelper implements OnChatReceiveListener,
        ECDevice.OnECDeviceConnectListener, ECDevice.InitListener {
    /**
     * Receives the ECError from every onConnectState call after login stores it, so it may fire
     * more than once, for later connection changes as well.
     */
    public static interface ILoginCallback {
        void oComplete(ECError code);
    }

    /**
     * 录音状态
     */
    private static final int RECORD_IDLE = 0;// 录音状态设置为空闲
    private static final int RECORD_ING = 1;// 录音状态设置为正在录音
    private static final int RECORD_DONE = 2; // 录音状态设置为录音完毕

    /**
     * Fed from the recorder's onRecordingAmplitude while a recording started by beginRecordVocie
     * is running.
     */
    public static interface IRecordingAmplitude {
        void onChanged(double amplitude);
    }

    /**
     * Text messages are reported through onReceiveMessage. Media messages are reported only
     * through onDownloadMediaMessageComplete, once their download ends, whether it succeeded or
     * not.
     */
    public static interface IMessageReportCallback {
        void onReceiveMessage(final ECMessage msg);

        void onDownloadMediaMessageComplete(final ECError error,
                                            final ECMessage msg);
    }

    /**
     * Gets code 200 on normal playback, -999 when the player status is -1, or the SDK's error when
     * the download before playback fails.
     */
    public static interface IVoicePlayCompletionListener {
        void oComplete(final ECError code);
    }

    /**
     * Minimum recording length in milliseconds; doProcessOperationRecordOver compares it with the
     * measured time multiplied by 1000.
     */
    private static final int MIN_TIME = 1000;

    // 是CCP控制台分配的AppKey，与ECSDK匹配的唯一标识
    private static final String APP_KEY = "YOUR_APP_KEY";

    /**
     * Read and written only through getRecordState and setRecordState, which both synchronize on
     * mLock.
     */
    private int mRecordState = RECORD_IDLE;// 当前录音状态

    private IMessageReportCallback mMessageReportCallback;
    private IRecordingAmplitude mRecordingAmplitudeHandler;

    private ILoginCallback mLoginCallback;

    private static YTXChatHelper mInstance;

    // 增加锁对象
    private Object mLock = new Object();

    private Context mContext;

    /**
     * The voice message built by beginRecordVocie; its body points at the file being recorded, and
     * it is sent once recording stops.
     */
    private ECMessage mPreMessage;
    // 会话对象： 如果为单聊传的是一个用户帐号，如果是群聊传的是一个群组Id
    private String mSessionId;
    // 当前录音文件名
    private String mAmrPathName;

    /**
     * Keyed by message id; holds sent non-text messages and received media messages after their
     * download attempt, and is the only place playVoiceMessageAutoDownload looks.
     */
    private HashMap<String, ECMessage> mMessageList = new HashMap<String, ECMessage>();

    /**
     * 发送消息的操作对象
     */
    private ECChatManager mChatManager;

    /**
     * Private, so instances come only from getInstance; the chat manager is fetched once here and
     * used for all sends, downloads and recordings.
     */
    private YTXChatHelper() {
        mChatManager = ECDevice.getECChatManager();
    }

    /**
     * 停止录音，并进行录音后数据的处理
     */
    private void doProcessOperationRecordOver(ECChatManager.OnSendMessageListener listener) {
        // Both the timeout callback and endRecordVoice's stop callback lead here, so switching to
        // idle first turns any second call into a no-op and the message is sent at most once.
        if (getRecordState() == RECORD_ING) {
            setRecordState(RECORD_IDLE);
            long recordTime = 0;
            boolean recordFail = true;
            // Rebuilds the same path beginRecordVocie gave the recorder, from the voice directory
            // and mAmrPathName.
            File file = new File(FileAccessor.getVoicePathName(), mAmrPathName);
            if (file.exists()) {
                recordTime = FileAccessor.calculateVoiceTime(file
                        .getAbsolutePath());
                // The measured time is treated as seconds, so 0 gives 0 < 1000 and counts as too
                // short, while 1 gives 1000, which is not below 1000, and is sent.
                recordFail = (recordTime * 1000) < MIN_TIME;
            }
            // 录音时间过短，弹出提示
            if (recordFail) {
                Toast.makeText(mContext, "录音时间过短", Toast.LENGTH_LONG).show();
            } else {
                // 设置发送语音消息
                if (mPreMessage != null) {
                    try {
                        // The cast relies on beginRecordVocie having given mPreMessage a voice
                        // body; any exception is printed and nothing is sent.
                        ECVoiceMessageBody voiceBody = (ECVoiceMessageBody) mPreMessage
                                .getBody();
                        // The measured length replaces the 0 duration set when recording began, so
                        // the sent message carries it.
                        voiceBody.setDuration((int) recordTime);
                        sendECMessage(mPreMessage, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Created on first call and reused afterwards, so all callers share the same callbacks,
     * session id and stored messages.
     */
    public static YTXChatHelper getInstance() {
        if (mInstance == null) {
            mInstance = new YTXChatHelper();
        }
        return mInstance;
    }

    private int getRecordState() {
        synchronized (mLock) {
            return mRecordState;
        }
    }

    /**
     * 初始化接收通知的对象
     */
    private ECNotifyOptions initNotifyOptions() {
        // Turns off new-message notification and silence mode but enables sound; onInitialized
        // applies these options to the SDK.
        ECNotifyOptions notifyOptions = new ECNotifyOptions();
        notifyOptions.setNewMsgNotify(false);
        notifyOptions.setSilenceEnable(false);
        // 设置新消息通知带声音
        notifyOptions.enableSound(true);
        return notifyOptions;
    }

    private void playVoiceMessage(final ECMessage msg,
                                  final boolean autoIsEarPhoneOn,
                                  final IVoicePlayCompletionListener listener) {
        // Assumes a voice body. When no local file path is set, nothing plays and the listener is
        // never called.
        final ECVoiceMessageBody voiceBody = (ECVoiceMessageBody) msg.getBody();
        final String localUrl = voiceBody.getLocalUrl();
        if (localUrl != null) {
            // The completion listener is set on the shared MediaPlayTools instance, so each new
            // playback replaces the previous one's listener.
            MediaPlayTools.getInstance()
                    .setOnVoicePlayCompletionListener(
                            new MediaPlayTools.OnVoicePlayCompletionListener() {

                                @Override
                                public void OnVoicePlayCompletion() {
                                    if (listener != null) {
                                        // A player status of -1 when playback ends is reported as
                                        // failure code -999; any other status is reported as 200.
                                        if (MediaPlayTools.getInstance()
                                                .getStatus() != -1) {
                                            listener.oComplete(new ECError(200,
                                                    "正常"));
                                        } else {
                                            listener.oComplete(new ECError(-999,
                                                    "未知错误"));
                                        }
                                    }
                                }
                            });
            MediaPlayTools.getInstance().playVoice(localUrl,
                    autoIsEarPhoneOn);
        }
    }

    private void postReceiveMessage(final ECMessage msg) {
        // Serializes handling of incoming messages on this instance; the download callback runs
        // later, outside this block.
        synchronized (this) {
            // Any non-text type is cast to a file body, so every media type must carry one.
            if (msg.getType() != ECMessage.Type.TXT) {
                ECFileMessageBody fileBody = (ECFileMessageBody) msg.getBody();
                FileAccessor.initFileAccess();
                // Media with an empty remote URL is neither downloaded nor reported, so neither
                // report callback fires for it.
                if (!TextUtils.isEmpty(fileBody.getRemoteUrl())) {
                    if (msg.getType() == ECMessage.Type.VOICE) {
                        // Gives an incoming voice file a local path in the voice directory, named
                        // with the md5 of the current time in milliseconds plus .amr, before the
                        // download writes it.
                        String strRecvFilePath = new File(FileAccessor
                                .getVoicePathName(), FileAccessor.md5(String
                                .valueOf(System.currentTimeMillis())) + ".amr")
                                .getAbsolutePath();
                        fileBody.setLocalUrl(strRecvFilePath);
                    } else if (msg.getType() == ECMessage.Type.IMAGE) {
                    }
                    mChatManager
                            .downloadMediaMessage(
                                    msg,
                                    new ECChatManager.OnDownloadMessageListener() {

                                        @Override
                                        public void onProgress(String msgId,
                                                               int totalByte, int progressByte) {

                                        }

                                        @Override
                                        public void onDownloadMessageComplete(
                                                ECError error, ECMessage msg) {
                                            // A failed download clears the local path, so
                                            // playVoiceMessageAutoDownload later sees null and
                                            // tries the download again.
                                            if (error.errorCode != 200) {
                                                ECFileMessageBody fileBody = (ECFileMessageBody) msg
                                                        .getBody();
                                                fileBody.setLocalUrl(null);
                                            }
                                            // The message is stored even when the download failed,
                                            // so a later play request can still find it by id.
                                            mMessageList.put(msg.getMsgId(),
                                                    msg);
                                            if (mMessageReportCallback != null) {
                                                mMessageReportCallback
                                                        .onDownloadMediaMessageComplete(
                                                                error, msg);
                                            }
                                        }
                                    });
                }
            } else {
                if (mMessageReportCallback != null) {
                    mMessageReportCallback.onReceiveMessage(msg);
                }
            }
        }
    }

    private void setRecordState(int recordState) {
        synchronized (mLock) {
            mRecordState = recordState;
        }
    }

    @Override
    public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice) {
    }

    @Override
    public void OnReceivedMessage(ECMessage msg) {
        postReceiveMessage(msg);
    }

    public void beginRecordVocie(ECChatManager.OnSendMessageListener listener) {
        // Calls made while already recording are ignored, so one recording runs at a time.
        if (getRecordState() != RECORD_ING) {
            setRecordState(RECORD_ING);
            try {
                ECMessage msg = ECMessage
                        .createECMessage(ECMessage.Type.VOICE);
                // The recipient is whatever setSessionId last stored, so the session must be set
                // before recording.
                msg.setTo(mSessionId);
                // Kept in a field so that stopping, cancelling and the length check all open the
                // same file.
                mAmrPathName = FileAccessor.md5(String.valueOf(System
                        .currentTimeMillis())) + ".amr";
                ECVoiceMessageBody msgBody = new ECVoiceMessageBody(new File(
                        FileAccessor.getVoicePathName(), mAmrPathName), 0);
                msg.setBody(msgBody);
                mPreMessage = msg;
                // 开始录音语音消息
                mChatManager.startVoiceRecording(msgBody,
                        new ECChatManager.OnRecordTimeoutListener() {

                            @Override
                            public void onRecordingTimeOut(long duration) {
                                // A timeout takes the same finish path as endRecordVoice, using
                                // the send listener passed to this call.
                                doProcessOperationRecordOver(listener);
                            }

                            @Override
                            public void onRecordingAmplitude(double amplitude) {
                                if (mRecordingAmplitudeHandler != null) {
                                    mRecordingAmplitudeHandler
                                            .onChanged(amplitude);
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                setRecordState(RECORD_IDLE);
            }
        }
    }

    public void cancelRecordVocie() {
        if (getRecordState() == RECORD_ING) {
            // Recording is discarded without sending; the state returns to idle only once the SDK
            // reports the stop, so until then beginRecordVocie is still ignored.
            mChatManager
                    .stopVoiceRecording(new ECChatManager.OnStopVoiceRecordingListener() {

                        @Override
                        public void onRecordingComplete() {
                            setRecordState(RECORD_IDLE);
                            // The recorded file is deleted.
                            new File(FileAccessor.getVoicePathName(),
                                    mAmrPathName).delete();
                        }
                    });
        }
    }

    /**
     * 单击停止录音，处理语音发送操作
     */
    public void endRecordVoice(final ECChatManager.OnSendMessageListener listener) {
        // Sending happens in the stop callback, after the SDK has finished writing the file, so
        // the length check reads the complete recording.
        if (getRecordState() == RECORD_ING) {
            mChatManager
                    .stopVoiceRecording(new ECChatManager.OnStopVoiceRecordingListener() {

                        @Override
                        public void onRecordingComplete() {
                            doProcessOperationRecordOver(listener);
                        }
                    });
        }
    }

    /**
     * mContext is kept for the too-short toast. If the SDK is already set up, onInitialized is
     * called directly, so the listeners are registered either way.
     */
    public void init(Context context) {
        mContext = context;
        if (!ECDevice.isInitialized()) {
            ECDevice.initial(context, this);
        } else {
            onInitialized();
        }
    }

    /**
     * Uses forced login with signature auth, passing pass then pwd to setSig; the outcome comes
     * back later through onConnectState to the stored listener.
     */
    public void login(String voipId, String pwd, String pass, ILoginCallback listener) {
        ECInitParams eCInitParams = ECInitParams.createParams();
        eCInitParams.setUserid(voipId);
        eCInitParams.setAppKey(APP_KEY);
        eCInitParams.setSig(pass, pwd);
        eCInitParams.setMode(ECInitParams.LoginMode.FORCE_LOGIN);
        eCInitParams.setAuthType(ECInitParams.LoginAuthType.SIG_AUTH);
        ECDevice.login(eCInitParams);
        mLoginCallback = listener;
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onConnectState(ECDevice.ECConnectState state, ECError error) {
        // Only the error goes to the login callback; the connection state itself is not passed on.
        if (mLoginCallback != null) {
            mLoginCallback.oComplete(error);
        }
    }

    @Override
    public void onDisconnect(ECError error) {
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public int onGetOfflineMessage() {
        return 0;
    }

    @Override
    public void onInitialized() {
        // Runs after init completes or right away when the SDK was already set up; until then
        // incoming messages and connection changes do not reach this object.
        ECDevice.setNotifyOptions(initNotifyOptions());
        // 设置接收消息监听器
        ECDevice.setOnChatReceiveListener(this);
        ECDevice.setOnDeviceConnectListener(this);
    }

    @Override
    public void onOfflineMessageCount(int count) {
    }

    @Override
    public void onReceiveDeskMessage(ECMessage msg) {
    }

    @Override
    public void onReceiveMessageNotify(ECMessageNotify notify) {
    }

    @Override
    public void onReceiveOfflineMessage(List<ECMessage> msgs) {
    }

    @Override
    public void onReceiveOfflineMessageCompletion() {
    }

    @Override
    public void onServicePersonVersion(int version) {
    }

    @Override
    public void onSoftVersion(String version, int mode) {
    }

    public void playVoiceMessageAutoDownload(String msgId,
                                             final boolean isPlayEar, final IVoicePlayCompletionListener listener) {
        // Only ids stored in mMessageList can be played; for an unknown id nothing happens and the
        // listener is never called.
        final ECMessage msg = mMessageList.get(msgId);
        if (msg != null) {
            // A null local path means the message was never downloaded or its download failed, so
            // it is fetched before playing.
            if (((ECVoiceMessageBody) msg.getBody()).getLocalUrl() == null) {
                mChatManager
                        .downloadMediaMessage(
                                msg,
                                new ECChatManager.OnDownloadMessageListener() {

                                    @Override
                                    public void onProgress(String msgId,
                                                           int totalByte, int progressByte) {

                                    }

                                    @Override
                                    public void onDownloadMessageComplete(
                                            ECError error, ECMessage msg) {
                                        // 下载成功则播放语音，否则回调错误
                                        if (error.errorCode == 200) {
                                            playVoiceMessage(msg, isPlayEar,
                                                    listener);
                                        } else {
                                            ECFileMessageBody fileBody = (ECFileMessageBody) msg
                                                    .getBody();
                                            // Clears the path again so the next play request
                                            // retries the download instead of playing a missing
                                            // file.
                                            fileBody.setLocalUrl(null);
                                            if (listener != null) {
                                                listener.oComplete(error);
                                            }
                                        }
                                    }
                                });
            } else {
                playVoiceMessage(msg, isPlayEar, listener);
            }
        }
    }

    public void sendECMessage(ECMessage msg,
                              ECChatManager.OnSendMessageListener listener) {
        // Stamps the send time from the device clock just before handing the message to the SDK.
        msg.setMsgTime(System.currentTimeMillis());
        mChatManager.sendMessage(msg, listener);
        // Only non-text messages are kept, which lets sent voice messages be replayed by id
        // through playVoiceMessageAutoDownload.
        if (msg.getType() != ECMessage.Type.TXT) {
            mMessageList.put(msg.getMsgId(), msg);
        }
    }

    public void setOnMessageReportCallback(
            IMessageReportCallback listener) {
        mMessageReportCallback = listener;
    }

    public void setOnRecordingAmplitudeListener(
            IRecordingAmplitude recordingAmplitudeHandler) {
        mRecordingAmplitudeHandler = recordingAmplitudeHandler;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    /**
     * Despite the name, this builds a text message to the current session and sends it at once
     * through sendECMessage.
     */
    public void setTextMessage(String message, ECChatManager.OnSendMessageListener listener) {
        ECMessage textMessage = ECMessage
                .createECMessage(ECMessage.Type.TXT);
        textMessage.setTo(mSessionId);
        ECTextMessageBody msgBody = new ECTextMessageBody(message);
        textMessage.setBody(msgBody);
        sendECMessage(textMessage, listener);
    }
}
