/*
 * Runs the SDK's version update check against a version published by the test server, and watches
 * both of the check's channels. Those channels are listener callbacks, each recorded by name in
 * calls, and an update prompt dialog. check() publishes a version, clears calls and waits for
 * either a callback or a new dialog, then returns the prompt if one is showing. download() presses
 * the prompt's positive button and waits for the installer intent. Each test chains these helpers
 * to cover version comparison, patch downloads, forced and optional prompts, and server, storage
 * and network errors.
 */
package com.welvaren.tstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.welvaren.open.Welvaren;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    /**
     * Names of listener callbacks in arrival order; check() clears it, so assertions see only the
     * latest check.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final UpdateListener listener = new UpdateListener() {
        public void onNoUpdate() { calls.add("noUpdate"); }
        public void onSdCardUnavailable() { calls.add("sdCardUnavailable"); }
        public void onForceUpdateExit() { calls.add("forceExit"); }
        public void onOptionalUpdateCancel() { calls.add("optionalCancel"); }
        public void onServerError() { calls.add("serverError"); }
        public void onForceDownloadStart() { calls.add("forceDownload"); }
        public void onOptionalDownloadStart() { calls.add("optionalDownload"); }
        public void onNetworkError() { calls.add("networkError"); }
    };
    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestSdk.server();
        // Serves whole apks unless a test turns patches on.
        server.setPatch(false);
        activity = TestSdk.activity();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        // the updater downloads to the external storage root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Publishes the version, starts the check and answers the prompt it shows, or null after a listener call. */
    private AlertDialog check(String version, boolean force) {
        server.setVersion(version, force);
        calls.clear();
        // Taken before starting, so a new prompt can be told apart from a dialog left by an
        // earlier check.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Welvaren.getInstance().versionUpdate(activity, listener);
        TestSdk.idleUntil(() -> !calls.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Null when only a listener call came, as with noUpdate, or when the new dialog is no
        // longer showing.
        return prompt != before && prompt.isShowing() ? prompt : null;
    }

    private Intent download(AlertDialog prompt) {
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download ends by starting the installer; the test waits for it, then checks it is a
        // VIEW of an apk file by file: uri.
        TestSdk.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file", install.getData().getScheme());
        return install;
    }

    @Test
    public void optionalUpdateDownloadsTheApkAndOpensTheInstaller() {
        AlertDialog prompt = check("1.1", false);
        assertNotNull(calls.toString(), prompt);

        File apk = new File(download(prompt).getData().getPath());
        // The saved apk must be complete, 4096 bytes long.
        assertEquals(4096, apk.length());
        // Pressing download on an optional prompt reports only optionalDownload.
        assertEquals(Arrays.asList("optionalDownload"), calls);
        // the version record came from {api}/service/version/get_info with the app's ids
        StandInServer.Request asked = last(server.requests("/service/version/get_info"));
        assertEquals(TestSdk.CLIENT_ID, asked.params.get("client_id"));
        assertEquals("1", asked.params.get("packageHd"));
        // 32 characters is the length of an MD5 digest written in hex.
        assertEquals(32, asked.params.get("packageMd5").length());
    }

    @Test
    public void patchReleaseIsAppliedByPackJni() {
        // With patches on, the server hands out a patch, and the installed apk is built from it.
        server.setPatch(true);
        AlertDialog prompt = check("1.1", false);

        File apk = new File(download(prompt).getData().getPath());
        assertEquals(4096, apk.length());
        // the native library wrote the apk from the patch, which stays (a whole apk would be renamed)
        File patch = new File(apk.getPath() + ".temp");
        // The patch file is kept next to the apk under a .temp suffix.
        assertTrue(patch.exists());
        assertFalse(server.requests("/apk/update.patch").isEmpty());
    }

    @Test
    public void onlyANewerVersionPrompts() {
        // The same version, and an older one even when forced, both give noUpdate and no prompt.
        assertEquals(null, check("1.0", false));
        assertEquals(Arrays.asList("noUpdate"), calls);
        assertEquals(null, check("0.9", true));
        assertEquals(Arrays.asList("noUpdate"), calls);
        // An extra part makes 1.0.1 newer than 1.0.
        assertNotNull(check("1.0.1", false));
        // parts compare as numbers: 1.10 is newer than 1.9
        installed().versionName = "1.9";
        // Compared as text, "1.10" would sort before "1.9"; compared part by part, 10 > 9, so this
        // prompts.
        assertNotNull(check("1.10", false));
    }

    @Test
    public void appWithoutMetaDataStillGetsItsAnswer() {
        // The check must still answer when the app has no manifest meta-data.
        installed().applicationInfo.metaData = null;
        assertNotNull(check("1.1", false));
    }

    private PackageInfo installed() {
        // Returns the package manager's live record, so changes made here are what the updater
        // reads.
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    @Test
    public void forcedUpdateExitsWhereOptionalCancels() {
        // On an optional prompt, the negative button reports optionalCancel.
        check("2.0", false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSdk.idleUntil(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("optionalCancel"), calls);

        // On a forced prompt, the same button reports forceExit instead.
        check("2.0", true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSdk.idleUntil(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("forceExit"), calls);

        // Downloading from a forced prompt reports forceDownload.
        download(check("2.0", true));
        assertEquals(Arrays.asList("forceDownload"), calls);
    }

    @Test
    public void brokenRecordNoNetworkAndNoStorageAreReported() {
        // A "0" version record counts as a broken record: serverError, and no prompt.
        assertEquals(null, check("0", false));
        assertEquals(Arrays.asList("serverError"), calls);

        // With storage gone, the prompt still shows; only pressing download reports
        // sdCardUnavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        check("2.0", false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSdk.idleUntil(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("sdCardUnavailable"), calls);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, networkError comes before any prompt, although storage is still
        // removed here.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(null, check("2.0", false));
        assertEquals(Arrays.asList("networkError"), calls);
    }

    private static <T> T last(List<T> list) {
        // Fails with an assertion, not an index error, when the path was never requested.
        assertFalse(list.isEmpty());
        return list.get(list.size() - 1);
    }
}
