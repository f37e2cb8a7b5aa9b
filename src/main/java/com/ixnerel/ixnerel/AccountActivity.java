/*
 * Hosts the site's account page in a full-screen WebView, chosen by the "type" extra, with a
 * loading dialog over it until the page is ready. A bridge object named AndroidInterface is
 * registered on the page, and the public methods here serve its calls: sign-in checks and changes
 * through SignInStandIn, purchases through BillingStandIn, the loading dialog and the Close item.
 * Every sign-in change, and a purchase only when it is paid, reloads the page on the UI thread so
 * it shows the new state. Close and Back both finish with RESULT_OK.
 */
package com.ixnerel.ixnerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.ixnerel.ixnerel.capture.bridge.AccountJsInterface;
import com.ixnerel.ixnerel.capture.util.HttpHelper;
import com.ixnerel.ixnerel.logging.Logger;
import com.ixnerel.ixnerel.stubs.BillingStandIn;
import com.ixnerel.ixnerel.stubs.SignInStandIn;

import java.util.Collections;

/**
 * Shows the account page for the "type" extra (join_plus, log_in, account). Sign-in and billing go
 * through the stand-ins in stubs/; the page is reloaded after a change so it reads the new state.
 */
public class AccountActivity extends AppCompatActivity
{
    /**
     * "DBG_" followed by the full class name, which gives
     * "DBG_com.ixnerel.ixnerel.AccountActivity".
     */
    static final String logTag = "DBG_" + AccountActivity.class.getName();

    /**
     * Kept as a field so that reloadPage can later post a reload to this same view.
     */
    private WebView webView;
    /**
     * Created only in onCreate, so removeLoadingDialog must not run before onCreate.
     */
    private ProgressDialog loadingDialog;
    /**
     * Starts false, which hides Close until the page calls refreshMenu(true); onCreateOptionsMenu
     * reads it each time the menu is rebuilt.
     */
    private boolean menuVisible = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The query holds a single pair. Collections.singletonMap accepts a null value, so a
        // missing extra still builds the map.
        String query = HttpHelper.buildQuery(Collections.singletonMap("type", getIntent().getStringExtra("type")));
        webView = new WebView(this);
        // Links under homeUrl load in this view; any other link opens through the system.
        webView.setWebViewClient(new WebLoadingClient(webView, MainActivity.KeyboardFragment.homeUrl, this));
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before the first loadUrl so that the first page already finds
        // AndroidInterface.
        webView.addJavascriptInterface(new AccountJsInterface(this), "AndroidInterface");
        webView.loadUrl(MainActivity.KeyboardFragment.homeUrl + "/account?" + query);
        setContentView(webView);
        // Shown until the page calls removeLoadingDialog.
        loadingDialog = new ProgressDialog(this, R.style.CustomDialogSpinningWheel);
        loadingDialog.setMessage(getString(R.string.loading));
        // Back cannot dismiss it, so it closes only through removeLoadingDialog or onDestroy.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    protected void onDestroy()
    {
        // Dismissed before super.onDestroy so the dialog does not outlive the activity's window.
        removeLoadingDialog();
        super.onDestroy();
    }

    public void removeLoadingDialog()
    {
        // Dialog.dismiss may be called from the bridge thread; it posts itself to the UI thread.
        loadingDialog.dismiss();
    }

    /**
     * Lets the page ask whether the Facebook account is signed in.
     */
    public boolean isLoggedInFacebook()
    {
        return SignInStandIn.isSignedIn(this, SignInStandIn.FACEBOOK);
    }

    public boolean isLoggedInGoogle()
    {
        return SignInStandIn.isSignedIn(this, SignInStandIn.GOOGLE);
    }

    public void logInFacebook()
    {
        SignInStandIn.signIn(this, SignInStandIn.FACEBOOK);
        // A reload follows each sign-in or sign-out so the page reads the new state.
        reloadPage();
    }

    public void logInGoogle()
    {
        SignInStandIn.signIn(this, SignInStandIn.GOOGLE);
        reloadPage();
    }

    public void logOutFacebook()
    {
        SignInStandIn.signOut(this, SignInStandIn.FACEBOOK);
        reloadPage();
    }

    public void logOutGoogle()
    {
        SignInStandIn.signOut(this, SignInStandIn.GOOGLE);
        reloadPage();
    }

    public void launchPaymentScreenPlus(String id, String token)
    {
        // Only a paid purchase reloads the page; an unpaid one changes nothing beyond the log
        // line.
        boolean paid = BillingStandIn.purchase(this, id, token);
        Logger.i(logTag, "Purchase [" + id + "] paid: " + paid);
        if (paid) {
            reloadPage();
        }
    }

    private void reloadPage()
    {
        // Bridge calls arrive off the UI thread, where the WebView must not be touched.
        runOnUiThread(new PageReloader(webView));
    }

    /**
     * The flag must be stored before invalidateOptionsMenu, because the rebuilt menu reads it in
     * onCreateOptionsMenu.
     */
    public void refreshMenu(boolean visible)
    {
        menuVisible = visible;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item id 0 is what onOptionsItemSelected matches to close the screen.
        MenuItem item = menu.add(0, 0, 0, getString(R.string.close));
        // Always shown in the action bar, with its text.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setVisible(menuVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Id 0 is the Close item added in onCreateOptionsMenu.
        if (item.getItemId() == 0) {
            closeAccount();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back does not call super, so it never steps back through the WebView's history and
        // always returns RESULT_OK.
        closeAccount();
    }

    private void closeAccount()
    {
        // The result carries no data, only RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
