/*
 * Takes a RichMessage through setMessage, which returns a visualizer so the call can chain
 * straight into show().
 */
package com.garvidor.library.notifications;

import com.garvidor.library.messages.RichMessage;

public interface INotificationVisualizer {
    INotificationVisualizer setMessage(RichMessage message);

    void show();
}
