/*
 * Listens to Samsung Pass identification and keeps SamsungFingerprintController's static attempt
 * counter in step with the value stored under ATP. onStarted counts each attempt in advance.
 * onFinished then gives the count back, keeps it or resets it by status code, starts the session,
 * or ends the controller with a decoded message. Reaching three attempts sets the lockout flag,
 * and onReady cancels identification while it is set.
 */
package com.talvarix.fingerprint2;

import com.samsung.android.sdk.pass.SpassFingerprint;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.StorageKey;

class IdentifyCallback implements SpassFingerprint.IdentifyListener {

    final SamsungFingerprintController controller;

    IdentifyCallback(SamsungFingerprintController controller) {
        this.controller = controller;
    }

    @Override
    public void onReady() {
        if (SamsungFingerprintController.lockedOut) {
            controller.cancelIdentify();
        }
    }

    @Override
    public void onStarted() {
        // Counted before the outcome is known. Success resets it, and a poor scan gives it back in
        // onFinished.
        SamsungFingerprintController.failedAttempts += 1;
        controller.prefs.writeSetting(StorageKey.ATP, String.valueOf(SamsungFingerprintController.failedAttempts));
        controller.lockOutIfTooManyAttempts();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onFinished(int eventStatus) {

        if (controller.spassFingerprint != null) {
            try {
                // The return value is discarded, and an IllegalStateException is ignored.
                controller.spassFingerprint.getIdentifiedFingerprintIndex();
            } catch (IllegalStateException ignored) {
            }
        }

        // eventStatus is the status code reported by SpassFingerprint
        switch (eventStatus) {
            case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS: {
                controller.cancelIdentify();
                // The session receives the attempts made before this one. For example, a counter
                // of 2 after onStarted gives start(1).
                controller.session.start(SamsungFingerprintController.failedAttempts - 1);
                SamsungFingerprintController.failedAttempts = 0;
                controller.prefs.writeSetting(StorageKey.ATP, String.valueOf(SamsungFingerprintController.failedAttempts));
                SamsungFingerprintController.lockedOut = false;
                return;
            }
            case 4:
                controller.finishWithResult(SimpleStringDecoder.decode("6401201C28454148382D4060505D20550A"), ResultType.CANCEL);
                return;
            case 8:
                // With the counter at exactly 3 this status starts the session with 3 and resets
                // the count. Any other count ends with a CANCEL result.
                if (SamsungFingerprintController.failedAttempts != 3) {
                    controller.finishWithResult(SimpleStringDecoder.decode("651B280B6753540633295F25511330580B07322A1C270639243A585B5A01404250425B42202606151A"), ResultType.CANCEL);
                    return;
                } else {
                    controller.session.start(SamsungFingerprintController.failedAttempts);
                    SamsungFingerprintController.failedAttempts = 0;
                    controller.prefs.writeSetting(StorageKey.ATP, String.valueOf(SamsungFingerprintController.failedAttempts));
                    SamsungFingerprintController.lockedOut = false;
                    return;
                }
            case 12:
                // a poor scan is not an attempt; a non-matching finger keeps the count onStarted raised
                --SamsungFingerprintController.failedAttempts;
            // Case 12 falls through to here, so the lowered count is saved before the lockout is
            // checked again.
            case SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED: {
                controller.prefs.writeSetting(StorageKey.ATP, String.valueOf(SamsungFingerprintController.failedAttempts));
                controller.lockOutIfTooManyAttempts();
                return;
            }
            case 100: {
                // Status 100 leaves the count and the lockout flag unchanged.
                return;
            }
            default: {
                controller.finishWithResult(SimpleStringDecoder.decode("63182C0A34765C0637294130475A2A4440097A271726023E383C"), ResultType.ERROR);
                return;
            }
        }
    }
}
