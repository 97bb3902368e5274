/*
 * Binds each Operation to the handler class that serves it and creates a fresh handler for each
 * request. registerServices fills the inherited registry with twenty operation-to-class pairs.
 * createHandler looks up the class for an operation and instantiates it through its no-argument
 * constructor, so every registered class needs one that this package can reach.
 */
package com.talvarix.operation.handler;

import com.talvarix.core.Operation;
import com.talvarix.core.RequestHandler;
import com.talvarix.core.ServiceRegistry;

/**
 * Mapping between {@link Operation} and {@link RequestHandler} implementations.
 */
public class HandlerRegistry extends ServiceRegistry {

    /**
     * Creates a new instance of an {@link RequestHandler} implementation.
     *
     * @param operation The service id.
     * @return A new instance of a {@link RequestHandler} implementation or null if the registered class cannot be instantiated.
     */
    public RequestHandler createHandler(final Operation operation) {
        try {
            // A new instance is made on every call, so handlers that keep fields, such as Discover
            // with its stored context, never share that state between requests.
            return (RequestHandler) registry.get(operation).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // Instantiation and access failures both become null, so callers must check the result
            // before using it.
            return null;
        }
    }

    /**
     * The registration part.
     */
    @Override
    protected void registerServices() {
        // createHandler can find only the operations put here; a new handler class must be added
        // to this list before its operation can be served.
        registry.put(Operation.GET_LIB_STATUS, GetLibStatus.class);
        registry.put(Operation.GENERATE_TOKEN, MtokenHandler.class);
        registry.put(Operation.GENERATE_FINGERPRINT_TOKEN, FingerprintTokenHandler.class);
        registry.put(Operation.GET_FINGERPRINT_STATUS, GetFingerprintStatus.class);
        registry.put(Operation.GET_FINGERPRINT_SETTINGS, GetFingerprintSettings.class);
        registry.put(Operation.UPDATE_FINGERPRINT_TOKEN, UpdateFingerprintToken.class);
        registry.put(Operation.SET_USER_INFO, UserInfoValueWriter.class);
        registry.put(Operation.GET_USER_INFO, UserInfoValueReader.class);
        registry.put(Operation.GET_USER_INFOS, UserInfoJsonReader.class);
        registry.put(Operation.ENABLE_FINGERPRINT, EnableFingerprint.class);
        registry.put(Operation.CHECK_ADES_CODE, CheckAdesCode.class);
        registry.put(Operation.BIOMETRICS_INITIALIZER, BiometricsInitializer.class);
        registry.put(Operation.CRYPTO_SERVICE_OFFLINE, CryptoServiceOffline.class);
        registry.put(Operation.CRYPTO_SERVICE_ONLINE, CryptoServiceOnline.class);
        registry.put(Operation.DISCOVER, Discover.class);
        registry.put(Operation.AUTH_BIOMETRICS, AuthBiometrics.class);
        registry.put(Operation.GET_DEVICE_INFO, GetDeviceInfo.class);
        registry.put(Operation.PSD2_DECRYPTION, PsdPushHandler.class);
        registry.put(Operation.GENERATE_TOKEN_PSD2, Psd2TokenHandler.class);
        registry.put(Operation.LOYALTY_GETTER, LoyaltyGetter.class);
    }
}
