package com.welvaren.util.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Keyed, reversible encoding: the UTF-8 bytes XORed with the key's UTF-8 bytes (the key is used
 * as given), then Base64 without line breaks.
 */
public final class EncodeUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private EncodeUtil() {
    }

    /** Never returns null; null text counts as "". */
    public static String encode(String plain, String key) {
        return Base64.encodeToString(xor(bytes(plain), bytes(key)), Base64.NO_WRAP);
    }

    /** Never throws; "" for empty or malformed input. */
    public static String decode(String encoded, String key) {
        if (TextUtils.isEmpty(encoded)) {
            return "";
        }
        try {
            return new String(xor(Base64.decode(encoded, Base64.NO_WRAP), bytes(key)), UTF8);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] bytes(String text) {
        return text == null ? new byte[0] : text.getBytes(UTF8);
    }

    private static byte[] xor(byte[] data, byte[] key) {
        if (key.length == 0) {
            return data;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
