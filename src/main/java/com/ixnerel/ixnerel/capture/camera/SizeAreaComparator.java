/*
 * Orders camera sizes by width times height, smallest area first; equal areas compare as 0, so
 * Collections.sort keeps their existing order.
 */
package com.ixnerel.ixnerel.capture.camera;

import android.hardware.Camera;

import java.util.Comparator;

class SizeAreaComparator implements Comparator<Camera.Size> {
    final CameraEngine engine;

    SizeAreaComparator(final CameraEngine engine) {
        this.engine = engine;
    }

    @Override
    public int compare(final Camera.Size e1, final Camera.Size e2) {
        // For example, 1920x1080 gives an area of 2073600.
        final int prod1 = e1.height * e1.width;
        final int prod2 = e2.height * e2.width;
        if (prod2 < prod1) {
            return 1;
        } else if (prod2 > prod1) {
            return -1;
        } else {
            return 0;
        }
    }
}
