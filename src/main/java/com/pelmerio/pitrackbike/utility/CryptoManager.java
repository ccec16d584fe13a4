/*
 * Two static hashing helpers, sha1 and keyed hmac_sha256, both encode the UTF-8 bytes of their
 * input and pass the digest through toHex. Checked GeneralSecurityExceptions are rethrown as
 * IllegalStateException, so callers need no try block.
 */
package com.pelmerio.pitrackbike.utility;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes as the server expects them: lowercase hex of the UTF-8 bytes.
 */
public class CryptoManager {

    public static String sha1(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hmac_sha256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key string's UTF-8 bytes are used directly as the HMAC key.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF turns the signed byte into 0 to 255, so -1 prints as "ff" rather than a
            // sign-extended value, and %02x pads to two digits, so 10 becomes "0a".
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
