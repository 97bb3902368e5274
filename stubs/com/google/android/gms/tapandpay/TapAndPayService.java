/*
 * Stand-in for Google's TapAndPay API: the Google Pay service of this device, kept in the process.
 * It holds the wallet (none until createWallet), a stable hardware id and the tokens pushed to it,
 * each with its token service provider and state. createWallet, pushTokenize and
 * requestDeleteToken change the wallet and then start the Google Pay screen for a result, as the
 * real service does; the result comes back to the calling activity (pushTokenize's screen carries
 * the new token's id as extra_issuer_token_id). A pushed card that is not the provisioning
 * backend's payload (Base64 of a JSON object with cmcCardId) gets no token. Failures use the
 * status codes of the project's own table: 15002 no active wallet, 15003 token not found.
 */
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenStatus;

import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TapAndPayService implements TapAndPay {
    public static final String ACTION_CREATE_WALLET = "com.google.android.gms.tapandpay.CREATE_WALLET";
    public static final String ACTION_PUSH_TOKENIZE = "com.google.android.gms.tapandpay.PUSH_TOKENIZE";
    public static final String ACTION_DELETE_TOKEN = "com.google.android.gms.tapandpay.DELETE_TOKEN";
    public static final String EXTRA_ISSUER_TOKEN_ID = "extra_issuer_token_id";

    private static final int NO_ACTIVE_WALLET = 15002;
    private static final int TOKEN_NOT_FOUND = 15003;
    private static final int TOKEN_STATE_ACTIVE = 5;

    /** A token in the wallet. */
    public static class Token {
        final int tokenServiceProvider;
        final int state;

        public Token(int tokenServiceProvider, int state) {
            this.tokenServiceProvider = tokenServiceProvider;
            this.state = state;
        }
    }

    /**
     * Kept only in this process, so the wallet and its tokens are gone once the process ends; the
     * real wallet stays in Google Pay across restarts.
     */
    private static String walletId;
    /**
     * A new random value each time the process starts, unlike the real stable hardware id, which
     * stays the same on the device.
     */
    private static final String stableHardwareId = UUID.randomUUID().toString();
    /** The wallet's tokens by issuer token id. */
    public static final Map<String, Token> tokens = new LinkedHashMap<>();
    private static final List<DataChangedListener> listeners = new ArrayList<>();

    static final Api<Api.ApiOptions.NoOptions> API = new Api<>("TapAndPay.API",
            new Api.AbstractClientBuilder<Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                          GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new Client(looper, callbacks);
                }
            }, new Api.ClientKey<Client>());

    /** Removes the wallet and its tokens, as on a device without Google Pay set up. */
    public static synchronized void reset() {
        walletId = null;
        tokens.clear();
    }

    private static void dataChanged() {
        for (DataChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDataChanged();
        }
    }

    @Override
    public synchronized void registerDataChangedListener(GoogleApiClient client, DataChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public PendingResult<GetTokenStatusResult> getTokenStatus(GoogleApiClient client, final int tokenServiceProvider, final String issuerTokenId) {
        final Token token;
        synchronized (TapAndPayService.class) {
            token = tokens.get(issuerTokenId);
        }
        final boolean found = token != null && token.tokenServiceProvider == tokenServiceProvider;
        return PendingResults.immediatePendingResult((GetTokenStatusResult) new GetTokenStatusResult() {
            @Override
            public TokenStatus getTokenStatus() {
                return found ? new TokenStatus(token.state) : null;
            }

            @Override
            public Status getStatus() {
                return found ? Status.RESULT_SUCCESS : new Status(TOKEN_NOT_FOUND);
            }
        });
    }

    @Override
    public PendingResult<GetActiveWalletIdResult> getActiveWalletId(GoogleApiClient client) {
        final String id;
        synchronized (TapAndPayService.class) {
            id = walletId;
        }
        return PendingResults.immediatePendingResult((GetActiveWalletIdResult) new GetActiveWalletIdResult() {
            @Override
            public String getActiveWalletId() {
                return id;
            }

            @Override
            public Status getStatus() {
                return id != null ? Status.RESULT_SUCCESS : new Status(NO_ACTIVE_WALLET);
            }
        });
    }

    @Override
    public PendingResult<GetStableHardwareIdResult> getStableHardwareId(GoogleApiClient client) {
        return PendingResults.immediatePendingResult((GetStableHardwareIdResult) new GetStableHardwareIdResult() {
            @Override
            public String getStableHardwareId() {
                return stableHardwareId;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<GetEnvironmentResult> getEnvironment(GoogleApiClient client) {
        return PendingResults.immediatePendingResult((GetEnvironmentResult) new GetEnvironmentResult() {
            @Override
            public String getEnvironment() {
                // Fixed here; the real service reports the environment of the wallet, which need
                // not be production.
                return "PROD";
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    @Override
    public void pushTokenize(GoogleApiClient client, Activity activity, PushTokenizeRequest request, int requestCode) {
        Intent screen = new Intent(ACTION_PUSH_TOKENIZE);
        try {
            byte[] payload = Base64.decode(request.getOpaquePaymentCard(), Base64.NO_WRAP);
            new JSONObject(new String(payload, StandardCharsets.UTF_8)).getString("cmcCardId");
            // The token is added before the screen opens, whatever the user then does there; the
            // real service creates it only once the user completes the flow.
            synchronized (TapAndPayService.class) {
                String issuerTokenId = "gpay-token-" + (tokens.size() + 1);
                tokens.put(issuerTokenId, new Token(request.getTokenServiceProvider(), TOKEN_STATE_ACTIVE));
                screen.putExtra(EXTRA_ISSUER_TOKEN_ID, issuerTokenId);
            }
            dataChanged();
        } catch (Exception e) {
            // not a card this wallet can tokenize: the screen shows the refusal
        }
        activity.startActivityForResult(screen, requestCode);
    }

    @Override
    public void createWallet(GoogleApiClient client, Activity activity, int requestCode) {
        // The wallet is made before the screen opens, not after the user completes the real wallet
        // setup.
        synchronized (TapAndPayService.class) {
            if (walletId == null) {
                walletId = "wallet-" + UUID.randomUUID();
            }
        }
        activity.startActivityForResult(new Intent(ACTION_CREATE_WALLET), requestCode);
    }

    @Override
    public void requestDeleteToken(GoogleApiClient client, Activity activity, String issuerTokenId, int tokenServiceProvider, int requestCode) {
        boolean removed;
        // The token is removed before the screen opens, where the real service removes it only
        // after the user confirms.
        synchronized (TapAndPayService.class) {
            Token token = tokens.get(issuerTokenId);
            removed = token != null && token.tokenServiceProvider == tokenServiceProvider && tokens.remove(issuerTokenId) != null;
        }
        if (removed) {
            dataChanged();
        }
        activity.startActivityForResult(new Intent(ACTION_DELETE_TOKEN).putExtra(EXTRA_ISSUER_TOKEN_ID, issuerTokenId), requestCode);
    }

    /** The API's client: the service is in the process, so it connects at once. */
    static class Client implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connected;

        Client(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        /**
         * Reports success on the next turn of the looper without binding to Google Play services,
         * as a real client must.
         */
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    callbacks.onConnected((Bundle) null);
                }
            });
        }

        @Override public void disconnect() { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
