package com.welvaren.util.file;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * True when the path names an existing file inside the app's own cache or files folders,
     * which can be read without storage permission.
     */
    public static boolean isImageCached(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return false;
        }
        String file = canonical(new File(path));
        File[] dirs = { context.getCacheDir(), context.getFilesDir(), context.getExternalCacheDir(),
                context.getExternalFilesDir(null) };
        for (File dir : dirs) {
            if (dir != null && file.startsWith(canonical(dir) + File.separator)) {
                return true;
            }
        }
        return false;
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
