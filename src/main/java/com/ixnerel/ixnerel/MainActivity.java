/*
 * Runs the main screen: a navigation drawer, a toolbar menu and a two-page pager that holds a
 * WebView keyboard page and a camera capture page. On the camera page, a tap takes a picture and
 * crops it to the focus box. A background task then rotates, shrinks and grayscales the picture,
 * posts it as a base64 JPEG to an OCR service, and opens SolutionActivity with the LaTeX it
 * returns. Request codes 0, 1 and 2 route the results of the solution, account and webpage
 * activities back into onActivityResult, which picks the tab to show and refreshes the keyboard
 * page. Fragments reach the activity by casting getActivity(), and the activity reaches fragments
 * through pagerAdapter.instantiateItem. Granting camera permission rebuilds the pager.
 */
package com.ixnerel.ixnerel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.ixnerel.ixnerel.android.focusbox.FocusBoxCropper;
import com.ixnerel.ixnerel.android.focusbox.FocusBoxView;
import com.ixnerel.ixnerel.logging.Logger;
import com.ixnerel.ixnerel.capture.bridge.MainJsInterface;
import com.ixnerel.ixnerel.capture.camera.CameraEngine;
import com.ixnerel.ixnerel.capture.session.SessionState;
import com.ixnerel.ixnerel.capture.util.AppConfigHelper;
import com.ixnerel.ixnerel.capture.util.BitmapUtils;
import com.ixnerel.ixnerel.capture.util.HintPrefs;
import com.ixnerel.ixnerel.capture.util.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the drawer, menu and pager, and starts the sub-activities. It is the drawer's item
 * listener, so onNavigationItemSelected receives drawer taps.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    static final String logTag = "DBG_" + MainActivity.class.getName();

    /**
     * Built by setupViewPager, and built again after camera permission is granted.
     * getCameraFragment and getKeyboardFragment look pages up through whichever adapter is
     * current.
     */
    private SectionsPagerAdapter pagerAdapter;
    NonSwipeableViewPager viewPager; // Cannot be private because the listener need to access this
    private TabLayout tabLayout;
    private NavigationView navigationView;
    /**
     * Captured in onCreateOptionsMenu. refreshMenu passes it to buildMenu, so refreshMenu must run
     * after the options menu has been created.
     */
    private Menu menu;
    /**
     * Last LaTeX passed to openSolution, read back through getQuestion. It starts out empty.
     */
    private String question = "";
    int pendingTab = -1;
    Point displaySize;

    /**
     * Pager positions. Because they are final fields with constant initializers, they are constant
     * variables, which lets the inner SectionsPagerAdapter use them as case labels. getCount
     * returns 2, so only positions 0 and 1 have pages.
     */
    private final int keyboardTab = 0;
    private final int cameraTab = 1;
    private final int thirdTab = 2;

    /**
     * Lists the language names from LanguageUtils with the current index preselected. The choice
     * goes to SelectionDialogListener, OK goes to RetryDialogListener and Cancel goes to
     * EmptyDialogListener. The dialog is not cancelable, so it closes only through one of the two
     * buttons.
     */
    private void showLanguageDialog()
    {
        CharSequence[] languages = LanguageUtils.getLanguageNames();
        int selectedIndex = LanguageUtils.getLanguageIndex(this);
        AlertDialog.Builder languageDialog = new AlertDialog.Builder(this);
        languageDialog.setTitle(getString(R.string.choose_your_language));
        languageDialog.setSingleChoiceItems(languages, selectedIndex, new SelectionDialogListener(this));
        languageDialog.setPositiveButton(getString(R.string.ok), new RetryDialogListener(this));
        languageDialog.setNegativeButton(getString(R.string.cancel), new EmptyDialogListener(this));
        languageDialog.setCancelable(false);
        languageDialog.show();
    }

    /**
     * Request code 1 sends the result to the AccountActivity branch of onActivityResult, which
     * refreshes the keyboard page's menu and user level. The type is "join_plus", "log_in" or
     * "account", as chosen by onOptionsItemSelected.
     */
    private void openAccount(String type)
    {
        Intent accountIntent = new Intent(this, AccountActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        accountIntent.putExtras(bundle);
        startActivityForResult(accountIntent, 1);
    }

    /**
     * Request code 2 sends the result to the branch that marks the solver drawer item as checked
     * again. The page key comes from onNavigationItemSelected, for example "privacy".
     */
    private void openWebpage(String webpage)
    {
        Intent webpageIntent = new Intent(this, WebpageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("webpage", webpage);
        webpageIntent.putExtras(bundle);
        startActivityForResult(webpageIntent, 2);
    }

    /**
     * An index of -1 stands for no selection and changes nothing. Any other index is stored
     * through LanguageUtils, and then the app relaunches so every screen picks up the new locale.
     */
    final void applyLanguage(int index)
    {
        if (index == -1) {
            return;
        }
        LanguageUtils.setNewLocale(this, index);
        restartApp();
    }

    /**
     * Asks only when permission is missing. The code 3712 is the one onRequestPermissionsResult
     * checks before rebuilding the pager.
     */
    final void requestCameraPermission()
    {
        if (hasCameraPermission()) {
            return;
        }
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 3712);
    }

    /**
     * Treats a non-empty question-to-edit in the SessionState singleton as the logged-in state. An
     * empty string counts as logged out.
     */
    private boolean isLoggedIn()
    {
        return !SessionState.getInstance().getQuestionToEdit().equals("");
    }

    /**
     * The adapter must be set before setupTabs, because setupWithViewPager builds its tabs from
     * the adapter. The two listeners keep the pager and the tab strip in step in both directions.
     * The global-layout listener hands sizing work to CameraSizeListener after layout. Each call
     * builds a new adapter and registers these listeners again.
     */
    private void setupViewPager()
    {
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tabs);
        setupTabs();
        viewPager.addOnPageChangeListener(new TabPageChangeListener(this, tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        CameraSizeListener listener = new CameraSizeListener(this);
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * setupWithViewPager replaces every tab with one whose title comes from the adapter. This
     * adapter supplies no page titles, so the labels are set again after each call. That is why
     * selectTab also runs this.
     */
    private void setupTabs()
    {
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(keyboardTab).setText(R.string.keyboard);
        tabLayout.getTabAt(cameraTab).setText(R.string.camera);
    }

    /**
     * Releases the camera fragment's engine before relaunching, so this fragment no longer holds
     * the device camera when the launch intent starts. getCameraFragment creates the fragment if
     * the manager has none. FLAG_ACTIVITY_CLEAR_TOP clears activities that sit above the launched
     * one.
     */
    private void restartApp()
    {
        this.getCameraFragment().releaseCamera();
        Intent launchIntent = getBaseContext().getPackageManager().
                getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
    }

    /**
     * Clears the menu and adds a single always-visible item. When logged in it adds id 2,
     * "account"; otherwise it adds id 0, "premium". onOptionsItemSelected maps these ids to
     * "account" and "join_plus". Item id 1 is not added here.
     */
    public void buildMenu(Menu menu, boolean isLoggedIn)
    {
        menu.clear();
        MenuItem item;
        if (isLoggedIn) {
            item = menu.add(0, 2, 0, getString(R.string.account));
        } else {
            item = menu.add(0, 0, 0, getString(R.string.premium));
        }
        //noinspection WrongConstant to remove unnecessary warning
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Called from ProcessImageTask.doInBackground with useLatex and fromCamera set to true.
     * Request code 0 routes the result to the SolutionActivity branch, which reads "fromCamera"
     * from the returned intent to choose a tab.
     */
    public void openSolution(String latex, String topic, boolean useLatex, boolean fromCamera)
    {
        this.question = latex;
        Intent solutionIntent = new Intent(this, SolutionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("question", latex);
        bundle.putString("topic", topic);
        bundle.putBoolean("latex", useLatex);
        bundle.putBoolean("fromCamera", fromCamera);
        solutionIntent.putExtras(bundle);
        startActivityForResult(solutionIntent, 0);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        String webPage;
        // Handle navigation view item clicks here.
        switch (id) {
            case R.id.nav_solver: {
                return false;
            }
            case R.id.nav_practice: {
                webPage = "practice";
                break;
            }
            case R.id.nav_reference: {
                webPage = "reference";
                break;
            }
            case R.id.nav_blog: {
                webPage = "blog";
                break;
            }
            case R.id.nav_terms: {
                webPage = "terms";
                break;
            }
            case R.id.nav_privacy: {
                webPage = "privacy";
                break;
            }
            case R.id.nav_about: {
                webPage = "about";
                break;
            }
            case R.id.nav_contact: {
                webPage = "contact";
                break;
            }
            case R.id.nav_language: {
                showLanguageDialog();
                return false;
            }
            default:
                return false;
        }
        openWebpage(webPage);
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the new base context with the stored locale before the superclass attaches it.
        // Resources therefore resolve in the chosen language from the activity's first use.
        super.attachBaseContext(LanguageUtils.setLocale(newBase));
        Logger.d(logTag, "attachBaseContext");
    }

    /**
     * Rebuilds the options menu for the given login state through the menu captured in
     * onCreateOptionsMenu.
     */
    public void refreshMenu(boolean isLoggedIn)
    {
        buildMenu(menu, isLoggedIn);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter
            extends FragmentPagerAdapter
    {
        /**
         * The two-page adapter, with the keyboard page at position 0 and the camera page at
         * position 1.
         */
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount() {
            // Only the keyboard and camera pages exist, so getItem sees positions 0 and 1.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its fragment manager holds no fragment for
            // the position. Each log line therefore marks a fresh fragment, for example after
            // setupViewPager runs again.
            switch (position) {
                case keyboardTab: {
                    Logger.d(logTag, "Create new KeyboardFragment");
                    return new KeyboardFragment();
                }
                case cameraTab: {
                    Logger.d(logTag, "Create new CameraFragment");
                    return new CameraFragment();
                }
                default: {
                    return null;
                }
            }
        }
    }

    /**
     * Switches to the page without animation, then restores the tab labels that setupWithViewPager
     * resets.
     */
    public void selectTab(int tabIndex)
    {
        viewPager.setCurrentItem(tabIndex, false);
        setupTabs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Trace for code 0 with RESULT_OK: fromCamera and not logged in selects the camera tab and
        // returns. fromCamera and logged in reloads the keyboard WebView, then selects the
        // keyboard tab. Without fromCamera it selects the keyboard tab directly. Any result other
        // than RESULT_OK leaves the current tab as it is.
        switch(requestCode) {
            case 0: {
                // SolutionActivity
                Logger.i(logTag, "onActivityResult - Back from Solution [" + resultCode + "]");
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getBooleanExtra("fromCamera",false)) {
                        if (!isLoggedIn()) {
                            Logger.i(logTag, "onActivityResult - fromCamera - not editQuestionMode");
                            selectTab(cameraTab);
                            return;
                        } else {
                            Logger.i(logTag, "onActivityResult - fromCamera - editQuestionMode");
                            this.getKeyboardFragment().reloadWebView();
                        }
                    } else {
                        Logger.i(logTag, "onActivityResult - not fromCamera");
                    }
                    selectTab(keyboardTab);
                }
                break;
            }
            case 1: {
                // AccountActivity
                Logger.i(logTag, "onActivityResult - Back from Account");
                // Both calls run page functions in the keyboard WebView so it reflects any account
                // change.
                this.getKeyboardFragment().updateMenu();
                this.getKeyboardFragment().updateUserLevel();
                break;
            }
            case 2: {
                // WebpageActivity
                Logger.i(logTag, "onActivityResult - Back from Webpage");
                // This is the last case, so no break is needed.
                this.navigationView.getMenu().findItem(R.id.nav_solver).setChecked(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first. Only when the drawer is closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Applies the stored locale through LanguageUtils again after the framework has applied
        // the new configuration.
        LanguageUtils.setLocale(this);
        Logger.d(logTag, "onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.d(logTag, "LIFECYCLE - onCreate");

        // When launched on top of an existing task rather than as its root, the activity finishes
        // before inflating any views, so the existing instance stays in front.
        if (!isTaskRoot()) {
            Logger.d(logTag, "isTaskRoot is false");
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        // Marks the solver entry as the current screen. The drawer handler returns false, so other
        // taps never move this check mark.
        navigationView.getMenu().findItem(R.id.nav_solver).setChecked(true);
        navigationView.setNavigationItemSelectedListener(this);

        // The language entry shows the name of the current language instead of a fixed label.
        String languageDisplayName = LanguageUtils.getLanguageDisplayName(this);
        navigationView.getMenu().findItem(R.id.nav_language).setTitle(languageDisplayName);

        // Runs last, because the pager's listeners and fragments assume the drawer and toolbar
        // already exist.
        setupViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds no items itself. Items come from buildMenu when refreshMenu is called.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String accountType;
        int id = item.getItemId();
        // Ids 0, 1 and 2 match the items buildMenu can add. For android.R.id.home, finish() runs
        // and control continues into default, which returns the superclass result.
        switch (id) {
            case 0: {
                accountType = "join_plus";
                break;
            }
            case 1: {
                accountType = "log_in";
                break;
            }
            case 2: {
                accountType = "account";
                break;
            }
            case android.R.id.home: {
                finish();
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        // Reached only for ids 0, 1 and 2, since every other path has already returned.
        openAccount(accountType);
        return true;
    }

    /**
     * Shows the web keyboard in a WebView with JavaScript enabled and a bridge object named
     * AndroidInterface. The activity drives the page through setLatex, reloadWebView and
     * javascript: URLs.
     */
    @SuppressWarnings("unused") // Used by UI framework
    public static class KeyboardFragment extends Fragment
    {
        private final String logTag = "DBG_" + KeyboardFragment.class.getName();
        private WebView webView;
        /**
         * Start page, which is also passed to WebLoadingClient.
         */
        static final String homeUrl = "https://www.ixnerel.com";
        private View rootView;

        public KeyboardFragment()
        {
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
        }

        @Override
        public void onPause()
        {
            Logger.d(logTag, "LIFECYCLE - onPause");
            super.onPause();
        }

        @Override
        public void onResume()
        {
            Logger.d(logTag, "LIFECYCLE - onResume");
            super.onResume();
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView
                (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            Logger.d(logTag, "LIFECYCLE - onCreateView");
            // attachToRoot is false because the pager adds the returned view itself.
            rootView = inflater.inflate(R.layout.fragment_keyboard, container, false);
            webView = rootView.findViewById(R.id.keyboard_webview);
            webView.setWebViewClient(new WebLoadingClient(webView, homeUrl, this.getActivity()));
            webView.getSettings().setUserAgentString(AppConfigHelper.buildUserAgent(this.getActivity(), webView));
            MainActivity activity = (MainActivity) this.getActivity();
            // The bridge is registered before loadUrl, because injected interfaces become visible
            // to pages loaded after registration. The first load of homeUrl can therefore call
            // AndroidInterface.
            webView.addJavascriptInterface(new MainJsInterface(activity), "AndroidInterface");
            //noinspection SetJavaScriptEnabled
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(homeUrl);
            // The view has not been laid out at this point, so both values log as 0.
            Logger.d(logTag, "WebView Resolution: " + webView.getWidth() + " " + webView.getHeight());
            return rootView;
        }

        /**
         * JSONObject.quote turns the text into a quoted, escaped JavaScript string literal. For
         * example, x^2 becomes set_latex("x^2"), and a double quote inside the LaTeX becomes \".
         * The null callback discards the result.
         */
        public void setLatex(String latex)
        {
            String js = "set_latex(" + JSONObject.quote(latex) + ")";
            webView.evaluateJavascript(js, null);
        }

        public void reloadWebView()
        {
            webView.reload();
        }

        public void showClarifyMessage()
        {
            // A javascript: URL runs the function in the page that is already loaded rather than
            // navigating to a new one. The same pattern is used in updateMenu and updateUserLevel.
            String js = "javascript:show_clarify_ocr_message()";
            webView.loadUrl(js);
        }

        public void updateMenu()
        {
            String js = "javascript:android_update_menu()";
            webView.loadUrl(js);
        }

        public void updateUserLevel()
        {
            String js = "javascript:android_update_user_level()";
            webView.loadUrl(js);
        }
    }

    /**
     * Capture page. Surface callbacks own the camera engine's lifecycle. A tap runs takePicture,
     * then onPictureTaken, then ProcessImageTask, which opens the solution or shows a dialog.
     * solving, noResult and cameraFailed carry state between these steps.
     */
    public static class CameraFragment extends Fragment
            implements SurfaceHolder.Callback, View.OnClickListener,
            Camera.PictureCallback, Camera.ShutterCallback
    {
        private final String logTag = "DBG_" + CameraFragment.class.getName();
        private SurfaceView surfaceView;
        /**
         * Null until surfaceCreated runs with camera permission. Once created, it is kept across
         * surface recreation.
         */
        private CameraEngine cameraEngine;
        private ProgressDialog progressDialog;
        private Button solveButton;
        private FocusBoxView focusBox;
        private View rootView;
        /**
         * Bound to the looper of the thread that constructs the fragment. It holds the single
         * processing timeout, which onPostExecute and onDestroyView clear.
         */
        private Handler timeoutHandler = new Handler();
        /**
         * Written by ProcessImageTask.doInBackground with the OCR result.
         */
        private String latex;
        private ImageView hintImage;
        /**
         * solving blocks repeated taps while a shot is in progress. noResult carries an empty OCR
         * result from the background thread to onPostExecute.
         */
        private boolean solving = false;
        private boolean noResult = false;
        private boolean cameraFailed = false; // Used to track if we've seen the error (so we can lock everything)

        /**
         * Only orientation 270 is handled, and it gets a new bitmap turned 180 degrees with
         * filtering. Every other orientation returns null, and the caller then keeps the source
         * bitmap.
         */
        private Bitmap rotateBitmap(Bitmap source, int orientation)
        {
            Logger.d(logTag, "Rotate image based on orientation = " + orientation);
            if (orientation == 270) {
                Matrix matrix = new Matrix();
                matrix.postRotate(180);
                return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            }
            return null;
        }

        /**
         * JPEG at quality 50. URL_SAFE uses - and _ in place of + and /, and NO_WRAP leaves out
         * line breaks. The result can sit inside a single JSON string without escaping.
         */
        private String encodeJpeg(Bitmap bitmap)
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteStream);
            byte[] byteArray = byteStream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.URL_SAFE | Base64.NO_WRAP);
        }

        private void postSolution(String latex, boolean editQuestion)
        {
            MainActivity mainActivity = (MainActivity) this.getActivity();
            mainActivity.runOnUiThread(new DisplayTask(this, mainActivity, latex, editQuestion));
        }

        /**
         * Recycles the bitmap as soon as it is encoded, so callers must not use it afterward.
         * Building the JSON by concatenation works because the data-URI prefix and URL-safe base64
         * contain no quotes or backslashes. The logged size is roughly 4/3 of the JPEG bytes plus
         * the prefix and braces. This runs on the task's background thread, because the HTTP call
         * blocks.
         */
        private String recognizeLatex(Bitmap bitmap)
        {
            String photoBase64 = "data:image/jpeg;base64," + encodeJpeg(bitmap);
            bitmap.recycle();
            Map<String, String> headers = new HashMap<>();
            String data = "{\"url\": \"" + photoBase64 + "\"}";
            Logger.d(logTag, "Ocr Request Size = " + data.length());
            headers.put(new ThreeByteLabel(this).toString(), new SixByteLabel(this).toString());
            headers.put(new NineByteLabel(this).toString(), new ElevenByteLabel(this).toString());
            headers.put(new ThirteenByteLabel(this).toString(), new ThirtyTwoByteLabel(this).toString());
            headers.put("content-type", "application/json");
            String latex = "";
            // The OCR address is a setting: the system property ixnerel.ocr.url overrides the default.
            String webpage = System.getProperty("ixnerel.ocr.url", "https://lens.ixnerel.com");
            String response = HttpHelper.postRequest(webpage, data, headers);
            Logger.d(logTag, "Ocr Response = " + response);
            // Both "latex" and "latex_confidence" are required. If either is missing, or the body
            // is not a JSON object, the result is an empty string, which the caller treats as no
            // result.
            try {
                JSONObject json = new JSONObject(response);
                latex = json.getString("latex");
                String confidence = json.getString("latex_confidence");
                Logger.i(logTag, "Ocr Latex = " + latex + " (Confidence = " + confidence + ")");
            } catch (JSONException e) {
                Logger.e(logTag, e.getMessage());
                latex = "";
            }
            return latex;
        }

        final void dismissProgress()
        {
            // The dialog exists only after ProcessImageTask.onPreExecute, so this is a no-op
            // before the first shot.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Clears the solving flag. The button's dimmed alpha is restored separately, by
         * restartPreview or surfaceCreated.
         */
        final void enableSolveButton()
        {
            solving = false;
            solveButton.setClickable(true);
        }

        final boolean checkCameraPermission()
        {
            MainActivity activity = (MainActivity) this.getActivity();
            return activity.hasCameraPermission();
        }

        final boolean isSolving()
        {
            return solving;
        }

        /**
         * The lock is applied only after takePicture returns. If takePicture throws, for example
         * because cameraEngine is still null when permission is missing, the error dialog appears
         * and the button stays usable.
         */
        private void onSolveClicked()
        {
            Logger.d(logTag, "onClickCameraSolve");
            if (isSolving()) {
                return; // If already solving, do nothing
            }
            try {
                Logger.d(logTag, "onClickCameraSolve will takeShot");
                cameraEngine.takePicture(this, this,this);
                solveButton.setAlpha(0.5f);
                lockSolveButton();
            } catch (Exception | Error e) {
                showInternalError();
            }
        }

        private void showInternalError()
        {
            // Each of these dialogs is non-cancelable, so it closes only through its button
            // listener. That listener decides what happens next.
            AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).create();
            alertDialog.setTitle(getString(R.string.camera_error));
            alertDialog.setMessage(getString(R.string.there_is_an_internal_error));
            alertDialog.setButton(
                    AlertDialog.BUTTON_NEUTRAL,
                    getString(R.string.ok),
                    new ErrorDialogListener(this));
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        private void showCameraUnavailable()
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).create();
            alertDialog.setTitle(getString(R.string.camera_not_available));
            alertDialog.setMessage(getString(R.string.the_camera_service_is_not));
            alertDialog.setButton(
                    AlertDialog.BUTTON_NEUTRAL,
                    getString(R.string.ok),
                    new CameraUnavailableListener(this));
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        private void showIncompatibleCamera()
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).create();
            alertDialog.setTitle(getString(R.string.incompatible_camera));
            alertDialog.setMessage(getString(R.string.the_camera_is_incompatible_with));
            alertDialog.setButton(
                    AlertDialog.BUTTON_NEUTRAL,
                    getString(R.string.ok),
                    new ExitDialogListener(this));
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        /**
         * Offers two ways out: "try again", handled by DismissDialogListener, and "keyboard",
         * handled by ResetDialogListener.
         */
        private void showCannotProcessPhoto()
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).create();
            alertDialog.setTitle(getString(R.string.cannot_process_photo));
            alertDialog.setMessage(getString(R.string.this_photo_is_either_not));
            alertDialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.try_again),
                    new DismissDialogListener(this));
            alertDialog.setButton(
                    AlertDialog.BUTTON_NEUTRAL,
                    getString(R.string.keyboard),
                    new ResetDialogListener(this));
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        /**
         * Restarts the preview that onPictureTaken stopped, and undoes the dimming from
         * onSolveClicked.
         */
        final void restartPreview()
        {
            cameraEngine.startPreview();
            solveButton.setAlpha(1.0f);
        }

        private void lockSolveButton()
        {
            solving = true;
            solveButton.setClickable(false);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            Logger.d(logTag, "LIFECYCLE - onCreateView");
            // The hint is hidden once HintPrefs reports it as shown. The focus box keeps a
            // reference to it.
            rootView = inflater.inflate(R.layout.fragment_camera, container, false);
            hintImage = rootView.findViewById(R.id.hint);
            if (HintPrefs.isHintShown(this.getActivity())) {
                hintImage.setVisibility(View.INVISIBLE);
            }
            focusBox = rootView.findViewById(R.id.focus_box);
            focusBox.setHint(hintImage);
            solveButton = rootView.findViewById(R.id.camera_solve);
            solveButton.setOnClickListener(this);
            surfaceView = rootView.findViewById(R.id.camera_frame);
            surfaceView.getHolder().addCallback(this);
            // A SurfaceView that is GONE has no surface, so surfaceCreated, and with it camera
            // start, waits until showPreview makes it visible.
            hidePreview();
            return rootView;
        }

        @Override
        public void onDestroyView()
        {
            // Dismisses the dialog and cancels the pending timeout, so neither outlives the view
            // they belong to.
            dismissProgress();
            timeoutHandler.removeCallbacksAndMessages(null);
            super.onDestroyView();
        }

        public void hidePreview()
        {
            surfaceView.setVisibility(SurfaceView.GONE);
        }

        public void showPreview()
        {
            surfaceView.setVisibility(SurfaceView.VISIBLE);
        }

        public void releaseCamera()
        {
            // The engine may never have been created, for example without permission. Stopping the
            // preview comes before stopping the engine.
            if (cameraEngine != null) {
                cameraEngine.stopPreview();
                if (cameraEngine.isRunning()) {
                    cameraEngine.stop();
                }
            }
        }

        @Override
        public void onClick(View view)
        {
            Logger.d(logTag, "onClick");
            // Once camera start has failed, taps are ignored for the rest of the fragment's life,
            // since nothing here resets cameraFailed.
            if (cameraFailed) {
                return;
            }
            if (view.getId() == R.id.camera_solve) {
                onSolveClicked();
            }
        }

        /**
         * An inner class, so it shares the fragment's fields such as latex, noResult,
         * progressDialog and timeoutHandler. Order: onPreExecute on the UI thread, doInBackground
         * on a worker thread, then onPostExecute on the UI thread.
         */
        public class ProcessImageTask extends AsyncTask<Void, Void, Void>
        {
            Bitmap sourceBitmap;
            Bitmap processedBitmap;

            public ProcessImageTask(Bitmap bitmap)
            {
                sourceBitmap = bitmap;
            }

            /**
             * Keeps a single pending timeout by clearing earlier ones first. The delay is 1000 *
             * 10 = 10000 ms.
             */
            private void scheduleTimeout()
            {
                // Do not allow processing for more than 10 seconds on one photo
                int timeout = 10; // 10 seconds
                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler.postDelayed(new ResetSolveRunnable(this), 1000 * timeout);
            }

            final void showNoInternetDialog()
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CameraFragment.this.getActivity());
                alertDialog.setTitle(getString(R.string.no_internet_connection));
                alertDialog.setMessage(getString(R.string.please_connect_to_the_internet));
                alertDialog.setPositiveButton(
                        getString(R.string.ok),
                        new NoInternetOkListener(this));
                alertDialog.setCancelable(false);
                alertDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                long startTime = System.currentTimeMillis();
                Bitmap rotatedBitmap = rotateBitmap(sourceBitmap, cameraEngine.getDisplayOrientation());
                if (rotatedBitmap == null) {
                    rotatedBitmap = sourceBitmap;
                } else {
                    sourceBitmap.recycle();
                }
                Bitmap shrunkBitmap = BitmapUtils.shrinkToWidth(rotatedBitmap);
                rotatedBitmap.recycle();
                processedBitmap = BitmapUtils.toGrayscale(shrunkBitmap);
                shrunkBitmap.recycle();
                long endTime = System.currentTimeMillis();
                long prepTime = endTime - startTime;
                Logger.d(logTag, "Photo Preparation Time (ms): " + prepTime);
                MainActivity mainActivity = (MainActivity)CameraFragment.this.getActivity();
                startTime = System.currentTimeMillis();
                latex = recognizeLatex(processedBitmap);
                endTime = System.currentTimeMillis();
                long useTime = endTime - startTime;
                Logger.d(logTag, "Photo Processing Time (ms): " + useTime);
                String topic = "";
                // An empty result only sets noResult. onPostExecute then shows the "cannot
                // process" dialog. A non-empty result goes straight to the solution screen with
                // latex=true and fromCamera=true, unless the activity was already gone.
                if (latex.equals("")) {
                    noResult = true;
                } else if (mainActivity != null) {
                    mainActivity.openSolution(latex, topic, true, true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Cancels the timeout, closes the spinner and re-enables the button on every
                // outcome. The activity check comes before any dialog, because a dialog needs a
                // live window.
                timeoutHandler.removeCallbacksAndMessages(null);
                dismissProgress();
                enableSolveButton();
                if (CameraFragment.this.getActivity() == null || CameraFragment.this.getActivity().isDestroyed()) {
                    return;
                }
                if (noResult) {
                    showCannotProcessPhoto();
                    // Reset after use, so the next photo starts from a clean state.
                    noResult = false;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Created on the UI thread just before background work starts. It is
                // non-cancelable, so only dismissProgress closes it.
                progressDialog = new ProgressDialog(CameraFragment.this.getActivity(), R.style.CustomDialogSpinningWheel);
                progressDialog.setCancelable(false);
                // The dialog shows a spinner, and CustomDialogSpinningWheel makes it the small one.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                scheduleTimeout();
            }
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            Logger.d(logTag, "onPictureTaken");
            // With null data the method returns early and leaves the preview, button and dialog as
            // they were.
            if (data == null) {
                Logger.d(logTag, "Got null data");
                return;
            }
            try {
                // Stopping the preview freezes the frame. The full capture is decoded, cropped to
                // the focus box rectangle and then recycled, and the cropped bitmap passes to the
                // task, which owns it from then on. Any Exception or Error shows the
                // internal-error dialog.
                cameraEngine.stopPreview();
                Bitmap capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Bitmap croppedBitmap = FocusBoxCropper.cropToBox(this.getActivity(), camera, capturedBitmap, focusBox.getBox());
                capturedBitmap.recycle();
                ProcessImageTask task = new ProcessImageTask(croppedBitmap);
                task.execute();
            } catch (Exception | Error e) {
                showInternalError();
            }
        }

        @Override
        public void onShutter()
        {
            // Do nothing
        }

        /**
         * Restarts the preview on each size or format change, but only once an engine exists.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            Logger.d(logTag, "LIFECYCLE - surfaceChanged");
            if (cameraEngine == null) {
                return;
            }
            restartPreview();
        }

        /**
         * The guards run in this order: earlier failure, permission, lazy creation, already
         * running, device support. Only then does the engine start. Without permission it returns
         * without asking, so camera start waits for a later surface after permission is granted.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            Logger.d(logTag, "LIFECYCLE - surfaceCreated");

            if (cameraFailed) {
                return;
            }

            if (!checkCameraPermission()) {
                return;
            }

            // The engine is created lazily and kept across surface recreations. Only start is
            // repeated.
            if (cameraEngine == null) {
                cameraEngine = CameraEngine.create(holder, this.getActivity());
            }

            if (cameraEngine.isRunning()) {
                return;
            }

            if (!AppConfigHelper.isDeviceSupported()) {
                return;
            }

            try {
                cameraEngine.start();
                Logger.d(logTag, "Camera engine started");
            } catch (Exception e) {
                // Marks the fragment as failed and picks the dialog by exception message: exactly
                // "Cannot Find Camera Resolution" shows the incompatible-camera dialog, and any
                // other message shows camera-unavailable. The engine is then stopped.
                Logger.e(logTag, "Cannot start camera: " + e.getMessage());
                cameraFailed = true;
                if ("Cannot Find Camera Resolution".equals(e.getMessage())) {
                    showIncompatibleCamera();
                } else {
                    showCameraUnavailable();
                }
                cameraEngine.stop();
            }

            // Also runs after a failed start and after the device-support check returns early only
            // if that return is skipped, so the button is fully opaque whenever start was
            // attempted.
            solveButton.setAlpha(1.0f);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            Logger.d(logTag, "LIFECYCLE - surfaceDestroyed");
            // After a failed start, surfaceCreated has already stopped the engine, so there is
            // nothing to release here.
            if (cameraFailed) {
                return;
            }
            if (cameraEngine == null) {
                return;
            }
            cameraEngine.stopPreview();
            if (cameraEngine.isRunning()) {
                cameraEngine.stop();
            }
        }

        @Override
        public void onPause()
        {
            Logger.d(logTag, "LIFECYCLE - onPause");
            super.onPause();
        }

        @Override
        public void onResume()
        {
            Logger.d(logTag, "LIFECYCLE - onResume");
            super.onResume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Logger.d(logTag, "LIFECYCLE - onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Logger.d(logTag, "LIFECYCLE - onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Only code 3712 with a first result of PERMISSION_GRANTED acts. A denial or an empty result
     * array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        Logger.d(logTag, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3712) { // ANDROID_CAMERA
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Restart components
                setupViewPager();
                selectTab(cameraTab);
            }
        }
    }

    public Point getDisplaySize()
    {
        return displaySize;
    }

    /**
     * instantiateItem returns the fragment the manager already holds for that position, or creates
     * one through getItem.
     */
    public CameraFragment getCameraFragment()
    {
        return (CameraFragment)pagerAdapter.instantiateItem(viewPager, cameraTab);
    }

    public KeyboardFragment getKeyboardFragment()
    {
        return (KeyboardFragment)pagerAdapter.instantiateItem(viewPager, keyboardTab);
    }

    public String getQuestion()
    {
        return this.question;
    }

    /**
     * Checks the CAMERA permission through ContextCompat, and returns true only for
     * PERMISSION_GRANTED.
     */
    public boolean hasCameraPermission()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
}
