/*
 * Draws a centred focus rectangle over a dimmed screen and lets the user resize it by dragging its
 * corners or edges, keeping it centred on the screen. The rectangle is built lazily by getBoxRect
 * on the first draw or touch, from the screen resolution, and the touch listener changes it
 * through moveBox and then invalidates the view so onDraw repaints it. A hint image, set with
 * setHint and placed next to the box when the box is first built, is hidden on the first touch,
 * and that dismissal is saved through HintStore. The constructor needs a Context that is an
 * Activity, because it casts it for HintStore.
 */
package app.android.focusbox;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.logging.Logger;
import app.android.prefs.HintStore;

import com.ixnerel.ixnerel.R;

public class FocusBoxView extends View {

    /**
     * Log tag made from the runtime class name, so subclasses log under their own name.
     */
    private final String tag;
    private final Paint paint;
    private final int maskColor;
    private final int frameColor;
    private final int cornerColor;

    private Context context;
    /**
     * Loaded from HintStore at construction and set to true on the first touch, so the hint is
     * hidden and the flag is saved only once.
     */
    private boolean hintDismissed;
    /**
     * Static, so it is shared by every instance; it is filled only when getBoxRect first builds
     * the box, and moveBox reads it.
     */
    private static Point screenSize;
    private ImageView hintView;

    /**
     * Null until getBoxRect first runs, after that always the current box in view coordinates.
     */
    private Rect boxRect;
    /**
     * Size limits for the box, set together with screenSize in getBoxRect; they stay 0 until then.
     */
    private int minWidth = 0;
    private int minHeight = 0;
    private int maxWidth = 0;
    private int maxHeight = 0;

    /**
     * Created once and cached, so the constructor and any later call get the same listener and its
     * stored last position.
     */
    private View.OnTouchListener touchListener;

    public FocusBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tag = "DBG_" + this.getClass().getName();
        Logger.debug(tag, "LIFECYCLE - Constructor");

        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.focus_box_mask);
        frameColor = resources.getColor(R.color.focus_box_frame);
        cornerColor = resources.getColor(R.color.focus_box_corner);
        // Throws ClassCastException if the view is inflated with a Context that is not an
        // Activity.
        this.hintDismissed = HintStore.isHintDismissed((Activity) context);

        setOnTouchListener(getTouchListener());
    }

    /**
     * Puts the hint above the box's top-right corner, pushed 40 px right and lifted 20 px above
     * the top; it is only called when the box is first built.
     */
    private void positionHint(int top, int right) {
        if (hintView == null) return;
        this.hintView.setX(right - hintView.getWidth() + 40);
        this.hintView.setY(top - hintView.getHeight() - 20);
    }

    // resizes the box by the given amounts, keeping it centred on the screen
    private void moveBox(int diffX, int diffY) {
        // A dimension that would leave its min/max range becomes 0, which the check below then
        // treats as a refusal. Example on a 1080-wide screen: width 864 plus diffX 300 gives 1164
        // > 1080, so newWidth is 0 and the box stays as it was.
        int newWidth = ((boxRect.width() + diffX <= maxWidth &&
                boxRect.width() + diffX >= minWidth)) ? diffX + boxRect.width() : 0;
        int newHeight = ((boxRect.height() + diffY <= maxHeight &&
                boxRect.height() + diffY >= minHeight)) ? boxRect.height() + diffY : 0;
        // The new box is recentred, so each side moves by half of the size change.
        int left = (screenSize.x - newWidth) / 2;
        int top = (screenSize.y - newHeight) / 2;

        // If either axis is out of range, the whole move is dropped, including a valid change on
        // the other axis.
        if (newWidth < minWidth || newHeight < minHeight) return;
        this.boxRect = new Rect(left, top, newWidth + left, newHeight + top);
    }

    /**
     * Builds the box the first time it is needed and returns the cached one after that. Example on
     * 1080x1920: min 135x120, max 1080x960, default 864x480, giving Rect(108, 720, 972, 1200).
     */
    private Rect getBoxRect() {
        if (boxRect == null) {
            screenSize = ScreenSize.getScreenResolution(getContext());
            minWidth = screenSize.x / 8;
            minHeight = screenSize.y / 16;
            maxWidth = screenSize.x;
            maxHeight = screenSize.y / 2;

            Logger.debug(tag, "scrRes: " + screenSize.x + " " + screenSize.y);
            Logger.debug(tag, "Min: " + minWidth + " " + minHeight);
            Logger.debug(tag, "Max: " + maxWidth + " " + maxHeight);

            int width = (int) Math.round(screenSize.x * 0.8);
            int height = (int) Math.round(screenSize.y * 0.25);
            if (width == 0 || width < minWidth) width = minWidth;
            if (height == 0 || height < minHeight) height = minHeight;
            int left = (screenSize.x - width) / 2;
            int top = (screenSize.y - height) / 2;
            int right = left + width;
            int bottom = top + height;

            boxRect = new Rect(left, top, right, bottom);
            positionHint(top, right);
        }

        return boxRect;
    }

    private OnTouchListener getTouchListener() {
        if (touchListener == null) {
            touchListener = new View.OnTouchListener() {
                // -1 means no earlier sample in this gesture, so the first MOVE only records a
                // position and resizes nothing.
                int lastX = -1;
                int lastY = -1;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // a new touch starts: forget the last position and hide the hint
                        case MotionEvent.ACTION_DOWN: {
                            lastX = -1;
                            lastY = -1;

                            // The first touch ever hides the hint and saves the flag, so the hint
                            // stays hidden in later sessions too.
                            if (!hintDismissed) {
                                hintView.setVisibility(INVISIBLE);
                                hintDismissed = true;
                                HintStore.setHintDismissed((Activity) context, hintDismissed);
                            }

                            // Returning true on ACTION_DOWN is what makes Android keep sending
                            // this gesture's MOVE and UP events to the listener.
                            return true;
                        }

                        case MotionEvent.ACTION_UP: {
                            lastX = -1;
                            lastY = -1;

                            return true;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            int currentX = (int) event.getX();
                            int currentY = (int) event.getY();
                            int[] offset = new int[]{0, 0};

                            // grab distance around an edge
                            int offset2 = 50;
                            // grab distance around a corner
                            int maxDimen = 60;

                            try {
                                Rect box = getBoxRect();

                                // A point counts as grabbing a region if either the current or the
                                // previous point is inside it, so a fast drag that has left the
                                // band still resizes. The corners are tested before the edges, and
                                // the else-if chain applies at most one region per event.
                                if (lastX >= 0) {
                                    // top left
                                    if (((currentX >= box.left - maxDimen && currentX <= box.left + maxDimen) ||
                                            lastX >= box.left - maxDimen && lastX <= box.left + maxDimen) &&
                                        ((currentY <= box.top + maxDimen && currentY >= box.top - maxDimen) ||
                                            lastY <= box.top + maxDimen && lastY >= box.top - maxDimen)) {
                                        // The finger's movement is doubled because moveBox
                                        // recentres the box: dragging the top-left corner 10 px
                                        // left and up gives +20 in width and height, so the corner
                                        // moves 10 px and follows the finger.
                                        offset[0] = (lastX - currentX) * 2;
                                        offset[1] = (lastY - currentY) * 2;
                                        moveBox(offset[0], offset[1]);
                                    }

                                    // top right
                                    else if (((currentX >= box.right - maxDimen && currentX <= box.right + maxDimen) ||
                                            (lastX >= box.right - maxDimen && lastX <= box.right + maxDimen)) &&
                                        ((currentY <= box.top + maxDimen && currentY >= box.top - maxDimen) ||
                                            (lastY <= box.top + maxDimen && lastY >= box.top - maxDimen))) {
                                        // At the right side, moving right (currentX > lastX) makes
                                        // the box wider, so the sign is the reverse of the
                                        // left-side case.
                                        offset[0] = (currentX - lastX) * 2;
                                        offset[1] = (lastY - currentY) * 2;
                                        moveBox(offset[0], offset[1]);
                                    }

                                    // bottom left
                                    else if (((currentX >= box.left - maxDimen && currentX <= box.left + maxDimen) ||
                                            (lastX >= box.left - maxDimen && lastX <= box.left + maxDimen)) &&
                                        ((currentY <= box.bottom + maxDimen && currentY >= box.bottom - maxDimen) ||
                                            (lastY <= box.bottom + maxDimen && lastY >= box.bottom - maxDimen))) {
                                        offset[0] = (lastX - currentX) * 2;
                                        offset[1] = (currentY - lastY) * 2;
                                        moveBox(offset[0], offset[1]);
                                    }

                                    // bottom right
                                    else if (((currentX >= box.right - maxDimen && currentX <= box.right + maxDimen) ||
                                            (lastX >= box.right - maxDimen && lastX <= box.right + maxDimen)) &&
                                        ((currentY <= box.bottom + maxDimen && currentY >= box.bottom - maxDimen) ||
                                            (lastY <= box.bottom + maxDimen && lastY >= box.bottom - maxDimen))) {
                                        offset[0] = (currentX - lastX) * 2;
                                        offset[1] = (currentY - lastY) * 2;
                                        moveBox(offset[0], offset[1]);
                                    }

                                    // left edge
                                    else if (((currentX >= box.left - offset2 && currentX <= box.left + offset2) ||
                                            (lastX >= box.left - offset2 && lastX <= box.left + offset2)) &&
                                        ((currentY <= box.bottom && currentY >= box.top) ||
                                            (lastY <= box.bottom && lastY >= box.top))) {
                                        // offset[1] stays 0, so dragging the left edge changes
                                        // only the width.
                                        offset[0] = (lastX - currentX) * 2;

                                        moveBox(offset[0], offset[1]);
                                    }

                                    // right edge
                                    else if (((currentX >= box.right - offset2 && currentX <= box.right + offset2) ||
                                            (lastX >= box.right - offset2 && lastX <= box.right + offset2)) &&
                                        ((currentY <= box.bottom && currentY >= box.top) ||
                                            (lastY <= box.bottom && lastY >= box.top))) {
                                        offset[0] = (currentX - lastX) * 2;

                                        moveBox(offset[0], offset[1]);
                                    }

                                    // top edge
                                    else if (((currentY <= box.top + offset2 && currentY >= box.top - offset2) ||
                                            (lastY <= box.top + offset2 && lastY >= box.top - offset2)) &&
                                        ((currentX <= box.right && currentX >= box.left) ||
                                            (lastX <= box.right && lastX >= box.left))) {
                                        // Dragging up (lastY > currentY) makes the box taller.
                                        // offset[0] stays 0, so only the height changes.
                                        offset[1] = (lastY - currentY) * 2;

                                        moveBox(offset[0], offset[1]);
                                    }

                                    // bottom edge
                                    else if (((currentY <= box.bottom + offset2 && currentY >= box.bottom - offset2) ||
                                            (lastY <= box.bottom + offset2 && lastY >= box.bottom - offset2)) &&
                                        ((currentX <= box.right && currentX >= box.left) ||
                                            (lastX <= box.right && lastX >= box.left))) {
                                        offset[1] = (currentY - lastY) * 2;

                                        moveBox(offset[0], offset[1]);
                                    }
                                }
                            } catch (NullPointerException e) {
                            }

                            // The view is redrawn on every move, whether or not the box changed.
                            v.invalidate();
                            lastX = currentX;
                            lastY = currentY;
                            return true;
                        }
                    }
                    // Any other action, such as ACTION_CANCEL, is not handled.
                    return false;
                }
            };
        }

        return this.touchListener;
    }

    /**
     * Returns null until the box has been built by a first draw or touch.
     */
    public Rect getBox() {
        return this.boxRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Logger.debug(tag, "LIFECYCLE - onDraw");

        // Also builds the box on the first draw, which sets screenSize and places the hint.
        Rect rect = getBoxRect();

        // Draw the exterior (i.e. outside the framing rect) darkened
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The corner brackets are drawn 5 px outside the box, so they frame it without covering
        // its edge.
        int left = rect.left - 5;
        int top = rect.top - 5;
        int right = rect.right + 5;
        int bottom = rect.bottom + 5;
        int boxThickness = 10;
        int lineWidth = 80;

        paint.setColor(maskColor);
        // Four bands darken everything outside the box: full-width bands above and below it and
        // side bands level with it. The +1 leaves the box's right and bottom edge lines undimmed.
        canvas.drawRect(0, 0, width, rect.top, paint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom + 1, paint);
        canvas.drawRect(rect.right + 1, rect.top, width, rect.bottom + 1, paint);
        canvas.drawRect(0, rect.bottom + 1, width, height, paint);

        paint.setColor(cornerColor);
        // Each corner gets two bars, 80 px long and 10 px thick, that meet at the outer corner
        // point.
        canvas.drawRect(left, top, left + lineWidth, top + boxThickness, paint);
        canvas.drawRect(left, top, left + boxThickness, top + lineWidth, paint);
        canvas.drawRect(right - lineWidth, top, right, top + boxThickness, paint);
        canvas.drawRect(right - boxThickness, top, right, top + lineWidth, paint);
        canvas.drawRect(left, bottom - boxThickness, left + lineWidth, bottom, paint);
        canvas.drawRect(left, bottom - lineWidth, left + boxThickness, bottom, paint);
        canvas.drawRect(right - lineWidth, bottom - boxThickness, right, bottom, paint);
        canvas.drawRect(right - boxThickness, bottom - lineWidth, right, bottom, paint);
    }

    /**
     * The hint is placed only when the box is first built, so it must be set before the first draw
     * or touch to be placed; the first touch also uses it to hide the hint when it has not yet
     * been dismissed.
     */
    public void setHint(ImageView hintView) {
        this.hintView = hintView;
    }
}
