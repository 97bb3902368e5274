package com.garvidor.library.service;

import android.os.Binder;

import com.garvidor.library.MessagingService;

/**
 * Handed to whoever binds the MessagingService. It tells the bound side when the service leaves
 * its temporary foreground mode, so the binding can be released and the service can stop.
 */
public class MessagingServiceBinder extends Binder {
    private MessagingService service;
    private boolean foreground;
    private Runnable onForegroundStopped;

    public void onBind(MessagingService service) {
        this.service = service;
    }

    public synchronized void foregroundStarted() {
        foreground = true;
    }

    public void foregroundStopped() {
        Runnable listener;
        synchronized (this) {
            foreground = false;
            listener = onForegroundStopped;
            onForegroundStopped = null;
        }
        if (listener != null) {
            listener.run();
        }
    }

    synchronized void setOnForegroundStopped(Runnable listener) {
        this.onForegroundStopped = listener;
    }
}
