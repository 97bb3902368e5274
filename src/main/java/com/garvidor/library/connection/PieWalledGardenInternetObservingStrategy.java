/*
 * Internet connectivity strategy for ReactiveNetwork that decides reachability by sending an HTTP
 * GET to a probe URL and comparing the status code with an expected value. Both the periodic and
 * the one-shot check validate their arguments, normalise the host's protocol and the port for the
 * Android version, then call isConnected, which builds a fresh OkHttp client and request for every
 * probe. I/O failures are passed to the supplied ErrorHandler and count as not connected.
 */
package com.garvidor.library.connection;

import android.os.Build;

import com.dynatrace.android.callback.OkCallback;
import com.github.pwittchen.reactivenetwork.library.rx2.Preconditions;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingStrategy;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.error.ErrorHandler;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PieWalledGardenInternetObservingStrategy implements InternetObservingStrategy {
    private static final String HTTP_PROTOCOL = "http://";
    private static final String HTTPS_PROTOCOL = "https://";
    /**
     * Default ping target, already on https so it needs no rewrite on Android 9 and later.
     */
    private static final String DEFAULT_HOST = HTTPS_PROTOCOL + "clients3.google.com/generate_204";

    @Override
    public Observable<Boolean> observeInternetConnectivity(int initialIntervalInMs, int intervalInMs, String host, int port, int timeoutInMs, int httpResponse, ErrorHandler errorHandler) {
        Preconditions.checkGreaterOrEqualToZero(initialIntervalInMs, "initialIntervalInMs is not a positive number");
        Preconditions.checkGreaterThanZero(intervalInMs, "intervalInMs is not a positive number");
        checkGeneralPreconditions(host, port, timeoutInMs, httpResponse, errorHandler);

        final String adjustedHost = adjustHost(host);
        final int adjustedPort = adjustPort(port);

        // Each tick runs one blocking probe on the io scheduler; distinctUntilChanged emits only
        // when reachability flips, so results true, true, false yield true then false.
        return Observable
                .interval(initialIntervalInMs, intervalInMs, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(Schedulers.io())
                .map(emitedValue -> isConnected(adjustedHost, adjustedPort, timeoutInMs, httpResponse, errorHandler))
                .distinctUntilChanged();
    }

    @Override
    public Single<Boolean> checkInternetConnectivity(String host, int port, int timeoutInMs, int httpResponse, ErrorHandler errorHandler) {
        checkGeneralPreconditions(host, port, timeoutInMs, httpResponse, errorHandler);
        final String adjustedHost = adjustHost(host);
        final int adjustedPort = adjustPort(port);

        // The probe runs on subscription, on whatever scheduler the caller picks;
        // ConnectivityStatusManager subscribes on io.
        return Single.create(emitter -> emitter.onSuccess(isConnected(adjustedHost, adjustedPort, timeoutInMs, httpResponse, errorHandler)));
    }

    @Override
    public String getDefaultPingHost() {
        return DEFAULT_HOST;
    }

    /**
     * Adds a protocol to the host when missing; on Android 9 and later the host is forced to https.
     */
    protected String adjustHost(String host) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Starting from Android 9 cleartext support is disabled
            if (host.startsWith(HTTP_PROTOCOL)) {
                return host.replace(HTTP_PROTOCOL, HTTPS_PROTOCOL);
            } else if (host.startsWith(HTTP_PROTOCOL) || host.startsWith(HTTPS_PROTOCOL)) {
                return host;
            } else {
                return HTTPS_PROTOCOL.concat(host);
            }
        } else {
            if (host.startsWith(HTTP_PROTOCOL) || host.startsWith(HTTPS_PROTOCOL)) {
                return host;
            } else {
                return HTTP_PROTOCOL.concat(host);
            }
        }
    }

    /**
     * On Android 9 and later port 80 becomes 443 to match the https rewrite; other ports stay as
     * given, so 8080 is kept even with https.
     */
    protected int adjustPort(int port){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (port == 80){
                return 443;
            }
        }
        return port;
    }

    /**
     * Runs before any stream or request is built, so bad arguments fail at call time rather than
     * on subscription.
     */
    private void checkGeneralPreconditions(String host, int port, int timeoutInMs, int httpResponse, ErrorHandler errorHandler) {
        Preconditions.checkNotNullOrEmpty(host, "host is null or empty");
        Preconditions.checkGreaterThanZero(port, "port is not a positive number");
        Preconditions.checkGreaterThanZero(timeoutInMs, "timeoutInMs is not a positive number");
        Preconditions.checkNotNull(errorHandler, "errorHandler is null");
        Preconditions.checkNotNull(httpResponse, "httpResponse is null");
        Preconditions.checkGreaterThanZero(httpResponse, "httpResponse is not a positive number");
    }

    protected Boolean isConnected(String host, int port, int timeoutInMs, int httpResponse, ErrorHandler errorHandler) {
        try {
            final OkHttpClient httpClient = getHttpClient(timeoutInMs);
            // OkCallback.execute runs the call synchronously; any status other than httpResponse,
            // such as 200 when 204 is expected, yields false.
            return OkCallback.execute(httpClient.newCall(createRequest(host, port))).code() == httpResponse;
        } catch (IOException ioException) {
            errorHandler.handleError(ioException, "Could not establish connection with PieWalledGardenStrategy");
            return false;
        }
    }

    /**
     * A new client per probe so the connect timeout follows the caller's value; only the connect
     * timeout is set.
     */
    protected OkHttpClient getHttpClient(int timeoutInMs) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutInMs, TimeUnit.MILLISECONDS)
                .build();
    }

    protected Request createRequest(String host, int port) throws IOException {
        URL url = new URL(host);
        if (url.getPort() != port) {
            url = new URL(url.getProtocol(), url.getHost(), port, url.getFile());
        }
        return new Request.Builder()
                .url(url)
                .get()
                .build();
    }
}
