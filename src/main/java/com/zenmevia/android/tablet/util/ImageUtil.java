/*
 * Decodes, crops, downsamples, scales and rotates bitmaps for avatars and picked images, and reads
 * image rotation from EXIF data or the media store. Avatars are decoded from bytes and
 * center-cropped to a square by cropBitmap; getAvatar then scales them to a fixed
 * density-dependent size. shrinkImage opens a content, file or http(s) URI through openStream up
 * to three times, then hands the subsampled bitmap to scaleImage. The crop, scale and rotate steps
 * recycle their input whenever they produce a different bitmap, so callers must not use a bitmap
 * they passed in afterwards.
 */
package com.zenmevia.android.tablet.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.zenmevia.android.tablet.App;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageUtil {

	/**
	 * Any failure is logged through App.error and gives null, including undecodable data, for
	 * which the decode returns null and the size check then throws.
	 */
	public static Bitmap getAvatar(byte[] data, Context context) {
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap.getWidth() != bitmap.getHeight()) {
				Bitmap cropped = ImageUtil.cropBitmap(bitmap);
				// Recycling only when a different object came back keeps the bitmap that is
				// returned valid.
				if (!bitmap.equals(cropped)) {
					bitmap.recycle();
					bitmap = cropped;
				}
			}
			float density = context.getResources().getDisplayMetrics().density;
			// Converts 44 density-independent pixels to physical pixels; for example, density 2.0
			// gives 88, so the avatar is 88 by 88.
			int size_px = (int) (density * 44.0F);
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, size_px, size_px, true);
			if (!resized.equals(bitmap)) {
				bitmap.recycle();
			}
			return resized;
		} catch (Exception e) {
			App.error("failed to create avatar image", e);
			return null;
		}
	}

	/**
	 * Same square crop as getAvatar, but keeps the cropped size.
	 */
	public static Bitmap getUnscaledAvatar(byte[] data, Context context) {
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap.getWidth() != bitmap.getHeight()) {
				Bitmap cropped = ImageUtil.cropBitmap(bitmap);
				if (!bitmap.equals(cropped)) {
					bitmap.recycle();
					bitmap = cropped;
				}
			}
			return bitmap;
		} catch (Exception e) {
			App.error("failed to create avatar image", e);
			return null;
		}
	}

	/**
	 * Cuts out the centered square whose side is the shorter edge; for example, 300 wide by 200
	 * high gives offset 50, x 50 and a 200 by 200 square. With an odd difference, integer halving
	 * shifts the square half a pixel toward the start.
	 */
	private static Bitmap cropBitmap(Bitmap bitmap) {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int offset = Math.abs(height - width) / 2;

		int x = 0;
		int y = 0;
		if (height > width) {
			y = offset;
			height = width;
		} else {
			x = offset;
			width = height;
		}
		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}

	public static Bitmap shrinkImage(Context context, Uri uri, int maxSize, boolean forceScale) {
		try {
			// read bounds
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the dimensions, without allocating pixels. The stream is consumed, so
			// every later decode reopens the URI; each stream is closed after its decode.
			options.inJustDecodeBounds = true;
			try (InputStream in = openStream(uri, context)) {
				BitmapFactory.decodeStream(in, null, options);
			}

			// no need to scale?
			if (!forceScale && Math.max(options.outHeight, options.outWidth) < maxSize) {
				try (InputStream in = openStream(uri, context)) {
					return BitmapFactory.decodeStream(in);
				}
			}

			// read scaled down image
			int ratio = Math.max(options.outHeight, options.outWidth) / maxSize;
			// Picks the largest power of two not above the ratio, so the decoded image keeps at
			// least maxSize on its longer edge before exact scaling. For example, 3000 over 500
			// gives ratio 6; the loop reaches 8 and halving gives 4, so the image decodes at 750.
			// A ratio of 0 ends at 0, which BitmapFactory treats like 1.
			int powerOfTwo = 1;
			while (powerOfTwo < ratio) {
				powerOfTwo *= 2;
			}
			if (powerOfTwo > ratio) {
				powerOfTwo /= 2;
			}
			// Fresh options drop inJustDecodeBounds, so this decode allocates pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = powerOfTwo;
			Bitmap bitmap;
			try (InputStream in = openStream(uri, context)) {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			}

			return scaleImage(bitmap, maxSize);
		} catch (Exception e) {
			App.error("failed to shrink image", e);
			return null;
		}
	}

	/**
	 * Fits the longer edge to exactly maxSize and keeps the aspect ratio, truncating the other
	 * edge; for example, 800 by 600 with maxSize 400 becomes 400 by 300. Smaller images are
	 * enlarged the same way, and a square takes the else branch.
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int maxSize) {
		try {
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();

			if (height > width) {
				width = (int) (width * ((float) maxSize / height));
				height = maxSize;
			} else {
				height = (int) (height * ((float) maxSize / width));
				width = maxSize;
			}

			Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height, true);
			if (!resized.equals(bitmap)) {
				bitmap.recycle();
			}
			return resized;
		} catch (Exception e) {
			App.error("failed to scale image", e);
			return null;
		}
	}

	/**
	 * Rotates clockwise by the given degrees with filtering; a rotation of 0 returns the same
	 * bitmap untouched.
	 */
	public static Bitmap rotateImage(Bitmap bitmap, int rotation) {
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);

			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (!rotated.equals(bitmap)) {
				bitmap.recycle();
			}
			return rotated;
		}
		return bitmap;
	}

	/**
	 * For file URIs this reads EXIF data directly. For content URIs it asks the provider for the
	 * file path and stored orientation, tries narrower projections when the provider rejects a
	 * column, and falls back to EXIF on the path when the stored value is 0. Other schemes give 0.
	 */
	public static int getImageOrientation(Context context, Uri uri) {
		if (uri.getScheme().equals("file")) {
			return getImageOrientation(uri.getPath());
		} else if (uri.getScheme().equals("content")) {
			Cursor cursor = null;
			String columns[] = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
			try {
				cursor = context.getContentResolver().query(uri, columns, null, null, null);
			} catch (SQLiteException e) {
				columns = new String[] { MediaStore.Images.Media.DATA };
				cursor = context.getContentResolver().query(uri, columns, null, null, null);
			} catch (IllegalArgumentException e) {
				String[] orientationColumns = new String[] { MediaStore.Images.Media.ORIENTATION };
				try {
					cursor = context.getContentResolver().query(uri, orientationColumns, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						return cursor.getInt(cursor.getColumnIndexOrThrow(orientationColumns[0]));
					}
				} catch (IllegalArgumentException f) {
					Log.i(App.getLogTag(), "unable to get image orientation (no data column) for uri: " + uri.toString());
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} catch (SecurityException e) {
				Log.i(App.getLogTag(), "unable to get image orientation (security exception) for uri: " + uri.toString());
				return 0;
			}

			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(columns[0]));
				int orientation = 0;
				if (columns.length > 1) {
					try {
						orientation = cursor.getInt(cursor.getColumnIndexOrThrow(columns[1]));
					} catch (SQLiteException e) {
					}
				}
				cursor.close();

				// Only absolute paths are passed to ExifInterface, so a nonzero stored value
				// always wins.
				if (orientation == 0 && path != null && path.startsWith("/")) {
					orientation = getImageOrientation(path);
				}

				return orientation;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Maps the EXIF orientation tag to degrees. Only the three pure rotations are recognized, so a
	 * missing tag, a normal or mirrored orientation, or a read error gives 0.
	 */
	public static int getImageOrientation(String imageFile) {
		try {
			ExifInterface exif = new ExifInterface(imageFile);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
		}
		return 0;
	}

	/**
	 * http and https URIs are opened as URL streams. Everything else goes through the content
	 * resolver; if that finds no file, the media store path column is looked up and opened as a
	 * file URI. Returns null when that lookup finds no row.
	 */
	private static InputStream openStream(Uri uri, Context context) throws MalformedURLException, IOException, FileNotFoundException {
		InputStream inputStream = null;
		if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
			// try content uri
			try {
				inputStream = context.getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e) {
				// content uri failed: might be a file system path
				String[] columns = { MediaStore.Images.Media.DATA };
				Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					String path = cursor.getString(cursor.getColumnIndexOrThrow(columns[0]));
					inputStream = context.getContentResolver().openInputStream(Uri.parse("file://" + path));
				}
				if (cursor != null) {
					cursor.close();
				}
			}

		} else {
			// try http stream
			URL url = new URL(uri.toString());
			inputStream = url.openStream();
		}
		return inputStream;
	}
}
