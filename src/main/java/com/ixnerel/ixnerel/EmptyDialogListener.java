package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * Cancel of the language dialog: the dialog closes and nothing changes.
 */
class EmptyDialogListener implements DialogInterface.OnClickListener {
    final MainActivity owner;

    EmptyDialogListener(final MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
