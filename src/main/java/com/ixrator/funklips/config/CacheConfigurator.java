package com.ixrator.funklips.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Rate prompt: shown once the app is installDays old, launched launchTimes times and not reminded
 * within remindInterval days, until the user rates or declines.
 */
public class CacheConfigurator {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final CacheConfigurator INSTANCE = new CacheConfigurator();

    private Context context;
    private int installDays = 10;
    private int launchTimes = 10;
    private int remindInterval = 1;
    private boolean showLaterButton = true;

    public static CacheConfigurator with(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    public CacheConfigurator setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public CacheConfigurator setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public CacheConfigurator setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
        return this;
    }

    public CacheConfigurator setShowLaterButton(boolean showLaterButton) {
        this.showLaterButton = showLaterButton;
        return this;
    }

    public void monitor() {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("install_date")) {
            editor.putLong("install_date", System.currentTimeMillis());
        }
        editor.putInt("launch_times", prefs.getInt("launch_times", 0) + 1).apply();
    }

    public static boolean showDialogIfMeetsConditions(final Activity activity) {
        final SharedPreferences prefs = prefs(activity);
        long now = System.currentTimeMillis();
        if (prefs.getBoolean("never_show", false)
                || now - prefs.getLong("install_date", now) < INSTANCE.installDays * DAY
                || prefs.getInt("launch_times", 0) < INSTANCE.launchTimes
                || now - prefs.getLong("remind_date", 0) < INSTANCE.remindInterval * DAY) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate it now", (dialog, which) -> {
                    prefs.edit().putBoolean("never_show", true).apply();
                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        activity.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton("No, thanks",
                        (dialog, which) -> prefs.edit().putBoolean("never_show", true).apply());
        if (INSTANCE.showLaterButton) {
            builder.setNeutralButton("Remind me later",
                    (dialog, which) -> prefs.edit().putLong("remind_date", System.currentTimeMillis()).apply());
        }
        builder.show();
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE);
    }
}
