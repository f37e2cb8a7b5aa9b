package com.ixnerel.ixnerel.capture.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the camera's auto focus again and again, through RepeatingRefresh, while the preview shows.
 */
public class PreviewController {

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Camera camera;
    private final RepeatingRefresh refresher = new RepeatingRefresh(this);

    private PreviewController (Camera camera) {
        this.camera = camera;
    }

    /**
     * The camera may be null; the engine then never starts the preview, so it is never used.
     */
    public static PreviewController create (Camera camera) {
        return new PreviewController(camera);
    }

    public void startAutoFocus () {
        handler.removeCallbacks(refresher);
        handler.post(refresher);
    }

    public void stopAutoFocus () {
        handler.removeCallbacks(refresher);
        camera.cancelAutoFocus();
    }

    /**
     * One auto focus run.
     */
    void refresh () {
        camera.autoFocus(null);
    }

}
