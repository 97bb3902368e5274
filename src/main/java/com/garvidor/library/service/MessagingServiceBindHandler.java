package com.garvidor.library.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import timber.log.Timber;


/**
 * Keeps the MessagingService bound during a background check and unbinds once the service has
 * left foreground mode; a service that stays bound never stops.
 */
public class MessagingServiceBindHandler implements ServiceConnection {
    private final Context context;

    public MessagingServiceBindHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service instanceof MessagingServiceBinder) {
            ((MessagingServiceBinder) service).setOnForegroundStopped(this::unbind);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Timber.d("MessagingServiceBindHandler service disconnected");
    }

    private void unbind() {
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            Timber.w(e, "MessagingServiceBindHandler already unbound");
        }
    }
}
