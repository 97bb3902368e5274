package it.reply.pay.prsdk;

import android.app.Activity;

/**
 * Operations come in pairs. createRequestX builds the outgoing String for one operation, and
 * parseResponseX turns that operation's response String into a String result. When changing one
 * half of a pair, keep the other in step.
 */
public interface BancomatPaySdkInterface {

    /**
     * Callers get the implementation through this factory instead of naming BancomatPaySdk
     * directly, so swapping the implementation only touches getInstance.
     */
    class Factory {
        public static BancomatPaySdkInterface getInstance() {
            return BancomatPaySdk.getInstance();
        }

    }

    /**
     * Most builders take a message together with its signature, and both are passed in as given.
     */
    String createGetBlackList(String message, String signature);

    String parseResponseGetBlackList(String response);

    /**
     * Unlike the other builders, this one needs an Activity along with the merchant id.
     */
    String createRequestGetContacts(Activity activity, String merchantId);

    String parseResponseGetContacts(String response);

    String createRequestGetTransactions(String message, String signature);

    String parseResponseGetTransactions(String response);

    String createRequestCustomizeRequestPayment(String amount, String description);

    String parseResponseCustomizeRequestPayment(String response);

    String createRequestGetRequestPayment(String message, String signature);

    String parseResponseGetRequestPayment(String response);

    String createRequestSendRequestPayment(String message, String signature);

    String parseResponseSendRequestPayment(String response);

    String createRequestDiscardRequestPayment(String message, String signature);

    String parseResponseDiscardRequestPayment(String response);

    /**
     * The instrument lists, the daily balances and the charity list take no signature, only a
     * message or an instance id.
     */
    String createRequestGetP2PInstruments(String message);

    String parseResponseGetP2PInstruments(String response);

    String createRequestGetP2BInstruments(String message);

    String parseResponseGetP2BInstruments(String response);

    String createRequestSetDefaultInstruments(String message, String signature);

    String parseResponseSetDefaultInstruments(String response);

    String createRequestSwitchP2P(String message, String signature);

    String parseResponseSwitchP2P(String response);

    String createRequestUpdateMsisdnAndEmail(String message, String signature);

    String parseResponseUpdateMsisdnAndEmail(String response);

    String createRequestRetrieveQrCodePayment(String message, String signature);

    String parseResponseRetrieveQrCodePayment(String response);

    String createRequestRetrieveOnlinePayment(String message, String signature);

    String parseResponseRetrieveOnlinePayment(String response);

    String createRequestVerifyPayment(String message, String signature);

    String parseResponseVerifyPayment(String response);

    String createRequestConfirmPayment(String message, String signature);

    String parseResponseConfirmPayment(String response);

    String createRequestDiscardPayment(String message, String signature);

    String parseResponseDiscardPayment(String response);

    String createRequestVerifyPaymentStatus(String message, String signature);

    String parseResponseVerifyPaymentStatus(String response);

    String createRequestDiscardOnlinePayment(String message, String signature);

    String parseResponseDiscardOnlinePayment(String response);

    String createRequestVerifyPaymentP2B(String message, String signature);

    String parseResponseVerifyPaymentP2B(String response);

    String createRequestConfirmPaymentP2B(String message, String signature);

    String parseResponseConfirmPaymentP2B(String response);

    String createRequestDailyBalanceP2B(String message);

    String parseResponseDailyBalanceP2B(String response);

    String createRequestDailyBalance(String message);

    String parseResponseDailyBalance(String response);

    String createRequestGetCharities(String instanceId);

    String parseResponseGetCharities(String response);

    String createRequestRetrieveMerchantInfo(String message, String signature);

    String parseResponseRetrieveMerchantInfo(String response);

    String createRequestRetrieveGeolocMerchant(String message, String signature);

    String parseResponseRetrieveGeolocMerchant(String response);

    String createRequestModifyLimits(String message, String signature);

    String parseResponseModifyLimits(String response);

    String createRequestModifyLimitsP2B(String message, String signature);

    String parseResponseModifyLimitsP2B(String response);

}
