package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * OK of the camera-not-available dialog: the keyboard tab is selected.
 */
class CameraUnavailableListener implements DialogInterface.OnClickListener {
    final MainActivity.CameraFragment owner;

    CameraUnavailableListener(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MainActivity) owner.getActivity()).selectTab(0);
    }
}
