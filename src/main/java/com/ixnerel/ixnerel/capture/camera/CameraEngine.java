/*
 * Opens the device camera, binds its preview to a SurfaceHolder and picks picture and preview
 * resolutions before any capture. start must run first: it opens the camera, sets orientation,
 * size and focus parameters, and only then sets running, which takePicture checks. startPreview
 * and stopPreview toggle the preview and, only when plain auto focus was chosen, the
 * PreviewController's autofocus loop; stop releases the camera. The activity passed in must be a
 * MainActivity, because start casts it to read the display size.
 */
package com.ixnerel.ixnerel.capture.camera;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.ixnerel.ixnerel.MainActivity;
import com.ixnerel.ixnerel.logging.Logger;
import com.ixnerel.ixnerel.capture.util.BitmapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera Controller
 */
public class CameraEngine {
    public static final String TAG = "DBG_" + CameraEngine.class.getName();

    private Activity activity;
    private SurfaceHolder holder;
    private Camera camera;
    private PreviewController preview;
    /**
     * True only after start has applied all parameters; stop clears it.
     */
    private boolean running;
    /**
     * Set only when FOCUS_MODE_AUTO is chosen; the continuous modes focus without the preview
     * controller's autofocus loop.
     */
    private boolean autoFocus = false;
    /**
     * Width bounds in pixels: sizes below minWidth are never used, preview widths must stay below
     * maxWidth, and midWidth splits picture sizes into a preferred large group and a fallback
     * small group.
     */
    private int minWidth = 800;
    private int midWidth = 1440;
    private int maxWidth = 2560;
    private boolean debug = false;

    private CameraEngine(SurfaceHolder holder, Activity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    public static CameraEngine create(SurfaceHolder holder, Activity activity) {
        Logger.i(TAG, "Creating camera engine");
        return new CameraEngine(holder, activity);
    }

    /**
     * Returns {found, pictureSize, previewSize}, with both sizes null when nothing matches.
     * Picture sizes form the outer loop, so the first picture size in list order that has any
     * acceptable preview wins. A preview is acceptable when its aspect is similar to the screen's
     * and its width lies in [minWidth, maxWidth). With checkSize true the picture and preview
     * sizes must be identical; with false they only need a similar aspect.
     */
    private Object[] findMatchingSizes(Camera.Size previewScreenSize, List<Camera.Size> pictureSizes, List<Camera.Size> previewSizes, boolean checkSize) {
        boolean found = false;
        Camera.Size pictureSize = null;
        Camera.Size previewSize = null;
        for (Camera.Size ps : pictureSizes) {
            for (Camera.Size pvs : previewSizes) {
                if (!BitmapUtils.isSimilarAspect(pvs, previewScreenSize))
                    continue;
                if (pvs.width < minWidth) continue;
                if (pvs.width >= maxWidth) continue;
                boolean choose;
                if (checkSize) {
                    choose = BitmapUtils.isSameSize(ps, pvs);
                } else {
                    choose = BitmapUtils.isSimilarAspect(ps, pvs);
                }
                if (choose) {
                    Logger.d(TAG, "Found picture (camera) resolution: " + ps.width + "x" + ps.height);
                    Logger.d(TAG, "Found preview (surface) resolution: " + pvs.width + "x" + pvs.height);
                    pictureSize = ps;
                    previewSize = pvs;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }
        return new Object[]{found, pictureSize, previewSize};
    }

    /**
     * Returns the index of the first camera reporting CAMERA_FACING_BACK, or -1 when none does.
     */
    private int findBackCameraId() {
        int numOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Logger.i(TAG, "Front facing camera id found: " + i);
                return i;
            }
        }
        Logger.w(TAG, "Front facing camera id not found");
        return -1;
    }

    /**
     * Return the display orientation
     *
     * @return Angle in degrees
     */
	public int getDisplayOrientation() {
		int result;
		int cameraId = findBackCameraId();
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		WindowManager winManager = activity.getWindowManager();
		int rotation = winManager.getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		// Front cameras are mirrored, so the sum is negated; e.g. sensor 270 with rotation 0 gives
		// 270, then (360-270)%360 = 90. A back camera with sensor 90 and rotation 90 gives
		// (90-90+360)%360 = 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		Logger.i(TAG, "Display orientation = " + result);
		return result;
	}

    /**
     * Take a picture from camera
     */
    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (this.isRunning()) {
            camera.takePicture(shutter, raw, jpeg);
        }
    }

    /**
     * If camera engine is running
     *
     * @return true if its running
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Opens the camera and configures picture size, preview size and focus mode.
     *
     * @throws IOException
     */
    public void start() throws IOException {
        Logger.i(TAG, "Entered CameraEngine - start()");
        // Camera.open() with no id opens the first back-facing camera and returns null when there
        // is none; the early return then leaves running false.
        camera = Camera.open();
        preview = PreviewController.create(camera);
        if (camera == null) return;
        Logger.i(TAG, "Got camera hardware");
        camera.setPreviewDisplay(holder);
        camera.setDisplayOrientation(this.getDisplayOrientation());

        Camera.Parameters param = camera.getParameters();

        List<Camera.Size> pictureSizes = param.getSupportedPictureSizes();
        List<Camera.Size> previewSizes = param.getSupportedPreviewSizes();
        Collections.sort(pictureSizes, new SizeAreaComparator(this));
        List<Camera.Size> finalSizes = new ArrayList<Camera.Size>();

        // pictureSizes is now in ascending area order. This loop adds widths in [midWidth,
        // maxWidth] from smallest upward, and the next adds widths in [minWidth, midWidth) from
        // largest downward. For example, widths 800, 1280, 1920 and 2560 in area order become
        // 1920, 2560, 1280, 800.
        for (Camera.Size s : pictureSizes) {
            if (s.width >= midWidth && s.width <= maxWidth)
                // add larger resolution into the preferred list
                finalSizes.add(s);
        }

        for (int i = pictureSizes.size() - 1; i >= 0; i--) {
            Camera.Size s = pictureSizes.get(i);
            if (s.width < midWidth && s.width >= minWidth) finalSizes.add(s);
        }

        boolean found = false;
        Camera.Size pictureSize = null;
        Camera.Size previewSize = null;

        Point displaySize = ((MainActivity) activity).getDisplaySize();
        // Width and height are taken from the display point swapped, so a 1080x1920 display gives
        // a 1920x1080 target.
        Camera.Size previewScreenSize = camera.new Size(displaySize.y, displaySize.x);
        Logger.i(TAG, "Actual preview size: " + previewScreenSize.width + "x" + previewScreenSize.height);
        if (debug) {
            for (Camera.Size s : finalSizes) {
                Logger.i(TAG, "pictureSize: " + s.width + "x" + s.height);
            }
            for (Camera.Size s : previewSizes) {
                Logger.i(TAG, "previewSize: " + s.width + "x" + s.height);
            }
        }
        // First find the sizes with same size otherwise find it with similar aspect ratio
        Object[] result = findMatchingSizes(previewScreenSize, finalSizes, previewSizes, true);
        // The exact-size pass runs first; the aspect-only pass runs only when it finds nothing.
        found = (boolean) result[0]; pictureSize = (Camera.Size) result[1]; previewSize = (Camera.Size) result[2];
        if (!found) {
            result = findMatchingSizes(previewScreenSize, finalSizes, previewSizes, false);
            found = (boolean) result[0]; pictureSize = (Camera.Size) result[1]; previewSize = (Camera.Size) result[2];
        }

        // When neither pass matches, start throws before any parameter is applied, so running
        // stays false.
        if (!found) {
            throw new RuntimeException("Cannot Find Camera Resolution");
        }
        param.setPictureSize(pictureSize.width, pictureSize.height);
        param.setPreviewSize(previewSize.width, previewSize.height);

        // set focus mode
        List<String> focusModes = param.getSupportedFocusModes();
        // Focus modes are tried in a fixed order of preference; if the list is null or holds none
        // of them, the camera's current mode is kept.
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                Logger.i(TAG, "Focus set to FOCUS_MODE_CONTINUOUS_PICTURE");

            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                Logger.i(TAG, "Focus set to FOCUS_MODE_CONTINUOUS_VIDEO");
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                Logger.i(TAG, "Focus set to FOCUS_MODE_AUTO");
                autoFocus = true;
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                Logger.i(TAG, "Focus set to FOCUS_MODE_FIXED");
            } else {
                Logger.i(TAG, "Focus set to NOTHING");
            }
        }
        // All parameters are applied in one call, and running becomes true only after it returns.
        camera.setParameters(param);
        running = true;
        Logger.i(TAG, "CameraEngine started");
    }

    /**
     * Does nothing without an open camera; a failure while starting is logged rather than thrown.
     */
    public void startPreview() {
        Logger.i(TAG, "startPreview");
        if (camera != null) {
            try {
                camera.startPreview();
                if (autoFocus)
                    preview.startAutoFocus();
            } catch (Exception e) {
                Logger.w(TAG, "Cannot start preview");
            }
        }
    }

    public void stop() {
        if (camera != null) {
            // Autofocus is stopped before release, whatever focus mode was chosen.
            preview.stopAutoFocus();
            camera.release();
            camera = null;
        }
        running = false;
        Logger.i(TAG, "stopped");
    }

    /**
     * Unlike startPreview, there is no null check here; any exception, including one from calling
     * this after stop has cleared the camera, is caught and logged.
     */
    public void stopPreview() {
        Logger.i(TAG, "stopPreview");
        try {
            if (autoFocus)
                preview.stopAutoFocus();
            camera.stopPreview();
        } catch (Exception e) {
            Logger.w(TAG, "Cannot stop preview");
        }
    }
}
