/*
 * Acts as a process-wide singleton facade for Samsung Pay. It keeps a service id and issuer name
 * in public static fields, which start as empty strings and are set by initSPaySdk. Availability
 * checks, not-ready handling, card adding and card listing are forwarded to a SamsungPayWrapper
 * fetched from the Context given on each call. Availability results from both the success and
 * failure callbacks become a DtoAppResponse with a DtoStatus holding the raw code and a readable
 * detail. Both paths are delivered through the same listener method.
 */
package it.reply.pay.prsdk;

import android.content.Context;
import android.support.annotation.NonNull;

import it.reply.pay.prsdk.dto.DtoAppResponse;
import it.reply.pay.prsdk.dto.DtoStatus;
import it.reply.pay.prsdk.dto.DtoUserInfo;
import it.reply.pay.prsdk.listener.PaymentWalletListener;
import it.reply.pay.prsdk.listener.samsung.AddCardResponseListenerSPay;
import it.reply.pay.prsdk.listener.samsung.CardInfoListenerSPay;
import it.reply.pay.prsdk.listener.samsung.NetworkListener;
import it.reply.pay.prsdk.listener.samsung.StatusListenerSPay;
import it.reply.pay.prsdk.samsungpay.SamsungPayWrapper;
import it.reply.pay.prsdk.samsungpay.model.SamsungPayCard;

public class SamsungPaySdk implements SamsungPaySdkInterface {

    /**
     * Static, so one value is shared by every user of the class and is replaced on each
     * initSPaySdk call.
     */
    public static String SPayServiceId = "";

    public static String SPayIssuerName = "";

    /**
     * Created on the first getInstance call and then returned on every later call.
     */
    private static SamsungPaySdk instance;

    public static SamsungPaySdk getInstance() {

        if (instance == null) {
            instance = new SamsungPaySdk();
        }

        return instance;
    }

    @Override
    public void initSPaySdk(String SPayServiceId, String SPayIssuerName) {
        // The parameters shadow the static fields, so the class-qualified names are needed to
        // write the fields rather than reassign the parameters.
        SamsungPaySdk.SPayServiceId = SPayServiceId;
        SamsungPaySdk.SPayIssuerName = SPayIssuerName;
    }

    @Override
    public void isSPayAvailable(Context mContext, boolean forceEvaluateStatusAgain, @NonNull final StatusListenerSPay listener) {

        // The wrapper is looked up from the context on each call and is not stored here, so the
        // context passed in decides which wrapper handles the check.
        SamsungPayWrapper.getInstance(mContext).isSPayAvailable(forceEvaluateStatusAgain, new PaymentWalletListener() {
            @Override
            public void onSuccess(int code) {
                DtoAppResponse<Void> dtoResponse = new DtoAppResponse<>();
                DtoStatus dtoStatus = new DtoStatus();
                dtoStatus.setCode(code);
                dtoStatus.setDetail(getDetailFromStatusCodeForIsSPayAvailable(code));
                dtoResponse.setDtoStatus(dtoStatus);
                listener.onComplete(dtoResponse);
            }

            @Override
            public void onFailure(int code) {
                DtoAppResponse<Void> dtoResponse = new DtoAppResponse<>();
                DtoStatus dtoStatus = new DtoStatus();
                dtoStatus.setCode(code);
                dtoStatus.setDetail(getDetailFromStatusCodeForIsSPayAvailable(code));
                dtoResponse.setDtoStatus(dtoStatus);
                listener.onComplete(dtoResponse);
            }
        });
    }

    @Override
    public void autoManageSPayNotReady(Context mContext, int errorCode) {
        // Passes the code to the wrapper unchanged; no mapping or range check happens in this
        // class.
        SamsungPayWrapper.getInstance(mContext).manageSamsungPayNotReadyStatus(errorCode);
    }

    @Override
    public void addCard(Context mContext, SamsungPayCard samsungPayCard, DtoUserInfo userInfo, NetworkListener networkListener, AddCardResponseListenerSPay addCardResponseListenerSPay) {
        SamsungPayWrapper.getInstance(mContext).addCard(samsungPayCard, userInfo, networkListener, addCardResponseListenerSPay);
    }

    @Override
    public void getAllCardInfo(Context mContext, String issuerName, CardInfoListenerSPay cardInfoListener) {
        SamsungPayWrapper.getInstance(mContext).getWalletTokenizedCard(issuerName, cardInfoListener);
    }

    /**
     * Turns a status code into a log-style text. For example, -611 gives "SamsungPay status =
     * SPAY_SETUP_NOT_COMPLETED". Any unlisted code, such as 42, falls to the default and gives
     * "SamsungPay status = 42", so the result is never null.
     */
    private String getDetailFromStatusCodeForIsSPayAvailable(int statusCode) {

        String result;

        switch (statusCode) {

            case 1000:
                result = "SamsungPay status = DTO_STATUS_CODE_OK";
                break;

            case -614:
                result = "SamsungPay status = SPAY_NOT_SUPPORTED_ON_DEVICE";
                break;

            case -610:
                result = "SamsungPay status = SPAY_APP_NEED_TO_UPDATE";
                break;

            case -611:
                result = "SamsungPay status = SPAY_SETUP_NOT_COMPLETED";
                break;

            case -612:
                result = "SamsungPay status = SPAY_ERROR_PARTNER_SDK_API_LEVEL";
                break;

            case -613:
                result = "SamsungPay status = SPAY_ERROR_PARTNER_SERVICE_TYPE";
                break;

            case -615:
                result = "SamsungPay status = SPAY_GENERIC_ERROR";
                break;

            default:
                result = "SamsungPay status = " + statusCode;
                break;

        }

        return result;

    }

}
