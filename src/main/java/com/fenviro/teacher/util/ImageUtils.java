/*
 * Decodes, displays, encodes and shrinks bitmaps. Almost every method catches Throwable, including
 * out-of-memory errors, so a failure shows up as a null result or a view left unchanged instead of
 * an exception. The Glide overload hands resizing and a loading placeholder to that library
 * instead of decoding directly.
 */
package com.fenviro.teacher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.fenviro.teacher.R;
import com.fenviro.teacher.app.MyApp;
import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {
    public static Bitmap byteToBitmap(byte[] data) {
        Bitmap bitmap = null;

        if (data != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Throwable e) {

            }
        }

        return bitmap;
    }

    public static void loadImage(ImageView iv, Bitmap bitmap) {
        try {
            iv.setImageBitmap(bitmap);
        } catch (Throwable e) {

        }
    }

    public static void loadImage(ImageView iv, int resId) {
        try {
            iv.setImageResource(resId);
        } catch (Throwable e) {

        }
    }

    /**
     * Decodes the file at full size; when decoding yields null, the view keeps whatever image it
     * already had.
     */
    public static void loadImageFromFile(ImageView iv, File file) {
        Bitmap bitmap;

        if (file != null) {
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                }
            } catch (Throwable e) {

            }
        }
    }


    public static void loadImageFromFile(ImageView iv, File file, int width, int height) {
        Glide.with(MyApp.getContext()).load(file).placeholder(R.drawable.ic_image_loading).override(width, height).into(iv);
    }


    public static Bitmap loadBitmap(File file, int width, int height) {
        Bitmap bitmap = null;
        try {
            if (file != null && file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The size is read first; the picture is then decoded at the largest power-of-two
                // reduction that still covers width x height.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                options.inSampleSize = 1;
                // For example, a 4000x3000 file requested at 1000x750 gives 2 (2000x1500 still
                // covers), then 4 (1000x750 still covers), and stops before 8 (500 is below 1000),
                // so it is decoded at about 1000x750.
                while (options.outWidth / (options.inSampleSize * 2) >= width
                        && options.outHeight / (options.inSampleSize * 2) >= height) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }
        } catch (Throwable e) {

        }

        return bitmap;
    }

    public static Bitmap loadBitmap(File file) {
        Bitmap bitmap = null;
        try {
            if (file != null && file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        } catch (Throwable e) {

        }

        return bitmap;
    }

    public static byte[] bitmapToByte(Bitmap bitmap) {
        byte[] buf = null;

        if (bitmap != null) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                buf = os.toByteArray();
            } catch (Throwable e) {

            }
        }

        return buf;
    }

    public static Bitmap getBitmapByResource(int resId) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(MyApp.getContext().getResources(), resId);
        } catch (Throwable e) {

        }

        return bitmap;
    }

    /**
     * Only files over 1 MB (1048576 bytes) are touched. The picture is re-encoded as JPEG at
     * quality 100, 90 and so on down to 10, stopping once the output fits. The result overwrites
     * the original file even if it is still over the limit at quality 10, and the file becomes
     * JPEG whatever its earlier format.
     */
    public static void compressImageFile(File file) {
        final double N = 1;

        try {
            if (file != null && file.exists() && file.length() > N * 1024 * 1024) {

                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                if (bitmap != null) {
                    int value = 100;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, value, baos);

                    while (baos.size() > N * 1024 * 1024 && value > 10) {
                        value = value - 10;
                        // The buffer is cleared before each attempt so that baos.size() measures
                        // only the latest encoding.
                        baos.reset();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, value, baos);
                    }

                    if (baos != null && baos.size() > 0) {
                        try {

                            FileOutputStream oStream = new FileOutputStream(file);
                            oStream.write(baos.toByteArray());
                            oStream.flush();
                            oStream.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable e) {

        }
    }
}
