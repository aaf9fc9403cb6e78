/*
 * Stand-in for RateThisApp of the RateThisApp library (not served by any registry). Each
 * showRateDialogIfNeeded call counts as one launch; the first one stores the install date. Both are
 * kept in SharedPreferences. Once the launches and the days since install reach the Config, a
 * dialog asks for a rating: "rate" (which opens the store page) and "no" end the asking for good,
 * "later" starts the count again.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class RateThisApp {
    private static final String PREFS = "rate_this_app";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_OPT_OUT = "opt_out";

    private static Config config;

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    /**
     * Counts this launch and shows the dialog when both criteria are met and the user has not
     * answered for good. Returns whether the dialog was shown.
     */
    public static boolean showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            prefs.edit().putLong(KEY_INSTALL_DATE, now).apply();
        }
        int launches = prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCH_TIMES, launches).apply();

        long days = TimeUnit.MILLISECONDS.toDays(now - prefs.getLong(KEY_INSTALL_DATE, now));
        if (prefs.getBoolean(KEY_OPT_OUT, false) || launches < config.criteriaLaunchTimes
                || days < config.criteriaInstallDays) {
            return false;
        }
        new AlertDialog.Builder(context)
                .setTitle("Оцените приложение")
                .setMessage("Если вам нравится приложение, пожалуйста, оцените его. Спасибо за поддержку!")
                .setPositiveButton("Оценить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton("Позже", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                                .putInt(KEY_LAUNCH_TIMES, 0).apply();
                    }
                })
                .setNegativeButton("Нет, спасибо", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .show();
        return true;
    }

    /**
     * Days since install and number of launches that must both be reached before asking.
     */
    public static class Config {
        private final int criteriaInstallDays;
        private final int criteriaLaunchTimes;

        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            this.criteriaInstallDays = criteriaInstallDays;
            this.criteriaLaunchTimes = criteriaLaunchTimes;
        }
    }
}
