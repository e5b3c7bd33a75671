/*
 * Chooses the content layout once, in onCreate, from the current orientation: subclasses return
 * layout ids for landscape, for portrait, and a root layout used when the orientation is neither,
 * such as undefined.
 */
package com.zentenia.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(getLandscapeLayout());
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(getPortraitLayout());
		} else {
			setContentView(getRootLayout());
		}
	}

	protected abstract int getLandscapeLayout();

	protected abstract int getPortraitLayout();

	protected abstract int getRootLayout();
}
