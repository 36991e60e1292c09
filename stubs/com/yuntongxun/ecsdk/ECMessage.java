/*
 * Stand-in for the chat SDK and its cloud service (com.yuntongxun.ecsdk), which no registry serves:
 * an in-process service on the main looper, see ECDevice and ECChatManager.
 */
package com.yuntongxun.ecsdk;

import java.util.UUID;

public class ECMessage {

    public enum Type { TXT, VOICE, IMAGE }

    private final Type type;
    private final String msgId = UUID.randomUUID().toString();
    private String to;
    private ECMessageBody body;
    private long msgTime;

    private ECMessage(Type type) {
        this.type = type;
    }

    public static ECMessage createECMessage(Type type) {
        return new ECMessage(type);
    }

    public Type getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public ECMessageBody getBody() {
        return body;
    }

    public void setBody(ECMessageBody body) {
        this.body = body;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }
}
