/*
 * Starts the system camera so the shot is written to the fixed file camera.jpg in the external
 * cache dir, which getImageFileName also names for reading the result. Without camera permission
 * it only requests it, with request code 100, so the caller must call startCamera again once the
 * permission is granted; the capture itself uses request code 200.
 */
package com.zentenia.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;

import java.io.File;

public class AndroidCamera {

	public static void startCamera(Activity activity) {
		if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, 100);
			return;
		}
		// Lets a file Uri reach the camera app.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getImageFileName(activity))));
		activity.startActivityForResult(intent, 200);
	}

	public static String getImageFileName(Context context) {
		return new File(context.getExternalCacheDir(), "camera.jpg").getPath();
	}
}
