package com.ixnerel.ixnerel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the site's own pages in the WebView and hands every other link to the system.
 */
class WebLoadingClient extends WebViewClient {
    final WebView webView;
    final String homeUrl;
    final Activity activity;

    WebLoadingClient(final WebView webView, final String homeUrl, final Activity activity) {
        this.webView = webView;
        this.homeUrl = homeUrl;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(homeUrl)) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
