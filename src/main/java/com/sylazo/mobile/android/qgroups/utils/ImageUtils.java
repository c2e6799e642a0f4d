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

public class ImageUtils {

	/**
	 * Returns a power of two. For example, 4000x3000 with a request of 1000x750 halves to
	 * 2000x1500, which exceeds the request at sizes 1 and 2 but not at 4, so the result is 2. It
	 * stays 1 when either requested side already covers the image.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Half of the raw height and width
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;

			// Double the sample size while both halved dimensions still
			// exceed the requested height and width.
			while (heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth) {
				inSampleSize = inSampleSize * 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Turns the bitmap upright by its EXIF orientation and scales it down, keeping its aspect, to
	 * fit maxWidth x maxHeight. filter is passed on to Bitmap.createBitmap. The source bitmap is
	 * recycled when a new one is made.
	 */
	public static Bitmap processBitmap(Bitmap bitmap, boolean filter, int exifOrientation, int maxWidth, int maxHeight) {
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
		float scale = Math.min(1f, Math.min((float) maxWidth / rotatedWidth, (float) maxHeight / rotatedHeight));

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		matrix.postScale(scale, scale);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, filter);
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
		v.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}
}
