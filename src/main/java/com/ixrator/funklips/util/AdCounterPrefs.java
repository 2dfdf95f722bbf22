/*
 * Reads and writes one integer under shown_ads_count in the default shared preferences; the getter
 * returns 0 until a value has been saved.
 */
package com.ixrator.funklips.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdCounterPrefs {

    public static int getShownAdsCount(Context context) {
        // Get SharedPreferences instance
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getInt("shown_ads_count", 0);
    }

    public static void setShownAdsCount(Context context, int value) {
        // Get SharedPreferences instance
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Save shown ads count
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("shown_ads_count", value);
        // apply writes to disk asynchronously, but later reads in the same process already see the
        // new value.
        editor.apply();
    }
}
