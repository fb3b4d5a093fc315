/*
 * Turns a picture file into a smaller, upright JPEG in the app's picture temp folder.
 * compressAndStoreTmpBitmap calls rotate, which calls decodeFile to load a copy downsampled
 * against the screen width, then applies the EXIF orientation; the result is written at quality
 * 70. decodeFile reads Common.context for the display, so that field must be set first. Failures
 * are printed and come back as a null path or bitmap, not as exceptions.
 */
package com.bralerex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * If rotate yields null, the compress call throws, the catch runs, and null is returned.
	 */
	public static String compressAndStoreTmpBitmap(Context context, String path) {
		Bitmap bitmap = null;
		String url = null;
		FileOutputStream fos = null;

		try {
			bitmap = rotate(path);
			File file = new File(Utils.getAppSubDirectory(context, Constant.folder_picture_tmp), System.currentTimeMillis() + ".jpg");

			url = file.getPath();

			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			fos.flush();
			fos.close();
		} catch (Exception error) {
			error.printStackTrace();
			// url was assigned before writing began, so it is cleared here to report the failure.
			url = null;
			try {
				if (fos != null) fos.close();
			} catch (IOException ignored) {
			}
		}

		return url;
	}

	public static Bitmap decodeFile(String pathName) {
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			File f = new File(pathName);
			FileInputStream fileInputStream = new FileInputStream(f);
			BitmapFactory.decodeStream(fileInputStream, null, o);
			fileInputStream.close();

			// The target is half the screen width, with the width raised to 240 first: a
			// 1080-pixel-wide screen gives 540, a 200-pixel one gives 120.
			Display dm = ((WindowManager) Common.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int REQUIRED_SIZE = dm.getWidth();

			if (REQUIRED_SIZE < 240) {
				REQUIRED_SIZE = 240;
			}

			REQUIRED_SIZE = REQUIRED_SIZE / 2;

			// Double the sample size while both halved sides still exceed the target size
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				// Example with target 540: a 4000x3000 image halves to 2000x1500 (scale 2), then
				// to 1000x750 (scale 4); 500 is not above 540, so decoding uses scale 4.
				if (width_tmp / 2 > REQUIRED_SIZE && height_tmp / 2 > REQUIRED_SIZE) {
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				} else {
					break;
				}
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;

			// The bounds pass already read the first stream, so a fresh one is opened for the
			// pixel decode.
			fileInputStream = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, o2);
			fileInputStream.close();

			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Normal, undefined or unrecognized orientations return the decoded bitmap untouched. If the
	 * EXIF read fails, the unrotated bitmap is returned; if decoding gave null and a transform is
	 * needed, the exception is caught and null is returned.
	 */
	public static Bitmap rotate(String path) {
		Bitmap bitmap = decodeFile(path);

		try {
			ExifInterface exif = new ExifInterface(path);
			Matrix matrix;
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			switch (exifOrientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					return bitmap;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix = new Matrix();
					matrix.setScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix = new Matrix();
					matrix.setRotate(180);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix = new Matrix();
					matrix.setRotate(180);
					// Rotating 180 degrees and then mirroring horizontally leaves a vertical flip.
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					matrix = new Matrix();
					matrix.setRotate(90);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix = new Matrix();
					matrix.setRotate(90);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix = new Matrix();
					matrix.setRotate(-90);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix = new Matrix();
					matrix.setRotate(-90);
					break;
				default:
					return bitmap;
			}

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			Bitmap bitmapRotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

			// The source is released once copied, so only the returned bitmap stays usable.
			bitmap.recycle();

			return bitmapRotated;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}
}
