/*
 * Shows the device's JPEG and PNG images from MediaStore in a grid, lets the user check up to a
 * set number of them, then resizes large picks and hands their paths to multi_Anchor_Activity,
 * passing its result back to the caller. MediaLoaderThread fills photoFiles and posts to
 * UiHandler, which attaches the adapter on the UI thread. Cell clicks flip each PhotoFile's
 * checked flag. The complete button runs startProcessing, which copies checked paths into
 * selectedPaths and starts ResizeThread. ResizeThread reports phases 0, 1 and 2 through
 * ProgressHandler to handleProgress, and phase 2 launches the next activity. Key and touch input
 * are swallowed while the progress animation runs.
 */
package com.d2r.mrtmscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d2r.d2rutil.ICR_ResultData;
import com.d2r.d2rutil.ImageLoaderforJetThumbnailNew;
import com.d2r.d2rutil.PhotoFile;
import com.d2r.d2rutil.d2rDeclaredValue;
import com.d2r.d2rutil.d2r_util;
import com.d2r.d2rutil.getThumbnailBitmap;
import com.d2r.mrtmscan.Resource.DrawableRes;
import com.d2r.mrtmscan.Resource.IdRes;
import com.d2r.mrtmscan.Resource.LayoutRes;
import com.d2r.mrtmscan.Resource.StringRes;

import d2r.icr.lib.cD2RICR;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

//이미지 그리드 - 동적 버젼

public class PhotoGrid extends Activity {	
	/**
	 * Thumbnail loader used by every grid cell; built in onCreate with 90 by 90 and the
	 * rotate_button drawable for both of its drawable arguments.
	 */
	private ImageLoaderforJetThumbnailNew imageLoader;
	private Handler uiHandler;
	/**
	 * Static list read only in the msgLoad completion branch of handleProgress, which may copy its
	 * files and then returns it to the caller.
	 */
	private static ArrayList<ICR_ResultData> resultData;
	/**
	 * Screen size in pixels; in portrait the width is the shorter side. Most view sizes are
	 * derived from these through d2r_util.h and d2r_util.w.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Shared list: MediaLoaderThread appends to it off the UI thread, both adapters wrap this same
	 * reference, and each entry's checked flag is the selection.
	 */
	ArrayList<PhotoFile> photoFiles = new ArrayList<PhotoFile>();
	private TextView currentPicText;
	
	/**
	 * dpi, color and bright come from the launching intent and are only passed on to
	 * multi_Anchor_Activity.
	 */
	private int dpi;
	private int color;
	private int bright;
	private boolean checkButtonVisible=true;
	private Button completeButton;
	private Button cancelButton;
	private int rowColorEven = Color.rgb(245, 245, 245);
	private int rowColorOdd = Color.rgb(237, 237, 237);
	private int colorWhite = Color.rgb(255, 255, 255);
	/**
	 * Upper bound on checked photos. It comes from the "scanNumber" extra (default 1), but stays 0
	 * when the intent has no extras, and then every check attempt shows the toast.
	 */
	private int maxSelection=0;
	/**
	 * When false, pressing complete with fewer than maxSelection photos checked ends with
	 * RESULT_CANCELED instead of processing.
	 */
	private boolean underAllowed=true;
	private boolean checkAccount=true;
	/**
	 * When false, the label also shows the library version, work files are cleared at start, and
	 * result files are copied before being returned.
	 */
	private boolean releaseMode=true;
	/**
	 * Shown in the toast right after the maxSelection number.
	 */
	private final String maxSelectionMessage="장만 선택이 가능합니다.";
	/**
	 * Gates the getThumbnailBitmap worker in onCreate; it starts false.
	 */
	private boolean thumbnailEnabled=false;
	/**
	 * One-based counter shown as "count/total" in the progress text.
	 */
	private int progressCount=1;
	private GridView gridView;
	private LinearLayout holeLayout;
	private LinearLayout buttonsLayout;
	private String title;
	
	private ImageView progressImage;
	private AnimationDrawable progressAnimation;	
	private LinearLayout progressBg;
	
	/**
	 * Message what codes that handleProgress tells apart; arg1 carries the phase: 0 start, 1 one
	 * file done, 2 finished.
	 */
	private final int msgLoad = 311;
	private final int msgResize = 312;
	private final int msgThumb = 312;
	private MediaLoaderThread loaderThread;
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};
	
	/**
	 * Stops the loader before leaving. cancel() ends its row loop at the next check and
	 * interrupt() wakes it if it is blocked. loaderThread is assigned at the end of onCreate.
	 */
	@Override
	public void onBackPressed() {
		if(loaderThread.isAlive()){
			loaderThread.cancel();
			loaderThread.interrupt();
		}
		super.onBackPressed();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView, which is called further down.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics outMetrics = this.getResources().getDisplayMetrics();      
		
		// Picks width and height from the longer and shorter sides rather than trusting the
		// metrics order. For example, metrics of 1920x1080 in portrait give a width of 1080 and a
		// height of 1920.
		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			this.screenWidth=Math.max(outMetrics.widthPixels, outMetrics.heightPixels);
			this.screenHeight=Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
		}
		else{
			this.screenWidth=Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
			this.screenHeight=Math.max(outMetrics.widthPixels, outMetrics.heightPixels);
		}
      
		imageLoader = new ImageLoaderforJetThumbnailNew(getApplicationContext(), false, 90, 90, DrawableRes.rotate_button, DrawableRes.rotate_button);  
		Bundle extras = getIntent().getExtras();
		// With no extras, every field keeps its initializer, so maxSelection is 0 and title is
		// null.
		if(extras !=null) {
			dpi=extras.getInt("DPI", 0);
        	color=extras.getInt("COLOR", 0);
			bright=extras.getInt("BRIGHT", 0);
			maxSelection=extras.getInt("scanNumber", 1);
			underAllowed=extras.getBoolean("underAllowed", true);
			checkAccount=extras.getBoolean("checkAccount", true);
			releaseMode=extras.getBoolean(d2rDeclaredValue.releaseVersion, true);
			title=extras.getString("TITLE", getString(StringRes.album_ocr_description));
		}
		setContentView(LayoutRes.photo_grid);		
		gridView = (GridView) findViewById(IdRes.gridview);
		gridView.setPadding(0, 0, 0, 0);
		
		// This adapter is attached first. The loader adds straight to photoFiles, not through
		// adapter methods, so setNotifyOnChange does not fire for those adds, and refreshes come
		// from updateAdapter.
		photoAdapter = new PhotoCellAdapter(this, LayoutRes.photo_cell, photoFiles);
		gridView.setAdapter(photoAdapter);
	    gridView.setFadingEdgeLength(0);	    
	    photoAdapter.setNotifyOnChange(true);
	    
		holeLayout = (LinearLayout) findViewById(IdRes.hole_layout);
		RelativeLayout.LayoutParams holeLayoutParam = (RelativeLayout.LayoutParams)holeLayout.getLayoutParams();
		holeLayout.setLayoutParams(holeLayoutParam);
		
		LinearLayout gridLayout = (LinearLayout) findViewById(IdRes.grid_layout);
		LinearLayout.LayoutParams gridLayoutParam = (LinearLayout.LayoutParams)gridLayout.getLayoutParams();
		// The grid gets the screen height minus a scaled 220 units. The notice, line and button
		// rows below take scaled heights of 100, 5 and 120.
		gridLayoutParam.height=screenHeight-d2r_util.h(220,screenHeight);
		gridLayout.setLayoutParams(gridLayoutParam);
		
		RelativeLayout noticeLayout = (RelativeLayout) findViewById(IdRes.notice_layout);
		LinearLayout.LayoutParams noticeLayoutParam = (LinearLayout.LayoutParams)noticeLayout.getLayoutParams();
		noticeLayoutParam.height=d2r_util.h(100,screenHeight);
		noticeLayout.setLayoutParams(noticeLayoutParam);
		
		LinearLayout lineLayout = (LinearLayout) findViewById(IdRes.line_layout);
		LinearLayout.LayoutParams lineLayoutParam = (LinearLayout.LayoutParams)lineLayout.getLayoutParams();
		lineLayoutParam.height=d2r_util.h(5,screenHeight);
		lineLayout.setLayoutParams(lineLayoutParam);
		
		buttonsLayout = (LinearLayout) findViewById(IdRes.buttons_layout);
		LinearLayout.LayoutParams buttonsLayoutParam = (LinearLayout.LayoutParams)buttonsLayout.getLayoutParams();
		buttonsLayoutParam.height=d2r_util.h(120,screenHeight);
		buttonsLayout.setLayoutParams(buttonsLayoutParam);
		
		cancelButton = (Button) findViewById(IdRes.cancel_btn);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setText(getString(StringRes.button_cancel));
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, d2r_util.w(36,screenWidth));
		LinearLayout.LayoutParams buttonLayoutParam = (LinearLayout.LayoutParams)cancelButton.getLayoutParams();
		buttonLayoutParam.leftMargin = d2r_util.h(30,screenWidth);
		buttonLayoutParam.topMargin = d2r_util.h(30,screenWidth);
		buttonLayoutParam.bottomMargin = d2r_util.h(30,screenWidth);
		cancelButton.setLayoutParams(buttonLayoutParam);
		
		completeButton = (Button) findViewById(IdRes.complete_btn);
		completeButton.setVisibility(View.VISIBLE);
		// The label shows the live checked count; it reads 0 here because the list is still empty.
		completeButton.setText("완료(" + countChecked() + ")");
		completeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, d2r_util.w(36,screenWidth));
		buttonLayoutParam = (LinearLayout.LayoutParams)completeButton.getLayoutParams();
		buttonLayoutParam.rightMargin = d2r_util.h(30,screenWidth);
		buttonLayoutParam.topMargin = d2r_util.h(30,screenWidth);
		buttonLayoutParam.bottomMargin = d2r_util.h(30,screenWidth);
		completeButton.setLayoutParams(buttonLayoutParam);
		
		// The complete button has three outcomes. With nothing checked it does nothing. With
		// under-count disallowed and too few checked it cancels; for example, maxSelection 3 with
		// 2 checked gives RESULT_CANCELED. Otherwise it starts processing.
		completeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				if(countChecked()==0){
					return;
				}
				else if(!underAllowed && countChecked()<maxSelection){
					Intent resultIntent = new Intent();
					setResult(Activity.RESULT_CANCELED, resultIntent);
					finish();
				}	
				else{
					startProcessing();
				}
			}
		});
		
		// The cancel and exit buttons both finish with RESULT_CANCELED and an empty intent.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
			}
		});
		
		Button exitButton = (Button) findViewById(IdRes.exit_button);
 		exitButton.setBackgroundResource(DrawableRes.btn_cancel);
 		RelativeLayout.LayoutParams exitButtonLayoutParam = (RelativeLayout.LayoutParams)exitButton.getLayoutParams();
 		exitButtonLayoutParam.height=d2r_util.h(100,screenWidth);
 		exitButtonLayoutParam.width=d2r_util.h(100,screenWidth);
 		exitButtonLayoutParam.rightMargin=d2r_util.h(40,screenWidth);
 		exitButton.setLayoutParams(exitButtonLayoutParam);
 		
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
			}			
		});  
		
		gridView.setOnScrollListener(new OnScrollListener()
	    {
	        public void onScrollStateChanged(AbsListView view, int scrollState)
	        {
	            switch (scrollState)
	            {
	            case OnScrollListener.SCROLL_STATE_IDLE:
	                break;
	            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	                break;
	            case OnScrollListener.SCROLL_STATE_FLING:
	                break;
	            }
	        }

	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	        {
	        }
	    });
		FrameLayout progressFrame = (FrameLayout) findViewById(IdRes.progress_frame);
		RelativeLayout.LayoutParams progressFrameParams = (RelativeLayout.LayoutParams)progressFrame.getLayoutParams();
		progressFrameParams.width=d2r_util.h(400,screenHeight);
		progressFrameParams.height=d2r_util.h(322,screenHeight);
		progressFrame.setLayoutParams(progressFrameParams);
	
		progressBg = (LinearLayout) findViewById(IdRes.progress_bg);
		progressImage = (ImageView) findViewById(IdRes.progress_dialog);
		
		// If the animation frames run out of memory, progressAnimation stays null. Every later use
		// checks for null, and the dispatch overrides then never block input.
		try{
			progressImage.setBackgroundResource(DrawableRes.frame_animation_list);
			progressAnimation = (AnimationDrawable) progressImage.getBackground();
		}catch(OutOfMemoryError e){
			
		}
		progressImage.setVisibility(View.INVISIBLE);	
		progressBg.setVisibility(View.INVISIBLE);
		
		currentPicText = (TextView) findViewById(IdRes.current_pic);
		currentPicText.setTextSize(TypedValue.COMPLEX_UNIT_PX, d2r_util.w(36,screenWidth));
		
		TextView currentVersionText = (TextView) findViewById(IdRes.version);
		currentVersionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, d2r_util.w(42,screenWidth));
		currentVersionText.setTextColor(Color.BLACK);
		currentVersionText.setPadding(d2r_util.w(30,screenWidth),0,0,0);
		currentVersionText.setText(title+(releaseMode?"":"\nLib Ver:"+ d2rDeclaredValue.getVersion()));
		// Tapping the title label forces the grid to redraw from the current list.
		currentVersionText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				photoAdapter.notifyDataSetChanged();
				
			}
		});
		
		if(!releaseMode){
			d2r_util.clearWorkFile(getApplicationContext());
		}
		
		// The thumbnail worker reports through ProgressHandler using msgThumb.
		if(thumbnailEnabled){
			ProgressHandler progressHandler=new ProgressHandler(this);
			getThumbnailBitmap thumbnail = new getThumbnailBitmap(getApplicationContext(),progressHandler,photoFiles,msgThumb);
			thumbnail.setKind(MediaStore.Images.Thumbnails.MINI_KIND);
			thumbnail.start();
		}
		// Replaces the photoAdapter field while the grid keeps the first adapter. The loader's
		// setItems calls go to this new one, and updateAdapter attaches it. Both wrap the same
		// photoFiles list.
		photoAdapter = new PhotoCellAdapter(this, LayoutRes.photo_cell, photoFiles);
	    gridView.setFadingEdgeLength(0);
	    
		// The handler is created on the UI thread, so loader messages run there. The loader starts
		// last so that photoAdapter and the handler already exist when it uses them.
		uiHandler = new UiHandler(this);
		loaderThread = new MediaLoaderThread(uiHandler);
		loaderThread.start();
    }
	
	/**
	 * Collects checked paths in list order into a fresh array. For example, checked entries at
	 * positions 1 and 4 give {path1, path4}. The checkedCount<=k guard keeps k inside the array.
	 * Resizing then runs off the UI thread.
	 */
	private void startProcessing(){
		int checkedCount=countChecked();
		if(checkedCount<=0)	return;
		selectedPaths=new String[checkedCount];
		int k=0;
		for(int i=0;i<photoFiles.size();i++){
			if(!photoFiles.get(i).getChecked()||checkedCount<=k) continue;
			selectedPaths[k]=photoFiles.get(i).getPhotoFile();
			k++;
		}
		ProgressHandler handler = new ProgressHandler(this);
		ResizeThread resizeThread = new ResizeThread(handler,msgResize);
		resizeThread.start();
	}
	
    /**
     * Runs on the UI thread via ProgressHandler and drives the overlay, the "n/total" text and the
     * hand-off to the next step for each worker's phases.
     */
    private void handleProgress(Message msg){
		if(msg.what==msgResize){
			switch(msg.arg1){
			case 0 :
				
				progressBg.setVisibility(View.VISIBLE);
				progressImage.setVisibility(View.VISIBLE);
				if(progressAnimation!=null){
					progressAnimation.start();
				}
				currentPicText.setText(Integer.toString(progressCount)+"/"+Integer.toString(selectedPaths.length));
				
				break;
			case 1 :
				
				// The display is clamped and then incremented. With 2 files: start shows 1/2, the
				// first step shows 1/2 and the counter becomes 2, the second step shows 2/2 and
				// the counter becomes 3, and the clamp keeps later text at 2/2.
				progressCount= progressCount > selectedPaths.length ? selectedPaths.length : progressCount;
				currentPicText.setText(Integer.toString(progressCount++)+"/"+Integer.toString(selectedPaths.length));
				
				break;
			case 2 :
				
				if(progressAnimation!=null){
					progressAnimation.stop();
				}
				progressBg.setVisibility(View.INVISIBLE);
				progressImage.setVisibility(View.INVISIBLE);
				
				// Launches the next step with the possibly resized paths and the pass-through
				// settings. Its answer arrives in onActivityResult under request code 8003.
				Intent intent = new Intent(this,multi_Anchor_Activity.class);
				intent.putExtra("ORG_IMAGE_FILES", selectedPaths);
				intent.putExtra("DPI", dpi );
				intent.putExtra("COLOR", color);
				intent.putExtra("BRIGHT", bright);
				intent.putExtra("checkAccount", checkAccount);
				intent.putExtra(d2rDeclaredValue.releaseVersion, releaseMode);
				
			    startActivityForResult(intent, 8003);
			    
				break;
			}
		}
		else if(msg.what==msgLoad){
			switch(msg.arg1){
			case 0 :
				
				progressBg.setVisibility(View.VISIBLE);
				progressImage.setVisibility(View.VISIBLE);
				if(progressAnimation!=null){
					progressAnimation.start();
				}
				currentPicText.setText(Integer.toString(progressCount)+"/"+Integer.toString(selectedPaths.length));
				
				break;
			case 1 :
				
				// Unlike the resize branch, this one increments before showing, so with 2 files
				// the start shows 1/2 and the first step already shows 2/2.
				progressCount++;
				progressCount= progressCount > selectedPaths.length ? selectedPaths.length : progressCount;
				currentPicText.setText(Integer.toString(progressCount)+"/"+Integer.toString(selectedPaths.length));
				
				break;
			case 2 :
				
				if(!releaseMode){
					// Copies each result's source image and ICR image into the result directory.
					// Both names in one pass share the same millisecond stamp, and the ICR path is
					// pointed at the copy.
					long cci=System.currentTimeMillis();
					for(int i=0;i<resultData.size();i++){
						long ii = System.currentTimeMillis();
						String corrFile = d2rDeclaredValue.getIcrResultDir(getApplicationContext())+ii+"_org.jpg";
						String resultFile = d2rDeclaredValue.getIcrResultDir(getApplicationContext())+ii+".jpg";				
						d2r_util.fileCopy(resultData.get(i).getImageFilePath(), corrFile);
						d2r_util.fileCopy(resultData.get(i).getIcrFilePath(), resultFile);
						resultData.get(i).setIcrFilePath(resultFile);
					}
					d2r_util.log("copyTime:"+(System.currentTimeMillis()-cci));
				}
				
				if(progressAnimation!=null){
					progressAnimation.stop();
				}
				progressBg.setVisibility(View.INVISIBLE);
				progressImage.setVisibility(View.INVISIBLE);
				
				// Returns the static resultData to the caller and closes this screen.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("icrResultData", resultData);
				setResult(Activity.RESULT_OK, resultIntent);
				
			    finish();
			    
				break;
			}
		}
		else if(msg.what==msgThumb){
			// msgThumb has the same value as msgResize, so this branch is never reached
			switch(msg.arg1){
			case 0 :
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				
				holeLayout.setVisibility(View.GONE);
				
				progressBg.setVisibility(View.VISIBLE);
				progressImage.setVisibility(View.VISIBLE);
				if(progressAnimation!=null){
					progressAnimation.start();
				}
				
				break;
			case 2 :
				
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				
				if(progressAnimation!=null){
					progressAnimation.stop();
				}
				progressBg.setVisibility(View.INVISIBLE);
				progressImage.setVisibility(View.INVISIBLE);
				
				holeLayout.setVisibility(View.VISIBLE);
				
				break;
			}
			
		}
		
	}
    
    /**
     * Linear scan over all photos. It runs on every cell tap and label refresh, so its cost grows
     * with the gallery size.
     */
    private int countChecked(){
		int checkedCount=0;
		for(int i=0;i<photoFiles.size();i++){
			if(photoFiles.get(i).getChecked())
				checkedCount++;
		}
		return checkedCount;
	}
	
	PhotoCellAdapter photoAdapter;
    /**
     * Holds the activity weakly so queued progress messages do not keep a finished screen alive.
     * Once the activity is gone, messages are dropped. Instances are built on the UI thread, so
     * they bind to its looper.
     */
    private static class ProgressHandler extends Handler{
		private final WeakReference<PhotoGrid> handlerRef;
		
		ProgressHandler(PhotoGrid report) {
			handlerRef = new WeakReference<PhotoGrid>(report);
	    }
		public void handleMessage(Message msg) {
			PhotoGrid report = handlerRef.get();
			if(report!=null){
				report.handleProgress(msg);
			}
			
		}
	}
    
    /**
     * Works through selectedPaths in place on a background thread and sends phase 0, then one
     * phase 1 message per file, then phase 2.
     */
    public class ResizeThread extends Thread{
    	
    	private Handler handler;
    	private int messageWhat;
    	
    	public ResizeThread(Handler handler,int messageWhat) {
    		this.handler=handler;
    		this.messageWhat=messageWhat;
        }
    	
    	  public void run() {
    		  // Empties the temp folder first, so the numbered resize files from a previous run
    		  // are removed.
    		  d2rDeclaredValue.clearTemp(getApplicationContext(), releaseMode);
    		  handler.sendMessage(Message.obtain(handler, messageWhat, 0, 0, null));
    		  for(int i=0;i<selectedPaths.length;i++){
    			  BitmapFactory.Options bfo = d2r_util.getBitmapSize(new File(selectedPaths[i]));
	                // Only images whose shorter side exceeds 1750 px are resized. For example,
	                // 3000x2000 has a shorter side of 2000 and is resized, while 1600x1200 is left
	                // alone.
	                if(Math.min(bfo.outWidth, bfo.outHeight)>1750){
	                	try {
		                	// The index in the file name gives each selected image its own temp
		                	// file.
		                	String tempResizeFile=d2rDeclaredValue.getTemp(getApplicationContext(), releaseMode)+"resizeTemp"+i+".jpg";
		                	// The path is swapped only when the call returns a positive value and
		                	// the output file exists. Any Throwable, including OutOfMemoryError,
		                	// keeps the original path.
		                	if(cD2RICR.resizeImage(selectedPaths[i], tempResizeFile, 1750, 90)>0){                		
		                		if((new File(tempResizeFile)).exists()){
		                			selectedPaths[i]=tempResizeFile;
		                		}
		                	}
	                	} catch (Throwable t) {
	                	}
	                }
	                handler.sendMessage(Message.obtain(handler, messageWhat, 1, 0, null));
    		  }
    		  handler.sendMessage(Message.obtain(handler, messageWhat, 2, 0, null));
    	  }
    }
    
    /**
     * Binds PhotoFile entries to photo_cell views. items is the same list as photoFiles, and
     * viewRendered turns true after the first getView call.
     */
    private class PhotoCellAdapter extends ArrayAdapter<PhotoFile> {
    	private ArrayList<PhotoFile> items;
    	public boolean viewRendered=false;

        public PhotoCellAdapter(Context context, int textViewResourceId, ArrayList<PhotoFile> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        public void setItems(ArrayList<PhotoFile> items){
        	this.items = items;
        }
        
        /**
         * Reuses convertView when given. Click listeners are reassigned on every bind so that a
         * recycled cell acts on the photo at its current position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	View view = convertView;
        	final PhotoFile photo = items.get(position);
                if (view == null) {
                		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = vi.inflate(LayoutRes.photo_cell, null);
                }               
                if (photo != null) {
                	// Alternating even and odd backgrounds give the grid a striped look.
                	view.setBackgroundColor((position%2==0) ? rowColorEven : rowColorOdd);
                	
                	ImageView photoThumb = (ImageView) view.findViewById(IdRes.ivImage);                	
                	// Clears or presets the image before the async loader fills it, so a recycled
                	// view does not keep showing the previous photo's bitmap.
                	if(photo.getThumbsDrawable()==null){
                		if(photo.getImageBitmap()!=null){
                			photoThumb.setImageBitmap(photo.getImageBitmap());
                		}
                		else{
                			photoThumb.setImageBitmap(null);
                		}                		
                	}
                	else{
                		photoThumb.setImageBitmap(null);
                	}
                	
                	RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams)photoThumb.getLayoutParams();
                	// Cells are a third of the screen width tall; for example, a width of 1080
                	// gives 360 px.
                	thumbParams.height=screenWidth/3;                	
                	photoThumb.setLayoutParams(thumbParams);
                	photoThumb.setScaleType(ImageView.ScaleType.FIT_XY);
                	
                	final Button button = (Button) view.findViewById(IdRes.check_button);
                	RelativeLayout.LayoutParams checkParams = (RelativeLayout.LayoutParams)button.getLayoutParams();
                	if(!checkButtonVisible){
                		button.setVisibility(View.GONE);		
                	}
                	else{
                		button.setVisibility(View.VISIBLE);
    	        		checkParams.width = d2r_util.w(60,screenWidth);
    	        		checkParams.height = d2r_util.w(60,screenWidth);
    	        		
    	        		button.setLayoutParams(checkParams);
    	        	}
					
                    button.setBackgroundResource(photo.getChecked()?DrawableRes.btn_checkbox_on:DrawableRes.btn_checkbox);
					
					// Unchecking is always allowed. Checking a new photo is refused with a toast
					// once the count reaches maxSelection; for example, with a limit of 2 and 2
					// checked, tapping a third shows "2" plus the message.
					button.setOnClickListener(new View.OnClickListener() {
						   public void onClick(View v) {							   
							   if(!photo.getChecked() && countChecked()>=maxSelection){
								   Toast.makeText(getApplicationContext(), Integer.toString(maxSelection)+maxSelectionMessage, Toast.LENGTH_SHORT).show();
							   }
							   else{	   
								   photo.setChecked(!photo.getChecked());
								   d2r_util.log(photo.getPhotoFile());
								   button.setBackgroundResource(photo.getChecked()?DrawableRes.btn_checkbox_on:DrawableRes.btn_checkbox);								
								   completeButton.setText("완료(" + countChecked() + ")");								
							   }
						   }
					});
					
					// Tapping anywhere on the cell follows the same toggle rule as the check
					// button, without the log line.
					view.setOnClickListener(new View.OnClickListener() {
						   public void onClick(View v) {						   
							   if(!photo.getChecked() && countChecked()>=maxSelection){
								   Toast.makeText(getApplicationContext(), Integer.toString(maxSelection)+maxSelectionMessage, Toast.LENGTH_SHORT).show();
							   }
							   else{
								   photo.setChecked(!photo.getChecked());
								   button.setBackgroundResource(photo.getChecked()?DrawableRes.btn_checkbox_on:DrawableRes.btn_checkbox);									   														
								   completeButton.setText("완료(" + countChecked() + ")");								
							   }
						   }
					});
					
					
					// Starts loading this photo's thumbnail into photoThumb.
					imageLoader.DisplayImage(photo.getPhotoFile(), photo.getImage(), photoThumb, true);
                }
                viewRendered=true;
                return view;
        }
	}
	
	/**
	 * Weakly bound to the activity like ProgressHandler. Every loader message, whatever its what
	 * and arg values, goes to updateAdapter.
	 */
	static class UiHandler extends Handler {
		private final WeakReference<PhotoGrid> gridRef;
		UiHandler(PhotoGrid grid) {
			gridRef = new WeakReference<PhotoGrid>(grid);
		}
		public void handleMessage(Message msg) {
			PhotoGrid grid= gridRef.get();
			if(grid!=null){
				grid.updateAdapter(msg);
			}
		}
	}
	
	/**
	 * Kept as a field so onDestroy can close the MediaStore cursor.
	 */
	private Cursor cursor;
	/**
	 * Filled by startProcessing. ResizeThread may then replace entries with temp file paths.
	 */
	private String[] selectedPaths;
	boolean adapterReady=false;
	Handler asyncHandler=new Handler();
	/**
	 * Once a cell has rendered and adapterReady is set, later loader messages change nothing here.
	 * Photos added after that show up on the next redraw, such as a tap on the title label.
	 */
	private void updateAdapter(Message msg){
		// Attach the adapter until the first cell has been rendered
		if(!photoAdapter.viewRendered||!adapterReady){
			gridView.setAdapter(photoAdapter);
			photoAdapter.notifyDataSetChanged();
			adapterReady=true;
		}
	}
	
	
	/**
	 * Queries MediaStore for images with a size above zero, newest _ID first. It fills photoFiles
	 * and posts progress to the UI handler.
	 */
	private class MediaLoaderThread extends Thread {
		boolean cancelled = false;
		Message message;
		Handler handler;
		public MediaLoaderThread(Handler handler) {
			this.handler = handler;
		}
		public void cancel(){
			cancelled = true;
		}
		public void run() {
			String[] projection = new String[] {MediaStore.Images.Media._ID,
	                MediaStore.Images.Media.DATA,
	                MediaStore.Images.Media.DISPLAY_NAME,
	                MediaStore.Images.Media.SIZE,
	                MediaStore.Images.Media.DATE_ADDED};
			
			
			// Removing the list from itself empties it, so a run never stacks on earlier results.
			photoFiles.removeAll(photoFiles);
			
			cursor = getContentResolver()
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.SIZE + " > 0", null, MediaStore.Images.Media._ID+" DESC");				
			
			// The first message lets updateAdapter attach the adapter before any rows are read.
			message = Message.obtain(handler, 0, 0,
					0);
			handler.sendMessage(message);
			
			// Build the list of photo files from cursor
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					
					int _index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					int _dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					int _Name = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
					int _Size = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
					int _AddedDate = cursor.getColumnIndex("date_added");

					int count = 0;
					
					
					d2r_util.log("getImageInfo Start");
					
					cursor.moveToFirst();
					// Each row is handled inside its own try block, so a row that throws is
					// skipped and the loop goes on. The loop ends on cancel, on a closed cursor,
					// or after the last row.
					do {
						
								try {
									String _id = cursor.getString(_index);
									String _dataString = cursor.getString(_dataIndex);
									
									String _nameString = cursor.getString(_Name);
									Long ImageID = cursor.getLong(_index);
									
									String _fileSize = cursor.getString(_Size);
									Long _fileDate = new File(_dataString).lastModified();					
									Long _date_added = cursor.getLong(_AddedDate);
									
									if(_dataString.contains("user_pic"))
									{
										SimpleDateFormat formatter = new SimpleDateFormat ( "yyyyMMdd" );
										Log.d("MP3i", formatter.format(_date_added));
									}
									
									count++;
									
									// Files under the app's own result, ICR or temp directories
									// are left out, so its working images never appear in the
									// grid.
									if(_dataString.startsWith(d2rDeclaredValue.getIcrResultDir(getApplicationContext()))
											||_dataString.startsWith(d2rDeclaredValue.getIcrDir(getApplicationContext()))
											||_dataString.startsWith(d2rDeclaredValue.getTemp(getApplicationContext(), releaseMode))){
										
									}
									else{
										String ext = d2r_util.getFileNameExt(_dataString);
										// The extension is compared with leading-dot names,
										// ignoring case. Only JPG, JPEG and PNG with a display
										// name are kept.
										if(_nameString != null && ( ext.toUpperCase().equals(".JPG") || ext.toUpperCase().equals(".JPEG") || ext.toUpperCase().equals(".PNG"))){
											PhotoFile photo = new PhotoFile(_nameString, _dataString, ImageID, _fileSize, _date_added, false);
											photoFiles.add(photo);
											photoAdapter.setItems(photoFiles);
										}
									}
									
									// Sends progress every 20 rows read, counting skipped rows
									// too.
									if(count%20==0){
										message = Message.obtain(
												handler, 0, count, 0);
										handler.sendMessage(message);
									}
									
								} catch (Exception e) {
									
								}

					} while (!cancelled&&!cursor.isClosed()&&cursor.moveToNext()) ;
					// Final message, with the row count as what and 2 as arg1.
					message = Message.obtain(handler, count, 2,
							0);
					handler.sendMessage(message);
					d2r_util.log("Finish:"+photoFiles.size());
				}
				
			}

		}
	}
	 
	/**
	 * While the animation runs, every key event is consumed, Back included, so the screen cannot
	 * be left during processing.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		if(progressAnimation!=null){
			if(progressAnimation.isRunning()){
				return true;
			}
			else{
				return super.dispatchKeyEvent(event);
			}
		}
		else{
			return super.dispatchKeyEvent(event);
		}
	}
	
	/**
	 * Touches are blocked under the same condition as keys, which freezes the grid and buttons
	 * while work is running.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(progressAnimation!=null){
			if(progressAnimation.isRunning()){
				return true;
			}
			else{
				return super.dispatchTouchEvent(ev);
			}
		}
		else{
			return super.dispatchTouchEvent(ev);
		}
	}
	
	/**
	 * Locale-aware orderings that use Collator on the value each PhotoFile getter returns: order,
	 * file date, image size and name.
	 */
	private static final Comparator<PhotoFile> orderComparator = new Comparator<PhotoFile>(){
	    private final Collator collator = Collator.getInstance();
	    
		@Override
	    public int compare(PhotoFile object1, PhotoFile object2) {
	        return collator.compare(object1.getOrder(), object2.getOrder());
	    }	    
	};
	
	private static final Comparator<PhotoFile> dateComparator = new Comparator<PhotoFile>(){
	    private final Collator collator = Collator.getInstance();
	    
		@Override
	    public int compare(PhotoFile object1, PhotoFile object2) {
	        return collator.compare(object1.getFileDate(), object2.getFileDate());
	    }
	    
	};
	
	private static final Comparator<PhotoFile> sizeComparator = new Comparator<PhotoFile>(){
	    private final Collator collator = Collator.getInstance();
	    
		@Override
	    public int compare(PhotoFile object1, PhotoFile object2) {
	        return collator.compare(object1.getImageSize(), object2.getImageSize());
	    }	    
	};
	
	private static final Comparator<PhotoFile> nameComparator = new Comparator<PhotoFile>(){
	    private final Collator collator = Collator.getInstance();
	    
		@Override
	    public int compare(PhotoFile object1, PhotoFile object2) {
	        return collator.compare(object1.getPhotoName(), object2.getPhotoName());
	    }	    
	};
	
	@Override
    protected void onDestroy() {
        // The cursor is closed only when the activity is really finishing.
        if (isFinishing() && cursor != null){
        	cursor.close();
        }
        super.onDestroy();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 8003 is the one sent from handleProgress. Result code 9103 maps to
		// RESULT_OK and -100 is passed on as is, both with the returned list. Any other code
		// cancels. With null data, no result is set before finishing.
		if(requestCode == 8003) // 호출할 때 보낸 요청 코드
		{
			if(data!=null){	
				Intent resultIntent = new Intent();
				Serializable serializable = data.getSerializableExtra("icrResultData");
    			
		        if (resultCode == 9103){
		        	resultIntent.putExtra("icrResultData", (ArrayList<ICR_ResultData>) serializable );						    		
		    		setResult(Activity.RESULT_OK, resultIntent);
		        }
		        else if(resultCode == -100){
		        	resultIntent.putExtra("icrResultData", (ArrayList<ICR_ResultData>) serializable );	
		        	setResult(-100, resultIntent);
		        }
		        else{
		        	setResult(Activity.RESULT_CANCELED, resultIntent);
		        }
		    }     
			
			finish();
		}
	}
}
