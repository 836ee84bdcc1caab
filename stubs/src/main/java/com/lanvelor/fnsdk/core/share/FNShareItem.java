package com.lanvelor.fnsdk.core.share;

/**
 * Stand-in for the FN host framework class FNShareItem, written for this project.
 * shareType is one of "link", "image", "text", "imageWithText".
 */
public class FNShareItem {
    public String shareType;
    public String title;
    public String desc;
    public String link;
    public String imagePath;
    public String imageUrl;
    public String thumbPath;
}
