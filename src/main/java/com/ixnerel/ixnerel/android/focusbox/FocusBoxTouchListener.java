/*
 * Turns drags on the focus box view into size changes. Each move event compares the finger's
 * current and previous positions with the rectangle from owner.getBoxRect(), picks the first
 * corner or edge that matches, and passes doubled width and height deltas to owner.adjustBox.
 * lastX and lastY carry the previous position from one move to the next and are cleared on down
 * and up, so the first move of each gesture only records where the finger is. The first down also
 * hides owner.hintView and stores that through HintPrefs.
 */
package com.ixnerel.ixnerel.android.focusbox;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixnerel.ixnerel.capture.util.HintPrefs;

/**
 * Resizes the focus box when a corner or an edge is dragged, keeping it centred, and hides the
 * hint for good on the first touch.
 */
class FocusBoxTouchListener implements View.OnTouchListener {

    final FocusBoxView owner;
    /**
     * Previous x in this gesture, or -1 when there is none. lastY is always set together with it,
     * so only lastX is tested below.
     */
    int lastX = -1;
    int lastY = -1;

    FocusBoxTouchListener (FocusBoxView owner) {
        this.owner = owner;
    }

    /**
     * Returns true for down, up and move, so the rest of the gesture keeps arriving after a down;
     * any other action returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // a new touch starts: forget the last position and hide the hint
            case MotionEvent.ACTION_DOWN: {
                lastX = -1;
                lastY = -1;

                // The dismissal is stored through HintPrefs, so the hint is hidden on the first
                // touch only, including across later views.
                if (!owner.hintShown) {
                    owner.hintView.setVisibility(View.INVISIBLE);
                    owner.hintShown = true;
                    // owner.context has to be an Activity, or this cast throws.
                    HintPrefs.setHintShown((Activity) owner.context, owner.hintShown);
                }

                return true;
            }

            // Clearing here stops the next gesture's first move from being measured against this
            // gesture's last point.
            case MotionEvent.ACTION_UP: {
                lastX = -1;
                lastY = -1;

                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                int currentX = (int) event.getX();
                int currentY = (int) event.getY();
                // Holds the width and height changes for adjustBox; an edge branch sets one entry
                // and leaves the other at 0.
                int[] offset = new int[]{0, 0};

                // grab distance around an edge
                int edgeReach = 50;
                // grab distance around a corner
                int cornerReach = 60;

                try {
                    // Corners are tested before edges, and cornerReach is larger than edgeReach,
                    // so a touch near a corner takes a corner branch rather than an edge branch.
                    Rect box = owner.getBoxRect();

                    // On the first move after a down there is no previous point, so this move only
                    // records its position below.
                    if (lastX >= 0) {
                        // top left
                        if (((currentX >= box.left - cornerReach && currentX <= box.left + cornerReach) ||
                                lastX >= box.left - cornerReach && lastX <= box.left + cornerReach) &&
                            ((currentY <= box.top + cornerReach && currentY >= box.top - cornerReach) ||
                                lastY <= box.top + cornerReach && lastY >= box.top - cornerReach)) {
                            // A match on either the current or the previous point is enough, so a
                            // fast drag that leaves the reach still resizes. The deltas are
                            // doubled because the box stays centred and both opposite sides move:
                            // dragging the top-left corner from x 100 to 90 gives offset[0] = (100
                            // - 90) * 2 = 20, which widens the box by 20; dragging inward gives a
                            // negative value and shrinks it.
                            offset[0] = (lastX - currentX) * 2;
                            offset[1] = (lastY - currentY) * 2;
                            owner.adjustBox(offset[0], offset[1]);
                        }

                        // top right
                        else if (((currentX >= box.right - cornerReach && currentX <= box.right + cornerReach) ||
                                (lastX >= box.right - cornerReach && lastX <= box.right + cornerReach)) &&
                            ((currentY <= box.top + cornerReach && currentY >= box.top - cornerReach) ||
                                (lastY <= box.top + cornerReach && lastY >= box.top - cornerReach))) {
                            // On the right and bottom sides the subtraction is reversed, so moving
                            // outward (current greater than last) still gives a positive value
                            // that grows the box.
                            offset[0] = (currentX - lastX) * 2;
                            offset[1] = (lastY - currentY) * 2;
                            owner.adjustBox(offset[0], offset[1]);
                        }

                        // bottom left
                        else if (((currentX >= box.left - cornerReach && currentX <= box.left + cornerReach) ||
                                (lastX >= box.left - cornerReach && lastX <= box.left + cornerReach)) &&
                            ((currentY <= box.bottom + cornerReach && currentY >= box.bottom - cornerReach) ||
                                (lastY <= box.bottom + cornerReach && lastY >= box.bottom - cornerReach))) {
                            offset[0] = (lastX - currentX) * 2;
                            offset[1] = (currentY - lastY) * 2;
                            owner.adjustBox(offset[0], offset[1]);
                        }

                        // bottom right
                        else if (((currentX >= box.right - cornerReach && currentX <= box.right + cornerReach) ||
                                (lastX >= box.right - cornerReach && lastX <= box.right + cornerReach)) &&
                            ((currentY <= box.bottom + cornerReach && currentY >= box.bottom - cornerReach) ||
                                (lastY <= box.bottom + cornerReach && lastY >= box.bottom - cornerReach))) {
                            offset[0] = (currentX - lastX) * 2;
                            offset[1] = (currentY - lastY) * 2;
                            owner.adjustBox(offset[0], offset[1]);
                        }

                        // left edge
                        else if (((currentX >= box.left - edgeReach && currentX <= box.left + edgeReach) ||
                                (lastX >= box.left - edgeReach && lastX <= box.left + edgeReach)) &&
                            ((currentY <= box.bottom && currentY >= box.top) ||
                                (lastY <= box.bottom && lastY >= box.top))) {
                            // Edge branches need the other coordinate to lie within the box's own
                            // span, with no reach added, and change only one dimension.
                            offset[0] = (lastX - currentX) * 2;

                            owner.adjustBox(offset[0], offset[1]);
                        }

                        // right edge
                        else if (((currentX >= box.right - edgeReach && currentX <= box.right + edgeReach) ||
                                (lastX >= box.right - edgeReach && lastX <= box.right + edgeReach)) &&
                            ((currentY <= box.bottom && currentY >= box.top) ||
                                (lastY <= box.bottom && lastY >= box.top))) {
                            offset[0] = (currentX - lastX) * 2;

                            owner.adjustBox(offset[0], offset[1]);
                        }

                        // top edge
                        else if (((currentY <= box.top + edgeReach && currentY >= box.top - edgeReach) ||
                                (lastY <= box.top + edgeReach && lastY >= box.top - edgeReach)) &&
                            ((currentX <= box.right && currentX >= box.left) ||
                                (lastX <= box.right && lastX >= box.left))) {
                            offset[1] = (lastY - currentY) * 2;

                            owner.adjustBox(offset[0], offset[1]);
                        }

                        // bottom edge
                        else if (((currentY <= box.bottom + edgeReach && currentY >= box.bottom - edgeReach) ||
                                (lastY <= box.bottom + edgeReach && lastY >= box.bottom - edgeReach)) &&
                            ((currentX <= box.right && currentX >= box.left) ||
                                (lastX <= box.right && lastX >= box.left))) {
                            offset[1] = (currentY - lastY) * 2;

                            owner.adjustBox(offset[0], offset[1]);
                        }
                    }
                } catch (NullPointerException e) {
                }

                // Every move redraws the view and records its position, even when no branch
                // matched or the box lookup threw, so the next delta is measured from here.
                v.invalidate();
                // A negative x, left of the view, is stored as it is, and the next move then
                // treats it as having no previous point.
                lastX = currentX;
                lastY = currentY;
                return true;
            }
        }
        return false;
    }
}
