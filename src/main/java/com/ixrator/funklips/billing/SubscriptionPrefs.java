/*
 * Stores the subscription flag as a boolean in the default shared preferences. It reads as false
 * until it is first set.
 */
package com.ixrator.funklips.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SubscriptionPrefs {

    public static void setSubscribed(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("subscription_state", value);
        // apply writes to disk in the background, but isSubscribed in the same process sees the
        // new value at once.
        editor.apply();
    }

    public static boolean isSubscribed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("subscription_state", false);
    }
}
