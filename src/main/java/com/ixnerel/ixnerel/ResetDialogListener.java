package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * "Keyboard" of the cannot-process dialog: the preview is restarted and the keyboard tab selected.
 */
class ResetDialogListener implements DialogInterface.OnClickListener {
    final MainActivity.CameraFragment owner;

    ResetDialogListener(final MainActivity.CameraFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.restartPreview();
        ((MainActivity) owner.getActivity()).selectTab(0);
    }
}
