/*
 * Declares the Samsung Pay operations the SDK exposes. The nested Factory lets callers reach the
 * implementation through this interface type without naming SamsungPaySdk.
 */
package it.reply.pay.prsdk;

import android.content.Context;
import android.support.annotation.NonNull;

import it.reply.pay.prsdk.dto.DtoUserInfo;
import it.reply.pay.prsdk.listener.samsung.AddCardResponseListenerSPay;
import it.reply.pay.prsdk.listener.samsung.CardInfoListenerSPay;
import it.reply.pay.prsdk.listener.samsung.NetworkListener;
import it.reply.pay.prsdk.listener.samsung.StatusListenerSPay;
import it.reply.pay.prsdk.samsungpay.model.SamsungPayCard;

public interface SamsungPaySdkInterface {

    void initSPaySdk(String SPayServiceId, String SPayIssuerName);

    /**
     * Marked non-null because the outcome is delivered only through this listener and is not
     * returned.
     */
    void isSPayAvailable(Context mContext, boolean forceEvaluateStatusAgain, @NonNull StatusListenerSPay statusListener);

    void autoManageSPayNotReady(Context mContext, int errorCode);

    void addCard(Context mContext, SamsungPayCard samsungPayCard, DtoUserInfo userInfo, NetworkListener networkListener, AddCardResponseListenerSPay addCardResponseListenerSPay);

    void getAllCardInfo(Context mContext, String issuerName, CardInfoListenerSPay cardInfoListener);

    class Factory {
        /**
         * Returns the shared SamsungPaySdk singleton, so every call yields the same object and the
         * same static configuration.
         */
        public static SamsungPaySdkInterface getInstance() {
            return SamsungPaySdk.getInstance();
        }
    }

}
