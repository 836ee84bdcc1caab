/*
 * Checks how Welvaren.instagramSharing sends an image file. Without Instagram installed it opens a
 * chooser wrapping a send intent. Once a package with Instagram's name is installed in the shadow
 * package manager, it targets that package directly. In both cases the file travels as a file Uri
 * in EXTRA_STREAM.
 */
package com.welvaren.open;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.welvaren.testing.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InstagramShareTest {

    @Test
    public void imageFileGoesToInstagramOrAChooser() {
        Activity activity = TestSdk.activity();
        // Only a path is needed; the test never writes the file.
        File image = new File(activity.getCacheDir(), "shot.png");

        // Nothing named com.instagram.android is installed yet, so a chooser is expected.
        Welvaren.getInstance().instagramSharing(activity, image.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(image), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", sent.getType());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // The package needs an ApplicationInfo with a matching name to be registered as installed.
        instagram.applicationInfo = new ApplicationInfo();
        instagram.applicationInfo.packageName = instagram.packageName;
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        // The second call, with Instagram present, must start an intent aimed at its package
        // instead of a chooser.
        Welvaren.getInstance().instagramSharing(activity, image.getPath());
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals(Uri.fromFile(image), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
