package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * OK of the internal error dialog: the solve state is reset and the preview restarted where
 * there is a camera, which there is not without the camera permission.
 */
class ErrorDialogListener implements DialogInterface.OnClickListener {
    final MainActivity.CameraFragment owner;

    ErrorDialogListener(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.dismissProgress();
        owner.enableSolveButton();
        if (owner.checkCameraPermission()) {
            owner.restartPreview();
        }
    }
}
