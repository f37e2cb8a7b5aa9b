/*
 * Runnable that refreshes the preview controller and then reposts itself on that controller's
 * handler, repeating every 4000 ms while it stays posted.
 */
package com.ixnerel.ixnerel.capture.camera;

class RepeatingRefresh implements Runnable {
    final PreviewController previewController;
    private static final long INTERVAL = 4000L;

    RepeatingRefresh(final PreviewController previewController) {
        this.previewController = previewController;
    }

    @Override
    public void run() {
        previewController.refresh();
        // Posting after refresh makes each delay count from the end of the refresh.
        previewController.handler.postDelayed(this, INTERVAL);
    }
}
