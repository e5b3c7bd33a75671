/*
 * Robolectric tests that drive WarpActivity through its intent extras, buttons and touches, with
 * native graphics so that drawn pixels are real. Most build a white JPEG holding a red square,
 * count the red pixels WarpView draws, and compare the counts before and after a tool. Billing and
 * ads come from the stub classes, so a purchase is recorded straight into preferences, and ad
 * readiness is one static flag that outlives each test unless it is reset.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.girls.games.nose.editor.MyApplication;
import com.girls.games.nose.editor.R;
import com.zentenia.camera.AndroidCamera;
import com.zentenia.util.AdsHelper;
import com.zentenia.views.WarpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpActivityTest {
	private ActivityController<WarpActivity> controller;
	private WarpActivity activity;
	private WarpView warpView;

	// A white JPEG with a red square, a fifth of its height wide, centred at (h/2, h/2).
	private static String photo(int w, int h, int exifOrientation) throws Exception {
		// Every call rewrites the same photo.jpg. EXIF orientation 1 is upright and 6 is turned 90
		// degrees. For a 200x200 photo the square covers 80 to 120 on both axes, 1600 pixels.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.clipRect(h * 0.4f, h * 0.4f, h * 0.6f, h * 0.6f);
		canvas.drawColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
		exif.saveAttributes();
		return file.getPath();
	}

	private static Intent warpIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), WarpActivity.class);
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(WarpActivity.class, intent).setup().windowFocusChanged(true);
		activity = controller.get();
		warpView = activity.findViewById(R.id.warpView);
	}

	private void open(String path) {
		open(warpIntent().putExtra("files", path));
	}

	private void openSquare() throws Exception {
		open(photo(200, 200, 1));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	// Touches dx pixels right of the centre of the 200x200 photo, fitted to the view.
	private void touch(int action, float dx) {
		// dx is in photo pixels: the 200x200 photo is fitted to the shorter view side, so in a
		// 400x600 view dx = 20 lands 40 px right of centre. The touch is always at the vertical
		// centre.
		float x = warpView.getWidth() / 2f + dx * Math.min(warpView.getWidth(), warpView.getHeight()) / 200f;
		warpView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, warpView.getHeight() / 2f, 0));
	}

	private void tap() {
		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_UP, 0);
	}

	private Bitmap shown() {
		// Draws the view as a user would see it, letterbox and grid included.
		Bitmap bitmap = Bitmap.createBitmap(warpView.getWidth(), warpView.getHeight(), Bitmap.Config.ARGB_8888);
		warpView.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static boolean isRed(int color) {
		// The loose limits accept the square's JPEG-softened edges.
		return Color.red(color) > 180 && Color.green(color) < 90 && Color.blue(color) < 90;
	}

	private static int red(Bitmap bitmap) {
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				count += isRed(bitmap.getPixel(x, y)) ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void opensByFilesUprightWithin1024() throws Exception {
		// The upright photo is 800x1600, and fitting it into 1024 scales by 0.64, giving 512x1024;
		// the square's centre stays at (400,400) under that turn, so (255, 256) lies inside its
		// scaled span of about 205 to 307.
		open(photo(1600, 800, 6));
		assertEquals(512, activity.mBitmap.getWidth());
		assertEquals(1024, activity.mBitmap.getHeight());
		assertTrue(isRed(activity.mBitmap.getPixel(255, 256)));
	}

	@Test
	public void opensByUrisAndLaterWithNeitherExtra() throws Exception {
		// A file Uri in "uris" loads the photo; opening again with neither extra must keep the
		// same 300-wide photo, and a new intent with "files" switches to the 400-wide one.
		Uri[] uris = {Uri.fromFile(new File(photo(300, 200, 1)))};
		open(warpIntent().putExtra("uris", uris));
		assertEquals(300, activity.mBitmap.getWidth());
		open(warpIntent());
		assertEquals(300, activity.mBitmap.getWidth());
		controller.newIntent(new Intent().putExtra("files", photo(400, 200, 1)));
		assertEquals(400, activity.mBitmap.getWidth());
		// A media row that is gone leaves it empty.
		RoboCursor empty = new RoboCursor();
		empty.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		uris[0] = Uri.parse("content://media/external/images/media/1");
		// The shadow resolver answers that Uri with a cursor that has the DATA column but no rows,
		// so no path is found.
		shadowOf(activity.getContentResolver()).setCursor(uris[0], empty);
		open(warpIntent().putExtra("uris", uris));
		assertNull(activity.mBitmap);
	}

	@Test
	public void pullEnlargesAndEraserTakesItBack() throws Exception {
		openSquare();
		// Pull is in use when no tool is chosen; one tap at the centre must grow the red by more
		// than 20%.
		int before = red(shown());
		tap();
		assertTrue(red(shown()) > before * 1.2);
		click(R.id.toolEraser);
		// The down and four moves make five eraser steps, each pulling the nearby points part of
		// the way back, which together must come within 3% of the start.
		touch(MotionEvent.ACTION_DOWN, 0);
		for (int i = 0; i < 4; i++) {
			touch(MotionEvent.ACTION_MOVE, 0);
		}
		touch(MotionEvent.ACTION_UP, 0);
		assertEquals(before, red(shown()), before * 0.03);
	}

	@Test
	public void pushReduces() throws Exception {
		openSquare();
		int before = red(shown());
		click(R.id.toolPush);
		tap();
		// A push tap at the centre must shrink the red below 80%.
		assertTrue(red(shown()) < before * 0.8);
	}

	@Test
	public void moveCarriesThePictureAlong() throws Exception {
		openSquare();
		click(R.id.toolMove);
		// The square starts split evenly by the view's centre line, so the right half holds about
		// half of the red.
		int right = red(rightHalf());
		touch(MotionEvent.ACTION_DOWN, 0);
		// The down itself shifts nothing; each move of 5 photo pixels drags the nearby points
		// right by up to 5.
		for (int dx = 5; dx <= 20; dx += 5) {
			touch(MotionEvent.ACTION_MOVE, dx);
		}
		touch(MotionEvent.ACTION_UP, 20);
		assertTrue(red(rightHalf()) > right * 1.5);
	}

	private Bitmap rightHalf() {
		Bitmap shown = shown();
		return Bitmap.createBitmap(shown, shown.getWidth() / 2, 0, shown.getWidth() / 2, shown.getHeight());
	}

	@Test
	public void gridShowsAndHides() throws Exception {
		openSquare();
		Bitmap plain = shown();
		click(R.id.grid);
		// Toggling twice must give back exactly the same pixels.
		assertFalse(plain.sameAs(shown()));
		click(R.id.grid);
		assertTrue(plain.sameAs(shown()));
	}

	@Test
	public void undoRedoAndRevert() throws Exception {
		openSquare();
		View undo = activity.findViewById(R.id.btnUndo);
		View redo = activity.findViewById(R.id.btnRedo);
		int before = red(shown());
		// One tap gives two history entries: undo returns to the first, hiding undo and showing
		// redo, and redo back at the last entry hides redo.
		tap();
		int pulled = red(shown());
		assertEquals(View.VISIBLE, undo.getVisibility());
		click(R.id.btnUndo);
		assertEquals(before, red(shown()));
		assertEquals(View.INVISIBLE, undo.getVisibility());
		assertEquals(View.VISIBLE, redo.getVisibility());
		click(R.id.btnRedo);
		assertEquals(pulled, red(shown()));
		assertEquals(View.INVISIBLE, redo.getVisibility());
		// Revert adds a step rather than clearing the history, so undo after it brings the pulled
		// picture back.
		click(R.id.imgRevert);
		assertEquals(before, red(shown()));
		click(R.id.btnUndo);
		assertEquals(pulled, red(shown()));
	}

	@Test
	public void saveWritesTheWarpedPhotoAndHandsItOn() throws Exception {
		openSquare();
		tap();
		// With a file in the folder's place nothing is written, and the screen stays.
		File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), activity.getString(R.string.photoFolder));
		folder.createNewFile();
		save();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		folder.delete();
		// With the file gone, the save must go through and hand its path to
		// ChooseProcessingActivity in "files".
		save();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChooseProcessingActivity.class.getName(), next.getComponent().getClassName());
		File saved = new File(next.getStringExtra("files"));
		assertEquals(activity.getString(R.string.photoFolder), saved.getParentFile().getName());
		// More than 1920 red pixels, 1.2 times the square's 1600, shows that the pulled picture
		// was written.
		assertTrue(red(BitmapFactory.decodeFile(saved.getPath())) > 40 * 40 * 1.2);
		assertTrue(activity.isFinishing());
	}

	private void save() throws Exception {
		View bar = activity.findViewById(R.id.activity_document_touch_bar);
		click(R.id.btnSavePhoto);
		// The bar must show at once; the loop then sleeps and idles the main looper up to 100
		// times, about 10 s, until the bar hides, and gives up quietly, leaving the caller's
		// asserts to fail.
		assertEquals(View.VISIBLE, bar.getVisibility());
		for (int i = 0; i < 100 && bar.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs what the click posted, such as a finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		openSquare();
		// Both system back and the screen's back button must ask first: no keeps the activity, yes
		// finishes it.
		activity.onBackPressed();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		click(R.id.processing_back);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void interstitialLoadsWhenNoneIsReadyAndShowsOneThatIs() throws Exception {
		// Clears the static flag left by other tests; the first open, with none ready, must load
		// one, and the second must show it and clear the flag.
		AdsHelper.show(null, null);
		openSquare();
		assertTrue(AdsHelper.isReady());
		openSquare();
		assertFalse(AdsHelper.isReady());
	}

	@Test
	public void removeAdsStaysUnpaidUntilAPurchaseIsRecorded() throws Exception {
		openSquare();
		View removeAds = activity.findViewById(R.id.btnRemoveAds);
		// Only the purchase's answer shows it again.
		removeAds.setVisibility(View.INVISIBLE);
		// The stub's billing flow always answers cancelled with no purchases, and that answer
		// alone must bring the button back.
		removeAds.performClick();
		assertEquals(View.VISIBLE, removeAds.getVisibility());
		BillingClient.recordPurchase(activity, MyApplication.PRODUCT_REMOVE_ADS);
		// After a recorded purchase, a pause and a resume must hide the button for good, and a
		// later open must load no ad.
		controller.pause().resume();
		assertEquals(View.GONE, removeAds.getVisibility());
		AdsHelper.show(null, null);
		openSquare();
		assertFalse(AdsHelper.isReady());
	}

	@Test
	public void permissionResultOpensTheCameraOnlyWhenGranted() throws Exception {
		openSquare();
		String[] camera = {Manifest.permission.CAMERA};
		// 100 is AndroidCamera's request code; a denial must show the toast.
		activity.onRequestPermissionsResult(100, camera, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Did not get the necessary authority", ShadowToast.getTextOfLatestToast());
		// The shadow app gets the grant too, because startCamera checks the permission again
		// before sending ACTION_IMAGE_CAPTURE.
		shadowOf(activity.getApplication()).grantPermissions(camera);
		activity.onRequestPermissionsResult(100, camera, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void cameraResultReopensTheWarpScreenOnTheCapture() throws Exception {
		openSquare();
		// Storing effects first lets the null check show that the result clears them.
		ChooseProcessingActivity.setSavedEffects(activity, "effects");
		// 200 is AndroidCamera's capture code; the data is null because the shot is at the fixed
		// getImageFileName path, which the new warp screen must receive.
		activity.onActivityResult(200, Activity.RESULT_OK, null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WarpActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(AndroidCamera.getImageFileName(activity), next.getStringExtra("files"));
		assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("saved_effects", null));
		assertTrue(activity.isFinishing());
	}
}
