/*
 * Checks MpinValue: the constructor accepts four to eight digits and throws MpinNotValidException
 * for anything else, including empty and null. The value is kept left-padded with zeros to ten
 * digits, and isValid compares a weighted check digit.
 */
package com.talvarix.security.mpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MpinValueTest {
    @Test
    public void formatIsFourToEightDigits() throws Exception {
        for (String bad : new String[] {"123", "123456789", "12a45", "", null}) {
            try {
                new MpinValue(bad);
                fail("accepted " + bad);
            } catch (MpinNotValidException expected) {
            }
        }
        // Five digits, 24680, are padded on the left to ten: 0000024680.
        assertEquals("0000024680", new MpinValue("24680").getValue());
    }

    @Test
    public void checksumIsTheWeightedCheckDigit() throws Exception {
        // 0000024680: 2*3 + 4*1 + 6*3 + 8*1 + 0*3 = 36, check digit (10 - 6) % 10 = 4
        assertTrue(new MpinValue("24680").isValid(4));
        assertFalse(new MpinValue("24680").isValid(6));
        // 0000008200: 8*1 + 2*3 + 0*1 + 0*3 = 14, check digit 6: a swap of neighbours changes it
        assertTrue(new MpinValue("8200").isValid(6));
        // 0000002800 gives 2*1 + 8*3 = 26, so its check digit is (10 - 6) % 10 = 4, and 6 fails.
        assertFalse(new MpinValue("2800").isValid(6));
    }
}
