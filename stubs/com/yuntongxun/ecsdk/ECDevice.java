/*
 * Stand-in for the chat SDK and its cloud service (com.yuntongxun.ecsdk), which no registry serves:
 * an in-process service on the main looper, see ECDevice and ECChatManager.
 */
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;

/**
 * The device's link to the chat service. Every result is posted to the main looper, never given
 * inside the call. The service keeps uploaded files in ecsdk/ on external storage.
 */
public class ECDevice {

    public enum ECConnectState { CONNECT_SUCCESS, CONNECT_FAILED }

    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    public interface OnECDeviceConnectListener {
        void onConnect();

        void onConnectState(ECConnectState state, ECError error);

        void onDisconnect(ECError error);
    }

    private static final ECChatManager CHAT_MANAGER = new ECChatManager();
    private static boolean initialized;
    private static ECNotifyOptions notifyOptions;
    private static OnECDeviceConnectListener connectListener;
    static OnChatReceiveListener chatReceiveListener;
    /** The logged-in user, null while nobody is. */
    static String userId;

    static void post(Runnable task) {
        postDelayed(task, 0);
    }

    static void postDelayed(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    static File serviceDir() {
        return new File(Environment.getExternalStorageDirectory(), "ecsdk");
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initial(Context context, final InitListener listener) {
        initialized = true;
        post(listener::onInitialized);
    }

    public static ECChatManager getECChatManager() {
        return CHAT_MANAGER;
    }

    /** Succeeds when user id, app key and sig are given; any other login logs the user out. */
    public static void login(ECInitParams params) {
        final boolean ok = !TextUtils.isEmpty(params.userId) && !TextUtils.isEmpty(params.appKey)
                && !TextUtils.isEmpty(params.sig);
        userId = ok ? params.userId : null;
        post(() -> {
            if (connectListener != null) {
                connectListener.onConnectState(ok ? ECConnectState.CONNECT_SUCCESS : ECConnectState.CONNECT_FAILED,
                        ok ? new ECError(200, "ok") : new ECError(ECError.NOT_LOGGED_IN, "user id, app key and sig are needed"));
            }
        });
    }

    public static void setNotifyOptions(ECNotifyOptions options) {
        notifyOptions = options;
    }

    public static void setOnChatReceiveListener(OnChatReceiveListener listener) {
        chatReceiveListener = listener;
    }

    public static void setOnDeviceConnectListener(OnECDeviceConnectListener listener) {
        connectListener = listener;
    }
}
