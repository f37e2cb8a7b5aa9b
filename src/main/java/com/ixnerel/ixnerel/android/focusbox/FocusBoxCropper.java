/*
 * Maps a rectangle drawn in screen coordinates onto a camera photo and cuts that region out of it.
 * The box position and size are first turned into fractions of the screen size from the host
 * activity. Those fractions are then applied to the photo after it is rotated by 90 degrees. The
 * camera preview size is read only to be logged.
 */
package com.ixnerel.ixnerel.android.focusbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import com.ixnerel.ixnerel.MainActivity;
import com.ixnerel.ixnerel.capture.util.BitmapUtils;
import com.ixnerel.ixnerel.logging.Logger;

public class FocusBoxCropper {

    private final static String logTag = "DBG_"+FocusBoxCropper.class.getName();

    /**
     * The photo and box must describe the same view: the rotated photo stands for the whole
     * screen, so only the proportions of the box carry over, not its pixel values.
     */
    public static Bitmap cropToBox (Context context, Camera camera, Bitmap photo, Rect box) {

        Camera.Size s = camera.getParameters().getPreviewSize();
        // Height and width are swapped here so the preview size is logged in portrait order like
        // the screen.
        Point camResolution = new Point(s.height, s.width);
        Point scrResolution = getScreenResolution(context);

        int scrWidth = scrResolution.x;
        int scrHeight = scrResolution.y;
        int rectWidth = box.width();
        int rectHeight = box.height();
        int rectLeftX = box.left;
        int rectLeftY = box.top;
        // box size and offset as fractions of the screen
        float xRatio = (float)(1d*rectWidth/scrWidth);
        float yRatio = (float)(1d*rectHeight/scrHeight);
        float xRatioOffset = (float)(1d*rectLeftX/scrWidth);
        float yRatioOffset = (float)(1d*rectLeftY/scrHeight);

        int camWidth = camResolution.x;
        int camHeight = camResolution.y;
        // Rotating by 90 degrees swaps the photo's width and height, so the fractions are applied
        // to the rotated dimensions below.
        Bitmap rotatedPhoto = BitmapUtils.rotate(photo, 90);
        int bmpWidth = rotatedPhoto.getWidth();
        int bmpHeight = rotatedPhoto.getHeight();

        // Example: a 1080x1920 screen with a box at left 108, top 720, size 864x480 gives
        // fractions 0.1, 0.375, 0.8 and 0.25; a 720x1280 rotated bitmap then gives x 72, y 480,
        // width 576 and height 320.
        int croppedX = (int)(bmpWidth*xRatioOffset);
        int croppedY = (int)(bmpHeight*yRatioOffset);
        int croppedWidth = (int)(bmpWidth*xRatio);
        int croppedHeight = (int)(bmpHeight*yRatio);


        Logger.debug(logTag, "Camera Resolution: "+camWidth+" "+camHeight);
        Logger.debug(logTag, "Screen Resolution: "+scrWidth+" "+scrHeight);
        Logger.debug(logTag, "Bmp Resolution: "+bmpWidth+" "+bmpHeight);
        Logger.debug(logTag, "Box left top: "+rectLeftX+" "+rectLeftY);
        Logger.debug(logTag, "Box width height: "+rectWidth+" "+rectHeight);
        Logger.debug(logTag, "Box scaled left top: "+croppedX+" "+croppedY);
        Logger.debug(logTag, "Box scaled width height: "+croppedWidth+" "+croppedHeight);

        Bitmap cropped = Bitmap.createBitmap(rotatedPhoto, croppedX, croppedY, croppedWidth, croppedHeight);
        // Only the rotated copy is released here; the caller's original photo is left untouched.
        rotatedPhoto.recycle();
        return cropped;
    }

    /**
     * The context is cast to MainActivity, so any other Context type fails with a
     * ClassCastException.
     */
    public static Point getScreenResolution (Context context) {
        MainActivity activity = (MainActivity)context;
        return activity.getDisplaySize();
    }

}
