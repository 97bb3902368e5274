/*
 * Stand-in for Google's TapAndPay API (play-services-tapandpay), which no registry serves here: the
 * members the project's code calls. TAP_AND_PAY_API is a real Api of the served play-services-base
 * whose client connects at once, so a GoogleApiClient built with it really connects. The calls
 * are answered by TapAndPayService, which keeps the Google Pay wallet of this device.
 */
package com.google.android.gms.tapandpay;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenStatus;

public interface TapAndPay {
    TapAndPay TapAndPay = new TapAndPayService();

    Api<Api.ApiOptions.NoOptions> TAP_AND_PAY_API = TapAndPayService.API;

    int TOKEN_PROVIDER_MASTERCARD = 3;
    int TOKEN_PROVIDER_VISA = 4;

    interface DataChangedListener {
        void onDataChanged();
    }

    interface GetTokenStatusResult extends Result {
        TokenStatus getTokenStatus();
    }

    interface GetActiveWalletIdResult extends Result {
        String getActiveWalletId();
    }

    interface GetStableHardwareIdResult extends Result {
        String getStableHardwareId();
    }

    interface GetEnvironmentResult extends Result {
        String getEnvironment();
    }

    void registerDataChangedListener(GoogleApiClient client, DataChangedListener listener);

    PendingResult<GetTokenStatusResult> getTokenStatus(GoogleApiClient client, int tokenServiceProvider, String issuerTokenId);

    PendingResult<GetActiveWalletIdResult> getActiveWalletId(GoogleApiClient client);

    PendingResult<GetStableHardwareIdResult> getStableHardwareId(GoogleApiClient client);

    PendingResult<GetEnvironmentResult> getEnvironment(GoogleApiClient client);

    void pushTokenize(GoogleApiClient client, Activity activity, PushTokenizeRequest request, int requestCode);

    void createWallet(GoogleApiClient client, Activity activity, int requestCode);

    void requestDeleteToken(GoogleApiClient client, Activity activity, String issuerTokenId, int tokenServiceProvider, int requestCode);
}
