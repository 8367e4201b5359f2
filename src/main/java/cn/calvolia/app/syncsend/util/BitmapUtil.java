/*
 * Decodes an image file at a power-of-two sample size chosen from its dimensions, reading only the
 * bounds first so the full-size pixels are never loaded.
 */
package cn.calvolia.app.syncsend.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public class BitmapUtil {
    //九宫格中图片的高度
    public static final int TILE_SIZE = 300;

    //按格子大小缩小读取图片,避免大图占满内存
    public static Bitmap GetImageFromPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles while the halved shorter side still reaches TILE_SIZE, so the result stays at
        // least TILE_SIZE; e.g. shorter side 1300 gives 650, 325, then 162 stops at sampleSize 4
        // (325 px).
        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= TILE_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
