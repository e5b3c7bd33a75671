/*
 * Holds a 25 by 25 grid of points over the bitmap, as x,y pairs in bitmap pixels, and draws the
 * bitmap stretched through it with drawBitmapMesh, scaled and centred into the view. Touches are
 * mapped back into bitmap pixels and move the grid points near the finger by the current tool.
 * Each finished gesture stores a copy of the grid in a history that undo, redo and restore move
 * through, and the listener is told which of undo and redo can be used. recalcAndDraw applies the
 * same grid to another bitmap and needs setWarpBitmap first.
 */
package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Warps the photo, fitted into the view, through a mesh of points over the bitmap.
 */
public class WarpView extends View {
	private static final int MESH = 24;
	/**
	 * 1250 floats: x then y for each of the 625 points, row by row, 25 points to a row.
	 */
	private static final int COUNT = (MESH + 1) * (MESH + 1) * 2;

	public interface OnUndoRedoActiveChangesListener {
		void onActiveChange(boolean bUndoActive, boolean bRedoActive);
	}

	private Bitmap bitmap;
	private Bitmap warpBitmap;
	/**
	 * orig is the undistorted grid, set only by setWarpBitmap; verts is the grid that is drawn and
	 * edited.
	 */
	private final float[] orig = new float[COUNT];
	private final float[] verts = new float[COUNT];
	/**
	 * Copies of verts, one per finished edit; step indexes the one shown, and after setWarpBitmap
	 * entry 0 is the undistorted grid.
	 */
	private final ArrayList<float[]> history = new ArrayList<float[]>();
	private int step;
	private int mode;
	private boolean showGrid;
	private float lastX, lastY;
	private final Paint gridPaint = new Paint();
	private OnUndoRedoActiveChangesListener listener;

	public WarpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gridPaint.setColor(Color.WHITE);
	}

	public void setWarpBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		for (int i = 0; i < COUNT; i += 2) {
			// Point i/2 sits in column i/2 % 25 and row i/2 / 25, in steps of 1/24 of the size:
			// for a 200x200 bitmap, i = 2 is column 1, at x = 200 / 24 ≈ 8.33.
			orig[i] = bitmap.getWidth() * (i / 2 % (MESH + 1)) / (float) MESH;
			orig[i + 1] = bitmap.getHeight() * (i / 2 / (MESH + 1)) / (float) MESH;
		}
		System.arraycopy(orig, 0, verts, 0, COUNT);
		// Clearing first makes the new grid entry 0, so undo cannot return to a grid made for an
		// earlier bitmap.
		history.clear();
		push();
	}

	public Bitmap getWarpBitmap() {
		return warpBitmap;
	}

	// 0 pull, 1 push, 2 move, 3 eraser.
	public void setMode(int mode) {
		// Any value other than 0, 1 and 2 acts as the eraser in warp.
		this.mode = mode;
	}

	public void toggleGrid() {
		showGrid = !showGrid;
		invalidate();
	}

	public void undo() {
		if (step > 0) {
			load(step - 1);
		}
	}

	public void redo() {
		if (step < history.size() - 1) {
			load(step + 1);
		}
	}

	public void restore() {
		System.arraycopy(orig, 0, verts, 0, COUNT);
		// Pushed as a new step rather than clearing the history, so a restore can itself be
		// undone.
		push();
	}

	public void setOnUndoRedoActiveChangesListener(OnUndoRedoActiveChangesListener listener) {
		this.listener = listener;
	}

	// Replays the warp onto src, in a new bitmap of its size.
	public void recalcAndDraw(Bitmap src) {
		warpBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(warpBitmap);
		// verts are in pixels of bitmap, so the canvas is scaled by the size ratio: a 512-wide
		// bitmap and a 2048-wide src scale by 4, keeping the warp in the same place on the larger
		// picture.
		canvas.scale(src.getWidth() / (float) bitmap.getWidth(), src.getHeight() / (float) bitmap.getHeight());
		canvas.drawBitmapMesh(src, MESH, MESH, verts, 0, null, 0, null);
	}

	public void disposeBitmaps() {
		if (bitmap != null) {
			bitmap.recycle();
		}
		if (warpBitmap != null) {
			warpBitmap.recycle();
		}
	}

	private void push() {
		// Drops the redo entries after step first, so an edit made after an undo discards them.
		while (history.size() > step + 1) {
			history.remove(history.size() - 1);
		}
		history.add(verts.clone());
		step = history.size() - 1;
		changed();
	}

	private void load(int newStep) {
		step = newStep;
		System.arraycopy(history.get(step), 0, verts, 0, COUNT);
		changed();
	}

	private void changed() {
		if (listener != null) {
			listener.onActiveChange(step > 0, step < history.size() - 1);
		}
		invalidate();
	}

	private Matrix fitMatrix() {
		Matrix matrix = new Matrix();
		// CENTER keeps the aspect ratio and centres the bitmap: a 200x200 bitmap in a 400x600 view
		// scales by 2 and is offset 100 down.
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		return matrix;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		canvas.save();
		canvas.concat(fitMatrix());
		canvas.drawBitmapMesh(bitmap, MESH, MESH, verts, 0, null, 0, null);
		if (showGrid) {
			// row is the 50 floats from one point to the point below it; the line to the right is
			// skipped in the last column, and the line down in the last row.
			int row = 2 * (MESH + 1);
			for (int i = 0; i < COUNT; i += 2) {
				if (i / 2 % (MESH + 1) < MESH) {
					canvas.drawLine(verts[i], verts[i + 1], verts[i + 2], verts[i + 3], gridPaint);
				}
				if (i + row < COUNT) {
					canvas.drawLine(verts[i], verts[i + 1], verts[i + row], verts[i + row + 1], gridPaint);
				}
			}
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		float[] point = {event.getX(), event.getY()};
		Matrix inverse = new Matrix();
		// Inverting the fit matrix brings the touch from view pixels into bitmap pixels, the space
		// verts uses.
		fitMatrix().invert(inverse);
		inverse.mapPoints(point);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Setting the last position before falling through makes the first step zero in
				// move mode, while pull, push and eraser act at once.
				lastX = point[0];
				lastY = point[1];
				// fall through: a finger-down applies the tool too
			case MotionEvent.ACTION_MOVE:
				warp(point[0], point[1]);
				lastX = point[0];
				lastY = point[1];
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Each gesture becomes one history step, even a tap or a cancel.
				push();
				break;
		}
		return true;
	}

	private void warp(float x, float y) {
		// A quarter of the shorter side: 50 for a 200x200 bitmap.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 4f;
		for (int i = 0; i < COUNT; i += 2) {
			float dx = verts[i] - x;
			float dy = verts[i + 1] - y;
			// d2 is the squared distance over the squared radius, and f falls from 1 at the finger
			// to 0 at the edge: a point 25 px away with radius 50 has d2 = 0.25 and f = 0.5625, so
			// pull moves it 0.169 of its offset, 4.2 px further out.
			float d2 = (dx * dx + dy * dy) / (radius * radius);
			if (d2 >= 1) {
				continue;
			}
			float f = (1 - d2) * (1 - d2);
			if (mode == 0 || mode == 1) {
				// pull moves the points away from the finger, push toward it
				f *= mode == 0 ? 0.3f : -0.3f;
				verts[i] += dx * f;
				verts[i + 1] += dy * f;
			} else if (mode == 2) {
				// Shifts points by the finger's step since the last event, weighted by f, so the
				// picture under the finger is dragged along.
				verts[i] += (x - lastX) * f;
				verts[i + 1] += (y - lastY) * f;
			} else {
				// Moves each point the fraction f back toward its orig position, so repeated
				// strokes converge on the undistorted grid.
				verts[i] += (orig[i] - verts[i]) * f;
				verts[i + 1] += (orig[i + 1] - verts[i + 1]) * f;
			}
		}
	}
}
