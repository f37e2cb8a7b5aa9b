/*
 * Draws a centred crop box over the camera screen, dimming everything outside it and marking its
 * four corners with brackets. The box is built lazily on the first draw from the screen
 * resolution, which also fixes its minimum and maximum size. A FocusBoxTouchListener receives this
 * view and can resize the box through adjustBox, which always keeps it centred. getBox exposes the
 * current rectangle, which is null until the first draw. A hint image set through setHint is
 * placed near the box's top-right corner when the box is first created.
 */
package com.ixnerel.ixnerel.android.focusbox;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixnerel.ixnerel.R;
import com.ixnerel.ixnerel.capture.util.HintPrefs;
import com.ixnerel.ixnerel.logging.Logger;

public class FocusBoxView extends View {

    private final Paint paint;
    private final int maskColor;
    private final int frameColor;
    private final int cornerColor;
    /**
     * The screen size is static, so every instance shares the value set by the most recent first
     * draw.
     */
    private static Point screenSize;
    /**
     * All four bounds stay zero until getBoxRect runs, so adjustBox must not be called before the
     * first draw.
     */
    private int minWidth = 0;
    private int minHeight = 0;
    private int maxWidth = 0;
    private int maxHeight = 0;
    private View.OnTouchListener touchListener;
    private Rect box;
    private final String logTag = "DBG_"+FocusBoxView.class.getName();
    Context context;
    ImageView hintView;
    boolean hintShown;

    public FocusBoxView (Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.debug(logTag, "LIFECYCLE - Constructor");
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.focus_box_mask);
        frameColor = resources.getColor(R.color.focus_box_frame);
        cornerColor = resources.getColor(R.color.focus_box_corner);
        // The hint preference is read once, when the view is constructed.
        hintShown = HintPrefs.isHintShown((Activity)context);
        setOnTouchListener(getTouchListener());
    }

    /**
     * Places the hint so that its right edge sits 40 px past the box's right edge and its bottom
     * sits 20 px above the box's top.
     */
    private void positionHint (int top, int right) {
        if (hintView==null) {
            return;
        }
        else {
            hintView.setX(right-hintView.getWidth()+40);
            hintView.setY(top-hintView.getHeight()-20);
        }
    }

    /**
     * A width or height that would leave its bounds becomes 0, which fails the min check below, so
     * the whole change is dropped. Example: on a 1080x1920 screen the maximum width is 1080, so an
     * 864 px box with wDelta 300 (giving 1164) is not resized in either dimension.
     */
    final void adjustBox (int wDelta, int hDelta) {
        int newWidth = box.width()+wDelta<=maxWidth && box.width()+wDelta>=minWidth ? box.width()+wDelta : 0;
        int newHeight = box.height()+hDelta<=maxHeight && box.height()+hDelta>=minHeight ? box.height()+hDelta : 0;
        // The new box is recentred on the screen for every accepted change.
        int newLeft = (screenSize.x-newWidth)/2;
        int newTop = (screenSize.y-newHeight)/2;
        if (newWidth>=minWidth && newHeight>=minHeight) {
            box = new Rect(newLeft, newTop, newLeft+newWidth, newTop+newHeight);
        }
    }

    /**
     * Builds the box only on the first call: min is 1/8 of the screen width by 1/16 of its height,
     * and max is the full width by half the height.
     */
    final Rect getBoxRect () {
        if (box==null) {
            screenSize = FocusBoxCropper.getScreenResolution(getContext());
            minWidth = screenSize.x/8;
            minHeight = screenSize.y/16;
            maxWidth = screenSize.x;
            maxHeight = screenSize.y/2;
            Logger.debug(logTag, "scrRes: "+screenSize.x+" "+screenSize.y);
            Logger.debug(logTag, "Min: "+minWidth+" "+minHeight);
            Logger.debug(logTag, "Max: "+maxWidth+" "+maxHeight);
            // The default box is 80% of the screen width by 25% of its height; on 1080x1920 that
            // is 864x480 at left 108, top 720.
            int width = (int)Math.round(screenSize.x*.80);
            int height = (int)Math.round(screenSize.y*.25);
            // Only the minimum is enforced here; the defaults already lie under the maximums.
            width = width==0 ? minWidth : width<minWidth ? minWidth : width;
            height = height==0 ? minHeight : height<minHeight ? minHeight : height;
            int left = (screenSize.x-width)/2;
            int top = (screenSize.y-height)/2;
            box = new Rect(left, top, left+width, top+height);
            // The hint is positioned only here, so later resizes through adjustBox leave it where
            // it was.
            positionHint(top, left+width);
        }
        return box;
    }

    private View.OnTouchListener getTouchListener () {
        if (touchListener==null) {
            touchListener = new FocusBoxTouchListener(this);
        }

        return touchListener;
    }

    public Rect getBox () {
        return box;
    }

    @Override
    public void onDraw (Canvas canvas) {
        Logger.debug(logTag, "LIFECYCLE - onDraw");
        Rect box = getBoxRect();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The corner brackets are 10 px thick and 80 px long, centred on the box border so that
        // they stick out 5 px past it.
        int cornerW = 10;
        int cornerH = 10;
        int cornerSize = 80;
        int l = box.left-cornerW/2;
        int t = box.top-cornerH/2;
        int r = box.right+cornerW/2;
        int b = box.bottom+cornerH/2;

        // draw mask
        paint.setColor(maskColor);
        // The mask is drawn as four bands around the box (above, left, right and below); the box
        // interior stays undimmed.
        canvas.drawRect(0, 0, width, box.top, paint);
        canvas.drawRect(0, box.top, box.left, box.bottom + 1, paint);
        canvas.drawRect(box.right + 1, box.top, width, box.bottom + 1, paint);
        canvas.drawRect(0, box.bottom + 1, width, height, paint);

        paint.setColor(cornerColor);
        canvas.drawRect(l, t, l + cornerSize, t + cornerH, paint); // left top horizontal
        canvas.drawRect(l, t, l + cornerW, t + cornerSize, paint); // left top vertical
        canvas.drawRect(r - cornerSize, t, r, t + cornerH, paint); // right top horizontal
        canvas.drawRect(r - cornerW, t, r, t + cornerSize, paint); // right top vertical
        canvas.drawRect(l, b - cornerH, l + cornerSize, b, paint); // left bottom horizontal
        canvas.drawRect(l, b - cornerSize, l + cornerW, b, paint); // left bottom vertical
        canvas.drawRect(r - cornerSize, b - cornerH, r, b, paint); // right bottom horizontal
        canvas.drawRect(r - cornerW, b - cornerSize, r, b, paint); // right bottom vertical
    }

    public void setHint (ImageView hintView) {
        this.hintView = hintView;
    }

}
