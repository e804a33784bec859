/*
 * Shared constants for preference keys, billing product IDs, analytics placeholders and page size,
 * plus a helper that picks the language code used for jokes.
 */
package com.lorvator.joke.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Config {
    public static final String CHOSEN_LANG = "CHOSEN_LANG";
    public static final String APP_LAUNCH_COUNT = "APP_LAUNCH_COUNT";

    public static final String IAP_KEY = "YOUR_BILLING_PUBLIC_KEY";
    public static final String HAS_IN_APP_BILLING = "HAS_IN_APP_BILLING";

    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    public static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";
    public static final String ADS_DISABLED = "com.lorvator.jokeADS_DISABLED";

    public static final String[] DEBUG_SKUS = {"com.lorvator.joke.disable_ads_1", "com.lorvator.joke.debug.donate_1" ,"com.lorvator.joke.debug.donate_2", "com.lorvator.joke.debug.donate_3"};
    public static final String[] PROD_SKUS = { "com.lorvator.joke.disable_ads", "com.lorvator.joke.donate_1" , "com.lorvator.joke.donate_2", "com.lorvator.joke.donate_3" };
    /**
     * SKUS refers to the same array object as PROD_SKUS, so the production product IDs are the
     * ones in effect.
     */
    public static final String SKUS[] = PROD_SKUS;

    public static final long ITEMS_PER_PAGE = 90;

    // Chosen language from preferences, falling back to the device language
    public static String getJokesLocale(Context context){
        // The null default lets an unset preference reach the fallback below.
        String locale = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_choose_lang", null);
        if(locale == null){
            // Only the language part is kept, so a device set to en_US with no saved choice yields
            // "en".
            locale = Locale.getDefault().getLanguage();
        }
        return locale;
    }
}
