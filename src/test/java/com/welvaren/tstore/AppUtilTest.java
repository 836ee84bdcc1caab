/*
 * Checks AppUtil's helpers: building and parsing query strings, reading parameters from a callback
 * URL, judging a token by its value and expiry, and reading the test manifest's meta-data.
 */
package com.welvaren.tstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.welvaren.open.entry.WelvarenParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    @Test
    public void queryStringKeepsOrderEncodesAndParsesBack() {
        WelvarenParameters params = new WelvarenParameters();
        params.add("b", "x y&z=1");
        params.add("a", "한");
        params.add("gaid", null);

        String query = AppUtil.toQueryString(params);
        // Keys keep insertion order. Values are form-encoded: a space becomes +, & and = are
        // escaped, the Hangul character becomes its UTF-8 bytes, and a null value is written as an
        // empty one.
        assertEquals("b=x+y%26z%3D1&a=%ED%95%9C&gaid=", query);

        WelvarenParameters back = AppUtil.parseParameters(query);
        assertEquals("b", back.getKey(0));
        assertEquals("a", back.getKey(1));
        assertEquals("x y&z=1", back.getValue("b"));
        assertEquals("한", back.getValue("a"));
        // The null value comes back as an empty string, not null.
        assertEquals("", back.getValue("gaid"));
    }

    @Test
    public void urlParamsComeFromQueryAndFragment() {
        // Parameters are read from both the query and the fragment, then percent-decoded: %20
        // becomes a space and %2B a plus.
        Bundle values = AppUtil.parseUrlParams(
                "https://api.example/callback/?error=access_denied&state=s%201#id_token=t.k&code=c%2B1");
        assertEquals("access_denied", values.getString("error"));
        assertEquals("s 1", values.getString("state"));
        assertEquals("t.k", values.getString("id_token"));
        assertEquals("c+1", values.getString("code"));

        assertEquals("tok", AppUtil.parseUrlParams("https://api.example/callback/#access_token=tok").getString("access_token"));
        // A null URL gives an empty Bundle rather than an error.
        assertTrue(AppUtil.parseUrlParams(null).isEmpty());
    }

    @Test
    public void tokenIsValidOnlyWhenSetAndNotExpired() {
        assertFalse(AppUtil.isTokenValid(null));

        AccessToken token = new AccessToken();
        assertFalse(AppUtil.isTokenValid(token));

        // A token that is set but has no expiry counts as valid.
        token.setToken("0123456789abcdef0123456789abcdef");
        assertTrue(AppUtil.isTokenValid(token));

        token.setExpiresAt(System.currentTimeMillis() - 1000);
        assertFalse(AppUtil.isTokenValid(token));

        // A 60-second lifetime set after the past expiry makes the token valid again, so the later
        // setting decides.
        token.setExpiresInSeconds("60");
        assertTrue(AppUtil.isTokenValid(token));
    }

    @Test
    public void metaDataReadsTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("4399", AppUtil.getMetaData(context, "com.welvaren.platform.type"));
        assertEquals("KRW", AppUtil.getMetaData(context, "com.welvaren.currency"));
        // Keys absent from the manifest give null from getMetaData and the given default from
        // getMetaBoolean.
        assertNull(AppUtil.getMetaData(context, "com.welvaren.absent"));

        assertTrue(AppUtil.getMetaBoolean(context, "com.welvaren.auc.enable", false));
        assertFalse(AppUtil.getMetaBoolean(context, "com.welvaren.absent", false));
    }
}
