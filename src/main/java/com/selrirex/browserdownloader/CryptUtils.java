package com.selrirex.browserdownloader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for cache file names and the password lock.
 */
public class CryptUtils {
    /**
     * Salt of the stored password lock hash. Changing it makes every stored password wrong.
     */
    public static final String DEFAULT_SALT = "bd_passwordlock_salt";

    /**
     * Lower-case hex md5 of the UTF-8 bytes, 32 characters; "d41d8cd98f00b204e9800998ecf8427e"
     * for "".
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masked to 0 to 255 so every byte is two digits: 10 gives "0a", -1 gives "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide MD5, so this should not happen.
            throw new IllegalStateException(e);
        }
    }

    public static String salt_md5(String s, String salt) {
        // The salt goes first: salt_md5("x", salt) is md5(salt + "x").
        return md5(salt + s);
    }
}
