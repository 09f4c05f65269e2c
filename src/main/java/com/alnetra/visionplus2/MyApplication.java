package com.alnetra.visionplus2;

import android.app.Application;
import android.content.res.Configuration;

import com.alnetra.visionplus2.manager.SharedPrefs;

import java.util.Locale;

/**
 * Applies the language chosen in the settings ("locale-v3", e.g. "pt_BR" or "de", stored by
 * SettingsStore.setLocale) to the whole app; with none stored, the device language stays.
 */
public class MyApplication extends Application {
    public static Locale currentLocale = Locale.getDefault();

    @Override
    public void onCreate() {
        super.onCreate();
        String saved = SharedPrefs.getString2(this, "locale-v3", "");
        Configuration config = getResources().getConfiguration();
        if (saved.length() > 0) {
            String[] parts = saved.split("_");
            Locale.setDefault(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
            config.locale = Locale.getDefault();
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        currentLocale = config.locale;
    }
}
