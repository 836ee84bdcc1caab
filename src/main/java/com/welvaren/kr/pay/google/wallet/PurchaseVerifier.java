package com.welvaren.kr.pay.google.wallet;

import android.text.TextUtils;
import android.util.Base64;

import com.welvaren.tstore.SdkLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase record was signed by Google Play: the signature is verified against the
 * application's Base64-encoded X.509 RSA public key.
 */
public class PurchaseVerifier {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies a purchase record.
     * @param base64PublicKey the Base64-encoded public key from the Play Console
     * @param signedData the purchase record that was signed
     * @param signature the Base64-encoded signature
     * @return true only when every argument is given and the signature matches
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            SdkLog.logErrorWithTag("SsjjGoogle", "Purchase verification failed: missing data.");
            return false;
        }
        // A malformed key or signature counts as a failed verification, like a wrong signature.
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                SdkLog.logErrorWithTag("SsjjGoogle", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (Exception e) {
            SdkLog.logErrorWithTag("SsjjGoogle", "Signature verification error: " + e);
            return false;
        }
    }
}
