/*
 * Tests the Kakao share implementation with a link item, whose shared text is desc, a newline,
 * then thumbPath. When com.kakao.talk is not installed, a chooser wraps an ACTION_SEND intent;
 * once it is installed, the send intent targets that package directly. Both link shares report
 * success right away, and an image item fails with a message.
 */
package com.lanvelor.fnsdk.share.kakao;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.welvaren.testing.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FNShareImplTest {

    @Test
    public void linkGoesToKakaoTalkOrAChooserAndOtherTypesFail() {
        Activity activity = TestSdk.activity();
        // The listener records bare outcomes, because only one item is used.
        final List<String> answers = new ArrayList<>();
        FNShareListener listener = new FNShareListener() {
            @Override
            public void onSucceed(FNShareItem item) {
                answers.add("succeed");
            }

            @Override
            public void onFail(FNShareItem item, String msg) {
                answers.add(msg);
            }

            @Override
            public void onCancel(FNShareItem item) {
                answers.add("cancel");
            }
        };
        FNShareImpl share = new FNShareImpl();
        share.init(activity);
        FNShareItem link = new FNShareItem();
        link.shareType = "link";
        link.desc = "Come and play";
        // thumbPath is a URL here; it is appended to desc in the shared text instead of being
        // attached.
        link.thumbPath = "https://game.example/thumb.png";

        // without KakaoTalk the player picks an app
        share.share(activity, FNShareImpl.TO_messages, link, listener);
        // With no matching package installed, the started activity is a chooser that carries the
        // real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // For example, "Come and play" and the thumb URL are joined with a single newline.
        assertEquals("Come and play\nhttps://game.example/thumb.png", sent.getStringExtra(Intent.EXTRA_TEXT));

        PackageInfo kakao = new PackageInfo();
        kakao.packageName = "com.kakao.talk";
        // After the package is installed, the same item is sent straight to it with the same text,
        // and no chooser appears.
        shadowOf(activity.getPackageManager()).installPackage(kakao);
        share.share(activity, FNShareImpl.TO_messages, link, listener);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kakao.talk", sent.getPackage());
        assertEquals("Come and play\nhttps://game.example/thumb.png", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The same item is reused with its type changed to image, so only the type causes the
        // failure.
        link.shareType = "image";
        share.share(activity, FNShareImpl.TO_messages, link, listener);
        // Both link shares count as success as soon as the intent starts, without any result
        // coming back.
        assertEquals(asList("succeed", "succeed", "Kakao not support share image!"), answers);
    }
}
