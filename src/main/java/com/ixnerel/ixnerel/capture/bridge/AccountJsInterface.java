/*
 * Exposes account actions to JavaScript in a WebView. Each method logs the call and forwards it to
 * the AccountActivity passed to the constructor. WebView calls these methods on a background
 * thread. updateMenu posts its work to the UI thread through AccountMenuUpdater; the other methods
 * call the activity directly on the calling thread.
 */
package com.ixnerel.ixnerel.capture.bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.ixnerel.ixnerel.AccountActivity;
import com.ixnerel.ixnerel.logging.Logger;

public class AccountJsInterface {

    final static String logTag = "DBG_"+AccountJsInterface.class.getName();

    AccountActivity activity;

    public AccountJsInterface(AccountActivity a) {
        activity = a;
    }

    /**
     * Closes the account view.
     */
    @JavascriptInterface
    public void closeAccount () {
        Logger.debug(logTag, "closeAccount");
        // The result is set before finish so that the launching activity receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @JavascriptInterface
    public boolean isLoggedInFacebook () {
        Logger.debug(logTag, "isLoggedInFacebook");
        return activity.isLoggedInFacebook();
    }

    @JavascriptInterface
    public boolean isLoggedInGoogle() {
        Logger.debug(logTag, "isLoggedInGoogle");
        return activity.isLoggedInGoogle();
    }

    @JavascriptInterface
    public void launchPaymentScreenPlus (String id, String token) {
        Logger.debug(logTag, "launchPaymentScreenPlus");
        // The id and token are passed on unchanged; they are not checked here.
        activity.launchPaymentScreenPlus(id, token);
    }

    @JavascriptInterface
    public void logInFacebook () {
        Logger.debug(logTag, "logInFacebook");
        activity.logInFacebook();
    }

    @JavascriptInterface
    public void logInGoogle() {
        Logger.debug(logTag, "logInGoogle");
        activity.logInGoogle();
    }

    @JavascriptInterface
    public void logOutFacebook() {
        Logger.debug(logTag, "logOutFacebook");
        activity.logOutFacebook();
    }

    @JavascriptInterface
    public void logOutGoogle() {
        Logger.debug(logTag, "logOutGoogle");
        activity.logOutGoogle();
    }

    @JavascriptInterface
    public void removeLoadingDialog () {
        Logger.debug(logTag, "removeLoadingDialog");
        activity.removeLoadingDialog();
    }

    @JavascriptInterface
    public void updateMenu (boolean visible) {
        Logger.debug(logTag, "updateMenu ["+visible+"]");
        // The menu has to be changed on the UI thread, so the update is wrapped in a Runnable that
        // reaches the activity through this object.
        activity.runOnUiThread(new AccountMenuUpdater(this, visible));
    }

}
