/*
 * Stand-in for the chat SDK and its cloud service (com.yuntongxun.ecsdk), which no registry serves:
 * an in-process service on the main looper, see ECDevice and ECChatManager.
 */
package com.yuntongxun.ecsdk;

public class ECError {

    public static final int NOT_LOGGED_IN = 401;
    public static final int FILE_NOT_FOUND = 404;

    public final int errorCode;
    public final String errorMsg;

    public ECError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return errorCode + " " + errorMsg;
    }
}
