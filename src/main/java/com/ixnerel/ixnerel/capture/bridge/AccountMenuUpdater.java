/*
 * A Runnable run on the UI thread that shows or hides the account activity's menu through its
 * owner's activity.
 */
package com.ixnerel.ixnerel.capture.bridge;

class AccountMenuUpdater implements Runnable {

    final boolean visible;
    final AccountJsInterface owner;

    AccountMenuUpdater (AccountJsInterface owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    @Override
    public void run() {
        owner.activity.refreshMenu(visible);
    }
}
