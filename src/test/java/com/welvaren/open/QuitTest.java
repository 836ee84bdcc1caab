/*
 * Checks the two quit dialogs. Welvaren.quit shows an AlertDialog whose exit button answers
 * onQuit, while its cancel button, the back key and a touch outside each answer onResume. The
 * older quitGame shows a dialog with buttons found by view id 1000, 1001 and 1002. The callback
 * appends to a list, so the order and number of answers can be asserted.
 */
package com.welvaren.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;

import com.welvaren.testing.TestSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuitTest {

    /**
     * Records each callback in call order, so a missing or doubled answer fails the test.
     */
    private final List<String> calls = new ArrayList<>();
    private final Welvaren.IQuitGameCallback callback = new Welvaren.IQuitGameCallback() {
        public void onQuit() { calls.add("quit"); }
        public void onResume() { calls.add("resume"); }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = TestSdk.activity();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
    }

    /**
     * Shows the quit dialog and returns the newest AlertDialog Robolectric saw.
     */
    private AlertDialog quit() {
        Welvaren.getInstance().quit(activity, callback);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void quitDialogExitAnswersOnQuit() {
        AlertDialog dialog = quit();
        // The dialog text and button label are in English.
        assertEquals("Do you want to quit the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer comes once the dialog is dismissed, so the test waits for that first.
        TestSdk.idleUntil(() -> !dialog.isShowing());
        assertEquals(Arrays.asList("quit"), calls);
    }

    @Test
    public void quitDialogBackCancelAndOutsideTouchAnswerOnResume() {
        quit().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSdk.idleUntil(() -> calls.size() == 1);
        quit().onBackPressed();
        TestSdk.idleUntil(() -> calls.size() == 2);
        AlertDialog dialog = quit();
        // ACTION_OUTSIDE at (-10, -10) lies outside the dialog's bounds, so it counts as a touch
        // outside.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        TestSdk.idleUntil(() -> calls.size() == 3);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("resume", "resume", "resume"), calls);
    }

    @Test
    public void deprecatedQuitGameDialogQuitsOnItsExitButton() {
        Welvaren.getInstance().quitGame(activity, callback);
        // Clicking view 1001 answers onQuit synchronously; no idling is needed.
        ShadowDialog.getLatestDialog().findViewById(1001).performClick();
        assertEquals(Arrays.asList("quit"), calls);
    }

    @Test
    public void deprecatedQuitGameDialogShowsTheGooglePageAndResumes() {
        Welvaren.getInstance().quitGame(activity, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // View 1000 opens a Play page and leaves the dialog up; view 1002 then closes it with
        // onResume.
        dialog.findViewById(1000).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());

        dialog.findViewById(1002).performClick();
        TestSdk.idleUntil(() -> !dialog.isShowing());
        assertEquals(Arrays.asList("resume"), calls);
    }
}
