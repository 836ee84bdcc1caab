package com.welvaren.util.codec;

import java.nio.charset.Charset;

/**
 * Reversible, printable form of the account id that Play keeps as the obfuscated account id:
 * lower-case hex of the UTF-8 bytes.
 */
public final class AccountIdCodec {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private AccountIdCodec() {
    }

    /** Null counts as "". */
    public static String encode(String plain) {
        StringBuilder sb = new StringBuilder();
        if (plain != null) {
            for (byte b : plain.getBytes(UTF8)) {
                sb.append(String.format("%02x", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** Null when the input is not even-length hex. */
    public static String decode(String encoded) {
        if (encoded == null || encoded.length() % 2 != 0) {
            return null;
        }
        byte[] data = new byte[encoded.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(encoded.charAt(2 * i), 16);
            int lo = Character.digit(encoded.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            data[i] = (byte) (hi * 16 + lo);
        }
        return new String(data, UTF8);
    }
}
