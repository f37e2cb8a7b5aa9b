/*
 * A Runnable run on the UI thread that shows or hides the main activity's menu through its owner's
 * activity.
 */
package com.ixnerel.ixnerel.capture.bridge;

class MainMenuUpdater implements Runnable {
    final boolean visible;
    final MainJsInterface owner;
    MainMenuUpdater (MainJsInterface owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    @Override
    public void run() {
        owner.activity.refreshMenu(visible);
    }
}
