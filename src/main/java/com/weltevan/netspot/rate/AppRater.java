/*
 * Each call to app_launched counts as one launch: it counts launches in shared preferences,
 * records the first launch time, and shows the dialog once both thresholds are passed. Rate and
 * No, thanks both set the don't-show flag, which stops all counting and prompting. Later sets
 * nothing, so the dialog comes back on each following launch.
 */
package com.weltevan.netspot.rate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

//Counts the launches of the app and, once it has been used long enough, asks the user to rate it
public class AppRater {

    private static final String PREFERENCES = "apprater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH_DATE = "date_firstlaunch";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private static final String TITLE = "Valora Netspot";
    private static final String MESSAGE = "Si te gusta Netspot, ¿nos dedicas un momento para valorarla? ¡Gracias por tu apoyo!";
    private static final String RATE = "Valorar";
    private static final String LATER = "Más tarde";
    private static final String NEVER = "No, gracias";

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Once the flag is set, the method returns before counting, so the stored count stops
        // growing.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        editor.putLong(LAUNCH_COUNT, launchCount);
        long firstLaunch = prefs.getLong(FIRST_LAUNCH_DATE, 0);
        // Zero means no first launch has been stored yet; from then on the time stored here is
        // kept.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(FIRST_LAUNCH_DATE, firstLaunch);
        }
        editor.apply();

        // Both conditions must hold. If the first launch is on day 0, the seventh launch on day 2
        // shows nothing, while an eighth launch on day 3 (3 × 86,400,000 ms later) shows the
        // dialog.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        AlertDialog.Builder rateDialog = new AlertDialog.Builder(context);
        rateDialog.setTitle(TITLE);
        rateDialog.setMessage(MESSAGE);
        rateDialog.setPositiveButton(RATE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                // The market: link needs a store app to handle it; with none installed, the same
                // details page opens as a web address.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            }
        });
        rateDialog.setNeutralButton(LATER, null);
        rateDialog.setNegativeButton(NEVER, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
            }
        });
        rateDialog.show();
    }
}
