/*
 * Decides at every start whether to ask for a store rating, keeping all its state in private
 * SharedPreferences: a launch count, the time of the first launch and a flag that stops everything
 * once the user rates or declines. app_launched updates the count and calls showRateDialog when
 * both limits are reached.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, once it has been used long enough, asks to rate it in the store.
 * The R ids are those of both packages.
 */
public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;
	private final static String PREFS = "apprater";

	/**
	 * Called on every start. The prompt comes from the 7th launch on, 3 days or more after the
	 * first, at each start until the user rates or declines.
	 */
	public static void app_launched(Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once the flag is set, launches are no longer counted.
		if (prefs.getBoolean("dontshowagain", false))
			return;
		SharedPreferences.Editor editor = prefs.edit();
		long launches = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launches);
		long first = prefs.getLong("date_firstlaunch", 0);
		if (first == 0) {
			first = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", first);
		}
		// commit writes the count and first-launch time before any dialog appears.
		editor.commit();
		// The days are turned into milliseconds in long arithmetic.
		if (launches >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= first + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
			showRateDialog(activity, prefs);
	}

	private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
		// Later has no listener: it only closes the dialog and stores nothing, so the prompt comes
		// back at the next start.
		new AlertDialog.Builder(activity)
			.setTitle(R.string.ratedlgtitle)
			.setMessage(R.string.ratemsg)
			.setPositiveButton(R.string.ratedlgtitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The flag is set before the store is opened, so it stays set even when no app
					// handles the market link and the exception is ignored.
					prefs.edit().putBoolean("dontshowagain", true).commit();
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					} catch (ActivityNotFoundException e) {
					}
				}
			})
			.setNeutralButton(R.string.later, null)
			.setNegativeButton(R.string.norate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).commit();
				}
			})
			.show();
	}
}
