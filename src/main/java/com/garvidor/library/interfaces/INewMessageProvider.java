/*
 * Accepts listeners for new messages; ApplicationModule binds it to XmppReceivedMessageManager.
 */
package com.garvidor.library.interfaces;

public interface INewMessageProvider {
    void registerNewMessageListener(INewMessageListener listener);
}
