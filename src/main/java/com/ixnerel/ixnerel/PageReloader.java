package com.ixnerel.ixnerel;

import android.webkit.WebView;

/**
 * Reloads a page on the UI thread, so that it reads a state changed by a bridge call.
 */
class PageReloader implements Runnable {
    final WebView owner;

    PageReloader(final WebView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reload();
    }
}
