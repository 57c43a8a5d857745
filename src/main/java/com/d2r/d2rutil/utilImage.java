/*
 * Image helpers: asynchronous download of an image from a URL into an ImageView or to a Handler,
 * header-only size checks, EXIF-aware decoding with downsampling and rotation, and conversion
 * between bitmaps and PNG bytes. The downloads run as AsyncTasks: doInBackground fetches and
 * decodes off the UI thread, and onPostExecute delivers the result on the UI thread.
 * SafeDecodeBitmapFile, GetRotatedBitmap and GetExifOrientation all lock on the utilImage class,
 * so decodes run one at a time, and the nested calls re-enter the same lock.
 */
package com.d2r.d2rutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class utilImage {

	/**
	 * Downloads one image into an ImageView held only weakly, so a view that has been discarded
	 * can be collected before the download ends.
	 */
	public static class GetImageFromURL extends AsyncTask<String, Void, Bitmap> {
		private int data = 0;
		private final WeakReference<ImageView> imageViewRef;

		public GetImageFromURL(ImageView imageView) {
			imageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected void onPostExecute(Bitmap img) {
			// A failed download or a collected view leaves the view as it was.
			if (imageViewRef != null && img != null) {
				final ImageView imageView = imageViewRef.get();
				if (imageView != null) {
					imageView.setImageBitmap(img);
				}
			}

		}

		@Override
		protected Bitmap doInBackground(String... src) {
			Bitmap bm = null;
			try {
				URL aURL = new URL(src[0]);
				URLConnection conn = aURL.openConnection();
				conn.setConnectTimeout(60000);
				conn.setReadTimeout(60000);
				conn.connect();

				// Connect and each read may each take up to 60 seconds. A reported length of -1 or
				// 0 makes the BufferedInputStream constructor throw IllegalArgumentException,
				// which the catch turns into a null result.
				int nSize = conn.getContentLength();
				BufferedInputStream biStream = new BufferedInputStream(
						conn.getInputStream(), nSize);
				bm = BitmapFactory.decodeStream(biStream);
				biStream.close();
				biStream = null;

			} catch (Exception e) {
				bm = null;
				e.printStackTrace();
			}
			return bm;
		}
	}

	/**
	 * Works like the nested class, but when the view is gone the bitmap is posted to handler as
	 * obj of a Message with what 0, so the caller still receives it. If the view is still there, a
	 * null result is set on it as is.
	 */
	public static void GetImageFromURL(final Handler handler, String imageUrl,
			ImageView imageView) {
		final WeakReference<ImageView> imageViewRef = new WeakReference<ImageView>(
				imageView);

		class imageViewDownload extends AsyncTask<String, Void, Bitmap> {
			@Override
			protected void onPostExecute(Bitmap img) {

				if (imageViewRef != null) {
					final ImageView imageView = imageViewRef.get();
					if (imageView != null) {
						imageView.setImageBitmap(img);
					} else {
						Message msg;
						msg = new Message();
						msg.obj = img;
						handler.sendMessage(msg);
					}
				} else {
					Message msg;
					msg = new Message();
					msg.obj = img;
					handler.sendMessage(msg);
				}

			}

			@Override
			protected Bitmap doInBackground(String... src) {
				Bitmap bm = null;
				try {
					URL aURL = new URL(src[0]);
					URLConnection conn = aURL.openConnection();
					conn.setConnectTimeout(60000);
					conn.setReadTimeout(60000);
					conn.connect();

					int nSize = conn.getContentLength();
					BufferedInputStream biStream = new BufferedInputStream(
							conn.getInputStream(), nSize);
					bm = BitmapFactory.decodeStream(biStream);
					biStream.close();
					biStream = null;

				} catch (Exception e) {
					bm = null;
					e.printStackTrace();
				}
				return bm;
			}
		}

		new imageViewDownload().execute(imageUrl);
	}

	/**
	 * Starts the nested weak-reference task, which has no handler fallback.
	 */
	public static void GetImageFromURL2(String imageUrl, ImageView imageView) {
		utilImage.GetImageFromURL http = new utilImage.GetImageFromURL(
				imageView);
		http.execute(imageUrl);
	}

	/**
	 * Fetches through URL.openStream with the connection's default timeouts. It always posts a
	 * Message whose obj is the bitmap, or null when the download or decode failed.
	 */
	public static void GetImageFromURL(final Handler handler, String imageUrl) {
		class httpDownload extends AsyncTask<String, Void, Bitmap> {
			@Override
			protected void onPostExecute(Bitmap img) {
				Message msg = new Message();
				msg.obj = img;
				handler.sendMessage(msg);
			}

			@Override
			protected Bitmap doInBackground(String... imgUrl) {
				final String imageUrl = imgUrl[0];
				Bitmap bitmap = null;
				try {
					URL url = new URL(imageUrl);
					InputStream in = url.openStream();
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return bitmap;
			}
		}

		new httpDownload().execute(imageUrl);
	}

	/**
	 * Returns the pixel size in the first slot of width and height without decoding any pixels.
	 * true only means no exception was thrown; for a file that cannot be decoded, the outputs
	 * carry whatever BitmapFactory left in outWidth and outHeight.
	 */
	public static boolean getBitmapSize(String fileName, int[] width,
			int[] height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			width[0] = options.outWidth;
			height[0] = options.outHeight;
			return true;
		} catch (Exception ee) {
			return false;
		}

	}

	/**
	 * Drops the alpha byte and prints RGB as six uppercase hex digits: 0xFF336699 gives "#336699".
	 */
	public static String colorToHexColor(int nColor) {
		return String.format("#%06X", 0xFFFFFF & nColor);
	}

	/**
	 * Rotates about the centre with filtering. The input is recycled only when a new bitmap was
	 * actually created. For degree 0, a null bitmap, or an OutOfMemoryError, the input is returned
	 * unchanged.
	 */
	public static synchronized Bitmap GetRotatedBitmap(Bitmap bitmap,
			int degrees) {
		if ((degrees != 0) && (bitmap != null)) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) bitmap.getWidth() / 2,
					(float) bitmap.getHeight() / 2);
			try {

				Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), m, true);
				if (bitmap != b2) {
					bitmap.recycle();
					bitmap = b2;
				}
			} catch (OutOfMemoryError ex) {

			}
		}
		return bitmap;
	}

	/**
	 * Decodes a file at reduced size and turns it upright by its EXIF orientation; returns null
	 * for a missing file or on OutOfMemoryError.
	 */
	public static Bitmap SafeDecodeBitmapFile(String filePath) {
		synchronized (utilImage.class) {
			try {
				BitmapFactory.Options options = null;
				if (new File(filePath).exists() == false) {
					return null;
				}
				int maxImagePixelSize = d2rDeclaredValue.getMaxImagePixelSize();
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				// Downsampling starts once the pixel count reaches the square of the limit.
				if (options.outHeight * options.outWidth >= maxImagePixelSize
						* maxImagePixelSize) {
					int scale = Math.max(options.outHeight, options.outWidth);

					double sc = maxImagePixelSize / (double) scale;
					// Rounds to the nearest power of two. Example with a limit of 1000 and a
					// 4000x3000 image: scale is 4000 and sc is 0.25, log(0.25)/log(0.5) = 2, so
					// inSampleSize is 4 and the decode is 1000x750. For 1500x1000, sc is about
					// 0.667 and the log ratio of about 0.58 rounds to 1, giving 2.
					options.inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(sc) / Math.log(0.5d)));

				}
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				options.inDither = true;
				Bitmap bits = BitmapFactory.decodeFile(filePath, options);
				// A failed decode leaves bits null, and GetRotatedBitmap passes null straight
				// through.
				int degree = (int) GetExifOrientation(filePath);
				Bitmap rotatedbit = GetRotatedBitmap(bits, degree);
				return rotatedbit;
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Same mapping as d2r_util.getPhotoOrientationDegree, except that only an IOException while
	 * opening the file is caught. In that case, or when the tag is missing or holds another value,
	 * 0 is returned.
	 */
	public synchronized static int GetExifOrientation(String filepath)
	{	
		int degree = 0;
		ExifInterface exif = null;
		
		try 
		{
			exif = new ExifInterface(filepath);
		} 
		catch (IOException e) 
		{	
			d2r_util.writeLogFile("GetExifOrientation error:" + e.getMessage());
			e.printStackTrace();
		}
		
		if (exif != null)
		{
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			int nUnitLength = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
			int nUnitWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
			if (orientation != -1) 
			{
				
				switch(orientation) 
				{	
				
				    case ExifInterface.ORIENTATION_ROTATE_90:
				        degree = 90;
				        break;
				    case ExifInterface.ORIENTATION_ROTATE_180:
				        degree = 180;
				        break;
				    case ExifInterface.ORIENTATION_ROTATE_270:
				        degree = 270;
				        break;
				}
			}
	
		}
		d2r_util.writeLogFile("GetExifOrientation:" + filepath + " =>degree:" + degree);
		return degree;
	}
	/**
	 * Same pair as in d2r_util: lossless PNG encoding, and decoding that yields null for bytes
	 * that are not an image.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

		byte[] byteArray = stream.toByteArray();

		return byteArray;

	}
	
	public static Bitmap byteArrayToBitmap(byte[] byteArray) {

		Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
				byteArray.length);

		return bitmap;

	}
}
