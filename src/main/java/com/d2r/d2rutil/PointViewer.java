/*
 * A full-screen view that shows a photo scaled to fit and lets the user drag the four corners of a
 * quadrilateral over it. loadImage decodes the file, computes the fit scale and the on-screen
 * image rectangle (imageMinX..imageMaxY), and places the corners from caller points, from
 * AppICR.loading, or from a default layout. It then clamps the corners and reports them to
 * pointChangedListener relative to the image's top-left corner. onTouchEvent grabs the nearest
 * corner on ACTION_DOWN, moves it under angle, distance and vertical limits, and reports again on
 * ACTION_UP. Drawing and touch do nothing until setAhchorEnable(true).
 */
package com.d2r.d2rutil;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PointViewer extends View {
	private static Context mContext;
	private Context CTX;
	/**
	 * Set only in the constructor, and only when the context implements pointChangedListener;
	 * loadImage, ACTION_UP and every decoder fallback call it without a check.
	 */
	private pointChangedListener mListener;
	/**
	 * Drawn by onDraw inside the bounds set by loadImage or loadImage2; freeImage clears it.
	 */
	private Drawable imageDrawable;
	/**
	 * Holds the rotated bitmap made by getDrawableFromPath(int, String) and
	 * getDrawableFromPathNew; the returned drawable wraps this same bitmap.
	 */
	private Bitmap viewBitmap;
	/**
	 * Screen rectangle covered by the scaled image. getPhotoOrientationDegree also writes
	 * imageMaxX/imageMaxY with the 1/64-sampled size, which the fit computation then overwrites.
	 */
	public int imageMinX;
	public int imageMaxX;
	public int imageMinY;
	public int imageMaxY;
	/**
	 * Source-image size in pixels, after swapping for orientation; the fit scale is computed from
	 * it.
	 */
	public int imageWidth;
	public int imageHeight;
	private Paint mPaint;
	private static int mStrokeWidth;
	private int mSignColor;
	/**
	 * Pointer position from the last accepted event; ACTION_MOVE takes its deltas from these.
	 */
	private float touchX, touchY;
	/**
	 * Pointer position at ACTION_DOWN, used on ACTION_UP to tell a tap from a drag.
	 */
	private float startX, startY;
	private double newAngle, currAngle;
	/**
	 * Values for DefaultAnchor; the switch in loadImage matches them through the literals 1 to 4.
	 */
	private final int TypeA = 1;
	private final int TypeB = 2;
	private final int TypeC = 3;
	private final int TypeD = 4;
	/**
	 * Corner positions in view pixels, image offset included.
	 */
	private Point pointLT = new Point();
	private Point pointRT = new Point();
	private Point pointLB = new Point();
	private Point pointRB = new Point();
	/**
	 * Drag selection flags; ACTION_DOWN clears all four and sets at most one.
	 */
	private boolean moveLT = false;
	private boolean moveRT = false;
	private boolean moveLB = false;
	private boolean moveRB = false;
	/**
	 * Screen pixels per source-image pixel, set by the fit computation.
	 */
	private float zoomRate;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Handle radius before scaling by d2r_util.w; layout C uses radius * 2 = 160 as its inset.
	 */
	private int radius = 80;
	private long startTouchTime;
	private long endTouchTime;
	/**
	 * A dragged corner is kept only while its y is strictly between these two bounds.
	 */
	private int topLimit;
	private int bottomLimit;
	/**
	 * MIN_DISTANCE is scaled by d2r_util.w before corners are compared against it. MAX_ANGLE is
	 * compared with maxAngle's result.
	 */
	private final int MIN_DISTANCE = 200;
	private final int MAX_ANGLE = 170;
	/**
	 * Chooses the layout loadImage uses when it has no point data.
	 */
	private int DefaultAnchor = TypeD;
	/**
	 * Set by the decoders, then replaced in loadImage by the file's bounds swapped for EXIF
	 * orientation.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	/**
	 * Gate for onDraw and onTouchEvent.
	 */
	private boolean isAnchor = false;

	public PointViewer(Context context) {
		this(context, null);
	}

	public PointViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		CTX = context;

		// mListener stays null when the context does not implement the interface.
		if (context instanceof pointChangedListener) {
			mListener = (pointChangedListener) context;
		}

		DisplayMetrics met = getContext().getResources().getDisplayMetrics();

		// The larger metric becomes the width in landscape and the height in portrait, so the
		// sizes match the orientation whichever way the metrics report. For example, 1080x2340
		// metrics give 2340x1080 in landscape and 1080x2340 in portrait.
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			displayWidth = Math.max(met.widthPixels, met.heightPixels);// 螢幕解析度
		} else {
			displayWidth = Math.min(met.widthPixels, met.heightPixels);// 螢幕解析度
		}

		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			displayHeight = Math.min(met.widthPixels, met.heightPixels);// 螢幕解析度
		} else {
			displayHeight = Math.max(met.widthPixels, met.heightPixels);// 螢幕解析度
		}

		// Black fills the bars left where the fitted image does not cover the view.
		setBackgroundColor(Color.BLACK);
		mPaint = new Paint(Paint.DITHER_FLAG);
		mPaint.setAntiAlias(true);
		// 防抖動
		mPaint.setDither(true);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(mSignColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// The same paint draws the edges and the handles; onDraw changes its style and color on
		// every pass.
		mPaint.setStrokeWidth(d2r_util.w(5, displayWidth));// 定義畫筆的寬度

		// Drag limits are derived once from the display height and are not recomputed on rotation.
		topLimit = d2r_util.h(100, displayHeight);
		bottomLimit = displayHeight - d2r_util.h(120, displayHeight);

	}

	/**
	 * Decodes the full-resolution file and rotates it by getPhotoOrientationDegree: 90 degrees for
	 * landscape-shaped or square images, 0 otherwise. loadImage2 uses this variant.
	 */
	private Drawable getDrawableFromPath(String path) {
		BitmapDrawable src = null;
		int orientation = getPhotoOrientationDegree(path);
		try {
			Bitmap bitmap = null;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// BitmapFactory.decodeFile returns null for an unreadable file; the null then fails on
			// getWidth, and the Exception handler below takes it.
			bitmap = BitmapFactory.decodeFile(path, options);

			Matrix matrix = new Matrix();
			matrix.setRotate(orientation, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// With rotation 0, createBitmap can return the source itself, so the source is
			// recycled only when a new bitmap was made.
			if (bitmap != rotated) {
				bitmap.recycle();
				bitmap = rotated;
			}
			src = new BitmapDrawable(bitmap);
			mImageWidth = rotated.getWidth();
			mImageHeight = rotated.getHeight();
		} catch (OutOfMemoryError erro) {
			d2r_util.writeLogFile("OutOfMemoryError:" + erro.getMessage());
		} catch (Exception e) {
			d2r_util.writeLogFile("Exception:" + e.getMessage());
		} finally {
			if (src == null) {
				try {
					Bitmap createBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(createBitmap);
					canvas.drawColor(Color.GRAY);
					src = new BitmapDrawable(CTX.getResources(), createBitmap);
				} catch (Exception e) {
					d2r_util.writeLogFile("BitmapDrawable Exception:" + e.getMessage());
				} finally {
					mListener.outOfMemory();
				}
			}
		}
		return src;
	}

	/**
	 * Used by loadImage: reads the bounds first, picks a sample size, decodes, then rotates by the
	 * EXIF angle the caller passes.
	 */
	private Drawable getDrawableFromPath(int orientation, String path) {
		BitmapDrawable src = null;
		try {
			Bitmap bitmap = null;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;
			int minLen = Math.min(imageWidth, imageHeight);
			int squareSide = 1750;
			// For 4000x3000, minLen is 3000 and multiple = 3000 / 1750 = 1, so inSampleSize is 1.
			// For 8000x6000, multiple is 3 and inSampleSize is 3 squared, 9.
			int multiple = minLen / squareSide;
			options.inJustDecodeBounds = false;
			options.inSampleSize = multiple > 1 ? (int) Math.pow(multiple, 2) : 1;
			bitmap = BitmapFactory.decodeFile(path, options);

			Matrix matrix = new Matrix();
			matrix.setRotate(orientation, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

			viewBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (bitmap != viewBitmap) {
				bitmap.recycle();
				bitmap = viewBitmap;
			}

			// The returned drawable wraps viewBitmap, so the view keeps this bitmap alive through
			// both fields.
			src = new BitmapDrawable(CTX.getResources(), bitmap);
			mImageWidth = viewBitmap.getWidth();
			mImageHeight = viewBitmap.getHeight();
		} catch (OutOfMemoryError erro) {
			d2r_util.writeLogFile("OutOfMemoryError:" + erro.getMessage());
		} catch (Exception e) {
			d2r_util.writeLogFile("Exception:" + e.getMessage());
		} finally {
			if (src == null) {
				try {
					Bitmap createBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(createBitmap);
					canvas.drawColor(Color.GRAY);
					src = new BitmapDrawable(CTX.getResources(), createBitmap);
				} catch (Exception e) {
					d2r_util.writeLogFile("BitmapDrawable Exception:" + e.getMessage());
				} finally {
					mListener.outOfMemory();
				}
			}
		}

		return src;
	}

	/**
	 * Samples at 1/4, scales to width dw while keeping the aspect ratio, then rotates like the
	 * path-only variant. The dh argument is replaced: a 1000x750 sample with dw 1080 gives ratio
	 * 1.08 and dh 810.
	 */
	private Drawable getDrawableFromPath(String path, int dw, int dh) {
		BitmapDrawable src = null;
		int orientation = getPhotoOrientationDegree(path);
		try {
			Bitmap bitmap = null;

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			bitmap = BitmapFactory.decodeFile(path, options);

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			float ratio = ((float) dw / (float) w);
			dh = (int) (h * ratio);

			bitmap = Bitmap.createScaledBitmap(bitmap, dw, dh, true);

			Matrix matrix = new Matrix();
			matrix.setRotate(orientation, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (bitmap != rotated) {
				bitmap.recycle();
				bitmap = rotated;
			}
			src = new BitmapDrawable(CTX.getResources(), bitmap);
			mImageWidth = rotated.getWidth();
			mImageHeight = rotated.getHeight();
		} catch (OutOfMemoryError erro) {
			d2r_util.writeLogFile("OutOfMemoryError:" + erro.getMessage());
		} catch (Exception e) {
			d2r_util.writeLogFile("Exception:" + e.getMessage());
		} finally {
			if (src == null) {
				try {
					Bitmap createBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(createBitmap);
					canvas.drawColor(Color.GRAY);
					src = new BitmapDrawable(CTX.getResources(), createBitmap);
				} catch (Exception e) {
					d2r_util.writeLogFile("BitmapDrawable Exception:" + e.getMessage());
				} finally {
					mListener.outOfMemory();
				}
			}
		}
		return src;
	}

	/**
	 * Decodes through utilImage.SafeDecodeBitmapFile, then copies the bitmap unrotated. Errors are
	 * not logged here, but the gray fallback and outOfMemory still follow.
	 */
	private Drawable getDrawableFromPathNew(int orientation, String path) {
		Bitmap bitmap = null;
		BitmapDrawable src = null;
		bitmap = utilImage.SafeDecodeBitmapFile(path);
		try {
			viewBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
			if (bitmap != viewBitmap) {
				bitmap.recycle();
				bitmap = viewBitmap;
			}
			src = new BitmapDrawable(CTX.getResources(), bitmap);
			mImageWidth = viewBitmap.getWidth();
			mImageHeight = viewBitmap.getHeight();

		} catch (OutOfMemoryError erro) {
		} catch (Exception e) {
		} finally {
			if (src == null) {
				try {
					Bitmap createBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(createBitmap);
					canvas.drawColor(Color.GRAY);
					src = new BitmapDrawable(CTX.getResources(), createBitmap);
				} catch (Exception e) {
					d2r_util.writeLogFile("BitmapDrawable Exception:" + e.getMessage());
				} finally {
					mListener.outOfMemory();
				}
			}
		}
		return src;
	}

	/**
	 * Returns 0, 1, 2 or 3 for LT, RT, LB or RB. Each distance is recomputed and compared with the
	 * minimum in that order, so a tie goes to the earlier corner. If no comparison matches, -1 is
	 * returned and no corner is selected.
	 */
	private int getNearstPoint(float x, float y) {
		int inx = -1;
		// 創建點對象
		Point p = new Point((int) x, (int) y);
		// 比較四點距離大小
		List<Double> distanceList = Arrays.asList(d2r_util.distance(pointLT, p), d2r_util.distance(pointRT, p),
				d2r_util.distance(pointLB, p), d2r_util.distance(pointRB, p));
		// 找最小值
		if (Collections.min(distanceList) == d2r_util.distance(pointLT, p)) {
			inx = 0;
		} else if (Collections.min(distanceList) == d2r_util.distance(pointRT, p)) {
			inx = 1;
		} else if (Collections.min(distanceList) == d2r_util.distance(pointLB, p)) {
			inx = 2;
		} else if (Collections.min(distanceList) == d2r_util.distance(pointRB, p)) {
			inx = 3;
		}
		return inx;
	}

	/**
	 * Decodes at 1/64 only to learn the image's shape. Width >= height gives 90, otherwise 0. A
	 * missing file gives 0 and leaves imageMaxX/imageMaxY unchanged.
	 */
	private int getPhotoOrientationDegree(String photoUri) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 64;
		int orientation = 0;
		File file = new File(photoUri);
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(photoUri, opt);
			imageMaxX = bitmap.getWidth();
			imageMaxY = bitmap.getHeight();
			if (imageMaxX >= imageMaxY) {
				orientation = 90;
			} else {
				orientation = 0;
			}
		}
		return orientation;
	}

	/**
	 * pointChanged gets zoomRate and the corners relative to the image's top-left corner in screen
	 * pixels. outOfMemory follows any decoder fallback. touchTab follows a short tap.
	 */
	public interface pointChangedListener {
		void pointChanged(float scale, Point pLT, Point pRT, Point pLB, Point pRB);

		void outOfMemory();

		void touchTab();

	}

	/**
	 * points[0] must exist. An x above 0 means the caller passes display coordinates. Otherwise
	 * the array is replaced with four zero points and AppICR.loading supplies points in
	 * source-image coordinates.
	 */
	@SuppressWarnings("deprecation")
	public void loadImage(String path, Point points[]) {
		Point point[] = null;
		boolean isAIpoint = true;
		if (points[0].x > 0) {
			isAIpoint = false;
		} else {
			isAIpoint = true;
			// 初始化 點位
			points = new Point[4];
			for (int c = 0; c < 4; c++) {
				points[c] = new Point();
			}
		}

		// Any Exception or Throwable from AppICR.loading leaves point null, so the default layout
		// below is used.
		try {
			d2r_util.writeLogFile("loadImage x:" + points[0].x + " y:" + points[0].y);
			if (isAIpoint) {
				point = AppICR.loading(path);
			} else {
				point = points;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		d2r_util.writeLogFile("AppICR finish");
		// The same EXIF angle drives the decode rotation, the size swap and the corner mapping, so
		// all three stay consistent.
		int imageOri = utilImage.GetExifOrientation(path);
		d2r_util.writeLogFile("getDrawableFromPath start");
		imageDrawable = getDrawableFromPath(imageOri, path);
		d2r_util.writeLogFile("getDrawableFromPath finish");

		File imageFile = new File(path);
		// Replaces the decoded size with the file's full bounds, so zoomRate maps original pixels,
		// not sampled ones. For 90, 270 and unknown angles, width and height are swapped.
		BitmapFactory.Options option = d2r_util.getBitmapSize(imageFile);
		switch (imageOri) {
		case 0:
			mImageWidth = option.outWidth;
			mImageHeight = option.outHeight;
			break;
		case 90:
			mImageWidth = option.outHeight;
			mImageHeight = option.outWidth;
			break;
		case 180:
			mImageWidth = option.outWidth;
			mImageHeight = option.outHeight;
			break;
		case 270:
			mImageWidth = option.outHeight;
			mImageHeight = option.outWidth;
			break;
		default:
			mImageWidth = option.outHeight;
			mImageHeight = option.outWidth;
			break;
		}
		d2r_util.writeLogFile("getBitmapSize => mImageWidth:" + mImageWidth + " mImageHeight:" + mImageHeight);
		imageWidth = mImageWidth;
		imageHeight = mImageHeight;
		// Picks the smaller of the two scale factors so the whole image fits. For a 1080x2340
		// display and a 3000x4000 image: 2340/4000 = 0.585 is not <= 1080/3000 = 0.36. So zoomRate
		// is 0.36, the scaled height is 1440, imageMinY = (2340 - 1440) / 2 = 450, and imageMaxY =
		// 1890.
		if ((float) displayHeight / (float) imageHeight <= (float) displayWidth / (float) imageWidth) {
			zoomRate = (float) displayHeight / (float) imageHeight;
			imageMinX = (int) (displayWidth - (zoomRate * (float) imageWidth)) / 2;
			imageMinY = 0;
			imageMaxX = (int) ((displayWidth - (zoomRate * (float) imageWidth)) / 2 + (zoomRate * (float) imageWidth));
			imageMaxY = displayHeight;
		} else {
			zoomRate = (float) displayWidth / (float) imageWidth;
			imageMinX = 0;
			imageMinY = (int) (displayHeight - (zoomRate * (float) imageHeight)) / 2;
			imageMaxX = displayWidth;
			imageMaxY = (int) (((zoomRate * (float) imageHeight)) + ((displayHeight - (zoomRate * (float) imageHeight)) / 2));
		}

		if (point != null) {// 有AI資料
			if (isAIpoint) {

				// For 90 degrees, each source point is rotated into the display frame: x = scaled
				// width - y * zoom, y = x * zoom, plus the offsets. The indices are remapped: LT
				// takes point[2], RT point[0], LB point[3], RB point[1]. With zoom 0.36, scaled
				// width 1080, imageMinY 450 and point[2] = (100, 200), LT becomes (1008, 486).
				if (imageOri == 90) {
					pointLT.set((int) ((imageWidth * zoomRate) - (point[2].y * zoomRate) + imageMinX),
							(int) (point[2].x * zoomRate) + imageMinY);
					pointRT.set((int) ((imageWidth * zoomRate) - (point[0].y * zoomRate) + imageMinX),
							(int) (point[0].x * zoomRate) + imageMinY);
					pointLB.set((int) ((imageWidth * zoomRate) - (point[3].y * zoomRate) + imageMinX),
							(int) (point[3].x * zoomRate) + imageMinY);
					pointRB.set((int) ((imageWidth * zoomRate) - (point[1].y * zoomRate) + imageMinX),
							(int) (point[1].x * zoomRate) + imageMinY);
				} else if (imageOri == 180) {
					pointLT.set((int) (point[0].x * zoomRate) + imageMinX,
							(int) ((imageHeight * zoomRate) - (point[0].y * zoomRate)) + imageMinY);
					pointRT.set((int) (point[1].x * zoomRate) + imageMinX,
							(int) ((imageHeight * zoomRate) - (point[1].y * zoomRate)) + imageMinY);
					pointLB.set((int) (point[2].x * zoomRate) + imageMinX,
							(int) ((imageHeight * zoomRate) - (point[2].y * zoomRate)) + imageMinY);
					pointRB.set((int) (point[3].x * zoomRate) + imageMinX,
							(int) ((imageHeight * zoomRate) - (point[3].y * zoomRate)) + imageMinY);

				} else if (imageOri == 270) {
					pointLT.set((int) ((imageWidth * zoomRate) - (point[2].y * zoomRate) + imageMinX),
							(int) ((imageHeight * zoomRate) - (point[2].x * zoomRate)) + imageMinY);
					pointRT.set((int) ((imageWidth * zoomRate) - (point[0].y * zoomRate) + imageMinX),
							(int) ((imageHeight * zoomRate) - (point[0].x * zoomRate)) + imageMinY);
					pointLB.set((int) ((imageWidth * zoomRate) - (point[3].y * zoomRate) + imageMinX),
							(int) ((imageHeight * zoomRate) - (point[3].x * zoomRate)) + imageMinY);
					pointRB.set((int) ((imageWidth * zoomRate) - (point[1].y * zoomRate) + imageMinX),
							(int) ((imageHeight * zoomRate) - (point[1].x * zoomRate)) + imageMinY);
				} else {
					pointLT.set((int) (point[0].x * zoomRate) + imageMinX,
							(int) (point[0].y * zoomRate) + imageMinY);
					pointRT.set((int) (point[1].x * zoomRate) + imageMinX,
							(int) (point[1].y * zoomRate) + imageMinY);
					pointLB.set((int) (point[2].x * zoomRate) + imageMinX,
							(int) (point[2].y * zoomRate) + imageMinY);
					pointRB.set((int) (point[3].x * zoomRate) + imageMinX,
							(int) (point[3].y * zoomRate) + imageMinY);
				}
			} else {
				// 傳入的點位已是顯示座標，只加上圖片偏移
				pointLT.set(point[0].x + imageMinX, point[0].y + imageMinY);
				pointRT.set(point[1].x + imageMinX, point[1].y + imageMinY);
				pointLB.set(point[2].x + imageMinX, point[2].y + imageMinY);
				pointRB.set(point[3].x + imageMinX, point[3].y + imageMinY);
			}

			// Only y is clamped here, to the d2r_util.h(150) top band and the
			// d2r_util.h(displayHeight - 150) bottom band; x is kept.
			if (pointLT.y < d2r_util.h(150, displayHeight)) {
				pointLT.set(pointLT.x, d2r_util.h(150, displayHeight));
			}
			if (pointRT.y < d2r_util.h(150, displayHeight)) {
				pointRT.set(pointRT.x, d2r_util.h(150, displayHeight));
			}
			if (pointLB.y > d2r_util.h(displayHeight - 150, displayHeight)) {
				pointLB.set(pointLB.x, d2r_util.h(displayHeight - 150, displayHeight));
			}
			if (pointRB.y > d2r_util.h(displayHeight - 150, displayHeight)) {
				pointRB.set(pointRB.x, d2r_util.h(displayHeight - 150, displayHeight));
			}

			// For example, with padding2 = 30 on a 1080x2340 display: squareSide2 = (int)(1020 *
			// 1.41428571428) = 1442, the remaining height is 898, and squareStartY2 = 449.
			int padding2 = d2r_util.h(30, displayHeight);
			int squareSide2 = (int) ((displayWidth - (padding2 * 2)) * 1.41428571428f);
			int rawTotalRemainHeight = displayHeight - squareSide2;
			int squareStartY2 = rawTotalRemainHeight / 2;

			// When a listed pair (LT-RT, RT-LB, LB-RB, RB-LT) is closer than the scaled
			// MIN_DISTANCE, both points snap to image corners. The checks run in order, so a later
			// check sees points an earlier one already moved.
			if (d2r_util.distance(pointLT, pointRT) < d2r_util.w(MIN_DISTANCE, displayWidth)) {
				pointLT.set(imageMinX, imageMinY);
				pointRT.set(imageMaxX, imageMinY);
			}
			if (d2r_util.distance(pointRT, pointLB) < d2r_util.w(MIN_DISTANCE, displayWidth)) {
				pointRT.set(imageMaxX, imageMinY);
				pointLB.set(imageMinX, imageMaxY);
			}
			if (d2r_util.distance(pointLB, pointRB) < d2r_util.w(MIN_DISTANCE, displayWidth)) {
				pointLB.set(imageMinX, imageMaxY);
				pointRB.set(imageMaxX, imageMaxY);
			}
			if (d2r_util.distance(pointRB, pointLT) < d2r_util.w(MIN_DISTANCE, displayWidth)) {
				pointRB.set(imageMaxX, imageMaxY);
				pointLT.set(imageMinX, imageMinY);
			}

			// A top corner at or above squareStartY2 is reset to the image edge at imageMinY +
			// squareStartY2, with x also reset. The bottom corners mirror this against
			// displayHeight - squareStartY2.
			if (pointLT.y <= squareStartY2) {
				pointLT.set(imageMinX, imageMinY + squareStartY2);
			}
			if (pointRT.y <= squareStartY2) {
				pointRT.set(imageMaxX, imageMinY + squareStartY2);
			}
			if (pointLB.y >= displayHeight - squareStartY2) {
				pointLB.set(imageMinX, imageMaxY - squareStartY2);
			}
			if (pointRB.y >= displayHeight - squareStartY2) {
				pointRB.set(imageMaxX, imageMaxY - squareStartY2);
			}

		} else {// 無AI資料

			// DefaultAnchor starts as TypeD, so case 4 is taken unless it is reassigned.
			switch (DefaultAnchor) {
			case 1:
				// A型
				pointLT.set(imageMinX + d2r_util.w(160, displayWidth), imageMinY + d2r_util.h(256, displayHeight));
				pointRT.set(imageMaxX - d2r_util.w(160, displayWidth), imageMinY + d2r_util.h(256, displayHeight));
				pointLB.set(imageMinX + d2r_util.w(160, displayWidth), imageMaxY - d2r_util.h(256, displayHeight));
				pointRB.set(imageMaxX - d2r_util.w(160, displayWidth),
						imageMaxY - d2r_util.h(256, displayHeight));
				break;

			case 2:
				// B型
				pointLT.set(imageMinX + d2r_util.w((imageMaxX - imageMinX) / 5, displayWidth),
						imageMinY + d2r_util.h((imageMaxY - imageMinY) / 5, displayHeight));
				pointRT.set(imageMaxX - d2r_util.w((imageMaxX - imageMinX) / 5, displayWidth),
						imageMinY + d2r_util.h((imageMaxY - imageMinY) / 5, displayHeight));
				pointLB.set(imageMinX + d2r_util.w((imageMaxX - imageMinX) / 5, displayWidth),
						imageMaxY - d2r_util.h((imageMaxY - imageMinY) / 5, displayHeight));
				pointRB.set(imageMaxX - d2r_util.w((imageMaxX - imageMinX) / 5, displayWidth),
						imageMaxY - d2r_util.h((imageMaxY - imageMinY) / 5, displayHeight));
				break;

			case 3:
				// C型
				pointLT.set(imageMinX + d2r_util.w(radius * 2, displayWidth),
						imageMinY + d2r_util.h(radius * 2, displayHeight));
				pointRT.set(imageMaxX - d2r_util.w(radius * 2, displayWidth),
						imageMinY + d2r_util.h(radius * 2, displayHeight));
				pointLB.set(imageMinX + d2r_util.w(radius * 2, displayWidth),
						imageMaxY - d2r_util.h(radius * 2, displayHeight));
				pointRB.set(imageMaxX - d2r_util.w(radius * 2, displayWidth),
						imageMaxY - d2r_util.h(radius * 2, displayHeight));
				break;

			case 4:
				// D型
				int padding1 = d2r_util.h(30, displayHeight);
				int squareSide1 = (int) ((displayWidth - (padding1 * 2)) * 1.41428571428f);
				int rawTotalRemainHeight1 = displayHeight - squareSide1;
				int squareStartY1 = rawTotalRemainHeight1 / 2;

				pointLT.set(imageMinX + padding1, imageMinY < squareStartY1 ? squareStartY1 : imageMinY);
				pointRT.set(imageMaxX - padding1, imageMinY < squareStartY1 ? squareStartY1 : imageMinY);
				pointLB.set(imageMinX + padding1, imageMaxY > displayHeight - squareStartY1 ? displayHeight - squareStartY1 : imageMaxY);
				pointRB.set(imageMaxX - padding1, imageMaxY > displayHeight - squareStartY1 ? displayHeight - squareStartY1 : imageMaxY);
				break;

			default:
				break;

			}

		}

		d2r_util.writeLogFile("imageDrawable invalidate");
		if (imageDrawable != null) {
			// The drawable is stretched into the fit rectangle, which applies zoomRate when drawn.
			imageDrawable.setBounds(imageMinX, imageMinY, imageMaxX, imageMaxY);
			invalidate();
		}

		Point pLT = new Point();
		Point pRT = new Point();
		Point pLB = new Point();
		Point pRB = new Point();
		// Removing the offset makes the reported corners relative to the image. Dividing one by
		// zoomRate gives source pixels in the rotated frame, approximately, because of int
		// truncation.
		pLT.x = (pointLT.x) - imageMinX;
		pLT.y = (pointLT.y) - imageMinY;
		pRT.x = (pointRT.x) - imageMinX;
		pRT.y = (pointRT.y) - imageMinY;
		pLB.x = (pointLB.x) - imageMinX;
		pLB.y = (pointLB.y) - imageMinY;
		pRB.x = (pointRB.x) - imageMinX;
		pRB.y = (pointRB.y) - imageMinY;
		mListener.pointChanged(zoomRate, pLT, pRT, pLB, pRB);

	}

	@SuppressWarnings("deprecation")
	public void loadImage2(String path) {

		imageDrawable = getDrawableFromPath(path);
		imageWidth = imageDrawable.getIntrinsicWidth();
		imageHeight = imageDrawable.getIntrinsicHeight();

		if ((float) displayHeight / (float) imageHeight <= (float) displayWidth / (float) imageWidth) {
			zoomRate = (float) displayHeight / (float) imageHeight;
			imageMinX = (int) (displayWidth - (zoomRate * (float) imageWidth)) / 2;
			imageMinY = 0;
			imageMaxX = (int) ((displayWidth - (zoomRate * (float) imageWidth)) / 2 + (zoomRate * (float) imageWidth));
			imageMaxY = displayHeight;
		} else {
			zoomRate = (float) displayWidth / (float) imageWidth;
			imageMinX = 0;
			imageMinY = (int) (displayHeight - (zoomRate * (float) imageHeight)) / 2;
			imageMaxX = displayWidth;
			imageMaxY = (int) (((zoomRate * (float) imageHeight)) + ((displayHeight - (zoomRate * (float) imageHeight)) / 2));
		}

		// Parks every corner at -1000, off-screen, so no lines or handles show until loadImage
		// places them.
		pointLT.set(-1000, -1000);
		pointRT.set(-1000, -1000);
		pointLB.set(-1000, -1000);
		pointRB.set(-1000, -1000);

		imageDrawable.setBounds(imageMinX, imageMinY, imageMaxX, imageMaxY);
		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before setAhchorEnable(true), only the background is drawn.
		if (!isAnchor) {
			return;
		}
		// A RuntimeException from drawing the image is swallowed, so the outline is still drawn.
		try {
			// 繪製圖片
			if (imageDrawable != null) {
				imageDrawable.draw(canvas);
			}
		} catch (RuntimeException e) {

		}
		// 繪製邊線
		mPaint.setColor(Color.parseColor("#fe4952"));
		// A->B
		canvas.drawLine(pointLT.x, pointLT.y, pointRT.x, pointRT.y, mPaint);
		// B->D
		canvas.drawLine(pointRT.x, pointRT.y, pointRB.x, pointRB.y, mPaint);
		// D->C
		canvas.drawLine(pointRB.x, pointRB.y, pointLB.x, pointLB.y, mPaint);
		// C->A
		canvas.drawLine(pointLB.x, pointLB.y, pointLT.x, pointLT.y, mPaint);

		// 繪製邊點
		mPaint.setStyle(Paint.Style.FILL);
		// setColor with an opaque color resets alpha, so it must come before setAlpha(125). The
		// same reset also keeps the next pass's lines opaque.
		mPaint.setColor(Color.parseColor("#fe4952"));
		mPaint.setAlpha(125);
		// Handles use radius - 1 = 79 before scaling.
		canvas.drawCircle(pointLT.x, pointLT.y, d2r_util.w(radius - 1, displayWidth), mPaint);
		canvas.drawCircle(pointRT.x, pointRT.y, d2r_util.w(radius - 1, displayWidth), mPaint);
		canvas.drawCircle(pointRB.x, pointRB.y, d2r_util.w(radius - 1, displayWidth), mPaint);
		canvas.drawCircle(pointLB.x, pointLB.y, d2r_util.w(radius - 1, displayWidth), mPaint);

		// This logs on every frame, including every redraw during a drag.
		d2r_util.writeLogFile("draw finish");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false on ACTION_DOWN means the view gets none of the rest of that gesture.
		if (!isAnchor) {
			return false;
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (moveLT || moveRT || moveLB || moveRB) {

				// Only the corner's outer sides are clamped to the image rectangle: LT at min x
				// and min y, RT at max x and min y, and so on. For example, LT (200, 500) with a
				// move from (300, 600) to (250, 580) becomes (150, 480).
				if (moveLT) {
					int newLT_x = pointLT.x + (int) (x - touchX);
					if (newLT_x < imageMinX)
						newLT_x = imageMinX;
					int newLT_y = pointLT.y + (int) (y - touchY);
					if (newLT_y < imageMinY)
						newLT_y = imageMinY;

					Point newPointLT = new Point(newLT_x, newLT_y);

					// 四點角度不可超過上限
					if (maxAngle(newPointLT, pointLB, pointRT, pointRB) > MAX_ANGLE) {
						return false;
					}
					if (d2r_util.distance(new Point(newLT_x, newLT_y), pointLB) < d2r_util.w(
							MIN_DISTANCE, displayWidth)
							|| d2r_util.distance(new Point(newLT_x, newLT_y), pointRT) < d2r_util.w(MIN_DISTANCE,
									displayWidth)) {
						return false;
					}
					// 限制在上下界之間
					if (newLT_y > (topLimit) && newLT_y < (bottomLimit)) {
						pointLT.set(newLT_x, newLT_y);
					}
				}
				if (moveRT) {
					int newRT_x = pointRT.x + (int) (x - touchX);
					if (newRT_x > imageMaxX)
						newRT_x = imageMaxX;
					int newRT_y = pointRT.y + (int) (y - touchY);
					if (newRT_y < imageMinY)
						newRT_y = imageMinY;

					Point newPointRT = new Point(newRT_x, newRT_y);

					// 四點角度不可超過上限
					if (maxAngle(newPointRT, pointLT, pointRB, pointLB) > MAX_ANGLE) {
						return false;
					}
					// 兩點最小長度下限
					if (d2r_util.distance(new Point(newRT_x, newRT_y), pointLT) < d2r_util.w(
							MIN_DISTANCE, displayWidth)
							|| d2r_util.distance(new Point(newRT_x, newRT_y), pointRB) < d2r_util.w(MIN_DISTANCE,
									displayWidth)) {
						return false;
					}
					// 限制在上下界之間
					if (newRT_y > (topLimit) && newRT_y < (bottomLimit)) {
						pointRT.set(newRT_x, newRT_y);
					}

				}
				if (moveLB) {
					int newLB_x = pointLB.x + (int) (x - touchX);
					if (newLB_x < imageMinX)
						newLB_x = imageMinX;
					int newLB_y = pointLB.y + (int) (y - touchY);
					if (newLB_y > imageMaxY)
						newLB_y = imageMaxY;

					Point newPointLB = new Point(newLB_x, newLB_y);

					// 四點角度不可超過上限
					if (maxAngle(newPointLB, pointRB, pointLT, pointRT) > MAX_ANGLE) {
						return false;
					}

					// 兩點最小長度下限
					if (d2r_util.distance(new Point(newLB_x, newLB_y), pointRB) < d2r_util.w(
							MIN_DISTANCE, displayWidth)
							|| d2r_util.distance(new Point(newLB_x, newLB_y), pointLT) < d2r_util.w(MIN_DISTANCE,
									displayWidth)) {
						return false;
					}
					// 限制在上下界之間
					if (newLB_y > topLimit && newLB_y < (bottomLimit)) {
						pointLB.set(newLB_x, newLB_y);
					}

				}

				if (moveRB) {
					int newRB_x = pointRB.x + (int) (x - touchX);
					if (newRB_x > imageMaxX)
						newRB_x = imageMaxX;
					int newRB_y = pointRB.y + (int) (y - touchY);
					if (newRB_y > imageMaxY)
						newRB_y = imageMaxY;

					Point newPointRB = new Point(newRB_x, newRB_y);

					// 四點角度不可超過上限
					if (maxAngle(newPointRB, pointRT, pointLB, pointLT) > MAX_ANGLE) {
						return false;
					}
					// 兩點最小長度下限
					if (d2r_util.distance(new Point(newRB_x, newRB_y), pointRT) < d2r_util.w(
							MIN_DISTANCE, displayWidth)
							|| d2r_util.distance(new Point(newRB_x, newRB_y), pointLB) < d2r_util.w(MIN_DISTANCE,
									displayWidth)) {
						return false;
					}
					// 限制在上下界之間
					if (newRB_y > topLimit && newRB_y < (bottomLimit)) {
						pointRB.set(newRB_x, newRB_y);

					}

				}

				touchX = x;
				touchY = y;

				invalidate();
			}
			break;
		// The nearest corner is grabbed wherever the touch lands, with no distance threshold.
		case MotionEvent.ACTION_DOWN:
			touchX = x;
			touchY = y;

			startX = x;
			startY = y;

			moveLT = false;
			moveRT = false;
			moveLB = false;
			moveRB = false;
			startTouchTime = System.currentTimeMillis();

			// 找出最近的邊點
			int moveInx = getNearstPoint(x, y);
			switch (moveInx) {
			case 0:
				moveLT = true;
				break;
			case 1:
				moveRT = true;
				break;
			case 2:
				moveLB = true;
				break;
			case 3:
				moveRB = true;
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
			moveLT = false;
			moveRT = false;
			moveLB = false;
			moveRB = false;

			Point pLT = new Point();
			Point pRT = new Point();
			Point pLB = new Point();
			Point pRB = new Point();
			pLT.x = (pointLT.x) - imageMinX;
			pLT.y = (pointLT.y) - imageMinY;
			pRT.x = (pointRT.x) - imageMinX;
			pRT.y = (pointRT.y) - imageMinY;
			pLB.x = (pointLB.x) - imageMinX;
			pLB.y = (pointLB.y) - imageMinY;
			pRB.x = (pointRB.x) - imageMinX;
			pRB.y = (pointRB.y) - imageMinY;

			endTouchTime = System.currentTimeMillis();
			// Corners are reported on every release, taps included.
			mListener.pointChanged(zoomRate, pLT, pRT, pLB, pRB);

			// A release within d2r_util.w(10) of the press point and under 300 ms also counts as a
			// tap.
			if (d2r_util.distance(new Point((int) x, (int) y), new Point((int) startX, (int) startY)) <d2r_util.w(10, displayWidth)
					&& Math.abs(endTouchTime - startTouchTime) < 300) {
				mListener.touchTab();
			}
			break;
		}

		invalidate();
		// True is returned for every action once enabled, which keeps the gesture's later events
		// coming to this view.
		return true;

	}

	/**
	 * Returns the largest of three d2r_util.angle values over triples of the four points; no angle
	 * is computed for the triple that starts at pD.
	 */
	private double maxAngle(Point pA, Point pB, Point pC, Point pD) {
		// 四點比較最大角度
		double a = d2r_util.angle(pA, pB, pC);
		double b = d2r_util.angle(pB, pD, pA);
		double c = d2r_util.angle(pC, pA, pD);
		return Math.max(Math.max(a, b), c);

	}

	/**
	 * Only the drawable reference is dropped; onDraw then skips the image but still draws the
	 * outline.
	 */
	public void freeImage() {

		imageDrawable = null;
	}

	/**
	 * Turns drawing and touch handling on or off and redraws at once.
	 */
	public void setAhchorEnable(boolean _enable) {
		isAnchor = _enable;
		invalidate();
	}

}
