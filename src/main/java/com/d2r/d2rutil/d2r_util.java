/*
 * Static helpers used across the package: debug logging under the "MP3i" tag, size scaling and dp
 * conversion, string padding, point geometry, stream and file copying, EXIF rotation lookup,
 * bitmap encoding and decoding, and external-storage checks. The methods keep no state and mostly
 * stand alone. A few build on each other: uriCopy and fileCopy both delegate to CopyStream, and
 * clearWorkFile forwards to clearWorkFileNew. Several bitmap helpers recycle the bitmap they are
 * given, so callers must treat that bitmap as consumed.
 */
package com.d2r.d2rutil;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class d2r_util {

	public static void log(String msg) {
		Log.d("MP3i", msg);
	}

	/**
	 * Logs the VM heap ceiling and the bytes now allocated on the native heap, each divided by
	 * 1024 to give kilobytes.
	 */
	public static void logWriteMemory() {
		long maxMemory = (Runtime.getRuntime().maxMemory()) / 1024;
		log("최대메모리:"
				+ Long.toString(maxMemory));
		maxMemory = (Debug.getNativeHeapAllocatedSize()) / 1024;
		log("사용메모리:"
				+ Long.toString(maxMemory));
	}

	public static void writeLogFile(String s) { }

	/**
	 * Scales value by cell/800 in float and truncates the result, so w(400, 720) is 400*720/800 =
	 * 360.
	 */
	public static int w(int value, int cell) {
		return (int) ((float) value * cell / (float) 800);
	}

	/**
	 * Same scaling with 1280 as the divisor, so h(640, 1920) is 960.
	 */
	public static int h(int value, int cell) {
		return (int) ((float) value * cell / (float) 1280);
	}

	/**
	 * Converts dp to pixels using the display metrics of ctx and truncates the result; at a
	 * density of 2.0, 10 dp gives 20.
	 */
	public static int dp2px(Context ctx, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics());
	}

	/**
	 * Appends copies of c until the string reaches size. A null str gives "", and a size below 1
	 * or a string already that long is returned unchanged. pad("7", "0", 3, -1) gives "007", and
	 * any other direction gives "700". If c has more than one character, the result is longer than
	 * size.
	 */
	public static String pad(String str, String c, int size, int direction) {
		if (str == null) {
			return "";
		}
		String paddingstr = "";
		int strlen = str.length();

		if (size >= 1 && strlen < size) {
			for (int i = 0; i < size - strlen; i++) {
				paddingstr += c;
			}
			// direction -1 pads on the left, anything else on the right
			if (direction == -1) {
				str = paddingstr + str;
			} else {
				str = str + paddingstr;
			}
		}

		return str;
	}

	/**
	 * Copies an asset to targetPath in 2048-byte chunks. It returns true once the copy finishes,
	 * and false for any exception while opening, reading or writing.
	 */
	public static boolean assetFileCopy(Context contect, String assetsName,
			String targetPath) {
		try {
			InputStream is = contect.getResources().getAssets()
					.open(assetsName);
			OutputStream out = new FileOutputStream(targetPath);

			if (is != null) {
				int i;
				byte[] b = new byte[2048];

				while ((i = is.read(b)) != -1) {
					out.write(b, 0, i);
				}
			}
			is.close();
			out.close();

			return true;
		} catch (Exception ie) {
			return false;
		}

	}

	/**
	 * Stores isStart = false in the app's default shared preferences; commit writes synchronously
	 * before returning.
	 */
	public static void setStart(Context ma) {
		SharedPreferences perf = PreferenceManager
				.getDefaultSharedPreferences(ma);
		SharedPreferences.Editor ed = perf.edit();
		ed.putBoolean("isStart", false);
		ed.commit();

	}

	/**
	 * Euclidean distance; the coordinate differences are squared in int arithmetic before the
	 * square root is taken.
	 */
	public static double distance(Point a, Point b) {
		return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
	}

	/**
	 * Returns the angle in degrees, from 0 to 360, from ps to pe around the centre p. Example with
	 * p (0,0), ps (1,0) and pe (0,1): q1 = q2 = 1 and the dot product is 0, so acos gives 90
	 * degrees. The cross product 1*1 - 0*0 = 1 is positive, so the result is 360 - 90 = 270. If ps
	 * or pe equals p, a length is zero and the result is NaN.
	 */
	public static double angle(Point p, Point ps, Point pe) {
		int cx = p.x;
		int cy = p.y;
		int bx = ps.x;
		int by = ps.y;
		int ax = pe.x;
		int ay = pe.y;
		double q1, q2, v1, v2;

		// distances from the center point to the start and end points
		q1 = Math.sqrt((double) (bx - cx) * (bx - cx) + (double) (by - cy) * (by - cy));
		q2 = Math.sqrt((double) (ax - cx) * (ax - cx) + (double) (ay - cy) * (ay - cy));
		// dot product of both vectors
		v1 = (double) (ax - cx) * (bx - cx) + (double) (ay - cy) * (by - cy);
		v2 = v1 / (q1 * q2);
		double a = Math.acos(v2);
		double k = 3.141592654;
		// radians to degrees; the cross product sign picks the side
		if ((double) (bx - cx) * (ay - cy) - (double) (by - cy) * (ax - cx) <= 0) {
			return (a / k) * 180;
		} else {
			return 360 - ((a / k) * 180);
		}

	}

	/**
	 * src must hold at least width*height ARGB pixels, row by row with a stride of width; the
	 * bitmap built from them is recycled after encoding.
	 */
	public static void saveBitmap(String filePath, int[] src, int width,
			int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(src, 0, width, 0, 0, width, height);

		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bout);
			bitmap.recycle();
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes each plain file directly inside the directory named by d2rDeclaredValue.getIcrDir
	 * and leaves subdirectories and their contents in place. A missing directory is a no-op, and
	 * the null check covers listFiles failing on a path it cannot list.
	 */
	public static void clearWorkFileNew(Context ctx) {
		File path = new File(d2rDeclaredValue.getIcrDir(ctx));
		if (path.exists() == false) {
			return;
		}

		File[] fs = path.listFiles();
		if (fs != null && fs.length >= 0) {
			for (File f : fs) {
				if (f.isDirectory() == false) {
					f.delete();
				}

			}

		}
	}

	public static void clearWorkFile(Context ctx) {
		clearWorkFileNew(ctx);

	}

	/**
	 * Copies is to os in 1024-byte chunks until read returns -1. Exceptions are swallowed, so a
	 * partial copy returns just like a full one. Neither stream is closed here; that is left to
	 * the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * BitmapFactory returns null when the bytes are not a decodable image.
	 */
	public static Bitmap byteArrayToBitmap(byte[] byteArray) {

		Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
				byteArray.length);

		return bitmap;

	}

	/**
	 * Encodes as PNG, which is lossless, so the quality 100 has no effect; byteArrayToBitmap
	 * reverses it.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

		byte[] byteArray = stream.toByteArray();

		return byteArray;

	}

	public static boolean IsExternalMemoryAvailable() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Free bytes on primary external storage, computed in long as block size times available
	 * blocks; -1 means the storage is not mounted.
	 */
	public static long GetAvailableExternalMemorySize() {
		if (IsExternalMemoryAvailable()) {
			File root = Environment.getExternalStorageDirectory();
			StatFs sfs = new StatFs(root.getPath());
			long blockSize = sfs.getBlockSize();
			long size = blockSize * sfs.getAvailableBlocks();
			return size;
		} else {
			return -1L;
		}
	}

	/**
	 * Maps the EXIF orientation tag to a clockwise rotation of 90, 180 or 270 degrees. A missing
	 * tag, any other orientation value, or any error while reading gives 0.
	 */
	public static int getPhotoOrientationDegree(String path) {
		int result = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					result = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					result = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					result = 270;
					break;
				}
			}
		} catch (Throwable e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Returns a copy rotated by degree and recycles src, so the caller must stop using src. On
	 * OutOfMemoryError it returns null and src is left intact.
	 */
	public static Bitmap rotateBitmap(Bitmap src, int degree) {
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap reSizeMat = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), matrix, false);
			src.recycle();
			return reSizeMat;
		} catch (OutOfMemoryError ex) {
			return null;
		}
	}

/**
 * Copies the content URI into outFileName through CopyStream. Only IOExceptions from opening the
 * two streams reach this catch, because CopyStream swallows its own.
 */
public static void uriCopy(Context ctx,Uri sourceUri, String outFileName) {

		try {
			ContentResolver resolver = ctx.getContentResolver();
			CopyStream(resolver.openInputStream(sourceUri),
					new FileOutputStream(outFileName));
		} catch (IOException ee) {
			ee.printStackTrace();
		}

	}

	/**
	 * Same as uriCopy, but the source is a file path.
	 */
	public static void fileCopy(String inFileName, String outFileName) {
		try {
			CopyStream(new FileInputStream(inFileName),
					new FileOutputStream(outFileName));
		} catch (IOException ee) {
			ee.printStackTrace();
		}

	}

	/**
	 * With inJustDecodeBounds set, decodeFile reads only the image header and builds no bitmap;
	 * the caller reads outWidth, outHeight and outMimeType from the returned options.
	 */
	public static BitmapFactory.Options getBitmapSize(File imageFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decode image size only
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		
		return options;

	}

	/**
	 * Returns the text from the last dot onward, dot included: "photo.v2.jpg" gives ".jpg". A name
	 * with no dot, or a null name, gives "".
	 */
	public static String getFileNameExt(String fileName) {
		if (fileName == null) {
			return "";
		}
		if ((fileName.lastIndexOf(".") < 0)) {
			return "";
		}
		return fileName.substring(fileName.lastIndexOf("."), fileName.length());
	}

	/**
	 * Writes the bitmap as JPEG at quality 100, creating the file if needed, and returns false on
	 * any error. The bitmap is recycled on every path, success or failure, so the caller hands it
	 * over.
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap, String fileName) {
		try {

			File saveFile = new File(fileName);
			saveFile.createNewFile();
			OutputStream os = new FileOutputStream(saveFile);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.close();
		} catch (OutOfMemoryError e) {
			bitmap.recycle();
			return false;
		} catch (Exception e) {
			bitmap.recycle();
			return false;
		} catch (Throwable e) {
			bitmap.recycle();
			return false;
		}
		bitmap.recycle();
		return true;
	}

}
