package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * OK of the camera-not-available dialog: the keyboard tab is selected.
 */
class CameraUnavailableListener implements DialogInterface.OnClickListener {
    final MainActivity.LabelHost owner;

    CameraUnavailableListener(final MainActivity.LabelHost owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MainActivity) owner.getActivity()).selectTab(0);
    }
}
