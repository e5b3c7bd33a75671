/*
 * Static helpers for loading and saving photos: copying a content Uri to a cache file, turning an
 * EXIF orientation into degrees, decoding a file to a bounded size, rotating, and picking a free
 * file name. None of them keeps state.
 */
package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Utils {

	public static String getFilePathFromURI(Context context, Uri uri) {
		try {
			// Each call makes a new, uniquely named temp file; any IOException, from creating or
			// from copying, is printed and gives null.
			File file = File.createTempFile("uri", ".jpg", context.getCacheDir());
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int exifToDegrees(int exifOrientation) {
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Normal, undefined and the flipped or transposed orientations all give 0.
			default:
				return 0;
		}
	}

	public static Bitmap getThumbnailFromPath(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the power-of-two sample while both halved sides stay at least the maximum, so
		// the decode never drops below the target; e.g. 1600x800 into 1024x1024 keeps 1, because
		// 800 / 2 < 1024.
		while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
				&& options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// Then fits inside the box, keeping the aspect ratio: 1600x800 gives min(0.64, 1.28) =
		// 0.64, so 1024x512. A scale of 1 or more returns the decode unchanged, so nothing is
		// enlarged.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}

	public static Bitmap rotateBitmap2(Bitmap bitmap, int degrees) {
		// Zero returns the same instance; any other angle gives a new bitmap, with width and
		// height swapped for 90 and 270.
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static String getFullFileName(Context context, String folder, String extension) {
		File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder);
		dir.mkdirs();
		File file;
		// Takes the lowest photo_N not yet present, counting from 1, so a deleted lower number is
		// used again.
		for (int i = 1; (file = new File(dir, "photo_" + i + "." + extension)).exists(); i++) {
		}
		return file.getPath();
	}
}
