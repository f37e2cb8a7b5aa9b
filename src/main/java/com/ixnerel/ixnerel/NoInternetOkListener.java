package com.ixnerel.ixnerel;

import android.content.DialogInterface;

/**
 * OK of the no-internet dialog: the solve state is reset as at the end of processing, so the
 * progress dialog is gone and the solve button works again.
 */
class NoInternetOkListener implements DialogInterface.OnClickListener {
    final MainActivity.CameraFragment.ProcessImageTask owner;

    NoInternetOkListener(final MainActivity.CameraFragment.ProcessImageTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.onPostExecute(null);
    }
}
