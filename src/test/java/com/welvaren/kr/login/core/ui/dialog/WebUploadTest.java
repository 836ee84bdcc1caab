/*
 * Tests image upload from a page in the web dialog, from the file chooser call through the storage
 * permission to the image picker. chooseFile opens the customer service page, calls the page's
 * onShowFileChooser with answers::add as the callback, and builds the GrantActivity the SDK then
 * starts to ask for write storage. Each test answers that permission request with code 1001 as
 * granted, denied or interrupted, and reads what the page's callback got. On grant the picker
 * starts with request code 634 and its result is fed back through Welvaren.onActivityResult.
 */
package com.welvaren.kr.login.core.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.welvaren.kr.login.LoginKit;
import com.welvaren.open.Welvaren;
import com.welvaren.testing.TestSdk;
import com.welvaren.tstore.R;
import com.welvaren.util.ImageUtils;
import com.welvaren.util.permission.GrantActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A page in the web dialog uploads an image: file chooser, storage permission, picker, compressed copy. */
@RunWith(RobolectricTestRunner.class)
public class WebUploadTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Each Uri[] handed to the page's file callback is added here; a null entry means the page got
     * no file.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private Activity activity;

    @After
    public void closePage() {
        LoginKit.closeAnyPage();
    }

    /** The page's file input asks for a file; answers the GrantActivity that asks for the storage permission. */
    private GrantActivity chooseFile() {
        activity = LoginKit.start();
        Welvaren.getInstance().customDialog(activity);
        WebView page = LoginKit.webView();
        // onShowFileChooser must return true, meaning the SDK takes the request and will answer
        // the callback.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, answers::add, null));

        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(GrantActivity.class.getName(), grant.getComponent().getClassName());
        GrantActivity asking = Robolectric.buildActivity(GrantActivity.class, grant).setup().get();
        assertEquals(STORAGE, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        return asking;
    }

    @Test
    public void pickedImageIsHandedBackCompressedAndItsCopyDeletedOnClose() throws Exception {
        GrantActivity asking = chooseFile();
        // The permission is granted in the application as well as in the result passed to the
        // GrantActivity.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        asking.onRequestPermissionsResult(1001, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        TestSdk.idleUntil(() -> true);
        assertTrue(asking.isFinishing());

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(634, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // A 64 by 48 PNG written to the cache directory plays the picked image, handed back as a
        // file Uri.
        File png = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Welvaren.getInstance().onActivityResult(634, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // One answer whose file is a non-empty .jpg in the external cache directory, which closing
        // the page must delete.
        assertEquals(1, answers.size());
        File copy = new File(answers.get(0)[0].getPath());
        assertEquals(activity.getExternalCacheDir(), copy.getParentFile());
        assertTrue(copy.getName().endsWith(".jpg"));
        assertTrue(copy.length() > 0);
        LoginKit.closePage();
        assertFalse(copy.exists());
    }

    @Test
    public void deniedPermissionAnswersNoFileAndTheGrantScreenCloses() {
        GrantActivity asking = chooseFile();
        // A denial answers the page with null, closes the grant screen and shows the permission
        // message as a toast.
        asking.onRequestPermissionsResult(1001, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        TestSdk.idleUntil(() -> !answers.isEmpty());

        assertNull(answers.get(0));
        assertTrue(asking.isFinishing());
        assertEquals(activity.getString(R.string.msg_grant_upload_img_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interruptedPermissionRequestAnswersNoFile() {
        GrantActivity asking = chooseFile();
        // Empty arrays are what an interrupted request delivers; the page must still get a null
        // answer.
        asking.onRequestPermissionsResult(1001, new String[0], new int[0]);
        TestSdk.idleUntil(() -> !answers.isEmpty());

        assertNull(answers.get(0));
        assertTrue(asking.isFinishing());
    }

    @Test
    public void compressionToASizeNotEvenTheLowestQualityReachesGivesThatQuality() {
        // 512 by 512 pixels of seeded random noise compress poorly, so a target size of 0 is not
        // reached even at the lowest quality, and compressBitmap must still return a bitmap.
        int[] pixels = new int[512 * 512];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) pixels[i] = random.nextInt();
        Bitmap noise = Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888);
        assertNotNull(ImageUtils.compressBitmap(noise, 0));
    }
}
