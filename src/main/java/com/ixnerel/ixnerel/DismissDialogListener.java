package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * "Try again" of the cannot-process dialog: the preview is restarted for a new photo.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    final MainActivity.LabelHost owner;

    DismissDialogListener(final MainActivity.LabelHost owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.restartPreview();
    }
}
