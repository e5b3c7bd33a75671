package com.zentenia.util;

import android.app.Activity;

/**
 * Stand-in for the ad network: loading makes an interstitial ready, showing one uses it up.
 */
public class AdsHelper {
	private static boolean ready;

	public static boolean isReady() {
		return ready;
	}

	public static void show(Activity activity, String adUnitId) {
		ready = false;
	}

	public static void loadInterstitial(Activity activity, int index, String adUnitId) {
		ready = true;
	}
}
