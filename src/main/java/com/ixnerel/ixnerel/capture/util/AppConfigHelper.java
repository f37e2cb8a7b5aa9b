package com.ixnerel.ixnerel.capture.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.webkit.WebView;

public class AppConfigHelper {

    /**
     * The camera solver needs a device with at least one camera.
     */
    public static boolean isDeviceSupported () {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * The WebView's own user agent with the app's name and version appended, e.g.
     * "Mozilla/5.0 (...) Ixnerel/1.0".
     */
    public static String buildUserAgent (Activity activity, WebView webView) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        return webView.getSettings().getUserAgentString()+" "+appName+"/"+version;
    }

}
