package com.zalrania.btxthermal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the language chosen in the language picker to a context.
 */
public final class LocaleUtils {

    /**
     * Preference key of the chosen language: "" follows the system, otherwise a language code
     * such as "en" or "zh".
     */
    public static final String KEY_LANGUAGE = "language";

    /**
     * Returns a context whose resources use the saved language, or the system's when none is
     * saved. AppPreferences must be initialised first.
     */
    public static Context wrapContext(Context context) {
        String language = AppPreferences.getString(KEY_LANGUAGE, "");
        Locale locale = TextUtils.isEmpty(language)
                ? Resources.getSystem().getConfiguration().locale
                : new Locale(language);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
