/*
 * Checks what Welvaren init answers: a "0:" prefix followed by a JSON object with the SDK version
 * and non-empty advertising and device ids.
 */
package com.welvaren.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welvaren.testing.TestSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initAnswersTheDeviceIdsAndVersion() throws Exception {
        Activity activity = TestSdk.activity();
        String answer = TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");

        // The whole answer is the assertion message, so a failure shows what came back.
        assertTrue(answer, answer.startsWith("0:"));
        // Drops the two-character "0:" prefix before parsing the JSON.
        JSONObject ids = new JSONObject(answer.substring(2));
        assertEquals("3.5.9.5", ids.getString("version"));
        assertFalse(ids.getString("gaid").isEmpty());
        assertFalse(ids.getString("afuid").isEmpty());
        // the did is the advertising id the first time
        assertEquals(ids.getString("gaid"), ids.getString("did"));
    }
}
