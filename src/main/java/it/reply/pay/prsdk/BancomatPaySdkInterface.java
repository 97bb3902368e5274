/*
 * Declares a string-in, string-out contract in which each operation is a pair: a create method
 * builds a request String from the user info JSON (and, for most operations, a request JSON), and
 * the matching parse method turns the raw response String into a result String. Callers get an
 * implementation through the nested Factory rather than naming the concrete class.
 */
package it.reply.pay.prsdk;

import android.app.Activity;

public interface BancomatPaySdkInterface {

    /**
     * Nested classes in an interface are implicitly public and static, so this is reachable as
     * BancomatPaySdkInterface.Factory.getInstance().
     */
    class Factory {
        public static BancomatPaySdkInterface getInstance() {
            // Hands back whatever BancomatPaySdk.getInstance() returns; this factory keeps no
            // instance of its own.
            return BancomatPaySdk.getInstance();
        }

    }

    /**
     * Most builders take the user info JSON together with the operation's request JSON.
     */
    String createGetBlackList(String userInfoJson, String requestJson);

    /**
     * Counterpart of createGetBlackList: takes the raw response of that call and returns its
     * parsed form as a String.
     */
    String parseResponseGetBlackList(String response);

    /**
     * Unlike the other builders, this one needs an Activity along with the user info JSON.
     */
    String createRequestGetContacts(Activity activity, String userInfoJson);

    /**
     * Parses the response of the contacts call built by createRequestGetContacts.
     */
    String parseResponseGetContacts(String response);

    String createRequestGetTransactions(String userInfoJson, String requestJson);

    String parseResponseGetTransactions(String response);

    /**
     * The request-payment operations (customize, get, send, discard) each pair a builder with a
     * parser of the same suffix.
     */
    String createRequestCustomizeRequestPayment(String userInfoJson, String requestJson);

    String parseResponseCustomizeRequestPayment(String response);

    String createRequestGetRequestPayment(String userInfoJson, String requestJson);

    String parseResponseGetRequestPayment(String response);

    String createRequestSendRequestPayment(String userInfoJson, String requestJson);

    String parseResponseSendRequestPayment(String response);

    String createRequestDiscardRequestPayment(String userInfoJson, String requestJson);

    String parseResponseDiscardRequestPayment(String response);

    /**
     * The instrument lists, the daily balances and the charity list take no request JSON, only the
     * user info JSON.
     */
    String createRequestGetP2PInstruments(String userInfoJson);

    /**
     * Each parser takes only the response String, with no user info, whatever its builder needed.
     */
    String parseResponseGetP2PInstruments(String response);

    String createRequestGetP2BInstruments(String userInfoJson);

    String parseResponseGetP2BInstruments(String response);

    /**
     * Sets defaults through a request JSON, unlike the two instrument-list builders above it.
     */
    String createRequestSetDefaultInstruments(String userInfoJson, String requestJson);

    String parseResponseSetDefaultInstruments(String response);

    String createRequestSwitchP2P(String userInfoJson, String requestJson);

    String parseResponseSwitchP2P(String response);

    String createRequestUpdateMsisdnAndEmail(String userInfoJson, String requestJson);

    String parseResponseUpdateMsisdnAndEmail(String response);

    String createRequestRetrieveQrCodePayment(String userInfoJson, String requestJson);

    String parseResponseRetrieveQrCodePayment(String response);

    String createRequestRetrieveOnlinePayment(String userInfoJson, String requestJson);

    String parseResponseRetrieveOnlinePayment(String response);

    String createRequestVerifyPayment(String userInfoJson, String requestJson);

    String parseResponseVerifyPayment(String response);

    String createRequestConfirmPayment(String userInfoJson, String requestJson);

    String parseResponseConfirmPayment(String response);

    String createRequestDiscardPayment(String userInfoJson, String requestJson);

    String parseResponseDiscardPayment(String response);

    String createRequestVerifyPaymentStatus(String userInfoJson, String requestJson);

    String parseResponseVerifyPaymentStatus(String response);

    String createRequestDiscardOnlinePayment(String userInfoJson, String requestJson);

    String parseResponseDiscardOnlinePayment(String response);

    /**
     * The P2B verify and confirm operations are separate pairs from the plain verify and confirm
     * operations above.
     */
    String createRequestVerifyPaymentP2B(String userInfoJson, String requestJson);

    String parseResponseVerifyPaymentP2B(String response);

    String createRequestConfirmPaymentP2B(String userInfoJson, String requestJson);

    String parseResponseConfirmPaymentP2B(String response);

    /**
     * Takes only the user info JSON, like the P2P daily balance builder below it.
     */
    String createRequestDailyBalanceP2B(String userInfoJson);

    String parseResponseDailyBalanceP2B(String response);

    String createRequestDailyBalance(String userInfoJson);

    String parseResponseDailyBalance(String response);

    String createRequestGetCharities(String userInfoJson);

    String parseResponseGetCharities(String response);

    /**
     * Merchant info and geolocated merchant lookups both need a request JSON.
     */
    String createRequestRetrieveMerchantInfo(String userInfoJson, String requestJson);

    String parseResponseRetrieveMerchantInfo(String response);

    String createRequestRetrieveGeolocMerchant(String userInfoJson, String requestJson);

    String parseResponseRetrieveGeolocMerchant(String response);

    String createRequestModifyLimits(String userInfoJson, String requestJson);

    String parseResponseModifyLimits(String response);

    /**
     * The P2B limits change is a separate pair from createRequestModifyLimits.
     */
    String createRequestModifyLimitsP2B(String userInfoJson, String requestJson);

    String parseResponseModifyLimitsP2B(String response);

}
