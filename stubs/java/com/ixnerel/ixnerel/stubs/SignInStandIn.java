package com.ixnerel.ixnerel.stubs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * STAND-IN for the Google and Facebook sign-in services, which cannot be had here. Signing in
 * always succeeds with a local account for that provider, kept in the app's preferences until
 * signed out. No network, no real account.
 */
public class SignInStandIn {

    public static final String GOOGLE = "google";
    public static final String FACEBOOK = "facebook";

    public static void signIn (Context context, String provider) {
        prefs(context).edit().putString("signin_"+provider, "local-"+provider+"-account").commit();
    }

    public static void signOut (Context context, String provider) {
        prefs(context).edit().remove("signin_"+provider).commit();
    }

    public static boolean isSignedIn (Context context, String provider) {
        return prefs(context).contains("signin_"+provider);
    }

    private static SharedPreferences prefs (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
