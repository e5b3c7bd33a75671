/*
 * Shows a dialog asking whether to leave without saving; yes finishes the given activity, no only
 * closes the dialog.
 */
package com.zentenia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class RateUs {

	public static void showCancelDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage("Leave without saving?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}
}
