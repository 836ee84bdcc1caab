// Stand-in for the Facebook SDK class com.facebook.share.internal.LikeActionController, written for
// this project. The code only declares a field of this type; the stand-in has no members.
package com.facebook.share.internal;

public final class LikeActionController {
    private LikeActionController() {
    }
}
