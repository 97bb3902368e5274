/*
 * Stand-in for the Samsung Pay partner SDK: what a card is added with (type, network, and the
 * issuer's provisioning payload under PROVISION_PAYLOAD).
 */
package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

public class AddCardInfo {
    public static final String PROVISION_PAYLOAD = "provisionPayload";

    final String cardType;
    final String tokenizationProvider;
    final Bundle cardDetail;

    public AddCardInfo(String cardType, String tokenizationProvider, Bundle cardDetail) {
        this.cardType = cardType;
        this.tokenizationProvider = tokenizationProvider;
        this.cardDetail = cardDetail;
    }
}
