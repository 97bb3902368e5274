/*
 * start() builds a registration request from the credentials, device data and library version, and
 * posts it with the manifest app key. It then uses the returned OAuth client id and secret to
 * fetch an access token, stores the brand domain and then the user, and emits the stored user. The
 * registering flag is true while that chain is subscribed. updatePushToken calls the API only when
 * the token differs from the one the user already holds.
 */
package com.garvidor.library.registration;

import android.os.Build;

import com.garvidor.library.BuildConfig;
import com.garvidor.library.apiclient.IApiClient;
import com.garvidor.library.apiclient.models.registration.RegistrationRequest;
import com.garvidor.library.apiclient.models.user.OAuth2Settings;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.apiclient.providers.BrandDomainProvider;
import com.garvidor.library.managers.BrandDomainManager;
import com.garvidor.library.managers.UserManager;
import com.garvidor.library.manifest.ManifestManager;
import com.garvidor.library.util.DeviceProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Single;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Registers the user's device with the messaging API, gets an OAuth2 access token and stores the
 * user and the XMPP domain the registration names; keeps the push token up to date.
 */
@Singleton
public class Registration {
    /**
     * The platform value sent in every registration request.
     */
    static final String CLIENT_PLATFORM = "ANDROID";

    private final IApiClient apiClient;
    private final UserManager userManager;
    private final BrandDomainManager brandDomainManager;
    private final ManifestManager manifestManager;
    /**
     * Atomic so that isRegistering can be read from any thread. It is set when start() is
     * subscribed and cleared in doFinally, whether the chain succeeds, fails or is disposed.
     */
    private final AtomicBoolean registering = new AtomicBoolean(false);

    @Inject
    public Registration(IApiClient apiClient, UserManager userManager, BrandDomainManager brandDomainManager, ManifestManager manifestManager) {
        this.apiClient = apiClient;
        this.userManager = userManager;
        this.brandDomainManager = brandDomainManager;
        this.manifestManager = manifestManager;
    }

    public boolean isRegistering() {
        return registering.get();
    }

    public Single<User> start(String identifier, String password) {
        // defer makes the flag change, the request building and getAppKey run at each subscription
        // rather than when start() is called. A missing app key then arrives as the Single's error
        // instead of being thrown to the caller.
        return Single.defer(() -> {
            registering.set(true);
            RegistrationRequest request = new RegistrationRequest(identifier, password,
                    new DeviceProvider(String.valueOf(Build.VERSION.SDK_INT), Build.PRODUCT, Build.MODEL, Build.DEVICE, BuildConfig.VERSION_NAME).get(Build.MANUFACTURER),
                    BuildConfig.VERSION_NAME, CLIENT_PLATFORM);
            // The token request must follow registration, because it needs the client id and
            // secret from the register response.
            return apiClient.register(manifestManager.getAppKey(), request)
                    .flatMap(response -> apiClient.getAccessToken(response.getOauthClient().getClientId(), response.getOauthClient().getClientSecret())
                            .flatMap(accessToken -> {
                                OAuth2Settings settings = new OAuth2Settings(response);
                                settings.setAccessToken(accessToken);
                                User user = new User(identifier, password);
                                // A registration response without an id stores the user with id 0.
                                user.setId(response.getId() == null ? 0 : response.getId());
                                user.setOAuth2Settings(settings);
                                // The domain is stored before the user; if storing the domain
                                // fails, the user is not stored and the Single errors.
                                return brandDomainManager.set(BrandDomainProvider.create(response))
                                        .flatMap(domain -> userManager.setUser(user));
                            }));
        })
                .doOnSuccess(user -> Timber.d("Registration done for %s", user.getIdentifier()))
                .doFinally(() -> registering.set(false));
    }

    /**
     * Sends a push token the API does not have yet and stores it with the user.
     */
    public Single<User> updatePushToken(User user, String pushToken) {
        // pushToken must not be null, since equals is called on it. An unchanged token returns the
        // same user without a network call.
        if (pushToken.equals(user.getPushToken())) {
            return Single.just(user);
        }
        // The API call uses the user's stored access token and id. defer keeps setPushToken and
        // the save until after the Completable completes, so a failed call leaves the user
        // unchanged.
        return apiClient.updatePushToken(user.getAccessToken(), user.getId(), pushToken)
                .andThen(Single.defer(() -> {
                    user.setPushToken(pushToken);
                    return userManager.setUser(user);
                }));
    }
}
