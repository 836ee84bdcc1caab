/*
 * Checks Welvaren.request: a GET to the server carries the given params plus the session's access
 * token, and the call returns the response body.
 */
package com.welvaren.open;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void requestSendsTheParamsWithTheSessionTokenAndAnswersTheBody() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        StandInServer server = TestSdk.server();
        WelvarenParameters params = new WelvarenParameters();
        params.add("client_id", TestSdk.CLIENT_ID);
        // The session token is set just for this call and cleared in the finally block, so later
        // tests start without it.
        Welvaren.setAccessToken("0123456789abcdef0123456789abcdef", "3600");
        try {
            // the token argument is not read: the session's token goes with the request
            String body = Welvaren.getInstance().request(activity, server.getUrl() + "/event/getNewsStatus", params, "GET", null);
            assertEquals(0, new JSONObject(body).getInt("code"));
        } finally {
            Welvaren.setAccessToken("", "0");
        }
        List<StandInServer.Request> got = server.requests("/event/getNewsStatus");
        // The newest logged request to this path is the one just sent.
        StandInServer.Request last = got.get(got.size() - 1);
        assertEquals("GET", last.method);
        assertEquals(TestSdk.CLIENT_ID, last.params.get("client_id"));
        assertEquals("0123456789abcdef0123456789abcdef", last.params.get("access_token"));
    }
}
