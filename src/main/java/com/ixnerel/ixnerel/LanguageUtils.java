package com.ixnerel.ixnerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The languages offered in the drawer, the one stored in the preferences, and the contexts that
 * carry it.
 */
class LanguageUtils {

    private static final String[] languageCodes = {"en", "es", "fr", "de", "pt"};
    private static final String[] languageNames = {"English", "Español", "Français", "Deutsch", "Português"};

    static CharSequence[] getLanguageNames() {
        return languageNames.clone();
    }

    /**
     * Index of the stored language; before any pick, that of the device language, or English.
     */
    static int getLanguageIndex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String code = prefs.getString("language", Locale.getDefault().getLanguage());
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(code)) {
                return i;
            }
        }
        return 0;
    }

    static void setNewLocale(Context context, int index) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("language", languageCodes[index]).commit();
    }

    /**
     * Applies the stored locale to the context's resources and returns a context whose
     * configuration carries it.
     */
    static Context setLocale(Context context) {
        Locale locale = new Locale(languageCodes[getLanguageIndex(context)]);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    static String getLanguageDisplayName(Context context) {
        return languageNames[getLanguageIndex(context)];
    }
}
