package it.reply.pay.prsdk.googlepay;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tapandpay.TapAndPay;

/**
 * Holds the library's Google API client for the TapAndPay API, connected when it is built.
 */
public class GoogleApiClientHelper {
    private final GoogleApiClient googleApiClient;

    public GoogleApiClientHelper(Context context) {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(TapAndPay.TAP_AND_PAY_API)
                .build();
        googleApiClient.connect();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }
}
