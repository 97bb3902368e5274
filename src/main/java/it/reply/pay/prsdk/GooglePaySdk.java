/*
 * Reports Google Pay availability and card token status through listeners, and runs card
 * enrollment, addition and removal by launching GooglePayHelperActivity. The availability check
 * wraps each callback status code into a DtoAppResponse whose DtoStatus carries the code and a
 * readable detail, while a thrown exception becomes a fixed code with no detail. The three card
 * operations share one launch pattern: an APP_REQUEST extra selects the helper's mode, each mode
 * has its own request code (1000, 2000, 3000) so the caller can tell the results apart, and the
 * transition animation is turned off. Token status lookups go to GooglePayApi and the result is
 * passed on to the caller's listener unchanged.
 */
package it.reply.pay.prsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import it.reply.pay.prsdk.dto.DtoAppResponse;
import it.reply.pay.prsdk.dto.DtoStatus;
import it.reply.pay.prsdk.dto.DtoUserInfo;
import it.reply.pay.prsdk.dto.google.request.CardInfoRequestGPay;
import it.reply.pay.prsdk.dto.google.request.RemoveCardRequestGPay;
import it.reply.pay.prsdk.googlepay.GooglePayApi;
import it.reply.pay.prsdk.googlepay.GooglePayHelperActivity;
import it.reply.pay.prsdk.googlepay.model.GooglePayCard;
import it.reply.pay.prsdk.listener.PaymentWalletListener;
import it.reply.pay.prsdk.listener.google.CardInfoResultListenerGPay;
import it.reply.pay.prsdk.listener.google.StatusListenerGPay;

import java.util.List;

public class GooglePaySdk implements GooglePaySdkInterface {

    /**
     * Stays null until the first getInstance call.
     */
    private static GooglePaySdk instance;

    /**
     * Creates the instance on the first call and returns that same one on later calls.
     */
    public static GooglePaySdk getInstance() {
        if (instance == null) {
            instance = new GooglePaySdk();
        }
        return instance;
    }

    /**
     * The listener gets exactly one onComplete call per check, whether the callback reports
     * success, failure, or an exception is thrown.
     */
    @Override
    public void isGPayAvailable(Context context, final StatusListenerGPay listener) {
        try {
            // Both callbacks build identical responses, so success and failure differ only in the
            // status code the caller sees.
            GooglePayApi.getInstance(context).isGPayAvailable(new PaymentWalletListener() {
                @Override
                public void onSuccess(int statusCode) {
                    DtoAppResponse<Void> dtoAppResponse = new DtoAppResponse<>();
                    DtoStatus status = new DtoStatus();
                    status.setCode(statusCode);
                    // For example, code 1000 gives the detail "GooglePay status =
                    // DTO_STATUS_CODE_OK".
                    status.setDetail(getDetailFromStatusCode(statusCode));
                    dtoAppResponse.setDtoStatus(status);
                    listener.onComplete(dtoAppResponse);
                }

                @Override
                public void onFailure(int statusCode) {
                    DtoAppResponse<Void> dtoAppResponse = new DtoAppResponse<>();
                    DtoStatus status = new DtoStatus();
                    status.setCode(statusCode);
                    status.setDetail(getDetailFromStatusCode(statusCode));
                    dtoAppResponse.setDtoStatus(status);
                    listener.onComplete(dtoAppResponse);
                }
            });
        } catch (Exception e) {
            // Any exception from getting the API or starting the check ends up here; unlike the
            // callback paths, no detail text is set.
            DtoAppResponse<Void> dtoAppResponse = new DtoAppResponse<>();
            DtoStatus status = new DtoStatus();
            // GPAY_TAP_AND_PAY_UNAVAILABLE
            status.setCode(-515);
            dtoAppResponse.setDtoStatus(status);
            listener.onComplete(dtoAppResponse);
        }
    }

    /**
     * The result comes back to the caller activity's onActivityResult with request code 1000,
     * which tells it apart from add (2000) and remove (3000).
     */
    @Override
    public void generateRequestForAddCard(Activity context, DtoUserInfo userInfo, String cmcId) {
        Intent myIntent = new Intent(context, GooglePayHelperActivity.class);
        myIntent.putExtra(GooglePayHelperActivity.APP_REQUEST, GooglePayHelperActivity.ENROLL_GOOGLE_PAY);
        myIntent.putExtra(GooglePayHelperActivity.CMC_CARD_ID_EXTRA, cmcId);
        myIntent.putExtra(GooglePayHelperActivity.USER_INFO_EXTRA, userInfo);
        context.startActivityForResult(myIntent, 1000);
        // Passing 0 for both animations makes the helper activity appear and leave with no visible
        // transition.
        context.overridePendingTransition(0, 0);
    }

    /**
     * Launches the helper in ADD_CARD mode with the card model and opaque data; results return
     * under request code 2000.
     */
    @Override
    public void manageResponseForAddCard(Activity context, GooglePayCard card, String opaqueCardInfo) {
        Intent myIntent = new Intent(context, GooglePayHelperActivity.class);
        myIntent.putExtra(GooglePayHelperActivity.APP_REQUEST, GooglePayHelperActivity.ADD_CARD);
        myIntent.putExtra(GooglePayHelperActivity.REQUEST_ADD_CARD, card);
        // The backend's card data (JSON) for the helper to push to Google Pay.
        myIntent.putExtra(GooglePayHelperActivity.OPAQUE_CARD_INFO, opaqueCardInfo);
        context.startActivityForResult(myIntent, 2000);
        context.overridePendingTransition(0, 0);
    }

    /**
     * Launches the helper in REMOVE_CARD mode with the removal request; results return under
     * request code 3000.
     */
    @Override
    public void removeCard(Activity context, RemoveCardRequestGPay request) {
        Intent myIntent = new Intent(context, GooglePayHelperActivity.class);
        myIntent.putExtra(GooglePayHelperActivity.APP_REQUEST, GooglePayHelperActivity.REMOVE_CARD);
        myIntent.putExtra(GooglePayHelperActivity.REQUEST_REMOVE_CARD, request);
        context.startActivityForResult(myIntent, 3000);
        context.overridePendingTransition(0, 0);
    }

    @Override
    public void getCardInfo(final Context context, CardInfoRequestGPay cardRequestInfo, @NonNull final CardInfoResultListenerGPay listener) {
        GooglePayApi.getInstance(context).getTokenStatus(cardRequestInfo, new GoogleCardInfoListListener() {

            @Override
            public void onComplete(DtoAppResponse<List<CardInfoRequestGPay>> dtoAppResponse) {
                listener.onComplete(dtoAppResponse);
            }
        });
    }

    /**
     * Uses the indexed getTokenStatus overload; the list-shaped response is passed to the caller
     * unchanged.
     */
    @Override
    public void getCardListInfo(final Context context, List<CardInfoRequestGPay> cardRequestInfo, @NonNull final CardInfoResultListenerGPay listener) {
        // start the token status lookup from the first card of the list
        GooglePayApi.getInstance(context).getTokenStatus(cardRequestInfo, 0, new GoogleCardInfoListListener() {

            @Override
            public void onComplete(DtoAppResponse<List<CardInfoRequestGPay>> dtoAppResponse) {
                listener.onComplete(dtoAppResponse);
            }
        });
    }

    /**
     * Callback through which GooglePayApi delivers token status results, as a list of card
     * records.
     */
    public interface GoogleCardInfoListListener {
        void onComplete(DtoAppResponse<List<CardInfoRequestGPay>> response);
    }

    /**
     * Single-card counterpart, carrying one CardInfoRequestGPay instead of a list.
     */
    public interface GoogleCardInfoListener {
        void onComplete(DtoAppResponse<CardInfoRequestGPay> response);
    }

    /**
     * Maps 1000 and the codes -510 through -516 to named details; any other code is appended as a
     * number.
     */
    private String getDetailFromStatusCode(int statusCode) {
        if (statusCode == 1000) {
            return "GooglePay status = DTO_STATUS_CODE_OK";
        } else {
            switch (statusCode){
                case -515:
                    return "GooglePay status = GPAY_TAP_AND_PAY_UNAVAILABLE";
                case -510:
                    return "GooglePay status = GPAY_RESULT_CANCELED";
                case -511:
                    return "GooglePay status = GPAY_TAP_AND_PAY_NO_ACTIVE_WALLET";
                case -512:
                    return "GooglePay status = GPAY_TAP_AND_PAY_TOKEN_NOT_FOUND";
                case -513:
                    return "GooglePay status = GPAY_TAP_AND_PAY_INVALID_TOKEN_STATE";
                case -514:
                    return "GooglePay status = GPAY_TAP_AND_PAY_ATTESTATION_ERROR";
                case -516:
                    return "GooglePay status = GPAY_NOT_SUPPORTED_ON_DEVICE";
                // For example, -1 gives "GooglePay status = -1".
                default:
                    return "GooglePay status = " + statusCode;
            }
        }
    }
}
