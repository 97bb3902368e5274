/*
 * Checks, under Robolectric, the security level, device signature and id hash that DeviceInfo
 * computes. It also checks that SecureStorage writes a single file without the plain value and
 * reads nothing once DeviceInfo.deleteFingerprintImages has run.
 */
package com.talvarix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.talvarix.der.RootDetector;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Both tests share a ContextWrapper around the Robolectric application.
     */
    private final ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication());

    @Test
    public void descriptorCarriesTheComputedSecurityLevel() {
        int level = DeviceInfo.getSecurityLevel(context);
        // The archive check passes on this package; Robolectric's build fingerprint and installer
        // answers are what the tamper checks flag.
        assertEquals(2, level);
        // Computing the level leaves at least one entry in RootDetector's static detection log.
        assertTrue(RootDetector.detectionLog.length() > 0);
        String descriptor = DeviceInfo.getDeviceSignature(context);
        // The signature is one to forty characters without @, followed by the fixed suffix in the
        // pattern; the device id hash has exactly 40 characters.
        assertTrue(descriptor, descriptor.matches("[^@]{1,40}@@0_HAsx_0"));
        assertEquals(40, DeviceInfo.getDeviceIdHash(context).length());
    }

    @Test
    public void secureStorageWritesEncryptedReadsAndDeletes() throws Exception {
        SecureStorage storage = new SecureStorage(context);
        // A key that was never written reads as null, and hasMobileBankingActiveFor is false on
        // this fresh application.
        assertNull(storage.readSetting(StorageKey.USER_INFO));
        assertTrue(storage.writeSetting(StorageKey.USER_INFO, "{\"nick\":\"anna\"}"));
        assertEquals("{\"nick\":\"anna\"}", storage.readSetting(StorageKey.USER_INFO));
        assertFalse(SecureStorage.hasMobileBankingActiveFor(context));

        // After the write the files directory holds exactly one file, and its bytes do not contain
        // the plain nickname.
        File[] files = context.getFilesDir().listFiles();
        assertEquals(1, files.length);
        assertFalse(new String(java.nio.file.Files.readAllBytes(files[0].toPath()), "UTF-8").contains("anna"));

        // Once deleteFingerprintImages has run, the setting reads as null again.
        DeviceInfo.deleteFingerprintImages(context);
        assertNull(storage.readSetting(StorageKey.USER_INFO));
    }
}
