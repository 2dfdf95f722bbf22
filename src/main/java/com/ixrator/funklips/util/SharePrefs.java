/*
 * Stores whether the app has been shared as a boolean under share_state in the default shared
 * preferences; it reads false until markShared is called, and markShared only ever sets it to
 * true.
 */
package com.ixrator.funklips.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharePrefs {

    public static boolean isShared(Context context) {
        // Get SharedPreferences instance
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // LatestRecyclerAdapter's click handler checks this flag to decide whether the buttons act
        // or post ShareAppEvent.
        return sharedPref.getBoolean("share_state", false);
    }

    public static void markShared(Context context) {
        // Get SharedPreferences instance
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Set share state
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("share_state", true);
        editor.apply();
    }

}
