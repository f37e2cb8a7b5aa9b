package com.ixnerel.ixnerel;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

/**
 * Shows the camera preview on the camera page, asking for the permission first, and hides it on
 * the keyboard page, which stops the camera through surfaceDestroyed.
 */
class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    final MainActivity owner;
    final TabLayout tabLayout;

    TabPageChangeListener(final MainActivity owner, final TabLayout tabLayout) {
        this.owner = owner;
        this.tabLayout = tabLayout;
    }

    @Override
    public void onPageSelected(int position) {
        if (position == 1) {
            owner.requestCameraPermission();
            owner.getCameraFragment().showPreview();
        } else {
            owner.getCameraFragment().hidePreview();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
