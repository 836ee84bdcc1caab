package com.welvaren.open.wrapper;

import android.content.Context;

/**
 * Kakaotalk 分享封装
 */
public class KakaoWrapper {
    /**
     * Plain data holder for a share; every field is public and stays at its Java default until
     * set.
     */
    public static class kakao_link_info {
        public String content;
        public String imageUrl;
        public int imageW, imageH;
        public String pcUrl;
    }
    public static void link(Context context, kakao_link_info obj, boolean isShopping) { }
}
