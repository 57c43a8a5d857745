/*
 * Wraps a native image engine that is addressed by a long handle. openFile decodes an image file
 * into ARGB pixels and passes them to the native side, which returns the handle. The other public
 * methods take that handle to read anchors, query sizes, fetch pixels or save results, and close
 * releases it. Anchors travel to and from native code as a flat array of eight ints, x then y for
 * each of four anchors. The save methods first write through native code, and on a non-negative
 * status they write the same path again from pixels read back from the engine.
 */
package d2r.icr.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class cD2RICR {
	
	static {
		try{
			System.loadLibrary("AndroidLibForD2RICR");
            
        }catch (SecurityException e) {
            throw e;
        }catch (UnsatisfiedLinkError e) {
            throw e;
        }catch (NullPointerException e) {
            throw e;
        }
	}
		
	private native static long    JNIopen                 (byte[] filedata);
	private native static int     JNIgetProgress          (long enginePTR);
	private native static long    JNIopenMem              (int width, int height, int userdata[]);
	private native static long    JNIopenFile             (String path);
	private native static int     JNIgetImage             (long enginePTR, int width, int height, int userdata[]);
	private native static int     JNIgetImageICR    		 (long enginePTR, int width, int height, int userdata[]);
	private native static int     JNIgetImageICRCur    		 (long enginePTR, int width, int height, int userdata[]);
	private native static int     JNIgetImageSizeICR    (long enginePTR, int[] exwidth, int[] exheight, int[] expoint, int smart_coef, int background_boost, int cropping_option);
	private native static int     JNIgetImageSize         (long enginePTR, int[] exwidth, int[] exheight);
	private native static int     JNIgetSaveSizeICR       (long enginePTR, int cropping_option, int[] exwidth);
	private native static int     JNIsaveFile             (long enginePTR, int[] exwidth, int[] exheight, int[] expoint, int smart_coef, int background_boost, int cropping_option, String path, int resolution_dpi);
	private native static int     JNIsaveFileTiff         (long enginePTR, int[] exwidth, int[] exheight, int[] expoint, int smart_coef, int background_boost, int cropping_option, String path, int resolution_dpi, String md5_tiff);
	private static native void    JNIclose                (long enginePTR);
	private native static int     JNIgetAnchor            (long enginePTR, int[] exanchor);
	private native static int     JNIsaveICR          	 (long enginePTR, byte[] binary);
	private native static int     JNIimageResizing          	 (String src, String dst, int percent_w, int percent_h);	
	
	/**
	 * Forwards to the ICR variant of the native pixel fetch, not JNIgetImage, and returns its
	 * status unchanged.
	 */
	public static int getImage(long enginePTR, int width, int height, int binary[])
	{
		return JNIgetImageICR(enginePTR, width, height, binary);
	}

	/**
	 * The anchor array needs at least four non-null entries, or packing throws before any native
	 * call. Anchor i lands at expoint[2i] and expoint[2i+1], so anchor[2] fills slots 4 and 5.
	 */
	public static int getImageSize(long enginePTR, int exwidth[], int exheight[], Anchor anchor[],  int smart_coef, int background_boost, int cropping_option)
	{
		int expoint[] = new int[8];
		try {
			for(int i = 0 ; i < 4 ; i ++) {
				expoint[2*i + 0] = anchor[i].anchorX;
				expoint[2*i + 1] = anchor[i].anchorY;
			}

			return JNIgetImageSizeICR(enginePTR, exwidth, exheight, expoint, smart_coef, background_boost, cropping_option);

		} catch (Throwable e) {
			throw e;
		}
	}
	
	/**
	 * After a non-negative status, the re-rendered bitmap uses exwidth[0] and exheight[0] as they
	 * stand after the native call, and resolution_dpi serves as its compression quality.
	 */
	public static int saveFile(long enginePTR, int exwidth[], int exheight[], Anchor anchor[],  int smart_coef, int background_boost, int cropping_option, String path, int resolution_dpi)
	{
		int expoint[] = new int[8];
		try {
			for(int i = 0 ; i < 4 ; i ++) {
				expoint[2*i + 0] = anchor[i].anchorX;
				expoint[2*i + 1] = anchor[i].anchorY;
			}
			
			int status = JNIsaveFile(enginePTR, exwidth, exheight, expoint, smart_coef, background_boost, cropping_option, path,  resolution_dpi);
			if(status >= 0){	
				saveBitmap(enginePTR, exwidth[0], exheight[0], path, resolution_dpi);			
			}
			
			return status;

		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Same flow as saveFile, with md5_tiff also passed to the native TIFF writer; the follow-up
	 * bitmap write targets the same path.
	 */
	public static int saveFileTiff(long enginePTR, int exwidth[], int exheight[], Anchor anchor[],  int smart_coef, int background_boost, int cropping_option, String path, int resolution_dpi, String md5_tiff) {
		int expoint[] = new int[8];
		try {
			for(int i = 0 ; i < 4 ; i ++)
			{
				expoint[2*i + 0] =  anchor[i].anchorX;
				expoint[2*i + 1] =  anchor[i].anchorY;
			}
			
			int status = JNIsaveFileTiff(enginePTR, exwidth, exheight, expoint, smart_coef, background_boost, cropping_option, path, resolution_dpi, md5_tiff);
			if(status >= 0){			
				saveBitmap(enginePTR, exwidth[0], exheight[0], path, resolution_dpi);			
			}
			
			return status;
			
		} catch (Throwable e) {
			throw e;
		}
	}	
	
	/**
	 * Passes file paths and width and height percentages straight to native code and returns its
	 * status without checks.
	 */
	public static int resizeImage(String src, String dst, int percent_w, int percent_h) {
		return JNIimageResizing(src, dst, percent_w, percent_h);
	}
	
	/**
	 * Returns 0 when BitmapFactory cannot decode the file, which callers must treat as no engine.
	 */
	public static long openFile(String inpath) {
		try {
			Bitmap bmp = BitmapFactory.decodeFile(inpath) ;

			if(bmp == null) {
				return 0;
			}
									
			// Pixels are stored row-major with a stride equal to the width, so a 640 by 480 image
			// needs 307200 ints.
			int userdata[] = new int[bmp.getHeight() * bmp.getWidth()];
			
			bmp.getPixels(userdata, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
						
			long engine = JNIopenMem(bmp.getWidth(), bmp.getHeight(), userdata);	
			return engine;
		}
		catch (Throwable e) {
			throw e;
		} 	
	}

	/**
	 * A missing output file is only printed and swallowed, so the status the save methods return
	 * stays unchanged.
	 */
	private static void saveBitmap(long engine, int width, int heigth, String path, int resolution_dpi)
	{
		// The buffer must hold width times height ints for the native fetch to fill.
		int[] binary = new int[width * heigth];

		int progress = 0;
	
		try {
			progress = JNIgetImageICRCur(engine, width, heigth, binary);

			// A zero or negative fetch result leaves the file as the native save wrote it.
			if(progress <= 0){
				return;
			}

			Bitmap bitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(binary, 0, width, 0, 0, width, heigth);

			try {
				FileOutputStream fOut = new FileOutputStream(path);
				// a quality value of 100 is written as PNG, anything else as JPEG
				if(resolution_dpi == 100){
					bitmap.compress(Bitmap.CompressFormat.PNG, resolution_dpi, fOut);
				}
				else{
					bitmap.compress(Bitmap.CompressFormat.JPEG, resolution_dpi, fOut);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}		
		} catch (Throwable e) {
			throw e;
		} 
	}

	/**
	 * Returns null on a zero or negative native status. Otherwise it unpacks the eight ints into
	 * four new Anchor objects in the same x, y order the save methods pack.
	 */
	public static Anchor[] getAnchors(long enginePTR) {
		int[] anchor_axis = new int[8];
		Anchor[] anchor = new Anchor[4];

		try {
			int status = JNIgetAnchor(enginePTR, anchor_axis);

			if(status <= 0) {
				return null;
			}
									
			for(int i = 0 ; i < 4 ; i ++) {
				anchor[i] = new Anchor();
				anchor[i].anchorX= anchor_axis[2*i + 0];
				anchor[i].anchorY= anchor_axis[2*i + 1];
			}

			return anchor;
			
		}
		catch (Throwable e) {
			throw e;
		} 
	}

	/**
	 * Nothing on the Java side records that the handle was closed.
	 */
	public static void close(long enginePTR) {
		try {
			JNIclose(enginePTR);
		}
		catch (Throwable e) {
			throw e;
		} 
	}
	
}
