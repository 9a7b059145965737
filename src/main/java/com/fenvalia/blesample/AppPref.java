/*
 * Stores and reads string values by key in the app's private SharedPreferences file "app_pref",
 * through one shared instance that getInstance creates on first use.
 */
package com.fenvalia.blesample;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved values, kept in its SharedPreferences: one instance for the app.
 */
public class AppPref {

    private static final String PREF_NAME = "app_pref";
    private static AppPref instance;

    private final Context context;
    private final SharedPreferences sharedPreferences;

    private AppPref(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppPref getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The instance is rebuilt when none exists or when the caller's application context
        // differs from the stored one, so the cached object always matches the current
        // application.
        if (instance == null || instance.context != appContext) {
            instance = new AppPref(appContext);
        }
        return instance;
    }

    public void setValue(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public String getValue(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }
}
