/*
 * Checks LangHelper: it picks its language from the system locale at init, switches strings on
 * changeLanguage, and keeps that choice over a later init.
 */
package com.welvaren.open;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LangHelperTest {

    @Test
    @Config(qualifiers = "ko")
    public void followsTheSystemLocaleThenSwitchesAndKeepsTheChoice() {
        Context app = RuntimeEnvironment.getApplication();
        LangHelper.init(app);
        assertEquals(LangHelper.LANGUAGE_KOREAN, LangHelper.getLanguage());
        assertEquals("종료", LangHelper.getString("exit_btn_exit"));

        // After switching, the same key answers the English string straight away, with no re-init.
        LangHelper.changeLanguage(LangHelper.LANGUAGE_ENGLISH);
        assertEquals("Quit", LangHelper.getString("exit_btn_exit"));

        // the saved choice is applied again at the next start
        LangHelper.init(app);
        // The saved English choice wins over the still-Korean system locale.
        assertEquals(LangHelper.LANGUAGE_ENGLISH, LangHelper.getLanguage());
        assertEquals("Do you want to quit the game?", LangHelper.getString("exit_text_hint"));
    }
}
