/*
 * Sets up the process when it starts. onCreate first records the instance for getInstance. It then
 * turns on both DebugLog flags only when the manifest marks the build debuggable. Next it applies
 * the stored language to the default locale and to the app's resources. Last it builds the
 * ConsentManager that getConsentManager returns. Both getters return null until onCreate has run.
 */
package com.draravel.edit.activity;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

import unnamed.ConsentManager;
import unnamed.DebugLog;

public class BaseApplication extends Application {
    /**
     * Set once in onCreate; every other class reaches the application through this field.
     */
    private static BaseApplication instance;

    private ConsentManager consentManager;

    public static BaseApplication getInstance() {
        return instance;
    }

    public ConsentManager getConsentManager() {
        return consentManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // A debuggable build logs traces and offers the bug report in the settings.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        DebugLog.enabled = debuggable;
        DebugLog.debugEnabled = debuggable;

        applyLanguage();

        consentManager = new ConsentManager(this);
    }

    /**
     * Applies the language chosen in the settings (a language tag); an empty value keeps the
     * system's language.
     */
    private void applyLanguage() {
        // An unset preference reads as "", which takes the same early return as an empty tag.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");
        if (TextUtils.isEmpty(language)) {
            return;
        }
        // For example, "pt-BR" gives Portuguese as used in Brazil. Ill-formed subtags are dropped
        // along with everything after them.
        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        Resources resources = getResources();
        // A copy is edited so that the configuration the resources hold changes only through
        // updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
