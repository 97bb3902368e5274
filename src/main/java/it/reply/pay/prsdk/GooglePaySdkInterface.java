/*
 * Defines the Google Pay operations available to callers: an availability check, three card
 * operations that take an Activity because they launch a screen, and token status lookups for one
 * card or a list that report back through a listener.
 */
package it.reply.pay.prsdk;

import android.app.Activity;
import android.content.Context;

import it.reply.pay.prsdk.dto.DtoUserInfo;
import it.reply.pay.prsdk.dto.google.request.CardInfoRequestGPay;
import it.reply.pay.prsdk.dto.google.request.RemoveCardRequestGPay;
import it.reply.pay.prsdk.googlepay.model.GooglePayCard;
import it.reply.pay.prsdk.listener.google.CardInfoResultListenerGPay;
import it.reply.pay.prsdk.listener.google.StatusListenerGPay;

import java.util.List;

public interface GooglePaySdkInterface {

    void isGPayAvailable(Context context, StatusListenerGPay listener);

    /**
     * The Activity is needed here and in the next two methods because the operation is started as
     * a screen for a result.
     */
    void generateRequestForAddCard(Activity context, DtoUserInfo userInfo, String cmcId);

    void manageResponseForAddCard(Activity context, GooglePayCard card, String opaqueCardInfo);

    void removeCard(Activity context, RemoveCardRequestGPay request);

    void getCardInfo(final Context context, CardInfoRequestGPay cardRequestInfo, final CardInfoResultListenerGPay listener);

    void getCardListInfo(final Context context, List<CardInfoRequestGPay> cardRequestInfo, final CardInfoResultListenerGPay listener);

    /**
     * Returns GooglePaySdk's shared instance, so callers depend only on this interface.
     */
    class Factory {
        public static GooglePaySdkInterface getInstance() {
            return GooglePaySdk.getInstance();
        }
    }
}
