/*
 * Stand-in for the chat SDK and its cloud service (com.yuntongxun.ecsdk), which no registry serves:
 * an in-process service on the main looper, see ECDevice and ECChatManager.
 */
package com.yuntongxun.ecsdk;

public abstract class ECMessageBody implements Cloneable {

    /** The copy that the receiving side gets. */
    @Override
    public ECMessageBody clone() {
        try {
            return (ECMessageBody) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
