package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * OK of the internal error dialog: the solve state is reset and the preview restarted.
 */
class ErrorDialogListener implements DialogInterface.OnClickListener {
    final MainActivity.LabelHost owner;

    ErrorDialogListener(final MainActivity.LabelHost owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.dismissProgress();
        owner.enableSolveButton();
        owner.restartPreview();
    }
}
