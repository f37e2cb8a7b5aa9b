package com.ixnerel.ixnerel;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows one of the site's pages (practice, reference, blog, terms, privacy, about, contact), named
 * by the "webpage" extra. Up and Back close it.
 */
public class WebpageActivity extends AppCompatActivity
{
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebLoadingClient(webView, MainActivity.KeyboardFragment.homeUrl, this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(MainActivity.KeyboardFragment.homeUrl + "/" + getIntent().getStringExtra("webpage"));
        setContentView(webView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
