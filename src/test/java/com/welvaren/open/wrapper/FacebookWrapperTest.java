package com.welvaren.open.wrapper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;
import com.welvaren.tstore.DialogError;
import com.welvaren.util.permission.GrantActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {

    /**
     * Filled by Answers in call order. JUnit builds a new test instance for each test, so every
     * test starts with this list empty.
     */
    private final List<String> answers = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = TestSdk.activity();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        // Clears any Facebook session an earlier test left behind (the invite and login tests set
        // one), so each test starts signed out.
        AccessToken.setCurrentAccessToken(null);
        // Drops the intents started during init, so opened() sees only what the test itself
        // started.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** The Facebook screen the SDK opened, for result. */
    private Intent opened() {
        // Takes the next started-for-result intent off the shadow's queue, so repeated calls walk
        // through the screens in the order they opened.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The host hands the activity result to Welvaren. */
    private void answer(int requestCode, int resultCode, Intent data) {
        Welvaren.getInstance().onActivityResult(requestCode, resultCode, data);
        // Runs what the SDK posted to the main looper, so listeners have answered before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hears every Facebook listener of the wrapper and writes what it heard into answers. */
    private class Answers implements FacebookWrapper.IFacebookSharingListener, FacebookWrapper.IFacebookInvateListener,
            FacebookWrapper.IFBInviteListener, FacebookWrapper.IFBInvitableFriendList, WelvarenDialogListener {
        @Override
        public void onSuccess(String id) {
            answers.add("success:" + id);
        }

        @Override
        public void onSuccess() {
            answers.add("success");
        }

        @Override
        public void onFailure(FacebookException e) {
            answers.add("failure:" + e.getMessage());
        }

        @Override
        public void onError() {
            answers.add("error");
        }

        @Override
        public void onCancel() {
            answers.add("cancel");
        }

        /**
         * Login answer: records the username the SDK put in the bundle, which the login test
         * expects to begin with facebook.
         */
        @Override
        public void onComplete(Bundle values) {
            answers.add("login:" + values.getString("username"));
        }

        @Override
        public void onError(DialogError e) {
            answers.add("error:" + e.getMessage());
        }

        @Override
        public void onWelvarenException(WelvarenException e) {
            answers.add("failed:" + e.getMessage());
        }
    }

    @Test
    public void linkShareAnswersThePost() {
        FacebookWrapper.FBShareInfo info = new FacebookWrapper.FBShareInfo();
        info.gameLink = "https://game.example/event";
        Welvaren.getInstance().facebookSharing(activity, info, new Answers());

        Intent share = opened();
        assertEquals(ShareDialog.ACTION_SHARE, share.getAction());
        assertEquals("https://game.example/event", share.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));
        answer(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        // The post id reported for a link share begins with link_. The whole list is the failure
        // message if the check fails.
        assertTrue(answers.toString(), answers.get(0).startsWith("success:link_"));
    }

    @Test
    public void localImageShareAsksForStorageThroughGrantActivity() throws Exception {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        // Robolectric's PackageManager grants the app all that its manifest asks for: not yet here.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        // Writes a real, empty file on external storage and passes its path as imageUrl, so
        // sharing it needs storage access.
        File image = new File(Environment.getExternalStorageDirectory(), "screenshot.png");
        new FileOutputStream(image).close();
        FacebookWrapper.FBShareInfo info = new FacebookWrapper.FBShareInfo();
        info.gameLink = "https://game.example/";
        info.imageUrl = image.getPath();
        Welvaren.getInstance().facebookSharing(activity, info, new Answers());

        // Before the share screen, the SDK starts GrantActivity to ask for the permission. The
        // test builds that activity from the same intent to play the system's part.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(GrantActivity.class.getName(), ask.getComponent().getClassName());
        GrantActivity grant = Robolectric.buildActivity(GrantActivity.class, ask).setup().get();
        // the player allows it
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded on the application before the result is delivered, as the system
        // would do. Once the looper runs, the share screen opens carrying one photo.
        grant.onRequestPermissionsResult(1001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, opened().getIntExtra(ShareDialog.EXTRA_PHOTO_COUNT, 0));
        answer(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        assertTrue(answers.toString(), answers.get(0).startsWith("success:photo_"));
    }

    @Test
    public void appInvitesGameRequestsAndInvitableFriendsAnswerTheirListeners() {
        StandInServer server = TestSdk.server();
        // Status updates already on the shared server. The invite's update is the one at this
        // index.
        final int updates = server.requests("/api/updateFbStatus").size();
        FacebookWrapper fb = FacebookWrapper.getInstance();

        fb.FBAppInvites(activity, "https://game.example/app", "https://game.example/p.png", new Answers());
        assertEquals("https://game.example/app", opened().getStringExtra(AppInviteDialog.EXTRA_APPLINK_URL));
        answer(AppInviteDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        // Waits until a new status update reaches the server, then checks that it marks the player
        // as invited.
        TestSdk.idleUntil(() -> server.requests("/api/updateFbStatus").size() > updates);
        assertEquals("true", server.requests("/api/updateFbStatus").get(updates).params.get("fb_invited"));

        fb.FBGameInvites(activity, "Join my guild", new Answers());
        assertEquals("Join my guild", opened().getStringExtra(GameRequestDialog.EXTRA_MESSAGE));
        // RESULT_CANCELED with no data makes the game request listener answer cancel.
        answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);

        // With a current token set, listing invitable friends answers success once the looper has
        // run.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "demo_facebook_app_id", "fb42"));
        fb.FBGetInvitableFriends(new Answers());
        shadowOf(Looper.getMainLooper()).idle();

        // One answer for each call, in call order: app invite, game request, invitable friends.
        assertEquals(asList("success", "cancel", "success"), answers);
    }

    @Test
    public void loginSignsInOnTheServerWithTheFacebookTokenAndLogoutForgetsIt() {
        StandInServer server = TestSdk.server();
        FacebookWrapper fb = FacebookWrapper.getInstance();

        fb.FBLogin(activity, new Answers());
        assertEquals(LoginManager.ACTION_LOGIN, opened().getAction());
        answer(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb7").putExtra(LoginManager.EXTRA_TOKEN, "fb-token-7"));
        // The server sign-in answers through the looper, so the test waits for the login callback.
        TestSdk.idleUntil(() -> answers.size() == 1);
        assertTrue(answers.get(0), answers.get(0).startsWith("login:facebook"));
        List<StandInServer.Request> sent = server.requests("/user/login_facebook_by_token");
        // Takes the latest login_facebook_by_token request, because earlier tests on the shared
        // server may have sent their own. It must carry the token from the login result.
        assertEquals("fb-token-7", sent.get(sent.size() - 1).params.get("token"));

        // signed in to Facebook already: no login screen, the same account
        shadowOf(activity).clearNextStartedActivities();
        // The first login's token is now current, so FBLogin starts no screen and answers the same
        // account.
        fb.FBLogin(activity, new Answers());
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestSdk.idleUntil(() -> answers.size() == 2);
        assertEquals(answers.get(0), answers.get(1));

        // Logout forgets the token, so the next login opens the login screen again.
        fb.FBLogout();
        fb.FBLogin(activity, new Answers());
        assertEquals(LoginManager.ACTION_LOGIN, opened().getAction());
    }

    @Test
    public void pauseDeactivatesFacebookAppEvents() {
        // DEACTIVATIONS is a counter shared by the whole process, so the test checks a step of one
        // rather than an absolute value.
        int paused = AppEventsLogger.DEACTIVATIONS.get();
        Welvaren.getInstance().onPause();
        assertEquals(paused + 1, AppEventsLogger.DEACTIVATIONS.get());
    }
}
