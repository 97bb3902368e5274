/*
 * Reads two string resources by decoded keys through ResourceLoader.getResource and applies them
 * to a SpassFingerprint as the dialog title and the standby text. SamsungFingerprintController
 * calls loadAll right after it creates the SpassFingerprint.
 */
package com.talvarix.fingerprint2;

import android.content.ContextWrapper;

import com.samsung.android.sdk.pass.SpassFingerprint;
import com.talvarix.auth.fingerprint.ResourceLoader;
import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;

public class SpassDialogConfigurator extends ResourceLoader {

    SpassFingerprint fingerprint;
    private int attempts = 0;

    public SpassDialogConfigurator(ContextWrapper wrapper, SpassFingerprint fingerprint) throws ServiceException {
        super(wrapper);
        this.fingerprint = fingerprint;
    }

    public void loadAll() {
        // The result is cast to String, so a resource of another type throws ClassCastException.
        String title = (String) getResource(SimpleStringDecoder.decode("430D2E152E526A0E20134729415F21"));
        fingerprint.setDialogTitle(title, 0);
        String standByTitle = (String) getResource(SimpleStringDecoder.decode("430D2E152E526A0E20134034545D2052177839260133022C31"));
        fingerprint.changeStandbyString(standByTitle);
    }

}
