/*
 * Builds a scrollable debug panel from the entries FNSpecialAdapterKorea.sApiList holds when the
 * dialog is constructed. The constructor drops repeated api names and groups the rest by funcType.
 * addApi then adds each entry's input boxes and button. A tap collects the boxes' texts into
 * SsjjFNParams and passes them to a new special adapter's invoke. The answer is posted through
 * runOnUiThread, so the shared result view at the top is only changed on the UI thread, whatever
 * thread the callback comes on.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.demo.FNBaseTestDialog;
import com.lanvelor.fnsdk.lang.SsjjFNLang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Debug panel for the special APIs: one button per entry of FNSpecialAdapterKorea.sApiList,
 * grouped by funcType, with input boxes for the entries that need them. Each tap calls the special
 * adapter's invoke and shows the answer at the top.
 */
public class FNTestDialog extends FNBaseTestDialog {
    /** The param keys each api with needEditText reads, one input box each. */
    private static final Map<String, String[]> PARAM_KEYS = new HashMap<String, String[]>();

    static {
        // Each array gives the boxes in the order they appear, and each key is also the box's
        // hint. An api gets boxes only when it is listed here and its entry also sets
        // needEditText.
        PARAM_KEYS.put("hw_api_translateContent", new String[]{"hw_param_translate_content"});
        PARAM_KEYS.put("hw_api_loginServerLog", new String[]{"hw_param_log_serverId"});
        PARAM_KEYS.put("hw_api_logRoleLoginLog", new String[]{"hw_param_log_roleId", "hw_param_log_roleName"});
        PARAM_KEYS.put("hw_api_logPaySuccess", new String[]{"hw_param_log_money", "hw_param_order_id"});
        PARAM_KEYS.put("hw_api_eventAFLog", new String[]{"hw_param_AF_eventName"});
        PARAM_KEYS.put("hw_api_eventFBLog", new String[]{"hw_param_FB_eventName"});
        PARAM_KEYS.put("hw_api_eventLog", new String[]{"hw_param_log_eventName"});
    }

    /**
     * Every button writes here, first the loading text and then the answer. With two calls in
     * flight, whichever answer arrives last is the one that stays.
     */
    private final TextView mResult;

    public FNTestDialog(Activity activity) {
        super(activity);
        setTitle("FN API test");

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        mResult = new TextView(activity);
        root.addView(mResult);

        // sApiList grows on every init, so each api is listed once, under its funcType, in the
        // order the types first appear.
        Map<String, List<JSONObject>> groups = new LinkedHashMap<String, List<JSONObject>>();
        // HashSet.add returns false for a name already added, so only the first entry with a given
        // apiName is shown. Entries without an apiName all get the same optString default, so they
        // also collapse to one.
        Set<String> seen = new HashSet<String>();
        // The loop walks a copy of the list taken here, not the shared list itself.
        for (JSONObject api : new ArrayList<JSONObject>(FNSpecialAdapterKorea.sApiList)) {
            if (!seen.add(api.optString("apiName"))) {
                continue;
            }
            String funcType = api.optString("funcType");
            List<JSONObject> group = groups.get(funcType);
            if (group == null) {
                group = new ArrayList<JSONObject>();
                groups.put(funcType, group);
            }
            group.add(api);
        }
        // LinkedHashMap keeps insertion order, so the headers follow the order in which each
        // funcType first appeared in the list.
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            TextView header = new TextView(activity);
            header.setText(group.getKey());
            root.addView(header);
            for (JSONObject api : group.getValue()) {
                addApi(root, api);
            }
        }

        Button close = new Button(activity);
        close.setText(SsjjFNLang.cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(close);

        // The whole column, result view included, goes inside the ScrollView, so a long api list
        // scrolls instead of being cut off.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        setContentView(scroll);
    }

    private void addApi(LinearLayout root, JSONObject api) {
        // It is final so the click listener below can capture it.
        final String apiName = api.optString("apiName");
        final Map<String, EditText> inputs = new LinkedHashMap<String, EditText>();
        String[] keys = PARAM_KEYS.get(apiName);
        // An entry that sets needEditText but has no keys in PARAM_KEYS still gets its button. Its
        // invoke then receives empty params.
        if (api.optBoolean("needEditText") && keys != null) {
            for (String key : keys) {
                // The boxes are added to root before the button, so they appear directly above it.
                EditText box = new EditText(mActivity);
                box.setHint(key);
                box.setSingleLine(true);
                root.addView(box);
                inputs.put(key, box);
            }
        }

        Button button = new Button(mActivity);
        button.setText(api.optString("apiDescription"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SsjjFNParams params = new SsjjFNParams();
                for (Map.Entry<String, EditText> input : inputs.entrySet()) {
                    // Every key gets a value on each tap. An empty box puts an empty string rather
                    // than leaving the key out.
                    params.put(input.getKey(), input.getValue().getText().toString());
                }
                mResult.setText(apiName + ": " + SsjjFNLang.loading);
                // A new special adapter is made for each tap, so no adapter state carries over
                // from one call to the next.
                new FNSpecialAdapterKorea().invoke(mActivity, apiName, params, new SsjjFNListener() {
                    @Override
                    public void onCallback(int code, String msg, SsjjFNParams data) {
                        // The params part is left out when the callback passes null data, for
                        // example "apiName: code=1, msg=ok".
                        final String answer = apiName + ": code=" + code + ", msg=" + msg
                                + (data != null ? ", params=" + data : "");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mResult.setText(answer);
                            }
                        });
                    }
                });
            }
        });
        root.addView(button);
    }
}
