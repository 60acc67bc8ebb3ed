/*
 * Hashes text to a hex string: the UTF-8 bytes go through SHA-256, and CryptoUtil turns the digest
 * into hex.
 */
package com.galvano.platform.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CodecUtils {

    /**
     * The SHA-256 digest of the UTF-8 text, as lower-case hex.
     */
    public static String Sha256hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return CryptoUtil.byteArrayToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
