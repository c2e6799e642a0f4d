package com.sylazo.mobile.android.qgroups.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;

import com.sylazo.mobile.android.qgroups.ChooseBackgroundActivity;

public class ImageUtils {

	/**
	 * Delegates to ChooseBackgroundActivity's version, so both places compute the same sample
	 * size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		return ChooseBackgroundActivity.calculateInSampleSize(options, reqWidth, reqHeight);
	}

	/**
	 * Turns the bitmap upright by its EXIF orientation and scales it down, keeping its aspect, to
	 * fit maxWidth x maxHeight. filter is passed on to Bitmap.createBitmap. The source bitmap is
	 * recycled when a new one is made.
	 */
	public static Bitmap processBitmap(Bitmap bitmap, boolean filter, int exifOrientation, int maxWidth, int maxHeight) {
		// Any other EXIF value, including flips and undefined, leaves the image unrotated.
		int degrees = 0;
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Sides after the rotation
		int rotatedWidth = degrees % 180 == 0 ? width : height;
		int rotatedHeight = degrees % 180 == 0 ? height : width;
		// Never scales up, because scale is capped at 1. Example: 4000x3000 rotated 90 is
		// 3000x4000. Against 1000x1000 the ratios are 0.33 and 0.25, so scale is 0.25 and the
		// result is 750x1000.
		float scale = Math.min(1f, Math.min((float) maxWidth / rotatedWidth, (float) maxHeight / rotatedHeight));

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		matrix.postScale(scale, scale);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, filter);
		// createBitmap can return the source itself when nothing changes. Recycling it then would
		// free the result.
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	/**
	 * Lays the view out at the screen width and its full content height, then draws it into a new
	 * bitmap.
	 */
	public static Bitmap loadBitmapFromView(Context context, View v) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// An exact width plus an UNSPECIFIED height makes the view report its full content height,
		// not the screen height.
		v.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		// Throws if the measured width or height is 0, since a bitmap needs positive sides.
		Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}
}
