/*
 * Guides the user through several business-card images one at a time, letting them place four
 * anchor points on each in a PointViewer, and then runs ICR on every image in a background thread.
 * onCreate reads the scan settings and image paths from the intent, builds per-image anchor arrays
 * and one ICR_ResultData per image, and calls setupViews to bind the layout. pointChanged records
 * the viewer's points, scale and image size under currentIndex. The next and previous buttons move
 * that index, and moving past the last image starts ScanThread. The thread posts a start message,
 * one progress message per image and an end message through a weakly bound handler, and the end
 * message returns the result list to the caller with result code 9103.
 */
package com.d2r.mrtmscan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d2r.d2rutil.AppICR;
import com.d2r.d2rutil.ICR_ResultData;
import com.d2r.d2rutil.PointViewer;
import com.d2r.d2rutil.d2rDeclaredValue;
import com.d2r.d2rutil.d2r_util;
import com.d2r.mrtmscan.Res.DrawableRes;
import com.d2r.mrtmscan.Res.IdRes;
import com.d2r.mrtmscan.Res.LayoutRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * 여러장의 명함이미지에 앵커를 설정하는 엑티비티
 * 그리고 ICR 처리작업
 * 
 * 이 액티비티는 다른 스레드들과 상호작용을 하며
 * 실행됩니다.
 */
public class multi_Anchor_Activity extends Activity implements PointViewer.pointChangedListener {

	// 멤버 변수들
	private boolean anchorDirty = false;
	/**
	 * 관리해야할 명함 이미지파일들에 대한
	 * 최초 입력 이미지파일 경로로 구성된 배열입니다.
	 */
	private String[] originalImageFiles;
	/**
	 * 현재 잡기 대상인 명함 이미지의 경로입니다.
	 */
	private static String currentImagePath;
	/**
	 * 현재 명함 이미지파일.
	 */
	private String currentImageFile = null;
	/**
	 * 명함이미지에 대한 잡기들의 위치 정보가 설정된 imageView 객체
	 */
	private static PointViewer pointViewer;
	private boolean anchorEnabled = true;
	/**
	 * 앵커 잡은 위치 변화 감지기능을 위해 사용되는 멤버변수
	 */
	private Point lastPoint1 = new Point();
	private Point lastPoint2 = new Point();
	private Point lastPoint3 = new Point();
	private Point lastPoint4 = new Point();
	private boolean anchorModified = false;//한번이라도 앵커 위치가 변경된 경우.
	/**
	 * 이 엑티비티가 작동중인 동안에,
	 * 자주 쓰이는 메시지들을 핸들링하는 핸들러입니다.
	 */
	private Handler uiHandler = null;
	/**
	 * 화면의 크기 (px)
	 */
	private int shortSide;
	/**
	 * Set in onCreate from the display size: in portrait shortSide is the smaller and longSide the
	 * larger pixel dimension, and in landscape the two choices are swapped; both serve as the base
	 * for the d2r_util scaling calls in setupViews.
	 */
	private int longSide;
	/**
	 * 이 액티비티를 호출한 activiy 로부터
	 * 지정된 AppICR 클래스의 buf_icrSaving() 함수 호출용 파라미터값들을 저장합니다.
	 */
	private int dpi = 0;
	private int colorMode = 0;
	private int brightness = 0;
	private boolean checkAccount = true;
	/**
	 * When the intent passes false here, the end-of-scan handler also copies every original and
	 * ICR output into the ICR result directory for inspection.
	 */
	private boolean releaseMode = true;
	/**
	 * 이 액티비티 클래스의 최대 잡기에 대해
	 * 각 위치별 정보를 저장할 수 있는 배열들
	 */
	private Point[] anchorPoints1;
	/**
	 * Each array has imageCount entries at the same index as icrResults; entries start as (-1,-1)
	 * and are replaced by pointChanged, so an untouched image keeps that value.
	 */
	private Point[] anchorPoints2;
	private Point[] anchorPoints3;
	private Point[] anchorPoints4;
	private float[] scaleFactors;
	private int[] imageWidths;
	private int[] imageHeights;
	/**
	 * Static, so it is shared by every instance of this activity; onCreate replaces it with a
	 * fresh list only on the normal path, and it is sent back whole as the icrResultData extra.
	 */
	private static ArrayList<ICR_ResultData> icrResults;
	/**
	 * Index of the image being anchored, normally 0 to imageCount-1; the next button pushes it to
	 * imageCount to start the scan, and ScanThread sets it to imageCount as well.
	 */
	private int currentIndex = 0;
	private int imageCount = 0;

	/**
	 * 이 액티비티를 위한 레이아웃
	 */
	private RelativeLayout noticeLayout;
	private LinearLayout buttonsLayout;
	private LinearLayout lineLayout;
	/**
	 * 잡기시 뜨는 메시지를 보여주는 텍스트 뷰
	 */
	private TextView noticeTextLeft;
	
	/**
	 * ICR 처리 진행 상황을 보여주는 텍스트 뷰
	 */
	private TextView currentPicText;
	/**
	 * 버튼을 위한 변수들
	 */
	private Button exitButton;
	private Button prevButton;
	private Button nextButton;
	/**
	 * 로딩 메시지와 애니메이션에 관한 변수들
	 */
	private LinearLayout progressBg;
	private ImageView progressDialog;
	private AnimationDrawable frameAnimation;
	/**
	 * ICR 처리 작업을 위한 백그라운드 thread 객체
	 */
	private ScanThread scanThread;
	
	/**
	 * Used in onCreate as the timestamp shared by all ICR output names, and reset per result in
	 * the debug export to name the copied files.
	 */
	private long startTime;
	private long scanStartTime;
	private long stepStartTime;
	
	/**
	 * Starts at 1 so the overlay shows "1/N" while the first image is processed; handleUiMessage
	 * raises it once per finished image.
	 */
	private int processedCount = 1; 
	
    /**
     * Rotates the current image upright, copies it to the current path, and then rebuilds the
     * whole layout so the viewer reloads the rewritten file.
     */
    private Runnable saveAndLoadRunnable = new Runnable() {

        @Override
        public void run() {
 
        	// 이미지를 회전시키고 다시 로딩합니다.
            rotateAndCopy(currentImagePath, currentImageFile);
            
            setupViews();
        }
    };

    /**
	 * 앵커 좌표를 원본 이미지 기준으로 환산하여 ICR 처리를 수행합니다.
	 * 실패 시 -1을 반환합니다.
	 */
	private int runIcrSaving(  String sCurImage, String sICRResultPath,Point[] _anchorPoints, float scaleFactor,int mWidth,int mHeight){
		// Stays -1 when buf_icrSaving throws, so the caller cannot tell a thrown error from a
		// returned -1.
		int ret = -1;
		Point[] orgPoints = new Point[4];
		orgPoints[0] = new Point(0,0);
		orgPoints[1] = new Point(0,0);
		orgPoints[2] = new Point(0,0);
		orgPoints[3] = new Point(0,0);
		
		// Converts view coordinates back to original-image coordinates by dividing by the view
		// scale and truncating; with scaleFactor 0.5 a point at (200,301) becomes (400,602). More
		// than four input points would overrun orgPoints.
		for(int i = 0; i< _anchorPoints.length; i++) {
			orgPoints[i].set((int)((float)_anchorPoints[i].x * (1/scaleFactor))
					, (int)((float)_anchorPoints[i].y * (1/scaleFactor)));
		}
		
		try {
			// The path array holds the source image, the output path and a null third entry; the
			// other settings come from the intent extras read in onCreate.
			ret = 
			 AppICR.buf_icrSaving(new String[]{sCurImage, sICRResultPath,null },orgPoints, mWidth,mHeight
					,true,dpi,colorMode,brightness,checkAccount);	
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		catch(Throwable et) {
			et.printStackTrace();
		}
		return ret;
	}


	/**
     * 스레드로부터 UI를 변경해야할 메시지들의 코드들
     */
    private static final int MESSAGE_ST = 0;
	/**
	 * ScanThread sends MESSAGE_ST once before its loop, MESSAGE_IMG_ICR after each image and
	 * MESSAGE_EN after the last one.
	 */
	private static final int MESSAGE_IMG_ICR = 1;
	private static final int MESSAGE_EN = 2;

	/**
     * 백그라운드 스레드가 보낸 메시지를 UI 스레드에서 처리하는 핸들러 입니다.
     */
    private static class ActivityHandler extends Handler{
    	
    	/**
    	 * A weak reference lets a finished activity be collected while messages are still queued;
    	 * messages that arrive after that are dropped in handleMessage.
    	 */
    	private final WeakReference<multi_Anchor_Activity> activityRef;
    	
    	ActivityHandler(multi_Anchor_Activity activity){
    		this.activityRef = new WeakReference<multi_Anchor_Activity>(activity);
    	}
    	
    	/*
         * 액티비티가 아직 살아 있으면 메시지를 액티비티에 넘깁니다.
         */
        @Override
        public void handleMessage(Message msg) {
        	multi_Anchor_Activity activity = activityRef.get();
        	if(activity != null)
        		activity.handleUiMessage(msg);
        }
    }
    
    /**
     * 백그라운드 스레드에서 요청으로 보낸 메시지를 처리합니다.
     * 이것은 백그라운드 스레드가 UI 메시지들을 안전하게(?)
     * 처리하기 위함입니다.
     * 
     * @param msg 보내진 메시지
     */
    private void handleUiMessage( Message msg ){
    	switch(msg.what) {
    	case MESSAGE_ST: {
        	// Showing the progress view also makes dispatchKeyEvent and dispatchTouchEvent swallow
        	// all input until MESSAGE_EN hides it again.
        	progressDialog.setVisibility(View.VISIBLE);
            progressBg.setVisibility(View.VISIBLE);
            if(frameAnimation != null) frameAnimation.start();
            
            currentPicText.setText( new StringBuilder().append(processedCount).append("/").append(imageCount).toString());
    		break;
    	}
    	case MESSAGE_IMG_ICR: {
            

            // Pre-increments and caps at the total; with three images the counter goes 1 to 2 to 3
            // and then stays at 3 on the last message.
            processedCount = (++processedCount)<=imageCount?processedCount:imageCount;
            
            currentPicText.setText( new StringBuilder().append(processedCount).append("/").append(imageCount).toString());
    		break;
    	}
    	case MESSAGE_EN: {
    		// In non-release mode each original and ICR output is copied into the result directory
    		// under a currentTimeMillis name, "_org.jpg" for the original and ".jpg" for the
    		// output, and the result entry is repointed to the copied output.
    		if(!releaseMode) {
    			for(int i=0; i< icrResults.size(); i++) {
    				d2r_util.log("releaseVersion: => " + i);
    				
    				startTime = System.currentTimeMillis();
    				String filePathOrg = d2rDeclaredValue.getIcrResultDir( getApplicationContext()) + startTime +"_org.jpg";
    				String filePathCopy = d2rDeclaredValue.getIcrResultDir( getApplicationContext()) + startTime +".jpg";
    				d2r_util.fileCopy(icrResults.get(i).getImageFilePath(), filePathOrg);
    				d2r_util.fileCopy(icrResults.get(i).getIcrFilePath(), filePathCopy);
    				icrResults.get(i).setIcrFilePath(filePathCopy);
    			}
    		}
			d2r_util.log("Total Time:" + ( System.currentTimeMillis() - scanStartTime));
    		
    		if(frameAnimation != null)
            	frameAnimation.stop();
            progressDialog.setVisibility(View.INVISIBLE);
            progressBg.setVisibility(View.INVISIBLE);
            
            // 처리 결과를 호출자에게 돌려주고 종료합니다.
            Intent intent = new Intent();
            intent.putExtra("imageNumber", imageCount);
    		intent.putExtra("icrResultData", icrResults);
    		// The caller receives result code 9103 with the image count and the full result list;
    		// setResult must come before finish for the caller to see it.
    		setResult(9103, intent); 
            finish();
    		break;
    	}
    	}

    }
    
    /**
     * Copies the whole source file in one FileChannel.transferTo call; any exception is printed
     * and not rethrown, so a failed copy leaves the destination partial or absent without telling
     * the caller.
     */
    public static void copyFile(String Src,String Dst) {
		FileInputStream instream = null;
		OutputStream out = null;
		try {
			instream = new FileInputStream(Src);
			out = new FileOutputStream(Dst);

			FileChannel inChannel = instream.getChannel();
			FileChannel outChannel = ((FileOutputStream)out).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			inChannel.close();
			outChannel.close();
			
			instream.close();
			out.close();
			ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
			while( (inChannel.read(buffer)) != -1 ){
			    buffer.flip();
			    outChannel.write(buffer);
			    buffer.clear();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
    
	/**
	 * Does nothing until setupViews has bound all three buttons, so calls made before the layout
	 * exists are ignored.
	 */
	private void setButtonsClickable( boolean isClickable){
  
    	if(nextButton !=null&&prevButton!=null&&exitButton!=null)
    	{
    		d2r_util.log("Button:"+isClickable);
    		
    		nextButton.setClickable(isClickable);
			prevButton.setClickable(isClickable);
			exitButton.setClickable(isClickable);
    	}
    }
    
    /**
     * Scales the image so its longer side becomes 2300 px while keeping the aspect ratio, then
     * overwrites the same file as JPEG quality 90; a 4600x3450 image gives scale 0.5 and
     * 2300x1725, and smaller images are enlarged.
     */
    private void resizeAndSave(String imagePath) {
    	Bitmap srcBitmap = BitmapFactory.decodeFile(imagePath);
    	int w = srcBitmap.getWidth();
    	int h = srcBitmap.getHeight();
    	
    	float scale = 2300f / Math.max(w, h);
    	 
    	Bitmap rsBitmap =  Bitmap.createScaledBitmap(srcBitmap, (int)( scale * w)
    				, (int)(scale * h), true );
    	try {
			FileOutputStream fos = new FileOutputStream(imagePath);
			rsBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			try {
				fos.flush();
				// Syncing the file descriptor forces the new JPEG to storage before the path is
				// handed back to the caller.
				fos.getFD().sync();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
          // While the progress animation is visible, every key is consumed, so back cannot close
          // the activity during the scan.
          if(progressDialog.getVisibility() == View.VISIBLE)
          {
                return true;
          }
          else
          {
                return super.dispatchKeyEvent(event);
          }
    }
     
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
          // Touches are consumed in the same way, which blocks the buttons and the anchor viewer
          // while the scan runs.
          if(progressDialog.getVisibility() == View.VISIBLE)
          {
                return true;
          }
          else
          {
                return super.dispatchTouchEvent(ev);
          }
    }
    
	
    /**
     * Turns a landscape image upright by rotating it 90 degrees when its width exceeds its height,
     * rewrites filePath as JPEG quality 100, copies it to fileToSave and records fileToSave under
     * "file_path" in the "viewing.info" preferences. Any exception or out-of-memory error is
     * swallowed, and the preference is then not written.
     */
    private void rotateAndCopy( String fileToSave, String filePath )
    {
    	try
    	{
    		int rotationAngle = 0;
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(filePath, options);
    		
    		Bitmap srcBitmap = BitmapFactory.decodeFile(filePath);
    		
    		if (srcBitmap.getWidth() > srcBitmap.getHeight()) {
            	rotationAngle = 90;
            }
    		
    		Matrix matrix = new Matrix();
    		// Rotating about the bitmap centre and passing the matrix to createBitmap yields a
    		// bitmap sized to the rotated bounds, so width and height swap for 90 degrees.
    		matrix.setRotate(rotationAngle, (float) srcBitmap.getWidth() / 2, (float) srcBitmap.getHeight() / 2);
    		Bitmap rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
    		

    		File saveFile = new File( filePath);
    		
    		// 새로운 파일을 생성
            saveFile.createNewFile();
            
            // 파일에 데이터를 기록하기 위한 준비
            OutputStream out = new FileOutputStream(saveFile);
            
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            rotatedBitmap.recycle();
            			
			copyFile(filePath,fileToSave);
			
    		// write preference
            SharedPreferences sp = getSharedPreferences("viewing.info", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            
            editor.putString("file_path", fileToSave);
			editor.commit();
    	}
    	catch( java.lang.OutOfMemoryError e ){
    		
    	} catch (Exception e) {

    	}
    	
    }
    
    /**
     * Runs the ICR pass over every result entry from the last image to the first, using the
     * anchors, scale and size that pointChanged stored for each index.
     */
    public class ScanThread extends Thread {
		
    	private Handler handler;
    	
    	public ScanThread( Handler handler ) {
    		this.handler = handler;
    	}
    	
    	@Override
    	public void run() {
    		handler.sendMessage( Message.obtain( handler, MESSAGE_ST, 0, 0, null ) );
			
			scanStartTime = System.currentTimeMillis();
    		// Setting the index to imageCount makes pointChanged ignore any further viewer
    		// callbacks while the scan is running.
    		currentIndex = imageCount;
    		
    		for( int i=icrResults.size()-1; i>=0; i-- ) {
    			String imageFilePath = icrResults.get(i).getImageFilePath();
    			String icrSavePath = icrResults.get(i).getIcrFilePath();
    			
    			lastPoint1 = anchorPoints1[i];
    			lastPoint2 = anchorPoints2[i];
    			lastPoint3 = anchorPoints3[i];
    			lastPoint4 = anchorPoints4[i];
    			
    			Point[] aPoints = new Point[4];
    			aPoints[0] = anchorPoints1[i];
    			aPoints[1] = anchorPoints2[i];
    			aPoints[2] = anchorPoints3[i];
    			aPoints[3] = anchorPoints4[i];
    			stepStartTime = System.currentTimeMillis();
        		
    			try
            	{
            		BitmapFactory.Options options = new BitmapFactory.Options();
            		options.inJustDecodeBounds = true;
            		
            		// The image file is rotated and overwritten before ICR when its orientation
            		// degree is non-zero; failures, including out-of-memory errors, are swallowed
            		// and ICR still runs on the file as it is.
            		int degree = d2r_util.getPhotoOrientationDegree(imageFilePath);
            		
            		BitmapFactory.decodeFile(imageFilePath, options);
            		
            		Bitmap srcBitmap = BitmapFactory.decodeFile(imageFilePath);
            		d2r_util.log("Bitmap Size:"+srcBitmap.getWidth()+","+srcBitmap.getHeight());
            		if(degree !=0 ) {
            			Bitmap rotatedBitmap = d2r_util.rotateBitmap(srcBitmap, degree);
            			d2r_util.saveBitmapToFile(rotatedBitmap, imageFilePath);
            		}
            	}
            	catch(OutOfMemoryError e )
            	{
            		
            	} catch (Exception e) {

            	}
            	d2r_util.log("Bitmap Rotate:"+(System.currentTimeMillis() - stepStartTime));
            	stepStartTime = System.currentTimeMillis();
            	
            	// The scale, width and height are the viewer values captured for this index; an
            	// image the user never adjusted still has its initial values here.
            	int result = runIcrSaving(imageFilePath, icrSavePath, aPoints, scaleFactors[i], imageWidths[i], imageHeights[i]);
            	d2r_util.log("===========");
            	stepStartTime = System.currentTimeMillis();
            	// On -99 the entry's ICR path is pointed at the original image so the caller gets
            	// the unprocessed picture; any other result is stored with setCheckAccount.
            	if(result == -99) {
            		icrResults.get(i).setIcrFilePath( icrResults.get(i).getImageFilePath() );
				}
				else {
					icrResults.get(i).setCheckAccount(result);
				}
    			// One progress message per image, sent whether or not ICR succeeded, keeps the
    			// counter matched to the loop.
    			handler.sendMessage(Message.obtain(handler, MESSAGE_IMG_ICR, 0, 0, null));
			}

    		handler.sendMessage( Message.obtain( handler, MESSAGE_EN, 0, 0, null ) );
    	}
    }
    

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Only RESULT_OK (-1) is handled; "finish_option" defaults to 2 when absent.
        if (resultCode != -1)
        {
            return;
        }
        
        switch (resultCode) {
	        case RESULT_OK: {
	   
				switch (data.getIntExtra("finish_option", 2)){
	
		        	case 1: {
		        		// 이미지 크기를 다시 맞춰 저장합니다.
		        		resizeAndSave( currentImagePath );
		        
	        	        // 이미지 경로를 호출자에게 돌려주고 종료합니다.
	        	        Intent intent = new Intent();
	        	        intent.putExtra(d2rDeclaredValue.getIcrDir(getApplicationContext()), currentImagePath);
	        	        setResult(RESULT_OK, intent);
	        	        
	        	        finish();
		        		
		        		break;
		        	} case 2: { 
		        		// Option 2 posts message code 20 to uiHandler instead of finishing.
		        		Message message = Message.obtain(uiHandler, 20);
		        		uiHandler.sendMessage(message);
		        		
		        		break;
		        	}
	
				}
				
	        }
        
        }
    }
	
	
	@Override
	public void pointChanged( float scale, Point p1, Point p2, Point p3, Point p4)
	{        	
		// Once currentIndex reaches imageCount, which is when the scan has begun, viewer changes
		// are no longer recorded.
		if( currentIndex < anchorPoints1.length )
    	{
			Point seq[] = {p1,p2,p3,p4};
			
			lastPoint1 = p1;
			lastPoint2 = p2;
			lastPoint3 = p3;
			lastPoint4 = p4;	
			
			anchorModified = true;
			
    		anchorPoints1[currentIndex] = p1;
    		anchorPoints2[currentIndex] = p2;
    		anchorPoints3[currentIndex] = p3;
    		anchorPoints4[currentIndex] = p4;
    		// The viewer's image size and scale are saved with the points because runIcrSaving
    		// needs all three to map view coordinates back to the original image.
    		imageWidths[currentIndex] = pointViewer.imageWidth;
    		imageHeights[currentIndex] = pointViewer.imageHeight;
    		scaleFactors[currentIndex] = scale;
    		
    		icrResults.get(currentIndex).setAnchor(seq);
    		
    		// Buttons become clickable again once a point position has been reported.
    		setButtonsClickable( true );
    	}
	}


	@Override
	public void outOfMemory() {
		// 메모리가 부족하면 원본 이미지를 ICR 결과로 돌려주고 종료합니다.
		for( int i=icrResults.size()-1; i>=0; i-- ) {
			icrResults.get(i).setIcrFilePath( icrResults.get(i).getImageFilePath() );
		}
		Intent intent = new Intent();
		intent.putExtra("imageNumber", imageCount);
		intent.putExtra("icrResultData", icrResults);
		setResult(-100, intent);
		finish();
	}


	@Override
	public void touchTab() {
		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// pointViewer is static, so this releases the image of the viewer most recently bound by
		// setupViews.
		if(pointViewer != null)
		{
			pointViewer.freeImage();
		}
	}


	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}
	
	private void setupViews()
	{
		// Inflating the layout again replaces every view, so all view fields below are fetched
		// anew and the viewer is loaded with the anchors stored for currentIndex.
		setContentView(LayoutRes.anchor);
		
		d2r_util.writeLogFile("doMultiAnchorActivity Start!");
        
        Point[] preAnchorPoints = new Point[4];
        preAnchorPoints[0] = anchorPoints1[currentIndex];
        preAnchorPoints[1] = anchorPoints2[currentIndex];
        preAnchorPoints[2] = anchorPoints3[currentIndex];
        preAnchorPoints[3] = anchorPoints4[currentIndex];
        

        pointViewer = (PointViewer)findViewById(IdRes.imageView);
        
        pointViewer.loadImage(currentImageFile, preAnchorPoints);
		pointViewer.setAhchorEnable(true);
        
        noticeLayout = (RelativeLayout)findViewById(IdRes.notice_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)noticeLayout.getLayoutParams();
        // Bar heights and text sizes are scaled from the screen sides through d2r_util, so the
        // layout adapts to the display resolution.
        layoutParams.height = d2r_util.scaleHeight(100, longSide);
        noticeLayout.setLayoutParams(layoutParams);
        
        lineLayout = (LinearLayout)findViewById(IdRes.line_layout);
        layoutParams = (RelativeLayout.LayoutParams)lineLayout.getLayoutParams();
        layoutParams.height = d2r_util.scaleHeight(5, longSide);
  
        lineLayout.setLayoutParams(layoutParams);
        
        buttonsLayout = (LinearLayout)findViewById(IdRes.buttons_layout);
        layoutParams = (RelativeLayout.LayoutParams)buttonsLayout.getLayoutParams();
        layoutParams.height =  d2r_util.scaleHeight(120, longSide);
        buttonsLayout.setLayoutParams(layoutParams);

        
        noticeTextLeft = (TextView)findViewById(IdRes.notice_text_l);
        // The counter reads current position over total, for example "2", "/", "5" for the second
        // of five images.
        noticeTextLeft.setText(Integer.toString(currentIndex+1));

        noticeTextLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, d2r_util.scaleWidth(60, shortSide));
        
        TextView noticeTextCenter = (TextView)findViewById(IdRes.notice_text_c);
        noticeTextCenter.setText("/");
        noticeTextCenter.setTextSize(TypedValue.COMPLEX_UNIT_PX, d2r_util.scaleWidth(60, shortSide));        
        
        TextView noticeTextRight = (TextView)findViewById(IdRes.notice_text_r);
        noticeTextRight.setText(Integer.toString(imageCount));
        noticeTextRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, d2r_util.scaleWidth(60, shortSide));    
        
        exitButton = (Button)findViewById(IdRes.exit_button);
        exitButton.setBackgroundResource(DrawableRes.btn_cancel);
        
        layoutParams = (RelativeLayout.LayoutParams)exitButton.getLayoutParams();
        layoutParams.height = d2r_util.scaleHeight(100, shortSide);
        layoutParams.width = d2r_util.scaleHeight(100, shortSide);
        layoutParams.rightMargin = d2r_util.scaleHeight(40, shortSide); 
		  
		exitButton.setLayoutParams(layoutParams);
		exitButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Closing with RESULT_CANCELED returns no result data to the caller.
				setResult( RESULT_CANCELED, intent );
				finish();
			}
		});

        
        prevButton = (Button)findViewById(IdRes.cancel_btn);
        prevButton.setOnClickListener(new View.OnClickListener(){

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// On the first image this calls finish, then the decrement below goes to -1, is
				// reset to 0 and returns, so no image is reloaded while the activity closes.
				if( currentIndex <= 0 ){
					finish();
				}
				
				currentIndex--;
            	if(currentIndex < 0)
            	{
            		currentIndex = 0;
            		return;
            	}
            	
            	noticeTextLeft.setText(Integer.toString(currentIndex+1));

    			nextButton.setText(currentIndex==imageCount?"완료": "다음");
            	
            	// Both path fields follow the selected image, so later rotation or resize calls
            	// act on it.
            	currentImagePath = currentImageFile = icrResults.get(currentIndex).getImageFilePath();
            	
        		Point[] aPoints = new Point[4];
        		aPoints[0] = anchorPoints1[currentIndex];
        		aPoints[1] = anchorPoints2[currentIndex];
        		aPoints[2] = anchorPoints3[currentIndex];
        		aPoints[3] = anchorPoints4[currentIndex];
            	
            	pointViewer.loadImage(currentImageFile, aPoints);
            
    			prevButton.setText(currentIndex<=0 ?"취소": "이전");

			}
        	
        });
        
        prevButton.setText("이전");
        prevButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, d2r_util.scaleWidth( 36, shortSide));
        
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)prevButton.getLayoutParams();
        
        linearLayoutParams.leftMargin = d2r_util.scaleHeight(30, shortSide);
        linearLayoutParams.topMargin = d2r_util.scaleHeight(30, shortSide);
        linearLayoutParams.bottomMargin = d2r_util.scaleHeight(30, shortSide);
		  
        prevButton.setLayoutParams(linearLayoutParams);
        prevButton.setText(currentIndex<=0 ?"취소": "이전");
        nextButton = (Button)findViewById(IdRes.scan_btn);
        nextButton.setOnClickListener(new View.OnClickListener(){
        	
        	@SuppressWarnings("deprecation")
			@Override
        	public void onClick(View v)
        	{
            	// Ignores taps once the index has already moved past the last image, so the scan
            	// cannot be triggered twice this way.
            	if(currentIndex > imageCount-1)
            	{
            		return;
            	}
            	
            	d2r_util.log("scanBtn");
            	
                // 마지막 이미지를 넘어가면 ICR 분석 작업을 시작합니다.
        		currentIndex ++;
            	// With three images, taps at index 0 and 1 load the next image, and the tap at
            	// index 2 moves the index to 3 and starts the scan thread instead.
            	if(currentIndex > imageCount-1)
            	{
            		if(scanThread.isAlive())//처리 중인 경우.
            			return;
            		scanThread.start();
            		return;
            	}

        		noticeTextLeft.setText(Integer.toString(currentIndex+1));
    			// The label switches to the finish text on the last image to show that the next
    			// tap starts ICR.
    			nextButton.setText(currentIndex >= imageCount-1 ?"완료": "다음");
        		currentImagePath = currentImageFile = icrResults.get(currentIndex).getImageFilePath();
        		Point[] aPoints = new Point[4];
        		aPoints[0] = anchorPoints1[currentIndex];
        		aPoints[1] = anchorPoints2[currentIndex];
        		aPoints[2] = anchorPoints3[currentIndex];
        		aPoints[3] = anchorPoints4[currentIndex];
        		pointViewer.loadImage(currentImageFile, aPoints);
        		prevButton.setText(currentIndex<=0 ?"취소": "이전");
            		
        	}
        });
        
        // A single image starts with the finish label, because the first tap on next already
        // starts the scan.
        nextButton.setText(imageCount==1?"완료": "다음");
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, d2r_util.scaleWidth( 36, shortSide));
        
        linearLayoutParams = (LinearLayout.LayoutParams)nextButton.getLayoutParams();
        
        linearLayoutParams.rightMargin = d2r_util.scaleHeight(30, shortSide);
        linearLayoutParams.topMargin = d2r_util.scaleHeight(30, shortSide);
        linearLayoutParams.bottomMargin = d2r_util.scaleHeight(30, shortSide);
		  
        nextButton.setLayoutParams(linearLayoutParams);
        
        
		FrameLayout progressFrame = (FrameLayout)findViewById(IdRes.progress_frame);
		layoutParams = (RelativeLayout.LayoutParams)progressFrame.getLayoutParams();
		layoutParams.width = d2r_util.scaleHeight(400,longSide);
		layoutParams.height = d2r_util.scaleHeight(322,longSide);
		progressFrame.setLayoutParams(layoutParams);
		
        progressBg = (LinearLayout)findViewById(IdRes.progress_bg);
        progressDialog = (ImageView)findViewById(IdRes.progress_dialog);
        
        try
        {
        	// If the animation frames cannot be loaded for lack of memory, frameAnimation stays
        	// null, which handleUiMessage checks before start and stop.
        	progressDialog.setBackgroundResource(DrawableRes.frame_animation_list);
        	frameAnimation = (AnimationDrawable)progressDialog.getBackground();
        }
        catch( java.lang.OutOfMemoryError e  ) {
        	
        } 
        
        progressDialog.setVisibility(View.INVISIBLE);
        progressBg.setVisibility(View.INVISIBLE);
        currentPicText = (TextView)findViewById(IdRes.current_pic);
        currentPicText.setTextSize(TypedValue.COMPLEX_UNIT_PX, d2r_util.scaleWidth(36, shortSide));
        
		// The handler holds the activity weakly and routes scan-thread messages to handleUiMessage
		// on the UI thread; the thread is created here but only started by the next button.
		ActivityHandler handler = new ActivityHandler(this);
		
		// 백그라운드 스레드에서 ICR 작업을 수행합니다.
		scanThread = new com.d2r.mrtmscan.ScanThread(handler);
	
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		// The title feature has to be requested before setupViews calls setContentView, which is
		// why it comes first in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        
        shortSide = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
			Math.max(metrics.widthPixels, metrics.heightPixels) :
				 Math.min(metrics.widthPixels, metrics.heightPixels);
			
		longSide = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
						Math.min(metrics.widthPixels, metrics.heightPixels) :
							Math.max(metrics.widthPixels, metrics.heightPixels);
        
		// Scan settings come from the intent with defaults DPI 0, COLOR 0, BRIGHT 0, checkAccount
		// true and release mode true.
		dpi = super.getIntent().getIntExtra("DPI", 0);
		colorMode = super.getIntent().getIntExtra("COLOR", 0);
		brightness = super.getIntent().getIntExtra("BRIGHT", 0);
		checkAccount = super.getIntent().getBooleanExtra("checkAccount", true);
		releaseMode = super.getIntent().getBooleanExtra(d2rDeclaredValue.releaseVersion, true);
        // 여러장의 명함이미지에 대해 순차적으로 앵커 관련해 받아야 된다.
        originalImageFiles = super.getIntent().getStringArrayExtra("ORG_IMAGE_FILES");
        // A missing extra counts as zero images.
        imageCount = originalImageFiles == null ? 0 : originalImageFiles.length;
    	

    	// With no images the activity ends at once with result code -100, returning whatever list
    	// the static field currently holds.
    	if(originalImageFiles == null||imageCount==0)
    	{
             Intent icrIntent = new Intent();
             icrIntent.putExtra("imageNumber", imageCount);
             icrIntent.putExtra("icrResultData", icrResults);
             setResult(-100, icrIntent);
             
    		finish();
    	}
    	else
    	{
    		// 가로 모드이면 세로 모드로 전환하고 재생성을 기다립니다.
    		if(getResources().getConfiguration().orientation == 2)
    		{
    			setRequestedOrientation(1);
    			return;
    		}

    		icrResults = new ArrayList<ICR_ResultData>();
    		
    		anchorPoints1 = new Point[imageCount];
    		anchorPoints2 = new Point[imageCount];
    		anchorPoints3 = new Point[imageCount];
    		anchorPoints4 = new Point[imageCount];
    		scaleFactors = new float[imageCount];
    		imageWidths = new int[imageCount];
    		imageHeights = new int[imageCount];
    		
			startTime = System.currentTimeMillis();
			
    		for( int i=0; i < imageCount; i++ )
    		{
    			anchorPoints1[i] = new Point(-1, -1);
	    		anchorPoints2[i] = new Point(-1, -1);
	    		anchorPoints3[i] = new Point(-1, -1);
	    		anchorPoints4[i] = new Point(-1, -1);
	    		
    			Point anchorPoints[] = new Point[] { new Point(-1, -1), new Point(-1, -1), new Point(-1, -1), new Point(-1, -1) };
				// Output names join the ICR directory, "mscan_icr", the start time and the image
				// index, so every image of one session shares the same timestamp and differs only
				// in the appended index.
				String icrSavePath =  d2rDeclaredValue.getIcrDir( getApplicationContext()) +"mscan_icr" +Long.toString(startTime)+Integer.toString(i)+".jpg";

				ICR_ResultData resultData = new ICR_ResultData(anchorPoints,originalImageFiles[i],icrSavePath);
				icrResults.add(resultData);
    		}
    		
    		// The first image becomes the current one before setupViews loads it into the viewer.
    		currentImageFile = currentImagePath =icrResults.get(0).getImageFilePath();
    		
    		setupViews();
    	}
		
    }
}
