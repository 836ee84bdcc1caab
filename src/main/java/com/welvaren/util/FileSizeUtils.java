package com.welvaren.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileSizeUtils {

    /**
     * The file's length in bytes, 0 when it does not exist.
     */
    public static long getFileSize(File file) {
        return file != null && file.exists() ? file.length() : 0;
    }

    /**
     * The size in the given unit: B(1), KB(2), MB(3), GB(4); any other value gives bytes.
     */
    public static double formatFileSize(long size, int sizeType) {
        double value = size;
        if (sizeType == 2) {
            value = value / 1024.0;
        } else if (sizeType == 3) {
            value = value / 1024.0 / 1024.0;
        } else if (sizeType == 4) {
            value = value / 1024.0 / 1024.0 / 1024.0;
        }
        return value;
    }

    /**
     * Deletes the file behind a file:// Uri (or a plain path), or a content:// entry through the
     * ContentResolver. Returns whether something was deleted.
     */
    public static boolean deleteUri(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath() != null && new File(uri.getPath()).delete();
        }
        try {
            return context.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
