/*
 * Constructing one only logs the throwable at error level under the given tag; the object holds
 * nothing.
 */
package com.zentenia.lib;

import android.util.Log;

public class ExceptionHandler {

	public ExceptionHandler(Throwable e, String name) {
		Log.e(name, String.valueOf(e), e);
	}
}
