/*
 * Hashes a byte array with MD5 and returns the digest as lowercase hexadecimal, 32 characters for
 * the 16-byte result.
 */
package com.torvivel.payment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要, 小写十六进制
 */
final class Md5 {

    private Md5(){}

    static String getMessageDigest(byte[] buffer) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(buffer);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns negative bytes into 0–255, so a byte of -1 prints as
                // "ff".
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Callers get null when no MD5 provider exists.
            return null;
        }
    }
}
