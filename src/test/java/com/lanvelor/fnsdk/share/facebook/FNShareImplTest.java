/*
 * Tests the Facebook share implementation. A link item and an image item each start the share
 * screen for a result, and the result passed through FacebookWrapper reaches the listener as
 * success or cancel. An image without a path, plain text and image-with-text fail at once with
 * their messages. The listener records "shareType:outcome", so one list checks both order and
 * outcomes.
 */
package com.lanvelor.fnsdk.share.facebook;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.share.widget.ShareDialog;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.platform.FNConfigKorea;
import com.welvaren.open.wrapper.FacebookWrapper;
import com.welvaren.testing.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FNShareImplTest {

    private final List<String> answers = new ArrayList<>();

    /**
     * Every callback prefixes the item's shareType, so the same outcome for different items stays
     * distinguishable.
     */
    private final FNShareListener listener = new FNShareListener() {
        @Override
        public void onSucceed(FNShareItem item) {
            answers.add(item.shareType + ":succeed");
        }

        @Override
        public void onFail(FNShareItem item, String msg) {
            answers.add(item.shareType + ":" + msg);
        }

        @Override
        public void onCancel(FNShareItem item) {
            answers.add(item.shareType + ":cancel");
        }
    };

    private static FNShareItem item(String type) {
        FNShareItem item = new FNShareItem();
        item.shareType = type;
        return item;
    }

    @Test
    public void linkAndImageGoToFacebookAndTextTypesFail() throws Exception {
        Activity activity = TestSdk.activity();
        // The Facebook app's package is registered with the shadow package manager before init, so
        // it appears installed.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        FNShareImpl share = new FNShareImpl();
        share.init(activity);

        FNShareItem link = item("link");
        link.link = "https://game.example/event";
        share.share(activity, FNShareImpl.TO_moments, link, listener);
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://game.example/event", screen.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));
        // The result goes to the FacebookWrapper singleton, not to the share object; RESULT_OK
        // produces "link:succeed".
        FacebookWrapper.getInstance().FBOnActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());

        // an image in the app's own folder needs no storage permission; the link is the configured one
        FNConfigKorea.fb_invite_likeLink = "https://game.example/";
        // An empty file in the cache folder is enough: the image share only has to start with a
        // single photo.
        File file = new File(activity.getCacheDir(), "shot.png");
        new FileOutputStream(file).close();
        FNShareItem image = item("image");
        image.imagePath = file.getPath();
        share.share(activity, FNShareImpl.TO_moments, image, listener);
        screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1, screen.getIntExtra(ShareDialog.EXTRA_PHOTO_COUNT, 0));
        // RESULT_CANCELED with null data produces "image:cancel".
        FacebookWrapper.getInstance().FBOnActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);

        // These three items fail before any screen starts, so their messages follow in call order.
        share.share(activity, FNShareImpl.TO_moments, item("image"), listener);
        share.share(activity, FNShareImpl.TO_moments, item("text"), listener);
        share.share(activity, FNShareImpl.TO_moments, item("imageWithText"), listener);
        assertEquals(asList("link:succeed", "image:cancel", "image:No imagePath!", "text:Facebook not support share text!",
                "imageWithText:Facebook not support share image with text!"), answers);
    }
}
