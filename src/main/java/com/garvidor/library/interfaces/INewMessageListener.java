/*
 * Receives a RichMessage from an INewMessageProvider it is registered with.
 */
package com.garvidor.library.interfaces;

import com.garvidor.library.messages.RichMessage;

public interface INewMessageListener {
    void onReceived(RichMessage message);
}
