/*
 * Stand-in for the Samsung Pay partner SDK: the Samsung Pay wallet app on the device. There is no
 * such app here, so the wallet lives in this process: its state (not installed, needs an update,
 * set-up not done, ready), the ids it reports and the cards it holds. A run sets the state with
 * setWalletState; the device starts without the app. Updating and activating move the wallet on by
 * one step, as the user would in the app.
 */
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.sdk.samsungpay.v2.card.Card;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SamsungPay extends SpaySdk {

    public enum WalletState {
        NOT_INSTALLED, NEEDS_UPDATE, SETUP_NOT_DONE, READY
    }

    private static WalletState walletState = WalletState.NOT_INSTALLED;
    private static final String deviceId = UUID.randomUUID().toString();
    private static String walletUserId = UUID.randomUUID().toString();
    /** The cards in the wallet, in the order they were added. */
    public static final List<Card> cards = new ArrayList<>();

    private final Context context;
    private final PartnerInfo partnerInfo;

    public SamsungPay(Context context, PartnerInfo partnerInfo) {
        this.context = context;
        this.partnerInfo = partnerInfo;
    }

    public static synchronized void setWalletState(WalletState state) {
        walletState = state;
    }

    public static synchronized WalletState getWalletState() {
        return walletState;
    }

    /** The wallet's answer when it cannot serve a call, or null when it is ready. */
    public static synchronized Bundle notReadyReason() {
        Bundle data = new Bundle();
        switch (walletState) {
            case NOT_INSTALLED:
                data.putInt(EXTRA_ERROR_REASON, ERROR_SPAY_PKG_NOT_FOUND);
                return data;
            case NEEDS_UPDATE:
                data.putInt(EXTRA_ERROR_REASON, ERROR_SPAY_APP_NEED_TO_UPDATE);
                return data;
            case SETUP_NOT_DONE:
                data.putInt(EXTRA_ERROR_REASON, ERROR_SPAY_SETUP_NOT_COMPLETED);
                return data;
            default:
                return null;
        }
    }

    public void getSamsungPayStatus(StatusListener listener) {
        Bundle reason = notReadyReason();
        if (reason == null) {
            listener.onSuccess(SPAY_READY, new Bundle());
        } else if (getWalletState() == WalletState.NOT_INSTALLED) {
            listener.onSuccess(SPAY_NOT_SUPPORTED, reason);
        } else {
            listener.onSuccess(SPAY_NOT_READY, reason);
        }
    }

    public void goToUpdatePage() {
        synchronized (SamsungPay.class) {
            if (walletState == WalletState.NEEDS_UPDATE) {
                walletState = WalletState.SETUP_NOT_DONE;
            }
        }
    }

    public void activateSamsungPay() {
        synchronized (SamsungPay.class) {
            if (walletState == WalletState.SETUP_NOT_DONE) {
                walletState = WalletState.READY;
            }
        }
    }

    public void getWalletInfo(List<String> keys, StatusListener listener) {
        Bundle reason = notReadyReason();
        if (reason != null) {
            listener.onFail(-1, reason);
            return;
        }
        Bundle data = new Bundle();
        for (String key : keys) {
            if ("deviceId".equals(key)) {
                data.putString(key, deviceId);
            } else if ("walletUserId".equals(key)) {
                data.putString(key, walletUserId);
            } else if ("walletDMId".equals(key)) {
                data.putString(key, "DM-" + deviceId);
            }
        }
        listener.onSuccess(SPAY_READY, data);
    }
}
