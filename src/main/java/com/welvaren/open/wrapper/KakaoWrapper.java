/*
 * Shares text through KakaoTalk. It joins the content with its image url and page url, one per
 * line, and sends the result with ACTION_SEND. The intent targets the KAKAO_TALK package when that
 * package is installed; otherwise the user picks an app from a system chooser.
 */
package com.welvaren.open.wrapper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Kakaotalk 分享封装
 */
public class KakaoWrapper {
    public static class kakao_link_info {
        public String content;
        public String imageUrl;
        public int imageW, imageH;
        public String pcUrl;
    }
    /**
     * Sends the content and its urls to KakaoTalk as text; without KakaoTalk the user picks the
     * app from a chooser.
     */
    public static void link(Context context, kakao_link_info obj, boolean isShopping) {
        StringBuilder text = new StringBuilder(obj.content == null ? "" : obj.content);
        // The image url goes first, then pcUrl, and null or empty urls are skipped; for example,
        // content "Hi", imageUrl "a" and pcUrl null give "Hi\na".
        for (String url : new String[] { obj.imageUrl, obj.pcUrl }) {
            if (!TextUtils.isEmpty(url)) {
                text.append("\n").append(url);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            // The lookup is only a presence check: getPackageInfo throws NameNotFoundException
            // when the package is not installed.
            context.getPackageManager().getPackageInfo(KAKAO_TALK, 0);
            intent.setPackage(KAKAO_TALK);
        } catch (PackageManager.NameNotFoundException e) {
            intent = Intent.createChooser(intent, "Share to");
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String KAKAO_TALK = "com.kakao.talk";
}
