/*
 * Checks CUtil.cipherBytesHash against a known PBKDF2-HMAC-SHA256 vector, given as uppercase hex.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class KdfGeneratorTest {

    @Test
    public void hashIsPbkdf2WithHmacSha256() {
        // RFC 7914 section 11: PBKDF2-HMAC-SHA256, P = "passwd", S = "salt", c = 1 (first 32 bytes)
        byte[] password = "passwd".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("55AC046E56E3089FEC1691C22544B605F94185216DDE0465E68B9D57C20DACBC",
                CUtil.cipherBytesHash(password, password.length, "salt", 1));
    }

    @Test
    public void zeroIterationsGiveNoHash() {
        byte[] password = "passwd".getBytes(StandardCharsets.ISO_8859_1);
        // An iteration count of 0 gives an empty string instead of a hash.
        assertEquals("", CUtil.cipherBytesHash(password, password.length, "salt", 0));
    }
}
