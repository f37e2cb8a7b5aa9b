package com.ixnerel.ixnerel;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays the camera device: a picture gives the raw callback null and the JPEG callback the photo,
 * and the camera service can be made to refuse opening.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    static byte[] photo;
    static boolean refuseOpen;
    static int pictures;
    static Camera opened;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        if (refuseOpen) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        opened = ShadowCamera.open();
        return opened;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        pictures++;
        shutter.onShutter();
        raw.onPictureTaken(null, camera);
        jpeg.onPictureTaken(photo, camera);
    }
}
