/*
 * Robolectric tests that launch the main activity through App.launch() and check what a user first
 * sees: the toolbar, the navigation drawer, two tabs, and the keyboard web page with its
 * JavaScript bridge and user agent. They also check that the title and tab labels contrast with
 * the app bar. Each test launches its own activity, so no state carries between them.
 */
package com.ixnerel.ixnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixnerel.ixnerel.capture.bridge.MainJsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentShowsToolbarDrawerTabsAndKeyboardPage() {
        MainActivity activity = App.launch().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The drawer must hold nine items, with the solver item checked and the language item
        // titled English.
        assertEquals(9, drawer.size());
        assertTrue(drawer.findItem(R.id.nav_solver).isChecked());
        assertEquals("English", drawer.findItem(R.id.nav_language).getTitle().toString());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Keyboard", tabs.getTabAt(0).getText().toString());
        assertEquals("Camera", tabs.getTabAt(1).getText().toString());

        WebView page = activity.findViewById(R.id.keyboard_webview);
        // The Robolectric shadow records the last URL loaded and the interfaces added, since no
        // real page is fetched.
        assertEquals("https://www.ixnerel.com", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("AndroidInterface") instanceof MainJsInterface);
        assertTrue(page.getSettings().getUserAgentString().endsWith(" Ixnerel/1.0"));
        assertNotNull(activity.getDisplaySize());
    }

    @Test
    public void appBarTitleAndTabLabelsStandOutFromTheBar() {
        MainActivity activity = App.launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The colour is read from the toolbar's parent, so that parent must be an AppBarLayout
        // with a ColorDrawable background, or a cast throws.
        int background = ((ColorDrawable) ((AppBarLayout) toolbar.getParent()).getBackground()).getColor();
        TextView title = null;
        // The last TextView child is taken as the title; if there is none, title stays null and
        // the test throws at the title check.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                title = (TextView) child;
            }
        }
        assertEquals("Ixnerel", title.getText().toString());
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), background) > 4.5);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        int label = tabs.getTabTextColors().getDefaultColor();
        // The label colour may be translucent, so it is composited over the background before its
        // contrast is measured; an opaque label composites to itself.
        assertTrue(ColorUtils.calculateContrast(ColorUtils.compositeColors(label, background), background) > 4.5);
    }
}
