/*
 * Stand-in for the chat SDK and its cloud service (com.yuntongxun.ecsdk), which no registry serves:
 * an in-process service on the main looper, see ECDevice and ECChatManager.
 */
package com.yuntongxun.ecsdk;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sends, downloads and records messages. A sent file is "uploaded" by copying it into the
 * service's folder, whose file URL becomes the body's remote URL; a message sent to the logged-in
 * user comes back to the chat receive listener as a new incoming message.
 */
public class ECChatManager {

    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);
    }

    public interface OnDownloadMessageListener {
        void onProgress(String msgId, int totalByte, int progressByte);

        void onDownloadMessageComplete(ECError error, ECMessage message);
    }

    public interface OnRecordTimeoutListener {
        void onRecordingTimeOut(long duration);

        void onRecordingAmplitude(double amplitude);
    }

    public interface OnStopVoiceRecordingListener {
        void onRecordingComplete();
    }

    private static final long MAX_RECORD_MILLIS = 60 * 1000;
    private static final long AMPLITUDE_MILLIS = 100;

    private MediaRecorder recorder;

    ECChatManager() {
    }

    public void sendMessage(final ECMessage message, final OnSendMessageListener listener) {
        ECDevice.post(() -> {
            String userId = ECDevice.userId;
            ECError result = new ECError(200, "ok");
            if (userId == null) {
                result = new ECError(ECError.NOT_LOGGED_IN, "nobody is logged in");
            } else if (message.getBody() instanceof ECFileMessageBody) {
                ECFileMessageBody body = (ECFileMessageBody) message.getBody();
                File upload = new File(ECDevice.serviceDir(), message.getMsgId());
                if (copy(new File(body.getLocalUrl()).toURI().toString(), upload)) {
                    body.setRemoteUrl(upload.toURI().toString());
                } else {
                    result = new ECError(ECError.FILE_NOT_FOUND, "can't read " + body.getLocalUrl());
                }
            }
            if (listener != null) {
                listener.onSendMessageComplete(result, message);
            }
            if (result.errorCode == 200 && userId.equals(message.getTo()) && ECDevice.chatReceiveListener != null) {
                ECMessage incoming = ECMessage.createECMessage(message.getType());
                incoming.setTo(userId);
                incoming.setBody(message.getBody().clone());
                if (incoming.getBody() instanceof ECFileMessageBody) {
                    ((ECFileMessageBody) incoming.getBody()).setLocalUrl(null);
                }
                ECDevice.chatReceiveListener.OnReceivedMessage(incoming);
            }
        });
    }

    /** Copies the remote URL's content to the body's local path, choosing one when it has none. */
    public void downloadMediaMessage(final ECMessage message, final OnDownloadMessageListener listener) {
        ECDevice.post(() -> {
            ECFileMessageBody body = (ECFileMessageBody) message.getBody();
            if (body.getLocalUrl() == null) {
                body.setLocalUrl(new File(ECDevice.serviceDir(), "download/" + message.getMsgId()).getAbsolutePath());
            }
            boolean ok = body.getRemoteUrl() != null && copy(body.getRemoteUrl(), new File(body.getLocalUrl()));
            listener.onDownloadMessageComplete(ok ? new ECError(200, "ok")
                    : new ECError(ECError.FILE_NOT_FOUND, "can't read " + body.getRemoteUrl()), message);
        });
    }

    /**
     * Records the microphone as AMR-NB into the body's file, reports the amplitude every 100 ms
     * and stops by itself after 60 s.
     */
    @SuppressWarnings("deprecation")
    public void startVoiceRecording(ECVoiceMessageBody body, final OnRecordTimeoutListener listener) throws IOException {
        File file = new File(body.getLocalUrl());
        file.getParentFile().mkdirs();
        // the platform's recorder opens its output file in prepare() and fails when it can't
        new FileOutputStream(file).close();
        final MediaRecorder current = new MediaRecorder();
        current.setAudioSource(MediaRecorder.AudioSource.MIC);
        current.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        current.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        current.setOutputFile(file.getAbsolutePath());
        current.prepare();
        current.start();
        recorder = current;
        final long start = SystemClock.uptimeMillis();
        ECDevice.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recorder != current) {
                    return;
                }
                long duration = SystemClock.uptimeMillis() - start;
                if (duration >= MAX_RECORD_MILLIS) {
                    stopRecorder();
                    listener.onRecordingTimeOut(duration);
                } else {
                    listener.onRecordingAmplitude(current.getMaxAmplitude());
                    ECDevice.postDelayed(this, AMPLITUDE_MILLIS);
                }
            }
        }, AMPLITUDE_MILLIS);
    }

    public void stopVoiceRecording(final OnStopVoiceRecordingListener listener) {
        stopRecorder();
        ECDevice.post(listener::onRecordingComplete);
    }

    private void stopRecorder() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    private static boolean copy(String url, File target) {
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
