package com.welvaren.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvaren.kr.login.LoginKit;
import com.welvaren.kr.login.WelvarenLoginWrapper;
import com.welvaren.open.callback.SsjjPurchaseCallBack;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.standin.StandInServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the payment tests share: the stores' signing key (the test's own), a guest login through the
 * SDK, a purchase callback that records its answers, and the orders the stand-in server got.
 */
public final class PayKit {

    private static final KeyPair KEYS = newKeys();

    private PayKit() {
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Base64 public key the game gives the SDK (init, SsjjProduct.setGooglePublicKey). */
    public static String publicKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    /** SHA1withRSA signature, Base64, with the stores' key or (other) a key the SDK doesn't know. */
    public static String sign(String data, boolean other) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(other ? newKeys().getPrivate() : KEYS.getPrivate());
            s.update(data.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sign(String data) {
        return sign(data, false);
    }

    /** Guest login against the stand-in server (after Welvaren.init); answers the player's suid. */
    public static String login() {
        LoginKit.Recorder r = new LoginKit.Recorder();
        WelvarenLoginWrapper.guestLogin(r);
        assertTrue(r.await(), r.await().startsWith("complete:"));
        return r.values.getString("suid");
    }

    /** A product of server 9, role-1, with the game's callback info cb-1; a gift goes to friend-7. */
    public static SsjjProduct product(String sku, boolean gift, SsjjPurchaseCallBack callback) {
        SsjjProduct p = new SsjjProduct();
        p.setMarketItemID(sku);
        p.setServerID("9");
        p.setRoleId("role-1");
        p.setExtraMsg("cb-1");
        p.setCallbackInfo("cb-1");
        p.setGift(gift);
        p.setTargetUserId(gift ? "friend-7" : "");
        p.setPurchaseCallBack(callback);
        return p;
    }

    /** Runs the main looper for a while, so that threads answering on it are done. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        TestSdk.idleUntil(() -> System.currentTimeMillis() >= end);
    }

    public static int count(String path) {
        return TestSdk.server().requests(path).size();
    }

    /** The orders at this path from the from'th on. */
    public static List<StandInServer.Request> orders(String path, int from) {
        List<StandInServer.Request> all = TestSdk.server().requests(path);
        return all.subList(Math.min(from, all.size()), all.size());
    }

    /** Waits for an order after the first from ones and answers its parameters. */
    public static Map<String, String> nextOrder(String path, int from) {
        TestSdk.idleUntil(() -> count(path) > from);
        return orders(path, from).get(0).params;
    }

    /** Asserts the order's parameters: key, value, key, value... (a null value: the key is absent). */
    public static void assertParams(Map<String, String> order, String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(keysAndValues[i], keysAndValues[i + 1], order.get(keysAndValues[i]));
        }
    }

    /** A purchase callback that records each answer: "success", "cancel" or "failure:" + message. */
    public static final class Outcome implements SsjjPurchaseCallBack {
        public final List<String> answers = new CopyOnWriteArrayList<>();

        @Override
        public void onPurchaseSuccess() {
            answers.add("success");
        }

        @Override
        public void onPurchaseCancel() {
            answers.add("cancel");
        }

        @Override
        public void onPurchaseFailure(String msg) {
            answers.add("failure:" + msg);
        }

        /** The first answer; waits up to 30 s, as verification retries sleep 5 s each. */
        public String await() {
            long end = System.currentTimeMillis() + 14000;
            TestSdk.idleUntil(() -> !answers.isEmpty() || System.currentTimeMillis() > end);
            TestSdk.idleUntil(() -> !answers.isEmpty());
            return answers.get(0);
        }
    }
}
