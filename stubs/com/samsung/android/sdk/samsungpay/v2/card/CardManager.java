/*
 * Stand-in for the Samsung Pay partner SDK: the card manager of the in-process wallet (see
 * SamsungPay). addCard reads the issuer's provisioning payload, as the provisioning backend
 * stand-in writes it (Base64 of a JSON object with cmcCardId, last4 ), makes
 * a phone token for it and puts it into the wallet; getAllCards answers the wallet's cards. A
 * payload it cannot read is refused with reason -618 (invalid card, as the project's label table
 * names it).
 */
package com.samsung.android.sdk.samsungpay.v2.card;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class CardManager {
    private static final int ERROR_INVALID_CARD = -618;

    private final PartnerInfo partnerInfo;

    public CardManager(Context context, PartnerInfo partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    public void getAllCards(Bundle filter, GetCardListener listener) {
        Bundle reason = SamsungPay.notReadyReason();
        if (reason != null) {
            listener.onFail(-1, reason);
            return;
        }
        synchronized (SamsungPay.class) {
            listener.onSuccess(new ArrayList<>(SamsungPay.cards));
        }
    }

    public void addCard(AddCardInfo addCardInfo, AddCardListener listener) {
        Bundle reason = SamsungPay.notReadyReason();
        if (reason != null) {
            listener.onFail(-1, reason);
            return;
        }
        JSONObject payload;
        try {
            String text = addCardInfo.cardDetail.getString(AddCardInfo.PROVISION_PAYLOAD);
            payload = new JSONObject(new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8));
            payload.getString("cmcCardId");
        } catch (Exception e) {
            Bundle error = new Bundle();
            error.putInt(SpaySdk.EXTRA_ERROR_REASON, ERROR_INVALID_CARD);
            listener.onFail(-1, error);
            return;
        }
        Card card;
        synchronized (SamsungPay.class) {
            Bundle info = new Bundle();
            info.putString("deviceType", "phone");
            info.putString("last4Fpan", payload.optString("last4"));
            info.putString("last4Dpan", String.format("%04d", (SamsungPay.cards.size() * 7919 + 1234) % 10000));
            info.putString("issuerName", partnerInfo.getData().getString("issuerName"));
            info.putString("cardType", addCardInfo.cardType);
            info.putString("tokenizationProvider", addCardInfo.tokenizationProvider);
            card = new Card("token-" + (SamsungPay.cards.size() + 1), "ACTIVE", info);
            SamsungPay.cards.add(card);
        }
        listener.onSuccess(0, card);
    }
}
