package com.ixnerel.ixnerel;

/**
 * Posted by scheduleTimeout: a photo still processing when it runs is given up, and the
 * no-internet dialog is shown.
 */
class ResetSolveRunnable implements Runnable {
    final MainActivity.CameraFragment.ProcessImageTask owner;

    ResetSolveRunnable(final MainActivity.CameraFragment.ProcessImageTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.cancel(true);
        owner.showNoInternetDialog();
    }
}
