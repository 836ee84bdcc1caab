package com.welvaren.util.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex.
 */
public final class DigestUtil {

    private DigestUtil() {
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes (null counts as ""). Never throws; "" if MD5 is
     * unavailable.
     */
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            return "";
        }
    }
}
