/*
 * Expects extractVins to return only the two 17-character tokens, in order and in their own case.
 * All-digit, all-letter and 16-character tokens are rejected, and empty text gives an empty array.
 */
package com.obbetix.messenger.android.messaging.addons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 20: VINs found in free text by their shape. */
public class VINUtilsTest {

    @Test
    public void extractsOnlyVinShapedTokens() {
        VINUtils vins = new VINUtils();
        assertArrayEquals(new String[] {"1hgcm82633a004352", "WVWZZZ1JZXW000001"},
                vins.extractVins("Car 1hgcm82633a004352, also WVWZZZ1JZXW000001; not 12345678901234567, ABCDEFGHJKLMNPRST or 1HGCM82633A00435"));
        assertTrue(vins.extractVins("").length == 0);
    }
}
