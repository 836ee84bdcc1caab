package com.welvaren.kr.adv;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.welvaren.open.Welvaren;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    @Test
    public void withoutAnAdPluginTheListenersHearNotAvailable() {
        final StandInServer server = TestSdk.server();
        final int asked = server.requests("/setting/in_game_ads_conf").size();
        TestSdk.init(TestSdk.activity(), Welvaren.payType.TYPE_PAY_GOOGLE, "");
        // init asks for the ad settings before it tries the plug-in
        TestSdk.idleUntil(() -> server.requests("/setting/in_game_ads_conf").size() > asked);
        assertEquals(TestSdk.CLIENT_ID, server.requests("/setting/in_game_ads_conf").get(asked).params.get("client_id"));

        final List<String> answers = new ArrayList<>();
        Welvaren.getInstance().isRewardedVideoAvailable((code, msg, extra) -> answers.add(code + ":" + msg));
        Welvaren.getInstance().showAdv("reward_1", (code, msg, extra) -> answers.add(code + ":" + msg));
        assertEquals(asList(AbstractAdvSDK.AdvListener.CODE_FAILED + ":Adv plugin load err",
                AbstractAdvSDK.AdvListener.CODE_FAILED + ":Adv plugin load err"), answers);
    }
}
