/*
 * Opens the solution, account and web page screens from a launched main activity. It checks the
 * URL each screen loads, what their AndroidInterface bridges do and the result each screen hands
 * back. A screen is built from the intent the main activity started. returnToMain then feeds that
 * screen's result code and result intent back to the main activity, so the selected tab, page
 * reloads and the user-level refresh can be checked. SessionState is a singleton shared by all
 * tests, so its question to edit is cleared after each one.
 */
package com.ixnerel.ixnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixnerel.ixnerel.capture.bridge.AccountJsInterface;
import com.ixnerel.ixnerel.capture.bridge.MainJsInterface;
import com.ixnerel.ixnerel.capture.bridge.SolutionJsInterface;
import com.ixnerel.ixnerel.capture.session.SessionState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The solution, account and web page screens, opened from the main screen, with their pages
 * played through the registered AndroidInterface objects.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each test gets its own launched main activity. pager is read to see which tab the main
     * activity selects when a screen returns.
     */
    private final MainActivity main = App.launch().get();
    private final WebView keyboardPage = main.findViewById(R.id.keyboard_webview);
    private final MainJsInterface mainBridge =
            (MainJsInterface) shadowOf(keyboardPage).getJavascriptInterface("AndroidInterface");
    private final ViewPager pager = main.findViewById(R.id.container);

    @After
    public void clearSession() {
        // The singleton outlives the test instance, so a question to edit left by one test would
        // otherwise reach the next test's keyboard page.
        SessionState.getInstance().setQuestionToEdit("");
    }

    private SolutionActivity openSolution(boolean fromCamera) {
        // Opens a LaTeX question x+1=2 on topic equations, then builds the started intent into a
        // running SolutionActivity.
        main.openSolution("x+1=2", "equations", true, fromCamera);
        return Robolectric.buildActivity(SolutionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void returnToMain(Activity screen) {
        // The screen's own launching intent is passed as the request. The result code and data are
        // those the screen set before finishing, and idle lets the main activity's reaction run.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        App.idle();
    }

    @Test
    public void solutionScreenLoadsItsPageAndClosesBackToTheKeyboard() {
        main.selectTab(1);
        SolutionActivity screen = openSolution(false);
        // The question is URL-encoded in the query: + becomes %2B and = becomes %3D, so x+1=2
        // turns into x%2B1%3D2.
        assertEquals("https://www.ixnerel.com/solution?question=x%2B1%3D2&topic=equations&latex=true",
                shadowOf(App.page(screen)).getLastLoadedUrl());
        SolutionJsInterface bridge =
                (SolutionJsInterface) shadowOf(App.page(screen)).getJavascriptInterface("AndroidInterface");

        // closeSolution finishes with RESULT_OK and fromCamera false in the result. Back on the
        // main activity this selects tab 0, even though tab 1 was selected before.
        bridge.closeSolution();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("fromCamera", true));
        returnToMain(screen);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void backFromACameraSolutionReturnsToTheCameraTab() {
        SolutionActivity screen = openSolution(true);
        // Back from a solution opened from the camera also ends with RESULT_OK, and the main
        // activity then shows tab 1.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        returnToMain(screen);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void questionToEditReloadsTheKeyboardPageAndIsHandedToIt() {
        main.selectTab(1);
        SolutionActivity screen = openSolution(true);
        SolutionJsInterface bridge =
                (SolutionJsInterface) shadowOf(App.page(screen)).getJavascriptInterface("AndroidInterface");
        // A question set for editing sends the main activity to the keyboard tab, even for a
        // camera solution. It also reloads the keyboard page once and is then readable through the
        // main bridge's getQuestionToEdit.
        bridge.setQuestionToEdit("2x=4");
        bridge.closeSolution();
        returnToMain(screen);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, shadowOf(keyboardPage).getReloadInvocations());
        assertEquals("2x=4", mainBridge.getQuestionToEdit());
    }

    private AccountActivity openAccountFromMenu() {
        // updateMenu(false) makes the first toolbar item open the account screen with type
        // join_plus. The idle after building lets posted work run before the screen is returned.
        mainBridge.updateMenu(false);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        App.idle();
        return screen;
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text has the same
     * characters as the given string. It returns null when none matches, which the tests use to
     * show that an item is absent.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void accountScreenSignsInAndOutThroughTheStandIn() {
        AccountActivity screen = openAccountFromMenu();
        WebView page = App.page(screen);
        // The join_plus type from the menu intent becomes the type query parameter.
        assertEquals("https://www.ixnerel.com/account?type=join_plus", shadowOf(page).getLastLoadedUrl());
        AccountJsInterface bridge = (AccountJsInterface) shadowOf(page).getJavascriptInterface("AndroidInterface");
        // The latest dialog is the loading dialog, which stays showing until the page calls
        // removeLoadingDialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        bridge.removeLoadingDialog();
        assertFalse(loading.isShowing());

        assertFalse(bridge.isLoggedInGoogle());
        // Google and Facebook sign-ins are tracked separately. Each sign-in or sign-out reloads
        // the page once: one reload after logInGoogle, then three more for logInFacebook,
        // logOutGoogle and logOutFacebook, giving 4.
        bridge.logInGoogle();
        assertTrue(bridge.isLoggedInGoogle());
        assertFalse(bridge.isLoggedInFacebook());
        assertEquals(1, shadowOf(page).getReloadInvocations());
        bridge.logInFacebook();
        bridge.logOutGoogle();
        assertFalse(bridge.isLoggedInGoogle());
        assertTrue(bridge.isLoggedInFacebook());
        bridge.logOutFacebook();
        assertFalse(bridge.isLoggedInFacebook());
        assertEquals(4, shadowOf(page).getReloadInvocations());

        // Starting a payment leaves the page unreloaded, so the count stays at 4.
        bridge.launchPaymentScreenPlus("plus_monthly", "token-1");
        assertEquals(4, shadowOf(page).getReloadInvocations());

        // Closing the account returns to the main activity, which then loads the user-level
        // refresh URL into the keyboard page.
        bridge.closeAccount();
        assertTrue(screen.isFinishing());
        returnToMain(screen);
        assertEquals("javascript:android_update_user_level()", shadowOf(keyboardPage).getLastLoadedUrl());
    }

    @Test
    public void accountMenuItemFollowsThePageAndClosesTheAccount() {
        AccountActivity screen = openAccountFromMenu();
        AccountJsInterface bridge = (AccountJsInterface) shadowOf(App.page(screen)).getJavascriptInterface("AndroidInterface");
        View decor = screen.getWindow().getDecorView();
        // No Close text is in the window until the page reports updateMenu(true), and it is gone
        // again after false. Each change is checked after idle lets the menu rebuild.
        assertNull(findText(decor, "Close"));
        bridge.updateMenu(true);
        App.idle();
        View item = findText(decor, "Close");
        assertTrue(item.isShown());
        bridge.updateMenu(false);
        App.idle();
        assertNull(findText(decor, "Close"));

        bridge.updateMenu(true);
        App.idle();
        // Clicking Close finishes the screen with RESULT_OK, just as closeAccount and back do.
        findText(decor, "Close").performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void backFromTheAccountScreenEndsWithOk() {
        AccountActivity screen = openAccountFromMenu();
        // Back also ends the account screen with RESULT_OK rather than a cancel.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void webpageScreenShowsItsPageAndBackClosesIt() {
        Intent intent = new Intent(main, WebpageActivity.class).putExtra("webpage", "about");
        WebpageActivity screen = Robolectric.buildActivity(WebpageActivity.class, intent).setup().get();
        assertEquals("https://www.ixnerel.com/about", shadowOf(App.page(screen)).getLastLoadedUrl());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
