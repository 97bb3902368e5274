/*
 * Sets up Samsung Pass fingerprint identification for an AuthSession. The constructor restores the
 * attempt count from SecureStorage and initializes Spass. Only when the fingerprint feature is
 * enabled does it create the SpassFingerprint and load the dialog texts. IdentifyCallback reports
 * outcomes through the package-private fields and finishWithResult, which maps ERROR to
 * session.fail and CANCEL to session.succeed. startIdentify relies on spassFingerprint, which is
 * null when the feature is off and after cancelIdentify, and which throws NullPointerException
 * there.
 */
package com.talvarix.fingerprint2;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.talvarix.auth.fingerprint.AuthSession;
import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;

public class SamsungFingerprintController {

    SecureStorage prefs;
    private Activity activity;
    AuthSession session;

    private Spass spass;

    SpassFingerprint spassFingerprint;

    /**
     * These are static, so the count and the lockout are shared by all controller instances.
     */
    static boolean lockedOut;
    static int failedAttempts;
    boolean featureEnabled = false;

    private SpassFingerprint.IdentifyListener identifyListener = new IdentifyCallback(this);

    public SamsungFingerprintController(AuthSession session, Activity activity) throws ServiceException {
        this.activity = activity;
        this.session = session;

        prefs = new SecureStorage(this.activity);

        spass = new Spass();
        String localFailedAttempts = prefs.readSetting(StorageKey.ATP);
        if (localFailedAttempts != null) {
            // A non-numeric stored value makes Integer.valueOf throw NumberFormatException, which
            // escapes the constructor.
            failedAttempts = Integer.valueOf(localFailedAttempts);
        } else {
            failedAttempts = 0;
        }

        try {
            spass.initialize(activity);
            featureEnabled = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        } catch (SsdkUnsupportedException e) {
            finishWithResult(SimpleStringDecoder.decode("640028592445471A35224760745D2042014E3063042511383D275F154A4E44524F1046113A271F0A1B1326501759062A1C354047013E38133250502B57004E202A1D2E"), ResultType.ERROR);
        } catch (UnsupportedOperationException e) {
            finishWithResult(SimpleStringDecoder.decode("7601231E2242451A3922476066563646074431631B3343253B3C11465B51514E53435755693B015A0009375015551E241A22"), ResultType.ERROR);
        }
        if (featureEnabled) {
            spassFingerprint = new SpassFingerprint(this.activity);
            SpassDialogConfigurator configurator = new SpassDialogConfigurator(this.activity, spassFingerprint);
            configurator.loadAll();
        } else {
            finishWithResult(SimpleStringDecoder.decode("7601231E2242451A3922476066563646074431631B3343253B3C11465B51514E53435755693B015A0009375015551E241A22"), ResultType.ERROR);
        }
    }

    public static boolean isSupportedDevice() {
        // True only for Samsung devices below API 28.
        return SsdkVendorCheck.isSamsungDevice() && Build.VERSION.SDK_INT < 28;
    }

    /**
     * Monitor for excessive failures and lock out identification
     */
    final void lockOutIfTooManyAttempts() {
        // Three or more attempts lock out identification. This method never clears the flag;
        // IdentifyCallback does that on success.
        if (failedAttempts >= 3) {
            lockedOut = true;
        }
    }

    /**
     * Start fingerprint identification with the system dialog
     */
    public void startIdentify(ContextWrapper wrapper) {
        try {
            this.spassFingerprint.startIdentifyWithDialog(wrapper, identifyListener, true);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Cancel identification
     */
    void cancelIdentify() {
        if (spassFingerprint != null) {
            spassFingerprint.cancelIdentify();
            // Nulling the field makes a repeat call do nothing.
            spassFingerprint = null;
        }
    }

    /**
     * Cancel identification and report the result to the session
     */
    final void finishWithResult(String result, ResultType type) {
        cancelIdentify();
        switch (type) {
            case ERROR: {
                session.fail(result);
                break;
            }
            case CANCEL: {
                session.succeed(result);
                break;
            }
        }
    }
}
