// Stand-in for the rate-this-app library's RateThisApp: counts launches and days since install in
// its own SharedPreferences file and asks for a rating once either of the Config's criteria is met.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class RateThisApp {
    private static final String TAG = "RateThisApp";
    private static final String PREFS_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_OPT_OUT = "opt_out";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static Config config = new Config(7, 10);

    public static class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    public static void init(Config newConfig) {
        config = newConfig;
    }

    /** Stores the install date on the first call and counts one launch per call. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        long daysSinceInstall = (now - prefs.getLong(KEY_INSTALL_DATE, now)) / DAY_MILLIS;
        if (prefs.getBoolean(KEY_OPT_OUT, false)
                || (prefs.getInt(KEY_LAUNCH_TIMES, 0) < config.launchTimes
                        && daysSinceInstall < config.installDays)) {
            return false;
        }
        // Title, message and buttons are fixed English texts here; the library takes them from its
        // string resources.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you take a moment to rate it?")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    openStorePage(context);
                    prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
                })
                .setNeutralButton("Later", (dialog, which) -> resetCounters(context))
                .setNegativeButton("No, thanks", (dialog, which) ->
                        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply())
                .setOnCancelListener(dialog -> resetCounters(context))
                .show();
        return true;
    }

    private static void resetCounters(Context context) {
        prefs(context).edit()
                .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .apply();
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                Log.w(TAG, "No app can open the store page", e2);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
