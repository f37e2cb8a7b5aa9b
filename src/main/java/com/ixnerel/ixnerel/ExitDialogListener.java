/*
 * Finishes the activity that hosts the camera fragment when the button of the dialog this listener
 * is attached to is pressed.
 */
package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * OK of the incompatible-camera dialog: the activity finishes.
 */
class ExitDialogListener implements DialogInterface.OnClickListener {
    final MainActivity.CameraFragment owner;

    ExitDialogListener(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.getActivity().finish();
    }
}
