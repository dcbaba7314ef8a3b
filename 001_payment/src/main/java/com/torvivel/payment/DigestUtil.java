package com.torvivel.payment;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DigestUtil {

    /**
     * Hash content with SHA256.
     *
     * @param content the content to hash
     * @return the SHA256 hash value
     */
    public static String sha256(String content) {
        return hexDigest(content, "SHA-256");
    }

    /**
     * Perform digest on the given content string with some related algorithm.
     *
     * @param content the content string for digest operation
     * @param algorithm the message digest algorithm
     * @return result of digest on the given content string
     */
    private static String hexDigest(String content, String algorithm) {

        // Null or empty content returns null instead of a hash.
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(content.getBytes("UTF-8"));
            byte[] mdbytes = md.digest();
            StringBuffer msg = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Masking stops sign extension: byte -1 becomes 255, giving "ff" rather than
                // "ffffffff".
                int temp = (mdbytes[i] & 0xFF);
                String tempStr = Integer.toHexString(temp);
                // Pads single hex digits, e.g. 0x0a gives "0a", so SHA-256 always yields 64
                // lowercase characters.
                if (tempStr.length() == 1) {
                    msg.append('0');
                }
                msg.append(tempStr);
            }
            return msg.toString();
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

    }
}
