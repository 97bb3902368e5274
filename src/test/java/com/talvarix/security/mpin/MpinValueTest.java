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
        assertEquals("24680", new MpinValue("24680").getValue());
    }

    @Test
    public void checksumIsTheWeightedCheckDigit() throws Exception {
        // 2*1 + 4*3 + 6*1 + 8*3 + 0*1 = 44, check digit (10 - 4) % 10 = 6
        assertTrue(new MpinValue("24680").isValid(6));
        assertFalse(new MpinValue("24680").isValid(5));
        // 8*1 + 2*3 + 0*1 + 0*3 = 14, check digit 6: a swap of neighbours changes it
        assertTrue(new MpinValue("8200").isValid(6));
        assertFalse(new MpinValue("2800").isValid(6));
    }
}
