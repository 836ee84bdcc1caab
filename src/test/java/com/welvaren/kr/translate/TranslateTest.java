/*
 * Checks that Welvaren.translateContent, both with and without explicit languages, answers the
 * server's translation through a dialog listener, and that blank text fails at once. Answers from
 * every call pile into one list in call order, so each step waits for the list to grow before
 * reading its entry.
 */
package com.welvaren.kr.translate;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import com.welvaren.open.Welvaren;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.standin.StandInServer;
import com.welvaren.testing.TestSdk;
import com.welvaren.tstore.DialogError;
import com.welvaren.tstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

    /** Writes "result:<text>" or "failed:<message>" into the list. */
    static WelvarenDialogListener answers(final List<String> answers) {
        // Each listener method appends one tagged string, so a test compares answers by plain
        // equality. onError keeps no detail.
        return new WelvarenDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                answers.add("result:" + values.getString("result"));
            }

            @Override
            public void onError(DialogError e) {
                answers.add("error");
            }

            @Override
            public void onWelvarenException(WelvarenException e) {
                answers.add("failed:" + e.getMessage());
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        };
    }

    @Test
    public void bothFormsAnswerTheServersTranslationAndEmptyTextItsMessage() {
        Activity activity = TestSdk.activity();
        TestSdk.init(activity, Welvaren.payType.TYPE_PAY_GOOGLE, "");
        final List<String> answers = new ArrayList<>();

        // the device's language is the target; the stand-in answers "[target] text"
        Welvaren.getInstance().translateContent(activity, "안녕하세요", answers(answers));
        // The translation comes back asynchronously.
        TestSdk.idleUntil(() -> answers.size() == 1);
        List<StandInServer.Request> sent = TestSdk.server().requests("/");
        StandInServer.Request auto = sent.get(sent.size() - 1);
        // Without explicit languages an empty source is sent, and the target is whatever the
        // request carried.
        assertEquals("", auto.params.get("source"));
        assertEquals("result:[" + auto.params.get("target") + "] 안녕하세요", answers.get(0));

        Welvaren.getInstance().translateContent(activity, "안녕하세요", "ko", "en", answers(answers));
        // The explicit form sends the given source and target.
        TestSdk.idleUntil(() -> answers.size() == 2);
        assertEquals("result:[en] 안녕하세요", answers.get(1));
        sent = TestSdk.server().requests("/");
        assertEquals("ko", sent.get(sent.size() - 1).params.get("source"));

        // Whitespace-only text is refused before any request. The answer is read with no idling,
        // so it is given synchronously.
        Welvaren.getInstance().translateContent(activity, " ", answers(answers));
        assertEquals("failed:" + activity.getString(R.string.msg_translate_content_empty), answers.get(2));
    }
}
