/*
 * Account model holding the login identifier and password plus the server id, OAuth2 settings and
 * push token, and answering whether an access token is present and whether it is still unexpired.
 */
package com.garvidor.library.apiclient.models.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import lombok.Data;

@Data
public class User {
    public static final String KEY = "USER";

    @NonNull
    String identifier;
    @NonNull
    String password;
    int id;
    OAuth2Settings oAuth2Settings;
    String pushToken;

    public User(@NonNull String identifier, @NonNull String password) {
        this.identifier = identifier;
        this.password = password;
    }

    @Nullable
    public String getAccessToken() {
        // Returns null when the settings, the token object or its token string is missing or
        // empty, so callers never receive an empty token.
        if (oAuth2Settings != null && oAuth2Settings.getAccessToken() != null && !TextUtils.isEmpty(oAuth2Settings.getAccessToken().getToken())) {
            return oAuth2Settings.getAccessToken().getToken();
        }
        return null;
    }

    public boolean isAccessTokenValid() {
        if (oAuth2Settings != null && oAuth2Settings.getAccessToken() != null) {
            // getExpireAt is compared with System.currentTimeMillis, so it is read as epoch
            // milliseconds; this check ignores whether the token string is empty, unlike
            // getAccessToken.
            return oAuth2Settings.getAccessToken().getExpireAt() > System.currentTimeMillis();
        }
        return false;
    }
}
