/*
 * Stand-in for the chat SDK and its cloud service (com.yuntongxun.ecsdk), which no registry serves:
 * an in-process service on the main looper, see ECDevice and ECChatManager.
 */
package com.yuntongxun.ecsdk;

/** Kept by ECDevice; this service shows no notifications. */
public class ECNotifyOptions {

    private boolean newMsgNotify = true;
    private boolean silenceEnable;
    private boolean sound;

    public void setNewMsgNotify(boolean newMsgNotify) {
        this.newMsgNotify = newMsgNotify;
    }

    public void setSilenceEnable(boolean silenceEnable) {
        this.silenceEnable = silenceEnable;
    }

    public void enableSound(boolean sound) {
        this.sound = sound;
    }
}
