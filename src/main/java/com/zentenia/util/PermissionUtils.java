/*
 * Runs granted only when isRequest is true, the results are not empty and every one is granted; in
 * every other case, including an interrupted request with no results, it runs denied.
 */
package com.zentenia.util;

import android.content.pm.PackageManager;

public class PermissionUtils {

	public static void onRequestPermissionsResult(boolean isRequest, int[] grantResults, Runnable granted, Runnable denied) {
		boolean allGranted = isRequest && grantResults.length > 0;
		for (int result : grantResults) {
			allGranted &= result == PackageManager.PERMISSION_GRANTED;
		}
		(allGranted ? granted : denied).run();
	}
}
