/*
 * Turns an ICR file or a plain image file into a downsized image on disk, and reads the anchor
 * points stored in ICR files. The two ICR save methods follow the same path: open a cD2RICR
 * handle, take the stored anchors or build four from the caller's corner points and the photo's
 * EXIF orientation, clamp them into the output frame, render, downsize through cD2RDownSizing,
 * write the bytes and optionally score the pixels with cD2RCheckAccount. Every method that opens a
 * handle closes it in finally. All methods are static and share no state.
 */
package com.d2r.d2rutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;

import d2r.checkaccount.lib.cD2RCheckAccount;
import d2r.downsizing.lib.cD2RDownSizing;
import d2r.icr.lib.Anchor;
import d2r.icr.lib.cD2RICR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppICR
{

	/**
	 * Saves the ICR file as an image file, downsizes it and optionally checks the saved image.
	 * Returns the check result, or -1 when not checked or on failure.
	 */
	public static int file_icrSaving(String[] fPath,
								Point[] anchor, 
								int outImgH,	
								int outImgV, 
								boolean useAnchor,
								int colorMode,
								int resolution,
								int compression,
								boolean useCheckAccount)
	{
		int i;
		int[] w=new int[1], h=new int[1];
		Anchor[]   imgAnchor;
		// Starts at 0 so that finally can pass it to close even when openFile throws.
		long   hFace=0; 		
		 
		try
		{
			// fPath[0] is the ICR input and fPath[1] the output image path; fPath[2], when not
			// null, selects saveFileTiff and is passed as its last argument.
			hFace = cD2RICR.openFile(fPath[0]);
			
			// When useAnchor is true the stored anchors are ignored and the caller's points are
			// used; otherwise the stored anchors are used if the file has any.
			if (useAnchor)
			{
				imgAnchor = null;
			}
			else
			{
				imgAnchor = cD2RICR.getAnchors ( hFace );	
			}
			
			// Stays 0 unless anchors are built below; it is later written as the output's EXIF
			// orientation value.
			int ori_degree = 0;
			if ( imgAnchor == null )
			{
				// 저장된 앵커가 없으면 EXIF Orientation에 맞춰 주어진 좌표로 앵커를 만든다.
				ori_degree = d2r_util.getPhotoOrientationDegree(fPath[0]);
				
				imgAnchor = new Anchor[4];
				// Corners are ordered top-left, top-right, bottom-left, bottom-right. A corner
				// whose x and y are both at or below 0 is treated as unset and gets the frame
				// corner, written into the caller's Point objects. For 90 or 270 degrees the frame
				// is outImgV wide and outImgH tall, so the sizes swap.
				if( ori_degree == 0 || ori_degree == 180 )
				{
	                for (i = 0; i < imgAnchor.length; i++)
	                {
	                	imgAnchor[i] = new Anchor();
	                }
					
	                if (anchor[1].x <= 0 && anchor[1].y <= 0)
					{anchor[1].set(outImgH, 0);}
					if (anchor[2].x <= 0 && anchor[2].y <= 0)
					{anchor[2].set(0, outImgV);}
					if (anchor[3].x <= 0 && anchor[3].y <= 0)
					{anchor[3].set(outImgH, outImgV);}
				}
				else
				{
	                for (i = 0; i < imgAnchor.length; i++)
	                {
	                	imgAnchor[i] = new Anchor();
	                }
	                
					if (anchor[1].x <= 0 && anchor[1].y <= 0)
					{anchor[1].set(outImgV, 0);}
					if (anchor[2].x <= 0 && anchor[2].y <= 0)
					{anchor[2].set(0, outImgH);}
					if (anchor[3].x <= 0 && anchor[3].y <= 0)
					{anchor[3].set(outImgV, outImgH);}
				}

				// Each corner moves 1 pixel inward; e.g. anchor[3] defaulted to (outImgH, outImgV)
				// becomes (outImgH-1, outImgV-1).
				if( ori_degree == 0 || ori_degree == 180 )
				{
	                imgAnchor[0].anchorX = anchor[0].x + 1;
	                imgAnchor[0].anchorY = anchor[0].y + 1;
	                imgAnchor[1].anchorX = anchor[1].x - 1;
	                imgAnchor[1].anchorY = anchor[1].y + 1; 
	                imgAnchor[2].anchorX = anchor[2].x + 1;
	                imgAnchor[2].anchorY = anchor[2].y - 1; 
	                imgAnchor[3].anchorX = anchor[3].x - 1;
	                imgAnchor[3].anchorY = anchor[3].y - 1;
				}
				else
				{
	                // A point (x, y) maps to (outImgH - y, x), with each corner taken from the one
	                // that lands there, plus the 1-pixel inset. With outImgH=1000, outImgV=800 and
	                // corners (0,0),(800,0),(0,1000),(800,1000), the results are
	                // (1,1),(999,1),(1,799),(999,799).
	                imgAnchor[0].anchorX = outImgH - anchor[2].y + 1;
	                imgAnchor[0].anchorY = anchor[2].x + 1;
	                imgAnchor[1].anchorX = outImgH - anchor[0].y - 1;
	                imgAnchor[1].anchorY = anchor[0].x + 1; 
	                imgAnchor[2].anchorX = outImgH - anchor[3].y + 1;
	                imgAnchor[2].anchorY = anchor[3].x - 1; 
	                imgAnchor[3].anchorX = outImgH - anchor[1].y - 1;
	                imgAnchor[3].anchorY = anchor[1].x - 1;				
				}
							
							
			}
			
			// Clamps every anchor, stored or built, into 0..outImgH-1 by 0..outImgV-1; with
			// outImgH=1000 an anchorX of 1003 becomes 999 and -4 becomes 0.
			for ( i = 0 ; i < imgAnchor.length; i++ )
			{
				if ( imgAnchor[i].anchorY > ( outImgV - 1 ) )
				{
					imgAnchor[i].anchorY = ( outImgV - 1 );	
				}
				
				if ( imgAnchor[i].anchorX > ( outImgH - 1 ) )
				{
					imgAnchor[i].anchorX = ( outImgH - 1 );	
				}
				
				// 좌표값이 음수인 경우 가장자리로 보냄
				if ( imgAnchor[i].anchorY < 0 )
				{
					imgAnchor[i].anchorY = 0;
				}
				
				if ( imgAnchor[i].anchorX < 0 )
				{
					imgAnchor[i].anchorX = 0;
				}
			}
			
			if ( fPath[2] == null )
			{
				// Both save calls fill w and h with the saved size and signal failure with a
				// result of 0 or less, which becomes an IOException and so a -1 return.
				if (cD2RICR.saveFile ( hFace, w, h, imgAnchor, colorMode, resolution, 
						compression, fPath[1], 75 ) <= 0 )
				{
					throw new IOException ( fPath[1] + " wasn't saved!" );
				}	
			}
			else
			{
				if (cD2RICR.saveFileTiff ( hFace, w, h, imgAnchor, colorMode, resolution, 
						compression, fPath[1], 75, fPath[2] ) <= 0 )
				{
					throw new IOException ( fPath[1] + " wasn't saved!" );
				}	
			}
			
			// The file just saved is read back so it can be decoded and replaced by its downsized
			// form.
			File jfile = new File(fPath[1]);

			FileInputStream fis;
			
			fis = null;
	         
			try {
				fis = new FileInputStream(jfile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
		    Bitmap bitmap = BitmapFactory.decodeStream(fis);
		            
	        int[]  pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
	            
	        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

			// The downsized bytes overwrite fPath[1]; sync forces them to storage before
			// ExifInterface reopens the file.
			byte[] buf = cD2RDownSizing.getDownSizedData(bitmap.getWidth(), bitmap.getHeight(), pixels, 1024);
			
			FileOutputStream out = new FileOutputStream( fPath[1] );
			
			out.write(buf);
			out.flush();
			out.getFD().sync();
			out.close();
	        
			ExifInterface exif = new ExifInterface( fPath[1] );

			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString( ori_degree ) );

			exif.saveAttributes();
	        
			// 저장된 이미지 정상 유무를 검사
			int iCheckAccountResult = -1;
			if ( useCheckAccount )
			{
				// Scores the full-size decoded pixels rather than the downsized bytes, using the
				// size the save call reported.
				iCheckAccountResult = cD2RCheckAccount.checkAccount ( w[0], h[0], pixels );
			}

			return iCheckAccountResult;	
		}
		
		catch ( Throwable e )
		{
			// Any failure, including errors such as OutOfMemoryError, returns -1, the same value
			// as a run without a check.
			return -1;
		}
		
		finally
		{
			// Runs on every return; hFace may still be 0 if openFile threw.
			cD2RICR.close ( hFace );
		}
	}

	
	/**
	 * Renders the ICR file into a pixel buffer, downsizes it, writes it out and optionally checks it.
	 */
	public static int buf_icrSaving(String[] fPath, Point[] anchor, int outImgH,	
								int outImgV, boolean useAnchor, int colorMode,
									int resolution,int compression,boolean useCheckAccount)
	{
		int i;
		int  iICR_SaveResult  = 0;
		// Returns -1 when no check runs or on the early exit, -99 after a failed render or
		// downsizing, otherwise the checkAccount value.
		int  iCheckAccountResult = -1;
		int[] w=new int[1], h=new int[1];
		Anchor[]   imgAnchor;
		long   hFace=0; 

		long startTime = System.currentTimeMillis();
		
		try
		{
			d2r_util.logWriteMemory();

			hFace = cD2RICR.openFile ( fPath[0] );

			// A zero handle means the open failed; finally still runs and closes it.
			if ( hFace == 0 )
			{
				return -1;
			}
				
			if ( useAnchor )
			{
				imgAnchor = null;
			}
			else
			{
				imgAnchor = cD2RICR.getAnchors ( hFace ); 
			}
				
			// Anchors are built as in file_icrSaving, with the same corner order, defaults,
			// rotation and clamping, but the orientation is not kept since this method writes no
			// EXIF tag.
			if ( imgAnchor == null )
			{
				// 저장된 앵커가 없으면 EXIF Orientation에 맞춰 주어진 좌표로 앵커를 만든다.
				int ori_degree = d2r_util.getPhotoOrientationDegree(fPath[0]);
				imgAnchor = new Anchor[4];

				if( ori_degree == 0 || ori_degree == 180 )
				{
	                for (i = 0; i < imgAnchor.length; i++)
	                {
	                	imgAnchor[i] = new Anchor();
	                }
	                
					if (anchor[1].x <= 0 && anchor[1].y <= 0)
					{anchor[1].set(outImgH, 0);}
					if (anchor[2].x <= 0 && anchor[2].y <= 0)
					{anchor[2].set(0, outImgV);}
					if (anchor[3].x <= 0 && anchor[3].y <= 0)
					{anchor[3].set(outImgH, outImgV);}
				}
				else
				{
	                for (i = 0; i < imgAnchor.length; i++)
	                {
	                	imgAnchor[i] = new Anchor();
	                }
	                
					if (anchor[1].x <= 0 && anchor[1].y <= 0)
					{anchor[1].set(outImgV, 0);}
					if (anchor[2].x <= 0 && anchor[2].y <= 0)
					{anchor[2].set(0, outImgH);}
					if (anchor[3].x <= 0 && anchor[3].y <= 0)
					{anchor[3].set(outImgV, outImgH);}
				}
	                
				if( ori_degree == 0 || ori_degree == 180 )
				{
					imgAnchor[0].anchorX = anchor[0].x + 1;
					imgAnchor[0].anchorY = anchor[0].y + 1;
					imgAnchor[1].anchorX = anchor[1].x - 1;
					imgAnchor[1].anchorY = anchor[1].y + 1; 
					imgAnchor[2].anchorX = anchor[2].x + 1;
					imgAnchor[2].anchorY = anchor[2].y - 1; 
					imgAnchor[3].anchorX = anchor[3].x - 1;
					imgAnchor[3].anchorY = anchor[3].y - 1;
				}
				else
				{
	                imgAnchor[0].anchorX = outImgH - anchor[2].y + 1;
	
	                imgAnchor[0].anchorY = anchor[2].x + 1;
	                imgAnchor[1].anchorX = outImgH - anchor[0].y - 1;
	                imgAnchor[1].anchorY = anchor[0].x + 1; 
	                imgAnchor[2].anchorX = outImgH - anchor[3].y + 1;
	                imgAnchor[2].anchorY = anchor[3].x - 1; 
	                imgAnchor[3].anchorX = outImgH - anchor[1].y - 1;
	                imgAnchor[3].anchorY = anchor[1].x - 1;
				}
			}

			for ( i = 0 ; i < imgAnchor.length; i++ )
			{
				if ( imgAnchor[i].anchorY > ( outImgV - 1 ) )
				{
					imgAnchor[i].anchorY = ( outImgV - 1 );	
				}
				
				if ( imgAnchor[i].anchorX > ( outImgH - 1 ) )
				{
					imgAnchor[i].anchorX = ( outImgH - 1 );	
				}
				
				// 좌표값이 음수인 경우 가장자리로 보냄
				if ( imgAnchor[i].anchorY < 0 )
				{
					imgAnchor[i].anchorY = 0;
				}
				
				if ( imgAnchor[i].anchorX < 0 )
				{
					imgAnchor[i].anchorX = 0;
				}
			}

			// Each timing log covers one phase because startTime is reset after it.
			d2r_util.log ( "open Time:" + ( System.currentTimeMillis() - startTime) );
			
			startTime = System.currentTimeMillis();

			// getImageSize fills w and h with the rendered size for these anchors, and getImage
			// then fills the w*h pixel buffer. A failure in either sets -99 and the method goes
			// on.
			iICR_SaveResult = cD2RICR.getImageSize( hFace, w, h, 
					  imgAnchor, 3, resolution, 25);

			if ( iICR_SaveResult <= 0 )
				iCheckAccountResult = -99;
			
			int[]  pixels = new int[w[0]*h[0]];
			
			iICR_SaveResult = cD2RICR.getImage ( hFace, w[0], h[0], pixels );
			
			if ( iICR_SaveResult <= 0 )
				iCheckAccountResult = -99;
			
	        
			d2r_util.logWriteMemory();
			
			d2r_util.log ( "getImageSizeICR:" + ( System.currentTimeMillis() - startTime) );
			
			startTime = System.currentTimeMillis();
			
			byte[] buf = cD2RDownSizing.getDownSizedData(  w[0], h[0], pixels, 1024 );
			
			// A null buffer skips both the write and the check.
			if(buf == null){
				iCheckAccountResult = -99;
			} else {
		        // Only fPath[0] and fPath[1] are used here; fPath[2] is ignored.
		        FileOutputStream out = new FileOutputStream(fPath[1]); 
					
				out.write(buf);
				out.flush();
		        out.getFD().sync();
		        out.close();
		        
		     	// 저장된 이미지 정상 유무를 검사
		     	if ( useCheckAccount )
		     		iCheckAccountResult = cD2RCheckAccount.checkAccount ( w[0], h[0], pixels );
			}
	        
			d2r_util.logWriteMemory();
	
			d2r_util.log ( "DownSizing:" + ( System.currentTimeMillis() - startTime) );
	
			return iCheckAccountResult;
		}
		
		catch ( Exception e )
		{
			// Exceptions are logged, and the result keeps the value it had reached.
			d2r_util.log ("Exception:" + e.getMessage());
			return iCheckAccountResult;
		}	
		
		catch ( Throwable e )
		{
			return iCheckAccountResult;
		}
		
		finally
		{
			cD2RICR.close( hFace );
		}
	}
		
	
	/**
	 * Downsizes an image file, writes it with its EXIF orientation and optionally checks it.
	 */
	public static int downSizing(String[] param, boolean useCheckAccount)
	{
		
		int[] w=new int[1], h=new int[1];
		// -99 is returned when the input is missing, on any failure, and when no check is
		// requested.
		int iCheckAccountResult = -99;

		FileInputStream fis;
        
        File jfile = new File(param[0]);
        
        // Returns before any timing or orientation read when param[0] does not exist.
        if ( ! jfile.exists() )
        	return iCheckAccountResult;
        
        
        long startTime = System.currentTimeMillis();
        
        // Read from the input here and written back to param[1] after the downsized bytes.
        int degree = d2r_util.getPhotoOrientationDegree(param[0]);
        
		try
		{
			long stepTime = System.currentTimeMillis();

			fis = new FileInputStream(jfile);
			
	        Bitmap bitmap = BitmapFactory.decodeStream(fis);
	        
	        int[]  pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
	        
	        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        	byte[] buf = cD2RDownSizing.getDownSizedData(bitmap.getWidth(), bitmap.getHeight(), pixels, 1024);
        	
        	// The bitmap is freed once its pixels are copied; the pixels array stays valid for the
        	// check.
        	bitmap.recycle();
        	
			d2r_util.log ( "downSizing:" + ( System.currentTimeMillis() - stepTime) );
			
			stepTime = System.currentTimeMillis();
			
			FileOutputStream out = new FileOutputStream(param[1]);
			
			out.write(buf);
			out.flush();
	        out.getFD().sync();
			out.close();
			
			// Maps degrees to EXIF orientation codes: 90 to 6, 180 to 3, 270 to 8, and anything
			// else to 1, the normal orientation.
			String sdegree = "1";
			
			switch ( degree )
			{
				case 270 : 
					sdegree = "8";
					break;
				case 180 : 
					sdegree = "3";
					break;
				case 90 : 
					sdegree = "6";
					break;
			}
			
			ExifInterface exif = new ExifInterface( param[1] );
	
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, sdegree );
	
			exif.saveAttributes();
			
			d2r_util.log ( "File Write:" + ( System.currentTimeMillis() - stepTime) );
						

			// 저장된 이미지 정상 유무를 검사
			if ( useCheckAccount )
			{
				stepTime = System.currentTimeMillis();
				
				iCheckAccountResult = cD2RCheckAccount.checkAccount ( w[0], h[0], pixels );
				
				d2r_util.log ( "checkAccount:" + ( System.currentTimeMillis() - stepTime) );
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
        }
		
		catch (Exception e) {
			d2r_util.log(e.getMessage());
		}
		catch (Throwable e) {
			// errors are swallowed too; the total time is still logged below
		}
		finally
		{
			
			// Logs total time since the method began, on success and on failure alike.
			d2r_util.log ( "===> downsizing Time : " + ( System.currentTimeMillis() - startTime) );
		}
        
			return iCheckAccountResult;
	}
	
	
	/**
	 * Reads the four anchor points stored in an ICR file, or null if it has none.
	 */
	public static Point[] loading(String fName)
	{
		// The points are created up front and filled from the four stored anchors.
		Point[] anPoint = new Point[4]; 
		
		anPoint[0] = new Point();
		anPoint[1] = new Point();
		anPoint[2] = new Point();
		anPoint[3] = new Point();
		
		Anchor[]   imgAnchor;
		long   hFace=0;
		
		//fName에는 ICR 이미지 정보가 들어있습니다.
		try {
			
			d2r_util.writeLogFile("cD2RICR.openFile => "+fName);
			hFace = cD2RICR.openFile(fName); // ICR 이미지 파일 핸들을 얻어옵니다.
			d2r_util.writeLogFile("cD2RICR.getAnchor Start");
			imgAnchor = cD2RICR.getAnchors(hFace); // ICR 이미지 핸들에서 앵커값을 추출해서 내보냅니다.
			d2r_util.writeLogFile("cD2RICR.getAnchor Success");
			// A file with no stored anchors yields null after its handle is closed.
			if (imgAnchor == null)
			{
				cD2RICR.close (hFace);
				// already closed; finally only closes a zero handle
				hFace = 0;
				d2r_util.writeLogFile("cD2RICR.close");
				return null;
			}
			
			anPoint[0].set(imgAnchor[0].anchorX, imgAnchor[0].anchorY);		
			anPoint[1].set(imgAnchor[1].anchorX, imgAnchor[1].anchorY);
			anPoint[2].set(imgAnchor[2].anchorX, imgAnchor[2].anchorY);
			anPoint[3].set(imgAnchor[3].anchorX, imgAnchor[3].anchorY);
			
			cD2RICR.close (hFace);
			// already closed; finally only closes a zero handle
			hFace = 0;
			d2r_util.writeLogFile("cD2RICR.close");
			
		} catch (Exception e) {
			d2r_util.writeLogFile(e.getMessage());
			// Logged and rethrown so callers see the failure; finally still closes the handle.
			throw e;
		}
		
		finally
		{
			// On the exception path hFace is still the open handle and is closed here.
			cD2RICR.close (hFace);
			d2r_util.writeLogFile("cD2RICR.close");
		}
		
		return anPoint;
	}
	
	
}
