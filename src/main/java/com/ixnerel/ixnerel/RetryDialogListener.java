package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * OK of the language dialog: applies the picked language, if any.
 */
class RetryDialogListener implements DialogInterface.OnClickListener {
    final MainActivity owner;

    RetryDialogListener(final MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.applyLanguage(owner.pendingTab);
    }
}
