/*
 * Shows the image file whose path comes in the "files" extra, in a bare ImageView filling the
 * screen; setSavedEffects stores a string under "saved_effects" in default shared preferences,
 * committed before it returns.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;

public class ChooseProcessingActivity extends Activity {

	public static void setSavedEffects(Context context, String effects) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("saved_effects", effects).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("files")));
		setContentView(image);
	}
}
