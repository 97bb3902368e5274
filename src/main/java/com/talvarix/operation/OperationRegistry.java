/*
 * Maps each Operation to the action class that handles it and builds a new handler for each
 * request by reflection. registerServices fills the registry map inherited from ServiceRegistry.
 * createOperation looks up the class and calls its no-argument constructor.
 */
package com.talvarix.operation;

import com.talvarix.core.Operation;
import com.talvarix.core.RequestHandler;
import com.talvarix.core.ServiceRegistry;

public class OperationRegistry extends ServiceRegistry {

    public RequestHandler createOperation(Operation operation) {
        try {
            // When the reflective construction fails with InstantiationException or
            // IllegalAccessException, the caller receives null instead of an exception.
            return (RequestHandler) registry.get(operation).newInstance();
        } catch (InstantiationException | IllegalAccessException exc) {
            return null;
        }
    }

    @Override
    protected void registerServices() {

        // Some operations map to a class with another name, such as AUTHENTICATION to
        // PinLoginAction, while LOGIN uses Login. Dispatch follows only these entries.
        registry.put(Operation.ACTIVATION, ActivateAction.class);
        registry.put(Operation.AUTHENTICATION, PinLoginAction.class);
        registry.put(Operation.CHANGE_MOBILE_PIN, ChangeMobilePin.class);
        registry.put(Operation.CHANGE_PIN, FirstAccessOperation.class);
        registry.put(Operation.CHECK_SMS_TOKEN, CheckSmsToken.class);
        registry.put(Operation.DEACTIVATION, DeactivateAction.class);
        registry.put(Operation.ENABLE_FINGERPRINT, EnableFingerprintAction.class);
        registry.put(Operation.LOGIN, Login.class);
        registry.put(Operation.LOGIN_FINGERPRINT, LoginFingerprint.class);
        registry.put(Operation.NOTIFICATION, NotificationAction.class);
        registry.put(Operation.REQUEST_PIN_CARD, MTokenAction.class);
        registry.put(Operation.REQUEST_PIN_CARD_FP, FingerprintAuthAction.class);
        registry.put(Operation.REQUEST_TEMP_PIN, SignatureOperation.class);
        registry.put(Operation.VALIDATION, ContactSignatureOperation.class);

        registry.put(Operation.BIOMETRICS_INITIALIZER, BiometricsInitializerAction.class);
        registry.put(Operation.AUTH_BIOMETRICS, AuthBiometricsAction.class);
        registry.put(Operation.PSD2_AUTHENTICATION, AuthenticationOperation.class);
        registry.put(Operation.SILENT_LOGIN, ActivationCheckOperation.class);


    }
}
