// Stand-in for the Facebook SDK interface com.facebook.share.Sharer, written for this project: holds
// the Result the stand-in ShareDialog hands to onSuccess.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
