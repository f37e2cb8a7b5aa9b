/*
 * Drives a freshly launched main activity and checks the navigation drawer, the language dialog,
 * the toolbar options menu, the tab pager and how the keyboard page handles links. The page's
 * object registered as AndroidInterface is cast to MainJsInterface, so tests can call it the way
 * the page's script would. Intents the activity starts are read back with getNextStartedActivity.
 * They are then either inspected or used to build the next screen, whose result goes back through
 * receiveResult to check how the main activity reacts. Drawer moves are followed by settleDrawer,
 * so its state is asserted only after the slide has ended.
 */
package com.ixnerel.ixnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixnerel.ixnerel.capture.bridge.MainJsInterface;
import com.ixnerel.ixnerel.capture.session.SessionState;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The keyboard tab, the drawer, the language choice and the options menu, driven from the
 * launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTabTest {

    /**
     * JUnit creates a new test instance for each test method, so every test starts from its own
     * launched activity. The controller is kept so that configurationChange reaches this same
     * activity.
     */
    private final ActivityController<MainActivity> controller = App.launch();
    private final MainActivity activity = controller.get();
    private final WebView page = activity.findViewById(R.id.keyboard_webview);
    /**
     * The cast fails with ClassCastException if an object of another type is registered under the
     * name AndroidInterface.
     */
    private final MainJsInterface bridge =
            (MainJsInterface) shadowOf(page).getJavascriptInterface("AndroidInterface");

    private Menu drawerMenu() {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Runs one second of main-looper time, then calls computeScroll once more and idles, so the
     * drawer's open or close reaches its end state before isDrawerOpen is asserted.
     */
    private void settleDrawer(DrawerLayout drawer) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        App.idle();
    }

    @Test
    public void drawerPagesOpenWebpageScreenAndSolverIsCheckedAgain() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        int[] items = {R.id.nav_practice, R.id.nav_reference, R.id.nav_blog, R.id.nav_terms,
                R.id.nav_privacy, R.id.nav_about, R.id.nav_contact};
        String[] pages = {"practice", "reference", "blog", "terms", "privacy", "about", "contact"};
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(GravityCompat.START);
            settleDrawer(drawer);
            // Choosing an entry must also close the drawer, which is checked after it settles.
            drawerMenu().performIdentifierAction(items[i], 0);
            settleDrawer(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));

            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebpageActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(pages[i], started.getStringExtra("webpage"));
            WebpageActivity screen = Robolectric.buildActivity(WebpageActivity.class, started).setup().get();
            assertEquals("https://www.ixnerel.com/" + pages[i], shadowOf(App.page(screen)).getLastLoadedUrl());
            // Pressing the toolbar home item finishes the web page screen. Its result code,
            // whatever it is, is handed back to the main activity, which must then show the solver
            // entry checked again.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(screen.isFinishing());

            shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), null);
            assertTrue(drawerMenu().findItem(R.id.nav_solver).isChecked());
        }

        // Choosing the solver entry itself starts no activity and leaves it checked.
        drawerMenu().performIdentifierAction(R.id.nav_solver, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(drawerMenu().findItem(R.id.nav_solver).isChecked());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settleDrawer(drawer);
        // The first back press only closes the open drawer and keeps the activity. The second,
        // with the drawer closed, finishes it.
        activity.onBackPressed();
        settleDrawer(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedLanguageIsStoredAndTheAppRestartsInIt() {
        // The language dialog lists English at 0 and Español at 1. It preselects the current
        // language, which is English when nothing is stored.
        drawerMenu().performIdentifierAction(R.id.nav_language, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals("English", list.getAdapter().getItem(0).toString());
        assertEquals("Español", list.getAdapter().getItem(1).toString());
        assertEquals(0, list.getCheckedItemPosition());

        // The click marks Español. The positive button then stores the code es under the language
        // key and starts the restart, and idle lets that work run.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals("es", PreferenceManager.getDefaultSharedPreferences(activity).getString("language", null));

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent carries FLAG_ACTIVITY_CLEAR_TOP. A MainActivity built from it shows
        // es as its resources' first locale and Español as the drawer's language title.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("es", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Español", ((NavigationView) restarted.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_language).getTitle().toString());
    }

    @Test
    public void okWithoutPickAndCancelChangeNothing() {
        // OK pressed with no item clicked, then item 2 clicked and the dialog cancelled, must
        // store no language, start nothing and leave the title English.
        drawerMenu().performIdentifierAction(R.id.nav_language, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        drawerMenu().performIdentifierAction(R.id.nav_language, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle();

        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("language", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("English", drawerMenu().findItem(R.id.nav_language).getTitle().toString());
    }

    @Test
    public void storedLocaleIsAppliedAgainOnConfigurationChange() {
        // commit writes synchronously, so fr is stored before the change arrives. The incoming
        // configuration asks for German, yet the resources must end up in French, so the stored
        // choice wins.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("language", "fr").commit();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(Locale.GERMAN);
        controller.configurationChange(config);
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void pageBuildsTheOptionsMenuWhichOpensTheAccountScreen() {
        // The page fills this menu through updateMenu. With false, the first item is Premium and
        // opens AccountActivity with type join_plus. With true, the menu holds exactly one item,
        // Account, whose type is account.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        bridge.updateMenu(false);
        assertEquals("Premium", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("join_plus", started.getStringExtra("type"));

        bridge.updateMenu(true);
        assertEquals(1, menu.size());
        assertEquals("Account", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("account", started.getStringExtra("type"));

        // An OK result from the account screen makes the main activity load the javascript: URL
        // below, which asks the page to refresh the user level.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("javascript:android_update_user_level()", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void typedQuestionsOpenTheSolutionScreen() {
        // The default of true in getBooleanExtra makes each assertFalse fail if its extra is
        // absent, so latex and fromCamera must really be sent as false. The bridge also keeps the
        // question for getQuestion.
        bridge.getSolution("x+1=2");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SolutionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("x+1=2", started.getStringExtra("question"));
        assertFalse(started.getBooleanExtra("latex", true));
        assertFalse(started.getBooleanExtra("fromCamera", true));
        assertEquals("x+1=2", bridge.getQuestion());

        // getSolutionInLatex adds the topic and sets latex to true. The default here is false, for
        // the same reason as above.
        bridge.getSolutionInLatex("\\frac{1}{2}", "fractions");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("\\frac{1}{2}", started.getStringExtra("question"));
        assertEquals("fractions", started.getStringExtra("topic"));
        assertTrue(started.getBooleanExtra("latex", false));
        assertEquals("\\frac{1}{2}", bridge.getQuestion());

        // setUserLevel writes into the SessionState singleton, and reload reloads the keyboard
        // page exactly once.
        bridge.setUserLevel(3);
        assertEquals(3, SessionState.getInstance().getLevel());
        bridge.reload();
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void tabsSwitchPagesAndSwipesDoNot() {
        NonSwipeableViewPager pager = activity.findViewById(R.id.container);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());

        // A fast drag from x 300 to x 10, 290 pixels to the left within 60 ms, must leave the
        // pager on item 1, so only tab selection changes pages.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 200, 0));
        App.idle();
        assertEquals(1, pager.getCurrentItem());

        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());
        // After selectTab(1), the tab labels are still Keyboard at 0 and Camera at 1.
        activity.selectTab(1);
        assertEquals("Keyboard", tabs.getTabAt(0).getText().toString());
        assertEquals("Camera", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void siteLinksStayInTheKeyboardPageAndOthersGoToTheSystem() {
        // A URL on the site returns false, so the WebView loads it itself and nothing is started.
        // A URL on another host returns true and is handed to the system as an ACTION_VIEW intent
        // carrying the same URL.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.ixnerel.com/help"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/a"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/a", started.getDataString());
    }
}
