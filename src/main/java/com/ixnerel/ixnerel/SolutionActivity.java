/*
 * Opens the site's solution page in a full-screen WebView, built from the intent's question, topic
 * and latex extras, with the AndroidInterface bridge registered before loading. Links outside
 * homeUrl go to the system. exitSolution, which Back also reaches, finishes with RESULT_OK and
 * hands back the intent's fromCamera flag.
 */
package com.ixnerel.ixnerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.ixnerel.ixnerel.capture.bridge.SolutionJsInterface;
import com.ixnerel.ixnerel.capture.util.HttpHelper;
import com.ixnerel.ixnerel.logging.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the solution page for the question, topic and latex flag that openSolution passes.
 */
public class SolutionActivity extends AppCompatActivity
{
    /**
     * "DBG_" followed by the full class name, used for the URL log line.
     */
    static final String logTag = "DBG_" + SolutionActivity.class.getName();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The intent must carry extras; without any, getExtras returns null and the next lines
        // fail.
        Bundle extras = getIntent().getExtras();
        // A LinkedHashMap keeps question, topic and latex in that order in the query.
        Map<String, String> params = new LinkedHashMap<>();
        // A missing question or topic becomes an empty string.
        params.put("question", extras.getString("question", ""));
        params.put("topic", extras.getString("topic", ""));
        // A missing flag reads as false, so the query holds latex=true or latex=false.
        params.put("latex", String.valueOf(extras.getBoolean("latex")));
        String url = MainActivity.KeyboardFragment.homeUrl + "/solution?" + HttpHelper.buildQuery(params);
        Logger.d(logTag, "Load " + url);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebLoadingClient(webView, MainActivity.KeyboardFragment.homeUrl, this));
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so that the first page load already sees the bridge.
        webView.addJavascriptInterface(new SolutionJsInterface(this), "AndroidInterface");
        webView.loadUrl(url);
        setContentView(webView);
    }

    /**
     * Closes the solution; MainActivity reads fromCamera to choose the tab it returns to.
     */
    public void exitSolution()
    {
        Intent result = new Intent();
        // Defaults to false when the opener set no fromCamera extra.
        result.putExtra("fromCamera", getIntent().getBooleanExtra("fromCamera", false));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back always ends through exitSolution, so a result is set on every exit.
        exitSolution();
    }
}
