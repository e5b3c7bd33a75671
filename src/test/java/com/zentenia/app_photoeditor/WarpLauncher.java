/*
 * Checks no behaviour: opens the warp screen on the path in the photo system property, draws the
 * whole window and writes it to target/warp-screen.png, so the screen can be looked at without a
 * device. Without -Dphoto the "files" extra is null.
 */
package com.zentenia.app_photoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the warp screen on the photo -Dphoto and writes its window to a PNG (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpLauncher {

	@Test
	public void launch() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WarpActivity.class)
				.putExtra("files", System.getProperty("photo"));
		WarpActivity activity = Robolectric.buildActivity(WarpActivity.class, intent).setup().windowFocusChanged(true).get();
		// Idling first runs the work posted during start-up, so that it shows in the picture.
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// Resolved against the working directory; the absolute path is printed.
		File png = new File("target/warp-screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + png);
	}
}
