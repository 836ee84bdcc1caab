// Stand-in for the Facebook SDK class com.facebook.share.widget.ShareDialog, written for this
// project. Instead of Facebook's share screen, show() starts, for result, an Intent of its own
// (ACTION_SHARE, carrying the link or the photo count) from the Activity given. The Intent handed
// back through the CallbackManager decides: RESULT_OK answers onSuccess with a Sharer.Result whose
// post id is made from the content and a counter, RESULT_CANCELED onCancel, CallbackManager's
// EXTRA_ERROR onError. Nothing is posted anywhere.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

import java.util.concurrent.atomic.AtomicInteger;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.stand_in.SHARE";
    public static final String EXTRA_CONTENT_URL = "com.facebook.stand_in.CONTENT_URL";
    public static final String EXTRA_PHOTO_COUNT = "com.facebook.stand_in.PHOTO_COUNT";
    public static final int REQUEST_CODE = 0xface + 1;

    private static final AtomicInteger POSTS = new AtomicInteger();

    private final Activity activity;
    private volatile String pendingPostId;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        CallbackManager.Impl.register(callbackManager, REQUEST_CODE, callback,
                new CallbackManager.ResultReader<Sharer.Result>() {
                    @Override
                    public Sharer.Result read(Intent data) {
                        return new Sharer.Result(pendingPostId);
                    }
                });
    }

    public void show(ShareLinkContent content) {
        String url = String.valueOf(content.getContentUrl());
        pendingPostId = "link_" + POSTS.incrementAndGet() + "_" + Integer.toHexString(url.hashCode());
        activity.startActivityForResult(new Intent(ACTION_SHARE).putExtra(EXTRA_CONTENT_URL, url), REQUEST_CODE);
    }

    public void show(SharePhotoContent content) {
        int count = content.getPhotos().size();
        pendingPostId = "photo_" + POSTS.incrementAndGet() + "_" + count;
        activity.startActivityForResult(new Intent(ACTION_SHARE).putExtra(EXTRA_PHOTO_COUNT, count), REQUEST_CODE);
    }
}
