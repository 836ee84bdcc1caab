/*
 * Helps load, shrink, store and measure bitmaps. compressBitmap JPEG-encodes a bitmap at falling
 * quality until it fits a KB limit. It then decodes those bytes as RGB_565 at a sample size picked
 * from the source dimensions. Other methods decode a file path into a bitmap and write a bitmap as
 * a JPEG into the app's external cache, returning a file Uri. One resolves a content Uri to a path
 * through the MediaStore DATA column, and getBitmapSize reports a bitmap's allocated memory in a
 * chosen unit for the logs.
 */
package com.welvaren.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.welvaren.util.FileSizeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * 压缩图片，成功后返回新的bitmap对象
     * @param src 原图
     * @param maxSize 压缩到多小KB或更小（质量压缩）
     * @return 压缩后的图片
     */
    public static Bitmap compressBitmap(Bitmap src, int maxSize){

         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         // 先以最高质量压缩一次
         src.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        Log.i("ImageUtils", "图片压缩前文件大小：" + bos.toByteArray().length / 1024 + "KB");
        Log.i("ImageUtils", "图片压缩前内存大小：" + getBitmapSize(src, 3) + "MB");

         // Quality is lowered before each encode, so the loop tries 80, 70, …, 10, then 9 down to
         // 0.
         int quality = 90;
         // Sizes are compared in whole KB after integer division, so up to 1023 extra bytes still
         // pass; for example, 2047 bytes counts as 1 KB.
         // Quality 0 is the last try, so a maxSize that even it cannot reach gives its result.
         while (bos.toByteArray().length / 1024 > maxSize && quality > 0){  // 只对比KB单位的
             // The reset makes each attempt's bytes replace the previous ones instead of appending
             // to them.
             bos.reset();
             // 质量大于10时每次减10，否则每次减1
             if (quality <= 10) {
                 quality--;
             } else {
                 quality -= 10;
             }
             src.compress(Bitmap.CompressFormat.JPEG, quality, bos);
             Log.i("ImageUtils", "图片压缩后文件大小：" + bos.toByteArray().length / 1024 + "KB");
             Log.i("ImageUtils", "图片压缩后内存大小：" + getBitmapSize(src, 3) + "MB");
         }
        Log.i("ImageUtils", "图片处理完成后的文件大小：" + bos.toByteArray().length / 1024 + "KB");
        Log.i("ImageUtils", "图片处理完成后的内存大小：" + getBitmapSize(src, 3) + "MB");
         // 按尺寸采样解码
         ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
         BitmapFactory.Options options = new BitmapFactory.Options();
         // 解码成RGB_565，每像素占2个字节
         options.inPreferredConfig = Bitmap.Config.RGB_565;
         options.inJustDecodeBounds = false;

        Log.i("ImageUtils", "图片宽度：" + src.getWidth() + "，图片高度：" + src.getHeight());
        options.inSampleSize = 1;
         // The sample size follows the longer side. For example, a 4000x3000 source is over 3840,
         // so it gets 4 and decodes to about 1000x750.
         if (src.getWidth() > 7680 || src.getHeight() > 7680) options.inSampleSize = 8;
         else if (src.getWidth() > 3840 || src.getHeight() > 3840) options.inSampleSize = 4;
         else if (src.getWidth() > 1920 || src.getHeight() > 1920) options.inSampleSize = 2;

        Log.i("ImageUtils", "图片尺寸压缩比例：1/" + options.inSampleSize);
         // decodeStream returns null if the bytes cannot be decoded.
         return BitmapFactory.decodeStream(bis, null, options);
    }

    public static Bitmap decodeFile(String pathName) {
        Bitmap bitmap = null;
        // Try-with-resources closes the stream. Any failure, including a missing file, returns
        // null.
        try (FileInputStream in = new FileInputStream(pathName)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
        e.printStackTrace();
        }
        return bitmap;
    }

    public static Uri saveBitmap(Context context, Bitmap bitmap) {
        Uri uriPath = null;
        // The file name is the current time in milliseconds with a .jpg extension.
        File cacheFile = new File(context.getExternalCacheDir() + File.separator + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream os = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
            Log.i("ImageUtils", "file size = " + FileSizeUtils.formatFileSize(FileSizeUtils.getFileSize(cacheFile), 3) + "MB");
            // The Uri is set only after the write and close succeed; any exception leaves it null.
            uriPath = Uri.fromFile(cacheFile);
        } catch (Exception e) {
        }
        return uriPath;
    }

    public static String getFilePath(Activity context, Uri uri) {
        // 图片路径
        String imagePath = "";
        // 获取图片的路径：
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read.
                int columnIndex = cursor.getColumnIndex(proj[0]);
                // 根据索引值获取图片路径
                imagePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        // 如果路径获取不到，则使用Uri的路径
        imagePath = imagePath == null || !new File(imagePath).exists() ? uri.getPath() : imagePath;
        return imagePath;
    }

    /**
     * 按指定的类型获取图片的内存大小
     * @param bitmap 图片
     * @param sizeType 指定B(1), KB(2), MB(3), GB(4)
     * @return 指定单位下的内存大小
     */
    public static double getBitmapSize(Bitmap bitmap, int sizeType) {
        // Any sizeType other than 2, 3 or 4 leaves the result in bytes. For example, a 1000x1000
        // ARGB_8888 bitmap takes 4,000,000 bytes, which type 3 gives as about 3.81 MB.
        double size = .0f;
        //Android4.4开始（SDK 19），直接用Bitmap.getAllocationByteCount()作为分配的字节数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The allocation count can exceed getByteCount when a bitmap reuses a larger buffer.
            size = bitmap.getAllocationByteCount();
        }else {
            size = bitmap.getByteCount();
        }

        if (sizeType == 2) {
            size = size / 1024.0;
        } else if (sizeType == 3) {
            size = size / 1024.0 / 1024.0;
        } else if (sizeType == 4) {
            size = size / 1024.0 / 1024.0 / 1024.0;
        }
        return size;
    }
}
