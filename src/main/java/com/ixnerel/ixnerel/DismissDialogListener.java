package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * "Try again" of the cannot-process dialog: the preview is restarted for a new photo.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    final MainActivity.CameraFragment owner;

    DismissDialogListener(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.restartPreview();
    }
}
