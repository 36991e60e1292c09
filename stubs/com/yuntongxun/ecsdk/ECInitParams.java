/*
 * Stand-in for the chat SDK and its cloud service (com.yuntongxun.ecsdk), which no registry serves:
 * an in-process service on the main looper, see ECDevice and ECChatManager.
 */
package com.yuntongxun.ecsdk;

public class ECInitParams {

    public enum LoginMode { FORCE_LOGIN }

    public enum LoginAuthType { SIG_AUTH }

    String userId;
    String appKey;
    String sig;

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public void setUserid(String userId) {
        this.userId = userId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /** The service checks the sig alone; the password is not sent with it. */
    public void setSig(String sig, String password) {
        this.sig = sig;
    }

    /** One device a user here, so every login is a forced one. */
    public void setMode(LoginMode mode) {
    }

    /** Sig is the only way to log in here. */
    public void setAuthType(LoginAuthType authType) {
    }
}
