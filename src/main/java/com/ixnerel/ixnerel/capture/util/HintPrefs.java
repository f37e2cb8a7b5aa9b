/*
 * Stores and reads a single boolean flag in the app's default SharedPreferences. The flag records
 * whether the focus-box hint has been shown.
 */
package com.ixnerel.ixnerel.capture.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class HintPrefs {

    private final static String logTag = "DBG_"+HintPrefs.class.getName();

    public static void setHintShown (Activity a, boolean hintShown) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("hintShown", hintShown);
        // commit writes to disk synchronously on the calling thread.
        prefsEdit.commit();
    }

    public static boolean isHintShown (Activity a) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Defaults to false when the flag has never been stored.
        return prefs.getBoolean("hintShown", false);
    }

}
