/*
 * Reads and writes booleans in the default shared preferences; setBoolean commits synchronously,
 * so a read right after it sees the value.
 */
package com.zentenia.lib;

import android.content.Context;
import android.preference.PreferenceManager;

public class SettingsHelper {

	public static Boolean getBoolean(Context context, String key, Boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}
}
