/*
 * Robolectric tests of the main screen's camera tab that drive a DeviceCamera shadow through its
 * static fields (photo, refuseOpen, pictures, opened), with a local OCR HTTP server whose address
 * goes into the ixnerel.ocr.url property. Before each test the server starts and one back camera
 * is registered; launch then optionally grants the permission and gives the camera sizes that fit
 * the screen. showCameraTab selects the tab and plays the surface callbacks. The tests press
 * solve, poll with awaitProcessed, and inspect the started intents and the latest alert. Two tests
 * point the property at a server that holds its reply, to cover the timeout and the teardown
 * paths.
 */
package com.ixnerel.ixnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.ixnerel.ixnerel.android.focusbox.FocusBoxView;
import com.ixnerel.ixnerel.capture.util.HintPrefs;
import com.ixnerel.ixnerel.stubs.OcrStandIn;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The camera tab: a photo of a printed problem, cropped to the focus box and read by the OCR
 * stand-in, opens its solution; and the camera's permission, focus box and error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSolveTest {

    /**
     * Started fresh for each test and stopped in stopDevice.
     */
    private HttpServer ocr;
    /**
     * Kept so that a test can drive the activity's lifecycle down to destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The pager's current item is the selected tab: 0 is the keyboard and 1 is the camera.
     */
    private ViewPager pager;

    @Before
    public void startDevice() throws IOException {
        // The port actually bound is read back from the server on the next line.
        ocr = OcrStandIn.start(0);
        System.setProperty("ixnerel.ocr.url", "http://127.0.0.1:" + ocr.getAddress().getPort() + "/");
        // DeviceCamera's fields are static, so each test resets them to keep one test's photo,
        // refusal or picture count out of the next.
        DeviceCamera.photo = null;
        DeviceCamera.refuseOpen = false;
        DeviceCamera.pictures = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back sensor mounted at 90 degrees gives landscape frames, which is why photoOf turns
        // its portrait page on its side.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void stopDevice() {
        // Cleared so that later tests cannot reach a server that has already stopped.
        System.clearProperty("ixnerel.ocr.url");
        ocr.stop(0);
    }

    private void launch(boolean permission, boolean fittingSizes) {
        // Granted before launch, so the activity sees the permission from its first check.
        if (permission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // App.launch sets up MainActivity and runs the looper's queue.
        controller = App.launch();
        main = controller.get();
        pager = main.findViewById(R.id.container);
        if (fittingSizes) {
            // The screen's own size, turned to the sensor's landscape, for preview and picture.
            Point screen = main.getDisplaySize();
            // This open happens before any test sets refuseOpen, so it always succeeds.
            Camera camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            // Width and height are swapped to match the landscape sensor. At 360dp and xxhdpi a
            // 1080-px-wide pager of height H gives "Hx1080,640x480".
            params.set("preview-size-values", screen.y + "x" + screen.x + ",640x480");
            params.set("picture-size-values", screen.y + "x" + screen.x + ",640x480");
            camera.release();
        }
        // Cleared so that DeviceCamera.opened later shows only a camera the app itself opens.
        DeviceCamera.opened = null;
    }

    /** The user picks the camera tab; the system then creates the preview's surface and draws. */
    private SurfaceView showCameraTab() {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Runs the work queued by the tab change, such as the permission request and showing the
        // preview.
        App.idle();
        return createSurface();
    }

    private SurfaceView createSurface() {
        // The camera fragment's SurfaceView, on which the test plays the surface callbacks.
        SurfaceView surface = main.getCameraFragment().getView().findViewById(R.id.camera_frame);
        // A hidden preview gets no surface, just as on a device.
        if (surface.getVisibility() == View.VISIBLE) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            // Iterates over a copy, so a callback that adds or removes callbacks cannot break the
            // loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
            }
        }
        App.idle();
        View screen = main.getCameraFragment().getView();
        // Draws the fragment once into an off-screen bitmap, as a real frame would, before the
        // test inspects its views.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return surface;
    }

    /** A landscape JPEG, as the sensor gives it, of a page with the text upright in portrait. */
    private byte[] photoOf(String text) throws IOException {
        Point screen = main.getDisplaySize();
        // Half the screen each way; a 1080-px-wide screen gives a 540-px-wide page.
        int w = screen.x / 2;
        int h = screen.y / 2;
        BufferedImage portrait = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = portrait.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 60));
        int textWidth = g.getFontMetrics().stringWidth(text);
        // Centred across the width, with the baseline 20 px below the middle.
        g.drawString(text, (w - textWidth) / 2, h / 2 + 20);
        g.dispose();
        BufferedImage landscape = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        Graphics2D r = landscape.createGraphics();
        r.translate(0, w);
        // The transform sends a portrait point (x, y) to (y, w - x), so the page's top-left corner
        // lands at (0, w) in the landscape image; turning that image a quarter turn clockwise
        // makes the text upright again.
        r.rotate(-Math.PI / 2);
        r.drawImage(portrait, 0, 0, null);
        r.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The image is TYPE_INT_RGB because ImageIO's JPEG writer does not take an alpha channel.
        ImageIO.write(landscape, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private Button solveButton() {
        return main.getCameraFragment().getView().findViewById(R.id.camera_solve);
    }

    /** Waits, as the user does, until processing is over: the progress dialog is gone. */
    private void awaitProcessed() throws InterruptedException {
        // A 60-second limit, so a solve that never finishes fails at the assertions instead of
        // hanging the run.
        long end = System.currentTimeMillis() + 60000;
        do {
            // The sleep lets the background work progress, and idle then runs whatever it has
            // posted to the main looper.
            Thread.sleep(50);
            App.idle();
        } while (main.getCameraFragment().isSolving() && System.currentTimeMillis() < end);
    }

    private AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        // The click is followed by idle so that work the listener posts runs before the next
        // assertion.
        dialog.getButton(button).performClick();
        App.idle();
    }

    @Test
    public void photoOfAProblemOpensItsSolutionAndBackReturnsToTheCamera() throws Exception {
        launch(true, true);
        showCameraTab();
        // Showing the tab must start the preview and the repeated auto focus.
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
        assertTrue(shadowOf(DeviceCamera.opened).hasRequestedAutoFocus());
        // Set after the preview starts and before the click, so the picture taken returns this
        // JPEG.
        DeviceCamera.photo = photoOf("12+34");

        solveButton().performClick();
        awaitProcessed();

        // Taking the next started activity also removes it from the shadow's queue.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SolutionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("12+34", started.getStringExtra("question"));
        assertTrue(started.getBooleanExtra("latex", false));
        // fromCamera is the flag that exitSolution hands back, so main can choose the tab it
        // returns to.
        assertTrue(started.getBooleanExtra("fromCamera", false));

        SolutionActivity solution = Robolectric.buildActivity(SolutionActivity.class, started).setup().get();
        solution.onBackPressed();
        // Moving to the keyboard tab first shows that it is the result, and not the earlier state,
        // that brings the pager back to tab 1.
        main.selectTab(0);
        // Delivers the solution's result code and intent to main, as the system would on return.
        shadowOf(main).receiveResult(started, shadowOf(solution).getResultCode(), shadowOf(solution).getResultIntent());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void cameraTabAsksForThePermissionAndStartsOnlyOnceGranted() {
        // Launched without the camera permission.
        launch(false, true);
        showCameraTab();
        // The request code main sent with its permission request; the results below reuse it.
        assertEquals(3712, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] camera = {Manifest.permission.CAMERA};
        main.onRequestPermissionsResult(3712, camera, new int[] {PackageManager.PERMISSION_DENIED});
        createSurface();
        // With the permission denied, even a created surface opens no camera.
        assertNull(DeviceCamera.opened);
        solveButton().performClick();
        // Pressing the dialog's neutral button must leave the app open on the camera tab with the
        // solve button clickable again.
        press(latestAlert(), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(main.isFinishing());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(solveButton().isClickable());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Main is on the keyboard tab when the grant arrives, so the next assertion shows that the
        // grant itself brings back the camera tab.
        main.selectTab(0);
        main.onRequestPermissionsResult(3712, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        App.idle();
        assertEquals(1, pager.getCurrentItem());
        createSurface();
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Dispatched straight to the view, so x and y are in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View view, int x, int y, int dx, int dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The first MOVE at the start point only records the position, because the listener
        // resizes only from its second MOVE onward; the next MOVE then applies the drag (dx, dy).
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    @Test
    public void draggingTheFocusBoxResizesItAboutTheCentreWithinItsLimits() {
        launch(true, true);
        showCameraTab();
        View root = main.getCameraFragment().getView();
        FocusBoxView focusBox = root.findViewById(R.id.focus_box);
        assertEquals(View.VISIBLE, root.findViewById(R.id.hint).getVisibility());
        // A copy of the starting box, kept as the baseline for the checks that follow.
        Rect box = new Rect(focusBox.getBox());

        // The right edge, 20 px outward: 40 px wider, same height, same centre.
        drag(focusBox, box.right, box.centerY(), 20, 0);
        Rect wider = focusBox.getBox();
        assertEquals(box.width() + 40, wider.width());
        assertEquals(box.height(), wider.height());
        assertEquals(box.centerX(), wider.centerX());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.hint).getVisibility());
        // The dismissal is stored as well as the view hidden; the relaunch at the end of the test
        // depends on that.
        assertTrue(HintPrefs.isHintShown(main));

        // The bottom right corner, 10 px out each way, then far past the screen: the second is refused.
        drag(focusBox, wider.right, wider.bottom, 10, 10);
        Rect larger = new Rect(focusBox.getBox());
        // A 10-px corner drag gives offsets of 20 each way, so every side moves 10 px about the
        // same centre.
        assertEquals(new Rect(wider.left - 10, wider.top - 10, wider.right + 10, wider.bottom + 10), larger);
        // 200 px to the right would make the box 400 px wider, past the screen; the whole change
        // is refused and the height stays too.
        drag(focusBox, larger.right, larger.bottom, 200, 10);
        assertEquals(larger, focusBox.getBox());
        // The top edge, 300 px inward, would leave it under the least height: refused too.
        drag(focusBox, larger.centerX(), larger.top, 0, 300);
        assertEquals(larger, focusBox.getBox());

        // A fresh launch reads the stored dismissal and starts with the hint hidden.
        MainActivity next = App.launch().get();
        assertEquals(View.INVISIBLE, next.getCameraFragment().getView().findViewById(R.id.hint).getVisibility());
    }

    @Test
    public void unreadablePhotoOffersTryAgainAndTheKeyboard() throws Exception {
        launch(true, true);
        showCameraTab();
        // A blank page with no text, so the OCR service finds nothing to read.
        DeviceCamera.photo = photoOf("");
        solveButton().performClick();
        awaitProcessed();
        AlertDialog dialog = latestAlert();
        assertEquals("Cannot process photo", shadowOf(dialog).getTitle().toString());
        // The preview has stopped once the picture is taken and stays stopped while the dialog is
        // open.
        assertFalse(shadowOf(DeviceCamera.opened).isPreviewing());
        // The negative button acts as "Try again": the preview restarts, the camera tab stays, and
        // no solution opens.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
        assertEquals(1, pager.getCurrentItem());
        assertNull(shadowOf(main).getNextStartedActivity());

        solveButton().performClick();
        awaitProcessed();
        // The neutral button of the same dialog moves the app to the keyboard tab.
        press(latestAlert(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void cameraThatCannotStartShowsWhyAndLeavesTheCameraTab() {
        // Without fitting sizes the camera offers no size that suits the screen.
        launch(true, false);
        showCameraTab();
        AlertDialog dialog = latestAlert();
        assertEquals("Incompatible camera", shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());

        // A second, fresh activity; the one above is finishing.
        launch(true, true);
        // Set only after launch, whose own Camera.open call must succeed.
        DeviceCamera.refuseOpen = true;
        showCameraTab();
        dialog = latestAlert();
        assertEquals("Camera not available", shadowOf(dialog).getTitle().toString());
        // The neutral button moves the app back to the keyboard tab instead of finishing the
        // activity.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void failureWhileCroppingShowsAnInternalErrorAndOkResets() {
        launch(true, true);
        showCameraTab();
        // Three bytes that are not a JPEG, so cropping the picture fails.
        DeviceCamera.photo = new byte[] {1, 2, 3};
        solveButton().performClick();
        // Read straight after the click, with no awaitProcessed, so this alert must already be up
        // by then.
        AlertDialog dialog = latestAlert();
        assertEquals("Camera error", shadowOf(dialog).getTitle().toString());
        // OK must clear the solving state, make solve clickable again, and restart the preview,
        // since the permission is granted.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(main.getCameraFragment().isSolving());
        assertTrue(solveButton().isClickable());
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
    }

    /** The app's OCR service for a slow network: counts asked down, and answers "{}" after reply. */
    private static HttpServer slowOcr(CountDownLatch asked, CountDownLatch reply) throws IOException {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request first counts down asked, then holds its answer for up to 30 s until reply
        // opens.
        slow.createContext("/", exchange -> {
            asked.countDown();
            try {
                reply.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the reply below is still sent.
                Thread.currentThread().interrupt();
            }
            // The length of 3 matches the three bytes "{}\n".
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("{}\n".getBytes());
            exchange.close();
        });
        slow.start();
        // Overrides the address set in startDevice; that first server keeps running until
        // stopDevice stops it.
        System.setProperty("ixnerel.ocr.url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
        return slow;
    }

    @Test
    public void solveStillProcessingAfterTenSecondsGivesUpWithNoInternet() throws Exception {
        CountDownLatch reply = new CountDownLatch(1);
        // This test does not wait on asked, so it gets a latch that nothing reads.
        HttpServer slow = slowOcr(new CountDownLatch(1), reply);
        try {
            launch(true, true);
            showCameraTab();
            DeviceCamera.photo = photoOf("5");
            solveButton().performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // A second click while the first photo is still being processed must not take another
            // picture.
            solveButton().performClick();
            assertEquals(1, DeviceCamera.pictures);

            // Moves the looper's clock forward 10 s so the pending timeout runs while the server
            // is still holding its reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            AlertDialog dialog = latestAlert();
            assertEquals("No internet connection", shadowOf(dialog).getTitle().toString());
            // The positive button must close the progress dialog, clear the solving state and make
            // solve clickable again.
            press(dialog, AlertDialog.BUTTON_POSITIVE);
            assertFalse(progress.isShowing());
            assertFalse(main.getCameraFragment().isSolving());
            assertTrue(solveButton().isClickable());
        } finally {
            // Releases the held server reply so the solve task can finish.
            reply.countDown();
            CountDownLatch drained = new CountDownLatch(1);
            // AsyncTask.execute queues on the default serial executor, so this runnable runs only
            // after the solve task ahead of it ends; waiting for it keeps that task from outliving
            // the test.
            AsyncTask.execute(drained::countDown);
            drained.await(30, TimeUnit.SECONDS);
            slow.stop(0);
        }
    }

    @Test
    public void closingTheAppWhileAPhotoIsReadEndsTheSolveQuietly() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch reply = new CountDownLatch(1);
        HttpServer slow = slowOcr(asked, reply);
        try {
            launch(true, true);
            showCameraTab();
            DeviceCamera.photo = photoOf("5");
            solveButton().performClick();
            // Waits until the request reaches the server, so the activity is torn down while the
            // photo is still being read.
            assertTrue(asked.await(30, TimeUnit.SECONDS));
            // The fragment is taken before the activity is destroyed, so its state can still be
            // checked afterwards.
            MainActivity.CameraFragment camera = main.getCameraFragment();
            controller.pause().stop().destroy();

            // Passes the time at which the timeout would fire, now with the activity gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            reply.countDown();
            CountDownLatch drained = new CountDownLatch(1);
            AsyncTask.execute(drained::countDown);
            assertTrue(drained.await(30, TimeUnit.SECONDS));
            // Runs what the finished task posted to the main looper.
            App.idle();
            assertFalse(camera.isSolving());
        } finally {
            reply.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void languageRestartReleasesTheCameraFirst() {
        launch(true, true);
        showCameraTab();
        // Index 1 is "es" in LanguageUtils' list.
        main.applyLanguage(1);
        assertTrue(shadowOf(DeviceCamera.opened).isReleased());
        // The language change restarts the app by starting MainActivity again, after releasing the
        // camera.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
