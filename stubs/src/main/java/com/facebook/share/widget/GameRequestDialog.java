// Stand-in for the Facebook SDK class com.facebook.share.widget.GameRequestDialog, written for this
// project. Instead of Facebook's game request screen, show() starts, for result, an Intent of its own
// (ACTION_GAME_REQUEST, carrying the message) from the Activity given. The Intent handed back through
// the CallbackManager decides: RESULT_OK answers onSuccess with a Result, RESULT_CANCELED onCancel,
// CallbackManager's EXTRA_ERROR onError. No request is sent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    public static final String ACTION_GAME_REQUEST = "com.facebook.stand_in.GAME_REQUEST";
    public static final String EXTRA_MESSAGE = "com.facebook.stand_in.MESSAGE";
    public static final int REQUEST_CODE = 0xface + 3;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        CallbackManager.Impl.register(callbackManager, REQUEST_CODE, callback,
                new CallbackManager.ResultReader<Result>() {
                    @Override
                    public Result read(Intent data) {
                        return new Result();
                    }
                });
    }

    public void show(GameRequestContent content) {
        activity.startActivityForResult(new Intent(ACTION_GAME_REQUEST)
                .putExtra(EXTRA_MESSAGE, content.getMessage()), REQUEST_CODE);
    }

    public static final class Result {
        Result() {
        }
    }
}
