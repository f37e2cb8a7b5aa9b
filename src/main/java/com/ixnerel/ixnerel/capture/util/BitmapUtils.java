/*
 * Provides bitmap helpers for the capture flow (grayscale conversion, rotation and shrinking) plus
 * comparisons of camera sizes. Each bitmap helper returns a new bitmap and leaves its input as it
 * was.
 */
package com.ixnerel.ixnerel.capture.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;

public class BitmapUtils {

    private final static String logTag = "DBG_"+BitmapUtils.class.getName();

    public static Bitmap toGrayscale(Bitmap imageBmp) {
        int height = imageBmp.getHeight();
        Bitmap grayscale = Bitmap.createBitmap(imageBmp.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grayscale);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        // Setting saturation to 0 strips the colour while keeping each pixel's brightness.
        colorMatrix.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(imageBmp, 0, 0, paint);
        return grayscale;
    }


    public static Bitmap rotate(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The true flag filters the pixels while rotating; for 90 degrees the result's width and
        // height are swapped.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap shrinkToWidth (Bitmap srcBmp) {
        int width = 400;
        // Keeps the aspect ratio with integer maths: 800x600 becomes 400x300, and the height is
        // rounded down.
        int height = srcBmp.getHeight()*width/srcBmp.getWidth();
        return Bitmap.createScaledBitmap(srcBmp, width, height, false);
    }

    public static boolean isSameSize(Camera.Size s1, Camera.Size s2) {
        return s1.height == s2.height && s1.width == s2.width;
    }

    public static boolean isSimilarAspect (Camera.Size s1, Camera.Size s2) {
        // Compares height/width ratios with a 0.1 tolerance: 480x640 (0.75) against 720x1280
        // (0.5625) differ by 0.1875, so they are not similar.
        return Math.abs((1.0*s1.height/s1.width) - (1.0*s2.height/s2.width)) < 0.1;
    }

}
