// Stand-in for the Facebook SDK class com.facebook.share.widget.AppInviteDialog, written for this
// project. Instead of Facebook's invite screen, show() starts, for result, an Intent of its own
// (ACTION_APP_INVITE, carrying the app link and preview image) from the Activity given. The Intent
// handed back through the CallbackManager decides: RESULT_OK answers onSuccess with a Result whose
// data are the extras handed back (never null), RESULT_CANCELED onCancel, CallbackManager's
// EXTRA_ERROR onError. No invitation is sent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static final String ACTION_APP_INVITE = "com.facebook.stand_in.APP_INVITE";
    public static final String EXTRA_APPLINK_URL = "com.facebook.stand_in.APPLINK_URL";
    public static final String EXTRA_PREVIEW_IMAGE_URL = "com.facebook.stand_in.PREVIEW_IMAGE_URL";
    public static final int REQUEST_CODE = 0xface + 2;

    private final Activity activity;

    public AppInviteDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        CallbackManager.Impl.register(callbackManager, REQUEST_CODE, callback,
                new CallbackManager.ResultReader<Result>() {
                    @Override
                    public Result read(Intent data) {
                        Bundle extras = data == null ? null : data.getExtras();
                        return new Result(extras == null ? new Bundle() : new Bundle(extras));
                    }
                });
    }

    public void show(AppInviteContent content) {
        Intent intent = new Intent(ACTION_APP_INVITE)
                .putExtra(EXTRA_APPLINK_URL, content.getApplinkUrl())
                .putExtra(EXTRA_PREVIEW_IMAGE_URL, content.getPreviewImageUrl());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final class Result {
        private final Bundle data;

        Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }

        @Override
        public String toString() {
            return "AppInviteDialog.Result" + data;
        }
    }
}
