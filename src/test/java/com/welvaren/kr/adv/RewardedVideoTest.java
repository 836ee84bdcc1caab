package com.welvaren.kr.adv;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welvaren.open.Welvaren;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    private final StandInServer server = TestSdk.server();
    private final List<String> answers = new ArrayList<>();

    /**
     * The listener formats each answer into a single string, so a missing extra and a present one
     * compare differently in the asserts.
     */
    private final AbstractAdvSDK.AdvListener answer = (code, msg, extra) ->
            answers.add(code + ":" + (extra == null ? null : extra.get("channel") + "/" + extra.get("placementId")));

    /** Init, then wait until the ad plug-in has loaded the placements of the server's ad config. */
    @Before
    public void start() {
        Activity activity = TestSdk.activity();
        // The server's address has to be set before the SDK reads it, which is why this comes
        // ahead of the ad process and init.
        TestSdk.pointAtServer(activity); // before AdvWrapper's class, which reads the server's address, loads
        TestSdk.newAdProcess();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        TestSdk.idleUntil(() -> {
            answers.clear();
            Welvaren.getInstance().isRewardedVideoAvailable(answer);
            // The first answer is read straight after the call, so this relies on the availability
            // listener answering before isRewardedVideoAvailable returns. The list is cleared on
            // every poll, so only the latest answer counts.
            return answers.get(0).startsWith("0:");
        });
        // Clears the poll's answers so each test's asserts see only its own calls.
        answers.clear();
    }

    @Test
    public void aLoadedVideoIsShownRewardedAndLogged() throws Exception {
        final int ads = server.requests("/ads.php").size();
        // The assert right after reads both answers with no wait, so showAdv and the availability
        // check both answer before they return.
        Welvaren.getInstance().showAdv("reward_gold", answer);
        Welvaren.getInstance().isRewardedVideoAvailable(answer);
        // the reward names the placement; the next video is loaded
        assertEquals(asList("0:video_network/rewarded_video_1", "0:video_network/rewarded_video_1"), answers);

        // the show and close events go out as ads.php records
        TestSdk.idleUntil(() -> server.requests("/ads.php").size() >= ads + 2);
        JSONObject shown = null;
        // Only the two records after the count taken before the show are read. Their order isn't
        // assumed, so the show record is picked out by adlogtype.
        for (StandInServer.Request r : server.requests("/ads.php").subList(ads, ads + 2)) {
            JSONObject data = new JSONObject(r.params.get("data"));
            if ("show".equals(data.getString("adlogtype"))) shown = data;
        }
        assertEquals("show", shown.getString("adlogtype"));
        assertEquals("reward_gold", shown.getString("position"));
        assertEquals("video_network", shown.getString("adcid"));
        assertEquals("rewarded_video_1", shown.getString("adid"));
    }

    @Test
    public void afterReleaseNoVideoIsLoadedAndTheListenersHearFailure() {
        // After onDestroy both calls answer CODE_FAILED with no extra map, which the listener
        // formats as "…:null".
        Welvaren.getInstance().onDestroy();
        Welvaren.getInstance().isRewardedVideoAvailable(answer);
        Welvaren.getInstance().showAdv("reward_gold", answer);
        assertEquals(asList(AbstractAdvSDK.AdvListener.CODE_FAILED + ":null", AbstractAdvSDK.AdvListener.CODE_FAILED + ":null"), answers);
    }
}
