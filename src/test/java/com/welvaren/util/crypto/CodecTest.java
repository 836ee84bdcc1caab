/*
 * Checks the SDK's three codecs: that each round trips its input, and how each treats bad keys and
 * malformed input.
 */
package com.welvaren.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.welvaren.util.codec.AccountIdCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void cryptoUtilEncryptsForTheKeyHolder() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // X.509 public key bytes in unwrapped Base64, the form parseKey takes.
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);

        String encrypted = CryptoUtil.encrypt("user-1 비밀", CryptoUtil.parseKey(publicKey));

        // A successful decrypt with the private key under PKCS#1 padding, read back as UTF-8,
        // shows that encrypt uses the same padding and charset.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("user-1 비밀", new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8"));
    }

    @Test(expected = Exception.class)
    public void cryptoUtilRefusesABadKey() throws Exception {
        // Well-formed Base64 that is no key must throw.
        CryptoUtil.parseKey("bm90IGEga2V5");
    }

    @Test
    public void encodeUtilRoundTripsWithItsKeyAndNeverThrows() {
        String encoded = EncodeUtil.encode("did-한-42", "key");
        assertFalse(encoded.contains("did"));
        assertEquals("did-한-42", EncodeUtil.decode(encoded, "key"));
        // Decoding with another key must not give back the original text.
        assertFalse("did-한-42".equals(EncodeUtil.decode(encoded, "other")));

        assertEquals("", EncodeUtil.decode("", "key"));
        assertEquals("", EncodeUtil.decode(null, "key"));
        // Empty, null and malformed input all give an empty result instead of throwing.
        assertEquals("", EncodeUtil.decode("=x", "key"));
    }

    @Test
    public void accountIdCodecRoundTripsAndRefusesNonHex() {
        String encoded = AccountIdCodec.encode("u__1001s__7");
        // The output must be lowercase hex only.
        assertTrue(encoded.matches("[0-9a-f]+"));
        assertEquals("u__1001s__7", AccountIdCodec.decode(encoded));

        // Odd-length and non-hex input both decode to null.
        assertNull(AccountIdCodec.decode("abc"));
        assertNull(AccountIdCodec.decode("zz"));
    }
}
