/*
 * Drives a fingerprint scan bound to an AES key held in the Android keystore. The constructor
 * loads or creates the key and a cipher for it, authenticate shows the dialog and starts the scan,
 * and the inner callback reacts to errors, hints, matches and misses. The failure count and a
 * lockout timestamp persist together as one two-part SecureStorage setting, so counts carry across
 * instances. The dialog, the timers, the failure count and the lockout flag are static and shared
 * by all instances. The session is told the result through start with the attempt count, or
 * through fail or succeed when it ends early.
 */
package com.talvarix.fingerprint;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.View;

import com.dynatrace.android.callback.Callback;
import com.talvarix.auth.fingerprint.AuthSession;
import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Utility class for interfacing with the SDK Authentication mechanism.
 * Relies on the Support library to use the new Keystore API to store a key for the cipher that will be used for Auth.
 * Provides various callbacks for Auth-related events.
 */

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator {
    CancellationSignal cancellationSignal;
    Cipher cipher;
    private static final String KEY_STORE_TYPE = SimpleStringDecoder.decode("7106290B28595123353560345A4121");
    private static final String keyAlias = SimpleStringDecoder.decode("630D2E352E526006392F4125515A30");
    /**
     * Static, so an activation code loaded by one instance stays in effect for later key lookups.
     */
    private static String keyStorePassword = SimpleStringDecoder.decode("53EBF8A64FA4DA3EEEC15D48FBCC70FE9E0D83");
    private ContextWrapper context;
    AuthSession listener;
    /**
     * Static so that timers outliving a callback write to the most recently shown dialog.
     */
    static FingerprintDialog currentDialog;
    Dialog dialog;
    /**
     * Both timers are static, so a new timer cancels the one left running by an earlier instance.
     */
    static CountDownTimer timeoutTimer;
    static CountDownTimer lockoutTimer;
    FingerprintManagerCompat fingerprintManager;
    //wait 30 seconds if locked out
    long lockoutDurationMillis = 30100;
    long tickIntervalMillis = 1000;
    static int failedAttempts = 0; //we're counting also out of session fails.
    private SecureStorage preferences;
    /**
     * While true, startCountdown creates no timeout timer, so the five-second message cannot
     * overwrite the lockout countdown.
     */
    static boolean lockedOut = false;

    /**
     * Receives fingerprint manager events. Each error and help event ends by restarting the
     * five-second timeout through startTimeout.
     */
    FingerprintManagerCompat.AuthenticationCallback authCallback = new FingerprintManagerCompat.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            //set a flag for whether we need to end
            boolean end = true;
            // Codes 1 to 4 show a warning and end the session with an error. Code 5 shows a
            // warning without ending. Code 7 starts a lockout countdown. Any other code ends the
            // session with no warning.
            switch (errMsgId) {
                case 1:
                    currentDialog.showWarning(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C232317445B4F5740484D56505D2C"));
                    break;
                case 2:
                    currentDialog.showWarning(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C3E3A2953594B7E554E7E47405E2A371C09"));
                    break;
                case 3:
                    currentDialog.showWarning(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C3F3D25545A5B55"));
                    break;
                case 4:
                    currentDialog.showWarning(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C253B1742454F4244"));
                    break;
                case 5:
                    currentDialog.showWarning(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C2835265250424445"));
                    end = false;
                    break;
                // sensor locked out
                case 7:
                    end = false;
                    if (timeoutTimer != null)
                        timeoutTimer.cancel();
                    if (lockoutTimer != null)
                        lockoutTimer.cancel();

                    // The stored timestamp marks when the lockout began. With none stored, the
                    // default of now makes now equal then.
                    long now = System.currentTimeMillis();
                    long then = (Long) getStoredValue(SimpleStringDecoder.decode("441B"), now);
                    //update the original timestamp
                    if (now == then || (now - then) > lockoutDurationMillis) {
                        // A fresh timestamp is stored only when none existed or the previous
                        // window has passed. Repeated lockout errors within the window therefore
                        // keep counting down from the first one.
                        updateAttemptStat(SimpleStringDecoder.decode("441B"), now);
                    }
                    // For example, a lockout stored 10000 ms ago leaves 30100 - 10000 = 20100 ms.
                    // With no stored timestamp, the full 30100 ms is used.
                    long timeUntilCleared = lockoutDurationMillis - (now - then);
                    lockoutTimer = new CountDownTimer(timeUntilCleared, tickIntervalMillis) {
                        //if locked out, show time until unlock, and prevent all authentication for n seconds
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Each tick rewrites the dialog message with the remaining time and
                            // keeps the lockout flag set.
                            currentDialog.updateTimer(millisUntilFinished);
                            lockedOut = true;
                        }

                        @Override
                        public void onFinish() {
                            // Retries only if the dialog is still visible, so a dismissed session
                            // is not restarted when the lockout ends.
                            if (currentDialog != null && currentDialog.isShowing()) {
                                currentDialog.showError(SimpleStringDecoder.decode("430D2E152E526A0E20134034545D2052177839260133022C31"));
                                retryAuthentication();
                            }
                            lockedOut = false;

                        }
                    };
                    lockoutTimer.start();
                    // Set now rather than on the first tick, so the startTimeout call after the
                    // switch sees the lockout and does nothing.
                    lockedOut = true;
                    break;
            }
            if (end == true) {
                // The platform's error text becomes the session's failure message.
                finishWithResult(errString.toString(), AuthResult.ERROR);
            }
            // Also runs for codes that do not end the session, so a warning is replaced by the
            // timeout message after five seconds unless a lockout is active.
            startTimeout();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            // Help codes only change the dialog text while the scan keeps running. Codes outside 0
            // to 5 only restart the timeout.
            switch (helpMsgId) {
                case 0:
                    currentDialog.showInfo(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E3017565A4145"));
                    break;
                case 1:
                    currentDialog.showInfo(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E301741545C5548404D"));
                    break;
                case 2:
                    currentDialog.showInfo(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E3017585B5D54474748545B542726"));
                    break;
                case 3:
                    currentDialog.showInfo(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E301758584F4644537E535B433D2B"));
                    break;
                case 4:
                    currentDialog.showInfo(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E3017455A417E524D4E40"));
                    break;
                case 5:
                    currentDialog.showInfo(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E3017455A417E47405243"));
                    break;
            }
            startTimeout();

        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            if (dialog != null)
                dialog.dismiss();
            // The session receives the number of misses before this match, then the count is reset
            // and stored as 0. For example, two misses and then a match give start(2).
            listener.start(failedAttempts);
            failedAttempts = 0;
            updateAttemptStat(SimpleStringDecoder.decode("511C391C2A4041"), failedAttempts);

        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // Stored before retrying, because retryAuthentication reloads the count from storage.
            failedAttempts++;
            updateAttemptStat(SimpleStringDecoder.decode("511C391C2A4041"), failedAttempts);
            retryAuthentication();
        }

        // While fewer than three failures are stored, restarts the scan with a new
        // CancellationSignal. At three, it closes the dialog, cancels the scan, starts the session
        // with that count and resets the count to 0; for example, a third miss gives start(3).
        private void retryAuthentication() {
            // The stored value overrides the in-memory count, which is how failures from earlier
            // sessions count toward the limit.
            failedAttempts = (int) getStoredValue(SimpleStringDecoder.decode("511C391C2A4041"), 0);
            //if less than three, try again else finish.
            if (failedAttempts < 3) {
                cancellationSignal = new CancellationSignal();
                fingerprintManager.authenticate(new FingerprintManagerCompat.CryptoObject(cipher), 0, cancellationSignal, authCallback, null);
            } else {
                String toSend = SimpleStringDecoder.decode("711C391C2A40411B702A5C32154121510A4E3A2452340B2E742E585B49445351535E5C4569331D1F54042A1810451B391C23");
                if (dialog != null)
                    dialog.dismiss();

                cancelAuthentication();
                listener.start(failedAttempts);
                failedAttempts = 0;
                updateAttemptStat(SimpleStringDecoder.decode("511C391C2A4041"), failedAttempts);

            }
        }
    };

    /**
     * Order matters. loadActivationCode runs before initCipher because the key lookup uses the
     * password it may replace. The hardware and enrollment checks run only after a cipher exists,
     * and either failure throws.
     */
    public FingerprintAuthenticator(AuthSession listener, ContextWrapper activityContext, KeyStorageType keyStorageType) throws Exception {
        this.listener = listener;
        this.context = activityContext;
        preferences = new SecureStorage(activityContext);
        loadActivationCode();
        initCipher(keyStorageType);
        if (!isHardwareAvailable(activityContext))
            throw new Exception(SimpleStringDecoder.decode("7E093910315573013E2B563245412D5E1A6621371A250D3F3D2B5041474E4F0D01795D110F024F321513360710420D6D3D2244500B242957"));
        if (!hasEnrolledFingerprints(activityContext))
            throw new Exception(SimpleStringDecoder.decode("7E093910315573013E2B563245412D5E1A6621371A250D3F3D2B5041474E4F0D01644B423D37025A1C0021501F5F1C6D3C29425A043C295760735A2A570B5524311B2E1738"));
    }

    /**
     * Returns false below API 23, when no manager is obtained, or on any exception, so callers
     * need no try block.
     */
    public static boolean hasEnrolledFingerprints(ContextWrapper activityContext) {
        try {
            if (!DeviceSupport.isMarshmallowOrLater()) {
                return false;

            }
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(activityContext);
            if (fingerprintManager == null)
                return false;

            //if has not enrolled fingerprints, return false
            return fingerprintManager.hasEnrolledFingerprints();
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Same guards as hasEnrolledFingerprints, but reports whether a sensor is detected.
     */
    public static boolean isHardwareAvailable(ContextWrapper activityContext) {

        try {
            if (!DeviceSupport.isMarshmallowOrLater()) {
                return false;

            }
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(activityContext);
            if (fingerprintManager == null)
                return false;

            return fingerprintManager.isHardwareDetected();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Five-second timer with one-second ticks. Only its finish has an effect, since onTick does
     * nothing.
     */
    public void startTimeout() {
        startCountdown(5000, 1000);
    }

    /**
     * Does nothing during a lockout. Otherwise it replaces any running timeout timer, and on
     * finish it puts a still-visible dialog back to the same message key loadAll shows first.
     */
    public void startCountdown(long countdownMillis, long countdownIntervalMillis) {
        if (!lockedOut) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            timeoutTimer = new CountDownTimer(countdownMillis, countdownIntervalMillis) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.showError(SimpleStringDecoder.decode("430D2E152E526A0E20134034545D2052177839260133022C31"));
                    }
                }
            }.start();
        }
    }

    /**
     * Throws if the fingerprint permission is missing or no cipher was set up. Otherwise it opens
     * the dialog first, so callbacks have a dialog to write to, then starts the scan with the
     * cipher wrapped in a CryptoObject.
     */
    public void authenticate() throws Exception {
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            throw new Exception(SimpleStringDecoder.decode("7E093910315573013E2B563245412D5E1A6A352D13270639786850405A49444F555E51503D37555A2132172F3779260A3C156067211E181330504129591D543D2C1C600D24206841474B52444F55175B5F6926071F540C331E18560D3E0D"));
        }
        if (cipher == null) {
            throw new Exception(SimpleStringDecoder.decode("7E093910315573013E2B563245412D5E1A6A352D13270639786850405A49444F555E51503D37555A17082218144248240A675E40043C601323545F28101A4F31633C2117^2fD775C4046445351455B5F3D1F0E1415063702515307230A3342400B242341605756225F1C42742207340B2E3A3C58564F5544"));
        }

        showDialog(context);
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(new FingerprintManagerCompat.CryptoObject(cipher), 0, cancellationSignal, authCallback, null);

    }

    /**
     * Tries the existing key first. Only when that yields no cipher is a key generated and the
     * lookup repeated, throwing if it still fails. Both paths store the cipher and the fingerprint
     * manager on the instance.
     */
    private void initCipher(KeyStorageType keyStorageType) throws Exception {

        Cipher cipher = getCipher(keyStorageType);

        if (cipher == null) {
            generateKey(keyStorageType);
            cipher = getCipher(keyStorageType);

            if (cipher == null)
                throw new Exception(SimpleStringDecoder.decode("7E093910315573013E2B563245412D5E1A6621371A250D3F3D2B5041474E4F0D015E5C583D3B0E161D1B374A515906240D2E5159012A2D47295A5D64560F4E382616"));

            fingerprintManager = FingerprintManagerCompat.from(context);
            this.cipher = cipher;
        } else {
            fingerprintManager = FingerprintManagerCompat.from(context);
            this.cipher = cipher;
        }
    }

    /**
     * Creates an AES key under keyAlias in the keystore provider named by KEY_STORE_TYPE, for CBC
     * with PKCS7 padding, usable only after user authentication. The other storage types create
     * nothing, so initCipher throws for them.
     */
    private void generateKey(KeyStorageType keyStorageType) throws ServiceException {
        switch (keyStorageType) {
            case KEYSTORE:
                try {
                    KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
                    keyStore.load(null);

                    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE_TYPE);
                    KeyGenParameterSpec.Builder keyGenParameterSpecBuilder = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
                    keyGenerator.init(keyGenParameterSpecBuilder.build());
                    keyGenerator.generateKey();
                } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
                    // Key-creation failures surface as a ServiceException with the generic error
                    // code.
                    throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, e.getMessage());
                }
                break;
            case SHARED_PREFERENCES:
                break;
            case SECURE_DATA:
                break;
        }
    }

    /**
     * A stored, non-empty activation code replaces the static keyStorePassword. A missing setting
     * or any exception keeps the current value.
     */
    private void loadActivationCode() {
        try {
            SecureStorage secureStorage = new SecureStorage(context);
            String activationCode = secureStorage.readSetting(StorageKey.ACTIVATION_CODE);
            if (!activationCode.equalsIgnoreCase("")) {
                keyStorePassword = activationCode;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds an encrypting cipher from the stored key. Any caught exception, and every storage
     * type except KEYSTORE, gives null, which initCipher reads as no usable key.
     */
    private Cipher getCipher(KeyStorageType keyStorageType) {
        switch (keyStorageType) {
            case KEYSTORE:
                try {
                    // Algorithm, block mode and padding are joined by a separator, matching the
                    // mode and padding generateKey sets on the key.
                    Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES +
                            SimpleStringDecoder.decode("1F") + KeyProperties.BLOCK_MODE_CBC + SimpleStringDecoder.decode("1F") +
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);

                    KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
                    keyStore.load(null);
                    SecretKey key = (SecretKey) keyStore.getKey(keyAlias, keyStorePassword.toCharArray());
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    return cipher;
                } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
                }
                break;
            case SHARED_PREFERENCES:
                break;
            case SECURE_DATA:
                break;
        }

        return null;
    }

    /**
     * Reloads the stored failure count, then builds a new Dialog and its FingerprintDialog
     * wrapper. The button listener is set before loadAll because loadAll passes that listener to
     * the cancel button.
     */
    public void showDialog(ContextWrapper contextWrapper) throws ServiceException {
        failedAttempts = (int) getStoredValue(SimpleStringDecoder.decode("511C391C2A4041"), 0);
        dialog = new Dialog(contextWrapper);
        currentDialog = new FingerprintDialog(contextWrapper, dialog);

        currentDialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Callback enter and exit calls bracket the click handling. Both branches
                // report the same cancel result, so the session is closed even if cancelling
                // throws.
                Callback.onClick_ENTER(v);
                try {
                    cancelAuthentication();
                    finishWithResult(SimpleStringDecoder.decode("651B2B3FEF531091F870D0403C2DB71313C9ED66F9AEDC6E6B8401D79653D46270D3A1DFC7703824232C78A79F57F3354CA8DF2E7BA452575D"), AuthResult.CANCEL);
                } catch (Exception e) {
                    finishWithResult(SimpleStringDecoder.decode("651B2B3FEF531091F870D0403C2DB71313C9ED66F9AEDC6E6B8401D79653D46270D3A1DFC7703824232C78A79F57F3354CA8DF2E7BA452575D"), AuthResult.CANCEL);
                }
                Callback.onClick_EXIT();
            }
        });
        dialog.getWindow().getAttributes();

        currentDialog.loadAll();
        dialog.show();
    }

    /**
     * Clearing the signal makes a second call a no-op when several paths cancel the same scan.
     */
    public void cancelAuthentication() {
        if (this.cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Ends the session: stops the scan, closes the dialog, then passes the message to the
     * session's fail or succeed method according to the outcome.
     */
    private void finishWithResult(String result, AuthResult authResult) {
        cancelAuthentication();
        if (dialog != null)
            dialog.dismiss();
        switch (authResult) {
            case ERROR:
                listener.fail(result);
                break;
            case CANCEL:
                listener.succeed(result);
                break;
        }
    }

    /**
     * The ATP setting holds two values joined by a separator: the failure count first, then the
     * lockout timestamp. The key picks which slot is overwritten, and the other slot keeps its
     * stored value. For example, with a stored count of 2 and timestamp T, a reset writes 0 and T.
     */
    private void updateAttemptStat(String key, Number value) {
        String currentValue = preferences.readSetting(StorageKey.ATP);
        String[] succeedValue;
        if (currentValue != null) {
            succeedValue = currentValue.split(SimpleStringDecoder.decode("134B"));
            switch (key) {
                case "attempt":
                    succeedValue[0] = String.valueOf(value);
                    break;
                case "ts":
                    succeedValue[1] = String.valueOf(value);
                    break;
            }
        } else {
            // Nothing is stored yet, so a fresh pair is built with the other slot defaulted.
            succeedValue = buildAttemptStats(key, value);
        }
        try {
            preferences.writeSetting(StorageKey.ATP, succeedValue[0] + SimpleStringDecoder.decode("134B") + succeedValue[1]);
        } catch (ArrayIndexOutOfBoundsException ex) {
            preferences.writeSetting(StorageKey.ATP, "");
            succeedValue = buildAttemptStats(key, value);
            preferences.writeSetting(StorageKey.ATP, succeedValue[0] + SimpleStringDecoder.decode("134B") + succeedValue[1]);
        }
    }

    /**
     * For the count key, the timestamp slot gets a fixed default. For the timestamp key, the count
     * is 0. Any other key leaves both slots null.
     */
    private String[] buildAttemptStats(String key, Number value) {
        String[] succeedValue;
        succeedValue = new String[2];
        switch (key) {
            case "attempt":
                succeedValue[0] = String.valueOf(value);//attempt
                succeedValue[1] = SimpleStringDecoder.decode("00");
                break;
            case "ts":
                succeedValue[0] = String.valueOf(0);//attempt
                succeedValue[1] = String.valueOf(value);
                break;
        }
        return succeedValue;
    }

    /**
     * Reads one slot of the ATP setting, parsing the count as an Integer and the timestamp as a
     * Long. With nothing stored or an unrecognised key, the default is returned unchanged, so
     * callers cast to the type of the default they pass.
     */
    final Number getStoredValue(String key, Number defaultValue) {
        String value = preferences.readSetting(StorageKey.ATP);
        if (value == null) {
            return defaultValue;
        } else {
            String[] split = value.split(SimpleStringDecoder.decode("134B"));
            switch (key) {
                case "attempt":
                    return Integer.valueOf(split[0]);
                case "ts":
                    return Long.valueOf(split[1]);
            }
        }
        return defaultValue;
    }
}
