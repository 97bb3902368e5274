/*
 * Derives the messaging virtual host name from a registration response's app id and customer id.
 */
package com.garvidor.library.apiclient.providers;

import android.support.annotation.NonNull;

import com.garvidor.library.apiclient.models.registration.FkApp;
import com.garvidor.library.apiclient.models.registration.RegistrationResponse;

public class VhostFactory {
    private static final String VHOST_SEPARATOR = "-";
    private static final String VHOST_PREFIX = "push";

    public static String create(@NonNull RegistrationResponse registrationResponse){
        FkApp fkApp = registrationResponse.getFkApp();
        Integer customerId = fkApp.getFkCustomer().getIdCustomer();

        // App id 12 and customer id 7 give "push12-7.xmpp.messaging.example"; a null customer id
        // is appended as the text "null".
        return new StringBuilder()
                .append(VHOST_PREFIX)
                .append(fkApp.getIdApp())
                .append(VHOST_SEPARATOR)
                .append(customerId)
                .append(".")
                .append("xmpp.messaging.example")
                .toString();
    }
}
