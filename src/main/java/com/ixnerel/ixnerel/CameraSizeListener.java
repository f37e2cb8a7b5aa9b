package com.ixnerel.ixnerel;

import android.graphics.Point;
import android.view.ViewTreeObserver;

/**
 * Keeps the pager's size in displaySize, which the camera and the focus box read as the screen.
 */
class CameraSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MainActivity owner;

    CameraSizeListener(final MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        owner.displaySize = new Point(owner.viewPager.getWidth(), owner.viewPager.getHeight());
    }
}
