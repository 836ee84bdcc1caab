/*
 * Tests how the SDK picks the did. On first init, the advertising id becomes the did, which is
 * kept in an encoded form both in the "ssjj_kr_data" prefs and in a single file on shared storage.
 * Later starts return the kept did even after the advertising id changes or the prefs are cleared,
 * as long as storage permission lets the file be read. start parses the init result as JSON after
 * dropping its first two characters, and didFiles lists the storage folder.
 */
package com.welvaren.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.welvaren.open.Welvaren;
import com.welvaren.testing.TestSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private JSONObject start(Activity activity) throws Exception {
        // The first two characters of the init result come before the JSON object, so they are
        // skipped.
        return new JSONObject(TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "").substring(2));
    }

    private String keptInPrefs() {
        // An empty string means no did has been kept in the prefs.
        return app.getSharedPreferences("ssjj_kr_data", 0).getString("ssjj_did", "");
    }

    private File[] didFiles() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "c3Nrcg==/a3JkdA==/a3JkZA==").listFiles();
        // listFiles gives null when the folder doesn't exist; an empty array keeps the length
        // checks at 0 instead of throwing.
        return files == null ? new File[0] : files;
    }

    @Test
    public void didIsTheAdvertisingIdKeptInPrefsAndFileAndTheSameOnTheNextStart() throws Exception {
        Activity activity = TestSdk.activity(); // the manifest's storage permissions are granted

        JSONObject ids = start(activity);
        String did = ids.getString("did");
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), ids.getString("gaid"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), ids.getString("afuid"));
        assertEquals(ids.getString("gaid"), did);
        // kept encoded, the same text in prefs and in the file on shared storage
        String kept = keptInPrefs();
        // The kept text must be non-empty and must not contain the did in plain form.
        assertFalse(kept.isEmpty() || kept.contains(did));
        assertEquals(1, didFiles().length);
        // The file holds the same text as the prefs, read as UTF-8.
        assertEquals(kept, new String(Files.readAllBytes(didFiles()[0].toPath()), "UTF-8"));

        assertEquals(did, start(activity).getString("did"));
        // The data center singleton agrees with what init returned.
        assertEquals(did, KrDataCenter.getInstance().getDid());
    }

    @Test
    public void keptDidOutlivesANewAdvertisingIdAndLostPrefsButNeedsStorageForItsFile() throws Exception {
        Activity activity = TestSdk.activity();
        String did = start(activity).getString("did");

        // the player resets the advertising id: the kept did stays
        app.getSharedPreferences("gms_ads_stand_in", 0).edit().clear().commit();
        JSONObject ids = start(activity);
        assertNotEquals(did, ids.getString("gaid"));
        assertEquals(did, ids.getString("did"));

        // the app's data is cleared, the file on shared storage stays
        app.getSharedPreferences("ssjj_kr_data", 0).edit().clear().commit();
        // With the prefs cleared, the did can only come from the file on shared storage.
        assertEquals(did, start(activity).getString("did"));

        // without storage permission the file is not read: the advertising id becomes the did
        // (Robolectric grants the app whatever its manifest asks for, so it asks for nothing here)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        // The prefs are cleared again so that only the file could supply the old did, and without
        // permission it is skipped.
        app.getSharedPreferences("ssjj_kr_data", 0).edit().clear().commit();
        ids = start(activity);
        assertEquals(ids.getString("gaid"), ids.getString("did"));
        // The advertising id was reset earlier, so the new did differs from the kept one.
        assertNotEquals(did, ids.getString("did"));
    }

    @Test
    public void fetchWithoutACallbackStillResolvesTheDid() throws Exception {
        Activity activity = TestSdk.activity();
        final String gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // With a null callback the did is still resolved later, so the test polls until getDid
        // matches the advertising id.
        KrDataCenter.getInstance().fetchDid(activity, null);
        TestSdk.idleUntil(() -> gaid.equals(KrDataCenter.getInstance().getDid()));
        // The advertising id is kept as well, not only the did.
        assertEquals(gaid, KrDataCenter.getInstance().getGaid());
    }
}
