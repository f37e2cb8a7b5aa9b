package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * Remembers the language row picked in the dialog until OK applies it.
 */
class SelectionDialogListener implements DialogInterface.OnClickListener {
    final MainActivity owner;

    SelectionDialogListener(final MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.pendingTab = which;
    }
}
