/*
 * Wraps the Google Pay TapAndPay client for NFC availability checks and token status lookups. One
 * shared instance is created lazily from the first Context passed to getInstance, and it keeps
 * that Context and a GoogleApiClientHelper for every call. The availability check registers a
 * data-changed listener once and reports a code through PaymentWalletListener.onSuccess. Token
 * lookups run one at a time: the list overload walks cards by index, each card walks its token
 * reference ids by index, and each step starts only inside the callback of the previous one. The
 * resulting status strings are written back into the CardInfoRequestGPay objects.
 */
package it.reply.pay.prsdk.googlepay;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.issuer.TokenStatus;

import it.reply.pay.prsdk.GooglePaySdk;
import it.reply.pay.prsdk.dto.DtoAppResponse;
import it.reply.pay.prsdk.dto.DtoStatus;
import it.reply.pay.prsdk.dto.google.request.CardInfoRequestGPay;
import it.reply.pay.prsdk.listener.PaymentWalletListener;
import it.reply.pay.prsdk.util.CustomLogger;

import java.util.Collections;
import java.util.List;

public class GooglePayApi {

    private static final String TAG = "GooglePayApi";
    /**
     * Set on the first getInstance call and never replaced, so later Context arguments are
     * ignored.
     */
    private static GooglePayApi instance;
    private Context context;
    private GoogleApiClientHelper googleApiHelper;
    /**
     * Null until registerDataChangedListener first runs; the null check there keeps the listener
     * from being registered twice.
     */
    private TapAndPay.DataChangedListener dataChangedListener;

    /**
     * @param context Context
     * @return Instance object for GooglePayApi
     */
    public static GooglePayApi getInstance(Context context) {
        if (instance == null) {
            instance = new GooglePayApi(context);
        }
        return instance;
    }

    private GooglePayApi(Context context) {
        this.context = context;
        this.googleApiHelper = new GoogleApiClientHelper(context);
    }

    private boolean isGPayAvailable() {
        Boolean isGPayAvailable = false;

        // Below Lollipop the result stays false without touching NFC; from Lollipop on,
        // availability means only that a default NFC adapter exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Any exception here propagates to the public isGPayAvailable, which reports it as
            // -516.
            NfcAdapter nfcAdapter = ((NfcManager) context.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
            isGPayAvailable = (nfcAdapter != null);
        }

        return isGPayAvailable;
    }

    /**
     * @param paymentWalletListener PaymentWalletListener
     */
    public void isGPayAvailable(PaymentWalletListener paymentWalletListener) {
        // Both outcomes go through onSuccess: 1000 when an NFC adapter exists and -516 otherwise;
        // onFailure is never called.
        try {
            if (isGPayAvailable()) {
                CustomLogger.d(TAG, "isGPayAvailable = true");
                // Registration runs before the success callback, so if it throws, the catch below
                // reports -516 even though NFC is present.
                registerDataChangedListener();
                paymentWalletListener.onSuccess(1000);
            } else {
                CustomLogger.d(TAG, "isGPayAvailable = false");
                paymentWalletListener.onSuccess(-516);
            }
        } catch (Exception e) {
            paymentWalletListener.onSuccess(-516);
        }
    }

    private void registerDataChangedListener() {
        CustomLogger.d(TAG, "Registering Google Pay DataChangeListener");
        if (dataChangedListener == null) {
            dataChangedListener = new TapAndPay.DataChangedListener() {
                @Override
                public void onDataChanged() {
                    CustomLogger.d(TAG, "DataChangeListener notification captured!");
                }
            };

            // Registered against the helper's GoogleApiClient; the listener only logs
            // notifications and changes no state.
            TapAndPay.TapAndPay.registerDataChangedListener(googleApiHelper.getGoogleApiClient(), dataChangedListener);
        }
    }

    /**
     * Single-token lookup: on success the raw token state integer goes to onSuccess; on failure
     * the status code is translated by manageGenericResponse.
     */
    void getTokenStatus(int tokenServiceProvider,
                        String tokenReferenceId,
                        PaymentWalletListener paymentWalletListener) {

        TapAndPay.TapAndPay.getTokenStatus(googleApiHelper.getGoogleApiClient(),
                tokenServiceProvider, tokenReferenceId).setResultCallback(new ResultCallback<TapAndPay.GetTokenStatusResult>() {
            @Override
            public void onResult(@NonNull TapAndPay.GetTokenStatusResult getTokenStatusResult) {

                if (getTokenStatusResult.getStatus().isSuccess()) {

                    int status = getTokenStatusResult.getTokenStatus().getTokenState();

                    paymentWalletListener.onSuccess(status);

                } else {
                    int errCode = getTokenStatusResult.getStatus().getStatusCode();
                    manageGenericResponse(paymentWalletListener, errCode);
                }
            }
        });
    }

    /**
     * Wraps one card in a singleton list, so the listener receives a one-element list.
     */
    public void getTokenStatus(CardInfoRequestGPay card, GooglePaySdk.GoogleCardInfoListListener listener) {
        getTokenStatus(Collections.singletonList(card), 0, listener);
    }

    /**
     * Recursive over index: each card's lookup completes before index + 1 starts, and the listener
     * fires once, when index reaches the list size. Example: for two cards with ids [a, b] and [],
     * a is queried first and b only if a failed; the second card then completes at once with no
     * query, and the listener gets the whole list with code 1000.
     */
    public void getTokenStatus(final List<CardInfoRequestGPay> request, final int index,
                               final GooglePaySdk.GoogleCardInfoListListener listener) {
        try {
            if (index == request.size()) {
                DtoAppResponse<List<CardInfoRequestGPay>> appResponse = new DtoAppResponse<>();

                DtoStatus status = new DtoStatus();
                status.setCode(1000);
                appResponse.setDtoStatus(status);

                appResponse.setRes(request);
                listener.onComplete(appResponse);
            } else {
                getTokenStatus(
                        request.get(index),
                        0,
                        new GooglePaySdk.GoogleCardInfoListener() {
                            @Override
                            public void onComplete(DtoAppResponse<CardInfoRequestGPay> dtoAppResponse) {
                                // The per-card response is ignored; results reach the caller only
                                // through the card objects changed in place.
                                getTokenStatus(request, index + 1, listener);
                            }
                        });
            }
        } catch (Exception e) {
            // Only exceptions thrown synchronously in this call land here, and they are still
            // reported with code 1000 and the list as it stands.
            DtoAppResponse<List<CardInfoRequestGPay>> appResponse = new DtoAppResponse<>();

            DtoStatus status = new DtoStatus();
            status.setCode(1000);
            appResponse.setDtoStatus(status);

            appResponse.setRes(request);
            listener.onComplete(appResponse);
        }
    }

    /**
     * Walks the card's token reference ids from index onward; the first lookup that succeeds sets
     * cardStatus and completes, so later ids are not queried.
     */
    private void getTokenStatus(final CardInfoRequestGPay card,
                                final int index,
                                final GooglePaySdk.GoogleCardInfoListener listener) {
        // Reached only when every lookup failed or the list is empty. It still reports code 1000,
        // with cardStatus taken from the last failed result that carried a TokenStatus, or left
        // unchanged.
        if (index == card.getTokenReferenceIdList().size()) {

            DtoAppResponse<CardInfoRequestGPay> appResponse = new DtoAppResponse<>();

            DtoStatus status = new DtoStatus();
            status.setCode(1000);
            appResponse.setDtoStatus(status);

            appResponse.setRes(card);
            listener.onComplete(appResponse);

        } else {
            TapAndPay.TapAndPay.getTokenStatus(googleApiHelper.getGoogleApiClient(),
                    card.getTokenServiceProvider(),
                    card.getTokenReferenceIdList().get(index))
                    .setResultCallback(new ResultCallback<TapAndPay.GetTokenStatusResult>() {
                        @Override
                        public void onResult(@NonNull TapAndPay.GetTokenStatusResult getTokenStatusResult) {
                            // Logs every result at error level, including successful ones.
                            CustomLogger.e(TAG, "TOKEN STATUS code(Google): " + getTokenStatusResult.getStatus().getStatusCode() + " message: " + getTokenStatusResult.getStatus().getStatusMessage());

                            if (getTokenStatusResult.getStatus().isSuccess()) {

                                TokenStatus tokenStatus = getTokenStatusResult.getTokenStatus();

                                String status = getTokenStatusString(tokenStatus.getTokenState());

                                card.setCardStatus(status);

                                DtoAppResponse<CardInfoRequestGPay> appResponse
                                        = new DtoAppResponse<>();

                                DtoStatus statusCode = new DtoStatus();
                                statusCode.setCode(1000);
                                // The status string is also put in the detail, so the caller can
                                // read it without the card.
                                statusCode.setDetail(status);
                                appResponse.setDtoStatus(statusCode);

                                appResponse.setRes(card);
                                listener.onComplete(appResponse);

                            } else {

                                // A failed result may still carry a TokenStatus; its state is
                                // recorded before moving to the next id, so a later success
                                // overwrites it.
                                if(getTokenStatusResult.getTokenStatus() != null) {
                                    String status = getTokenStatusString(getTokenStatusResult.getTokenStatus().getTokenState());
                                    card.setCardStatus(status);
                                }

                                getTokenStatus(card, index + 1, listener);
                            }
                        }
                    });
        }
    }

    /**
     * Status -1 is reported as success 1000. Status 0 and the listed codes map to failure codes
     * -510 to -515; any other code fails with -515.
     */
    private static void manageGenericResponse(PaymentWalletListener paymentWalletListener, int errCode) {
        switch (errCode) {
            case -1:
                paymentWalletListener.onSuccess(1000);
                break;
            case 0:
                paymentWalletListener.onFailure(-510);
                break;
            case 15002:
                paymentWalletListener.onFailure(-511);
                break;
            case 15003:
                paymentWalletListener.onFailure(-512);
                break;
            case 15004:
                paymentWalletListener.onFailure(-513);
                break;
            case 15005:
                paymentWalletListener.onFailure(-514);
                break;
            case 15009:
                paymentWalletListener.onFailure(-515);
                break;
            default:
                paymentWalletListener.onFailure(-515);
                break;
        }
    }

    /**
     * Maps the token state: 2 and 3 give waiting, 4 gives suspended and 5 gives active; any other
     * value, e.g. 1, returns the empty string.
     */
    private String getTokenStatusString(int tokenState) {
        String status = "";

        switch (tokenState) {
            case 2:
                status = "waiting";
                break;
            case 3:
                status = "waiting";
                break;
            case 4:
                status = "suspended";
                break;
            case 5:
                status = "active";
                break;
        }

        return status;
    }

}
