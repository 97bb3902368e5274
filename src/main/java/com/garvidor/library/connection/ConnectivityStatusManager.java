/*
 * Singleton that watches Android network connectivity and restarts the library's service when a
 * network comes back while the library is started but not running, and offers a one-shot internet
 * check against a probe URL. The constructor subscribes at once on the io scheduler and holds that
 * subscription until dispose is called. The one-shot check uses the walled-garden strategy, so its
 * probe host and port are adjusted per Android version.
 */
package com.garvidor.library.connection;

import android.content.Context;

import com.garvidor.library.Garvidor;
import com.garvidor.library.managers.IIntentManager;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class ConnectivityStatusManager {
    /** Settings (system properties) naming the connectivity probe; by default Google's generate_204. */
    public static final String PROBE_URL_SETTING = "garvidor.probe.url";
    public static final String PROBE_PORT_SETTING = "garvidor.probe.port";
    private Disposable connectionObserver;
    private InternetObservingSettings internetObservingSettings;
    /**
     * Lets the first filter drop the first emission, which reports the state present at
     * subscription rather than a change.
     */
    private boolean firstNetworkConnectivityEmission = true;
    private IIntentManager intentManager;

    @Inject
    public ConnectivityStatusManager(Context context, IIntentManager intentManager) {
        this.intentManager = intentManager;
        // Host and port can be overridden through system properties; the default port 80 is mapped
        // to 443, with the host switched to https, by the strategy on Android 9 and later.
        this.internetObservingSettings = InternetObservingSettings.builder()
                .host(System.getProperty(PROBE_URL_SETTING, "http://clients3.google.com/generate_204"))
                .port(Integer.getInteger(PROBE_PORT_SETTING, 80))
                .strategy(new PieWalledGardenInternetObservingStrategy())
                .errorHandler((throwable, s) -> Timber.w(throwable, s))
                .build();
        this.connectionObserver = ReactiveNetwork.observeNetworkConnectivity(context)
                .filter(connectivity -> {
                    // The flag is cleared on the first emission whatever it reports, so only later
                    // available states pass.
                    boolean result = connectivity.available() && !firstNetworkConnectivityEmission;
                    firstNetworkConnectivityEmission = false;
                    return result;
                })
                .filter(connectivity -> Garvidor.getInstance().isStarted()&& !Garvidor.getInstance().isRunning())
                .subscribeOn(Schedulers.io())
                .subscribe(connectivity -> this.intentManager.startService(null, null)
                , throwable -> Timber.w(throwable, "ConnectivityStatusManager connectionObserver error: %s", throwable.getMessage()));
    }


    /**
     * Each subscription sends one probe on the io scheduler and emits true only when the probe
     * answers with the expected HTTP status.
     */
    public Single<Boolean> isAvailable() {
        return ReactiveNetwork.checkInternetConnectivity(internetObservingSettings)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Stops only the connectivity subscription; isAvailable keeps working afterwards because it
     * builds a new probe on each call.
     */
    public void dispose(){
        if (connectionObserver != null && !connectionObserver.isDisposed()) {
            connectionObserver.dispose();
        }
    }
}
