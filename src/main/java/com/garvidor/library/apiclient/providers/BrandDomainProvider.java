/*
 * Builds BrandDomain values pairing the fixed XMPP host with a virtual host and the
 * build-configured server port, taking the vhost either as given or derived from a registration
 * response through VhostFactory.
 */
package com.garvidor.library.apiclient.providers;

import android.support.annotation.NonNull;

import com.garvidor.library.BuildConfig;
import com.garvidor.library.apiclient.models.registration.RegistrationResponse;
import com.garvidor.library.apiclient.models.user.BrandDomain;

public class BrandDomainProvider {
    public static BrandDomain create(@NonNull String vhost){
        return new BrandDomain("xmpp.messaging.example", vhost, BuildConfig.SERVER_PORT);
    }

    public static BrandDomain create(@NonNull RegistrationResponse registrationResponse){
        return new BrandDomain("xmpp.messaging.example", VhostFactory.create(registrationResponse), BuildConfig.SERVER_PORT);
    }
}
