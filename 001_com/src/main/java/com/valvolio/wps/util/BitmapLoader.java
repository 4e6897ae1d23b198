/*
 * Builds small preview bitmaps for files. It tries the media store's micro thumbnail first and
 * otherwise decodes the file itself with a sample size rounded to a power of two or a multiple of
 * eight. loadBitmap measures the image with a bounds-only decode, gets the sample size from
 * computeInSampleSize and computeInitialSampleSize, then decodes the stream; for filetype 3 it
 * crops the result to 60 by 60 through scaleBitmap and cropBitmap. When decoding runs out of
 * memory it requests a garbage collection and repeats the work once through
 * loadBitmapWithoutThumbnail. No state is kept between calls.
 */
package com.valvolio.wps.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.provider.MediaStore;

import com.valvolio.GFile.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class BitmapLoader {
	/**
	 * Filetype 1 asks for about 320 pixels across and at most 384*512 = 196,608 pixels after
	 * sampling; any other type asks for 60 across and at most 3,600 pixels. Any Exception, a
	 * missing file included, yields null, while an OutOfMemoryError gets one retry whose own
	 * failures also yield null.
	 */
	public static Bitmap loadBitmap(Context context, String filename, int filetype) {
		boolean isImage = (filetype == 1);
		int maxWidth = isImage ? 320 : 60;
		// maxHeight is a total pixel count, not a height: it becomes the maxSize argument of the
		// sample-size calculation.
		int maxHeight = isImage ? 384 * 512 : 60 * 60;
		Bitmap bitmap = getMediaThumbnail(context, filename);
		if(bitmap == null) {
			try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// With inJustDecodeBounds set, the decode only fills outWidth and outHeight, which the
			// sample-size calculation reads, and returns no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);
				options.inSampleSize = computeInSampleSize(options, maxWidth, maxHeight);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			File file = FileUtils.getFile(filename);
			bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, options);
			// Flag 2 lets cropBitmap recycle the full decoded bitmap once a cropped copy exists,
			// so only the 60 by 60 result stays in memory.
			if (filetype == 3) {
					bitmap = scaleBitmap(bitmap, 60, 60, 2);
				}
			}
			catch(Exception e) {
				bitmap = null;
			}
			catch(OutOfMemoryError e) {
				System.gc();
				bitmap = null;
				try {
				// The retry repeats the thumbnail lookup and the decode with the same limits,
				// after the collection above has freed what it could.
				bitmap = loadBitmapWithoutThumbnail(context, filename, filetype);
				}catch(Throwable t) {
					
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * The scale is taken from the shorter side, so a 100 by 200 portrait with w 60 gets 0.6. Flag
	 * 1 is always added, so cropBitmap takes its scale-and-crop branch and sets the matrix scale
	 * itself. A null bitmap gives null.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h, int flags) {

		if (bitmap == null) {
			return null;
		}

		float scale;
		if (bitmap.getWidth() < bitmap.getHeight()) {
			scale = (float)w / bitmap.getWidth();
		} else {
			scale = (float)h / bitmap.getHeight();
		}

		Matrix m = new Matrix();
		m.setScale(scale, scale);

		return cropBitmap(m, bitmap, w, h, flags | 1);
	}
	
	/**
	 * Bit 1 of cropPolicy allows enlarging and bit 2 recycles bitmaps that are not returned.
	 * Without bit 1, a source smaller than w by h in either direction is centred on a new blank w
	 * by h bitmap. Otherwise the source is scaled to cover the target and its middle is cut out: a
	 * 200 by 100 source into 60 by 60 has ratio 2 against 1, scale 60/100 = 0.6, becomes 120 by 60
	 * and is cropped from x 30.
	 */
	private static Bitmap cropBitmap(Matrix m, Bitmap bmIn, int w, int h, int cropPolicy) {
		final boolean scaleUp = ((cropPolicy & 0x01) != 0) ? true : false;
		final boolean recycle = ((cropPolicy & 0x02) != 0) ? true : false;
		final int dx = bmIn.getWidth() - w;
		final int dy = bmIn.getHeight() - h;

		Bitmap result;

		if (!scaleUp && (dx < 0 || dy < 0)) {
			result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(result);

			final int left;
			final int top;
			left = Math.max(0, dx / 2);
			top = Math.max(0, dy / 2);

			final Rect r1 = new Rect(left, top,
					Math.min(w, bmIn.getWidth()) + left, Math.min(h, bmIn.getHeight()) + top);
			final int ddx = (w - r1.width()) / 2;
			final int ddy = (h - r1.height()) / 2;
			final Rect r2 = new Rect(ddx, ddy, w - ddx, h - ddy);

			cv.drawBitmap(bmIn, r1, r2, null);

			if (recycle)
				bmIn.recycle();
		} else {
			final float inRatio;
			final float outRatio;

			inRatio = (float) bmIn.getWidth() / bmIn.getHeight();
			outRatio = (float) w / h;

			if (inRatio > outRatio) {
				final float scale = (float) h / bmIn.getHeight();

				// A scale from 0.9 to 1.0 means the source is at most about a tenth too large, so
				// resampling is skipped and the crop alone trims it.
				if (scale < 0.9f || scale > 1.0f)
					m.setScale(scale, scale);
				else
					m = null;
			} else {
				final float scale = (float) w / bmIn.getWidth();

				if (scale < 0.90f || scale > 1.0f)
					m.setScale(scale, scale);
				else
					m = null;
			}

			Bitmap b2;

			if (m != null) {
				b2 = Bitmap.createBitmap(bmIn, 0, 0, bmIn.getWidth(), bmIn.getHeight(), m,
						true);
			} else {
				b2 = bmIn;
			}
			// bmIn is recycled only when a scaled copy replaced it, so b2 stays usable for the
			// crop below.
			if (recycle) {
				if (b2 != bmIn)
					bmIn.recycle();
			}

			final int left = Math.max(0, b2.getWidth() - w);
			final int top = Math.max(0, b2.getHeight() - h);

			result = Bitmap.createBitmap(b2, left / 2, top / 2, w, h);

			// createBitmap can hand back b2 itself when the crop covers all of it, so b2 is
			// recycled only when it differs; a scaled copy made here is then always freed, and the
			// caller's bitmap only under bit 2.
			if (result != b2) {
				if (recycle || (b2 != bmIn)) {
					b2.recycle();
				}
			}
		}
		return result;
	}
	
	/**
	 * Rounds the raw factor up to a power of two when it is 8 or less, and up to a multiple of 8
	 * above that: 5 becomes 8 and 9 becomes 16.
	 */
	private static int computeInSampleSize(BitmapFactory.Options options,
			int desiredSize, int maxSize) {
		int initialSize = computeInitialSampleSize(options, desiredSize, maxSize);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}
	
	/**
	 * The lower bound is the smallest factor that keeps width*height/factor² within maxSize. The
	 * candidate is the largest factor that keeps the shorter side at least desiredSize. The larger
	 * of the two wins, and -1 turns either limit off. For a 4000 by 3000 image with filetype 1,
	 * ceil(sqrt(12,000,000/196,608)) = 8 and min(12, 9) = 9, so the result is 9, which rounds to
	 * 16.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,
		int desiredSize, int maxSize) {

		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxSize == -1) ? 1 :
			(int) Math.ceil(Math.sqrt(w * h / maxSize));

		int initialSize;

		if (desiredSize == -1) {
			initialSize = 128;
		} else {
			int minSize = (int) Math.min(Math.floor(w / desiredSize),
				Math.floor(h / desiredSize));
			initialSize = (minSize >= lowerBound) ? minSize : lowerBound;
		}

		if (maxSize == -1 && desiredSize == -1) {
			return 1;
		} else if (desiredSize == -1) {
			return lowerBound;
		} else {
			return initialSize;
		}
	}

	public static Bitmap loadBitmapWithoutThumbnail(Context context, String filename, int filetype) {
		boolean isImage = (filetype == 1);
		int maxWidth = isImage ? 320 : 60;
		int maxHeight = isImage ? 384 * 512 : 60 * 60;
		Bitmap bitmap = getMediaThumbnail(context, filename);
		if (bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);
			options.inSampleSize = computeInSampleSize(options, maxWidth, maxHeight);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			File file = FileUtils.getFile(filename);
			try {
				bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, options);
				if(filetype == 3) {
					bitmap = scaleBitmap(bitmap, 60, 60, 2);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Looks up the media store row whose DATA column equals the path exactly and returns its micro
	 * thumbnail. It returns null when no row matches or the query throws IllegalStateException or
	 * NullPointerException.
	 */
	public static Bitmap getMediaThumbnail(Context context, String path) {

		Cursor cursor = null;
		try {
			String[] projection = new String[] {
					MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA };

			cursor = MediaStore.Images.Media
					.query(context.getContentResolver(),
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection, MediaStore.Images.ImageColumns.DATA
									+ "=?", new String[] { path }, "_id");

			if (cursor != null && cursor.getCount() > 0) {
				// When several rows share the path, sorting by _id makes the lowest id win.
				cursor.moveToFirst();

				int imageId = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				cursor.close();
				// Nulling the cursor after closing it keeps the finally block from closing it a
				// second time.
				cursor = null;
				return MediaStore.Images.Thumbnails.getThumbnail(
						context.getContentResolver(), imageId,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
		} catch (IllegalStateException e) {
		} catch (NullPointerException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}
}
