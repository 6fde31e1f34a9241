/*
 * Checks Utils.encryptHMAC against known HMAC outputs, comparing lower-cased hex so the check does
 * not depend on the letter case Utils returns.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void hmacMatchesTheRfcVectors() throws Exception {
        // RFC 2202 test case 2 and RFC 4231 test case 2.
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                Utils.encryptHMAC("HmacSHA1", "what do ya want for nothing?", "Jefe").toLowerCase());
        // Same key and message with SHA-256, which gives 64 hex digits for the 32-byte digest.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                Utils.encryptHMAC("HmacSHA256", "what do ya want for nothing?", "Jefe").toLowerCase());
    }
}
