/*
 * Shows one photo in a WarpView where the user can pull, push, move or erase distortions, with
 * undo, redo, revert and a grid toggle, and then saves the result as a JPEG. initData picks the
 * source path from a "files" path extra, from content URIs, or from the last path stored in the
 * "Warp" preferences. createAndConfigurePreview builds the preview on first window focus or on a
 * new intent. SaveTask reloads the source, has the view redraw the warp onto it, writes the file
 * and hands it to ChooseProcessingActivity. Ad and remove-ads state is checked through isAdsHidden
 * wherever the button or an interstitial is shown.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.girls.games.nose.editor.MyApplication;
import com.girls.games.nose.editor.R;
import com.zentenia.camera.AndroidCamera;
import com.zentenia.core.Utils;
import com.zentenia.lib.ExceptionHandler;
import com.zentenia.lib.SettingsHelper;
import com.zentenia.ui.BaseActivity;
import com.zentenia.util.AdsHelper;
import com.zentenia.util.PermissionUtils;
import com.zentenia.util.RateUs;
import com.zentenia.views.WarpView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WarpActivity extends BaseActivity {
	/**
	 * Key read here for incoming URIs and reused when sending the saved file to
	 * ChooseProcessingActivity.
	 */
	public static final String INTENT_PARAM_URIS = "uris";

	private ImageView back, grid;
	private ImageView toolPull;
	private ImageView toolPush;
	private ImageView toolMove;
	private ImageView toolEraser;
	private ImageView ivToast;
	private ImageView imgLockScreen;

	public ImageView btnRedo;
	private ImageView imgRevert;
	private ImageView btnSavePhoto;

	private ProgressBar bar;

	public ImageView btnUndo;
	/**
	 * Current preview bitmap; it is recycled before createAndConfigurePreview replaces it.
	 */
	public Bitmap mBitmap;
	private WarpView warpView;

	/**
	 * Resolved source paths; every reader uses only index 0, and initData clears the list before
	 * refilling it.
	 */
	private ArrayList<String> originalFileNames = new ArrayList<String>();
	/**
	 * Makes onWindowFocusChanged build the preview only on the first focus gain.
	 */
	private boolean firstStart = true;
	private boolean returnToCameraActivity = false;
	private String imgFiles = null;

	private View btnRemoveAds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData(getIntent());

		this.isAdsHidden();
	}

	@Override
	protected void onResume() {
		// Registers a purchase callback on each resume so a completed purchase hides the
		// remove-ads button, and shows it again otherwise.
		super.onResume();

		((MyApplication) getApplication()).setOnPurchaseUpdated(new MyApplication.OnPurchaseUpdated() {
			@Override
			public void update() {
				if (btnRemoveAds != null) {
					if (isAdsHidden()) {
						btnRemoveAds.setVisibility(View.GONE);
					} else {
						btnRemoveAds.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		((MyApplication) getApplication()).runOnResume();
		// Redraws at once, and WaitTask redraws again about a second later.
		this.warpView.invalidate();
		new WaitTask().execute();
	}

	/**
	 * Focus has usually already been gained by the time a new intent arrives, so the preview is
	 * rebuilt here rather than waiting for onWindowFocusChanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		initData(intent);
		createAndConfigurePreview(originalFileNames.get(0));
		super.onNewIntent(intent);
	}

	private void initViews() {
		back = findViewById(R.id.processing_back);
		btnSavePhoto = findViewById(R.id.btnSavePhoto);
		grid = findViewById(R.id.grid);
		toolPull = findViewById(R.id.toolPull);
		this.toolPush = findViewById(R.id.toolPush);
		this.toolMove = findViewById(R.id.toolMove);
		this.toolEraser = findViewById(R.id.toolEraser);
		this.ivToast = findViewById(R.id.ivToast);
		this.imgLockScreen = findViewById(R.id.imgLockScreen);
		this.bar = findViewById(R.id.activity_document_touch_bar);
		warpView = findViewById(R.id.warpView);

		// Each tool button sets the view mode, switches all four tool icons so that only the
		// chosen one shows its "on" image, and swaps the hint image.
		grid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				warpView.toggleGrid();
			}
		});
		toolPull.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pull mode
				warpView.setMode(0);
				WarpActivity.this.toolPull.setImageResource(R.drawable.tool_pull_on);
				WarpActivity.this.toolPush.setImageResource(R.drawable.tool_push_off);
				WarpActivity.this.toolMove.setImageResource(R.drawable.tool_move_off);
				WarpActivity.this.toolEraser.setImageResource(R.drawable.tool_eraser_off);

				WarpActivity.this.ivToast.setImageResource(R.drawable.tap_to_enlarge);
			}
		});
		toolPush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// push mode
				warpView.setMode(1);
				WarpActivity.this.toolPull.setImageResource(R.drawable.tool_pull_off);
				WarpActivity.this.toolPush.setImageResource(R.drawable.tool_push_on);
				WarpActivity.this.toolMove.setImageResource(R.drawable.tool_move_off);
				WarpActivity.this.toolEraser.setImageResource(R.drawable.tool_eraser_off);

				WarpActivity.this.ivToast.setImageResource(R.drawable.tap_to_reduce);
			}
		});
		toolMove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// move mode
				warpView.setMode(2);
				WarpActivity.this.toolPull.setImageResource(R.drawable.tool_pull_off);
				WarpActivity.this.toolPush.setImageResource(R.drawable.tool_push_off);
				WarpActivity.this.toolMove.setImageResource(R.drawable.tool_move_on);
				WarpActivity.this.toolEraser.setImageResource(R.drawable.tool_eraser_off);

				WarpActivity.this.ivToast.setImageResource(R.drawable.move_to_stretch);
			}
		});
		toolEraser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// erase mode
				warpView.setMode(3);
				WarpActivity.this.toolPull.setImageResource(R.drawable.tool_pull_off);
				WarpActivity.this.toolPush.setImageResource(R.drawable.tool_push_off);
				WarpActivity.this.toolMove.setImageResource(R.drawable.tool_move_off);
				WarpActivity.this.toolEraser.setImageResource(R.drawable.tool_eraser_on);

				WarpActivity.this.ivToast.setImageResource(R.drawable.tap_to_erase_changes);
			}
		});

		this.btnUndo = findViewById(R.id.btnUndo);
		this.btnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warpView.undo();
			}
		});

		this.btnRedo = findViewById(R.id.btnRedo);
		this.btnRedo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warpView.redo();
			}
		});

		this.imgRevert = findViewById(R.id.imgRevert);
		this.imgRevert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warpView.restore();
			}
		});

		// Undo and redo are visible only while the view reports that step as available; otherwise
		// they are made INVISIBLE, so they keep their layout space.
		this.warpView.setOnUndoRedoActiveChangesListener(new WarpView.OnUndoRedoActiveChangesListener() {
			@Override
			public void onActiveChange(boolean bUndoActive, boolean bRedoActive) {
				WarpActivity.this.btnUndo.setVisibility(bUndoActive ? View.VISIBLE : View.INVISIBLE);
				WarpActivity.this.btnRedo.setVisibility(bRedoActive ? View.VISIBLE : View.INVISIBLE);
			}
		});

		this.btnRemoveAds = findViewById(R.id.btnRemoveAds);
		// If ads are already hidden, a click only hides the button; otherwise a purchase starts
		// only when the product list is loaded and non-empty, and a click does nothing before
		// that.
		this.btnRemoveAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAdsHidden()) {
					btnRemoveAds.setVisibility(View.GONE);
				} else {
					List<ProductDetails> productDetailsInAppList = ((MyApplication) getApplication()).productDetailsInAppList;
					if (productDetailsInAppList != null && productDetailsInAppList.size() > 0) {
						((MyApplication) getApplication()).buyInApp(WarpActivity.this);
					}
				}
			}
		});
		if (isAdsHidden()) {
			this.btnRemoveAds.setVisibility(View.GONE);
		}

		this.back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RateUs.showCancelDialog(WarpActivity.this);
			}
		});
		this.btnSavePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SaveTask().execute();
			}
		});

		// Shows the interstitial if one is already loaded; otherwise it only requests a load, so
		// this launch shows no ad.
		if (!isAdsHidden()) {
			if (AdsHelper.isReady()) {
				AdsHelper.show(this, getString(R.string.adUnitIdInterstitial));
			} else {
				AdsHelper.loadInterstitial(this, 0, getString(R.string.adUnitIdInterstitial));
			}
		}
	}

	/**
	 * Priority is "files" extra, then the URI array, then the stored path. For example, an intent
	 * carrying both files="/a.jpg" and URIs yields only "/a.jpg". With nothing stored, the
	 * fallback adds an empty path.
	 */
	private void initData(Intent intent) {
		originalFileNames.clear();
		final Parcelable[] uris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);

		imgFiles = intent.getStringExtra("files");
		returnToCameraActivity = intent.getBooleanExtra("start_from_camera", false);
		if (imgFiles != null) {
			originalFileNames.add(imgFiles);
		} else if (uris != null) {
			final String[] projection = {
					MediaStore.Images.Media.DATA
			};

			for (Parcelable uri : uris) {
				Cursor cursor = null;
				try {
					// managedQuery is tried first; any exception from it falls back to a direct
					// ContentResolver query with the same projection.
					cursor = managedQuery((Uri) uri, projection, null, null, null);
				} catch (Exception ex) {
					cursor = getContentResolver().query((Uri) uri, projection, null, null, null);
				}
				if (cursor != null) {
					try {
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						// Uses the DATA column when the cursor has a row, and the URI's own path
						// when it is empty.
						originalFileNames.add(cursor.moveToFirst() ? cursor.getString(column_index) : ((Uri) uri).getPath());
					} catch (IllegalArgumentException e) {
						// no data column: resolve the path from the URI instead
						String filePath = Utils.getFilePathFromURI(WarpActivity.this, Uri.parse(uri.toString()));
						originalFileNames.add(filePath);
					}
				} else {
					// A null cursor means the URI could not be queried, so its path component is
					// used as is.
					originalFileNames.add(((Uri) uri).getPath());
				}
			}
			// Stores the first resolved path so a later launch with no extras can reopen the same
			// image.
			SharedPreferences prefs =
					getSharedPreferences("Warp", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("originalFileNames", originalFileNames.get(0));
			editor.commit();
		} else {
			SharedPreferences prefs =
					getSharedPreferences("Warp", MODE_PRIVATE);
			originalFileNames.add(prefs.getString("originalFileNames", ""));
		}
	}

	/**
	 * Building the preview here rather than in onCreate runs it after the activity's window has
	 * gained focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (this.firstStart) {
			createAndConfigurePreview(originalFileNames.get(0));

			this.firstStart = false;
		}
	}

	public void onBackPressed() {
		RateUs.showCancelDialog(WarpActivity.this);
	}

	/**
	 * Returns true when the show_ads resource is false. Otherwise it returns true for a package
	 * name containing "full" or a stored "remove_ads" flag, which defaults to false.
	 */
	public boolean isAdsHidden() {
		boolean bShowAdsConfig = getResources().getBoolean(R.bool.show_ads);
		if (!bShowAdsConfig) {
			return true;
		}
		return isFullVersion() || SettingsHelper.getBoolean(this, "remove_ads",
				Boolean.valueOf(false));
	}

	protected boolean isFullVersion() {
		return getPackageName().contains("full");
	}

	/**
	 * Full display size, read through the Display getters.
	 */
	public int getProcImageViewHeight() {
		return getWindowManager().getDefaultDisplay().getHeight();
	}

	public int getProcImageViewWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * Decodes the image with 1024 by 1024 bounds passed to Utils and rotates it by its EXIF
	 * orientation. Any failure is reported to ExceptionHandler, and the view keeps whatever bitmap
	 * it had.
	 */
	private void createAndConfigurePreview(String path) {
		try {
			// Frees the previous preview before decoding the next one, which matters when
			// onNewIntent reloads.
			if ((this.mBitmap != null) && (!this.mBitmap.isRecycled())) {
				this.mBitmap.recycle();
			}
			int w = warpView.getWidth();
			int h = warpView.getHeight();
			if (w <= 0) {
				w = getProcImageViewWidth();
			}
			if (h <= 0) {
				h = getProcImageViewHeight();
			}
			int exifOrientation = 0;
			try {
				ExifInterface exifI = new ExifInterface(path);
				int exifOri = exifI.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				exifOrientation = Utils.exifToDegrees(exifOri);
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.mBitmap = Utils.getThumbnailFromPath(path, 1024, 1024);
			this.mBitmap = Utils.rotateBitmap2(this.mBitmap, exifOrientation);
			warpView.setWarpBitmap(this.mBitmap);
		} catch (Exception e) {
			e.printStackTrace();
			new ExceptionHandler(e, "CreateAndConfigurePreviewError");
		}
	}

	/**
	 * Shows the progress bar and overlay image while SaveTask runs; unlockScreen hides both.
	 */
	private void lockScreen() {
		this.bar.setVisibility(View.VISIBLE);
		this.imgLockScreen.setVisibility(View.VISIBLE);
	}

	private void unlockScreen() {
		this.bar.setVisibility(View.INVISIBLE);
		this.imgLockScreen.setVisibility(View.INVISIBLE);
	}

	/**
	 * Releases the view's bitmaps; any Throwable is swallowed so teardown always finishes.
	 */
	protected void onDestroy() {
		super.onDestroy();
		try {
			this.warpView.disposeBitmaps();
		} catch (Throwable ignored) {
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes whether the request code was 100, the grant results, an action that starts the
		// camera and an action that shows a toast.
		PermissionUtils.onRequestPermissionsResult(requestCode == 100, grantResults, new Runnable() {
					@Override
					public void run() {
						try {
							AndroidCamera.startCamera(WarpActivity.this);
						} catch (Throwable ignored) {
						}
					}
				},

				new Runnable() {
					@Override
					public void run() {
						Toast.makeText(WarpActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Clears saved effects, reopens this activity on the camera's image file with
	 * start_from_camera set, then finishes the current instance.
	 */
	protected void startProcessingActivity() {
		Intent intent = new Intent(getApplicationContext(), WarpActivity.class);
		ChooseProcessingActivity.setSavedEffects(WarpActivity.this, null);
		intent.putExtra("files", AndroidCamera.getImageFileName(WarpActivity.this));
		intent.putExtra("start_from_camera", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 200 with RESULT_OK leads to processing the captured photo.
		if (requestCode == 200 && resultCode == RESULT_OK) {
			startProcessingActivity();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Gives the inner task classes the activity as a Context, since "this" inside them is the
	 * task.
	 */
	private Context self() {
		return this;
	}

	/**
	 * Sleeps one second off the UI thread, then invalidates the view on the UI thread.
	 */
	public class WaitTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (warpView != null) {
				warpView.invalidate();
			}
		}
	}

	/**
	 * Saves the warped image and then moves on to ChooseProcessingActivity.
	 */
	public class SaveTask extends AsyncTask<Void, Integer, Void> {
		String outputPath;

		/**
		 * The output file name is computed when the task is constructed, before execute is called.
		 */
		public SaveTask() {
			outputPath = Utils.getFullFileName(self(), getApplicationContext().getString(R.string.photoFolder), "jpg");
		}

		@Override
		protected void onPreExecute() {
			lockScreen();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The source is reloaded with the same 1024 by 1024 bounds and EXIF rotation as the
			// preview, so the warp is applied to a bitmap built the same way.
			String path = originalFileNames.get(0);
			try {
				FileOutputStream out = null;
				int exifOrientation = 0;
				try {
					ExifInterface exifI = new ExifInterface(path);
					int exifOri = exifI.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					exifOrientation = Utils.exifToDegrees(exifOri);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Bitmap bitmapSrc = Utils.getThumbnailFromPath(path, 1024, 1024);
				bitmapSrc = Utils.rotateBitmap2(bitmapSrc, exifOrientation);

				warpView.recalcAndDraw(bitmapSrc);


				out = new FileOutputStream(outputPath);
				// Writes the view's warp bitmap as a JPEG at quality 100.
				warpView.getWarpBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();

				// Frees the view's bitmaps and the reloaded source once the file is written.
				warpView.disposeBitmaps();

				if ((bitmapSrc != null) && (!bitmapSrc.isRecycled())) {
					bitmapSrc.recycle();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// On a file or I/O error the task cancels itself, so onCancelled runs instead of
				// onPostExecute: the screen unlocks and the activity stays open.
				cancel(false);
			} catch (IOException e) {
				e.printStackTrace();
				cancel(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			unlockScreen();

			// Passes the output both as a one-element URI array and as the "files" path, with
			// start_warp_activity set, then finishes this activity.
			Intent intent = new Intent(self(), ChooseProcessingActivity.class);
			List<Uri> uris = new ArrayList<Uri>();
			uris.add(Uri.parse(outputPath));
			intent.putExtra(WarpActivity.INTENT_PARAM_URIS, uris.toArray(new Uri[uris.size()]));
			intent.putExtra("files", outputPath);
			intent.putExtra("start_warp_activity", true);
			startActivity(intent);
			finish();
		}

		@Override
		protected void onCancelled() {
			unlockScreen();
			super.onCancelled();
		}
	}

	/**
	 * All three layout hooks return activity_warp, so portrait, landscape and root use the same
	 * layout.
	 */
	protected int getLandscapeLayout() {
		return R.layout.activity_warp;
	}

	protected int getPortraitLayout() {
		return R.layout.activity_warp;
	}

	protected int getRootLayout() {
		return R.layout.activity_warp;
	}

}
