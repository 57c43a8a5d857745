/*
 * Runs a portrait-only camera screen that takes a set number of pictures and hands them on for
 * processing. Pressing the shoot button starts autofocus, and only a successful focus takes the
 * picture. The preview then stops, and SaveImageTask writes the JPEG as mscan<capturedCount>.jpg
 * in the ICR work directory before showing it in photoView. The user accepts it, which raises
 * capturedCount, or retakes it. When capturedCount reaches scanNumber, or the user finishes early,
 * launchMultiAnchor sends the saved paths to multi_Anchor_Activity, whose reply under 8003 becomes
 * this activity's result.
 */
package com.d2r.mrtmscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d2r.d2rutil.PhotoView;
import com.d2r.d2rutil.PortCameraSurface;
import com.d2r.d2rutil.d2rDeclaredValue;
import com.d2r.d2rutil.d2r_util;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Receives image-load callbacks from PhotoView and camera callbacks from PortCameraSurface,
 * including the camera open error and the preview size.
 */
public class PortCamera extends Activity implements PhotoView.loadReaultListener, PortCameraSurface.destroyListener {
	/**
	 * Its mCamera field is used directly to focus, capture and restart the preview.
	 */
	PortCameraSurface preview;
	private int dpi;
	private int color;
	private int brightness;
	private Matrix matrix = new Matrix();
	private PowerManager.WakeLock wakeLock;
	private boolean userLeft = false;
	private Vibrator vibrator;
	/**
	 * With extras present but no "scanNumber" key this becomes 1; with no extras at all it stays
	 * 0.
	 */
	private int scanNumber = 0;
	private boolean underAllowed = true;
	private boolean checkAccount = true;
	private TextView guideLine ;
	/**
	 * Counts accepted pictures and is also the index in the next file name, so the files mscan0 to
	 * mscan(n-1) match what launchMultiAnchor rebuilds.
	 */
	private int capturedCount = 0;
	private PhotoView photoView;
	private String title;

	private Button takePicButton;
	private Button cancelButton;
	private Button exitButton;

	/**
	 * True while a captured picture is shown awaiting accept or retake. It decides both button
	 * labels and what both buttons do.
	 */
	private boolean photoTaken = false;

	private int cameraMode;

	private int screenWidth;
	private int screenHeight;

	private boolean releaseVersion = false;


	/**
	 * Covers three states: preview with nothing accepted (촬영/취소), preview after at least one
	 * accept (촬영/완료), and reviewing a shot (사용하기/다시촬영).
	 */
	private void updateButtonTexts()
	{
		takePicButton.setText(photoTaken ? "사용하기" : "촬영");
		cancelButton.setText(photoTaken ? "다시촬영" : capturedCount > 0 ? "완료":"취소");
	}

	/**
	 * Turned off from the moment picture data arrives until SaveImageTask has shown the image, so
	 * no button acts while the preview is stopped and the file is being written.
	 */
	private void setButtonsClickable(boolean flg)
	{
		takePicButton.setClickable(flg);
		cancelButton.setClickable(flg);
		exitButton.setClickable(flg);
	}

	private void launchMultiAnchor()
	{

		// With zero accepted pictures there is nothing to process, and the call does nothing.
		if(capturedCount <= 0) return;

		// Paths are rebuilt from the naming scheme rather than stored. For example, capturedCount
		// 3 gives mscan0.jpg, mscan1.jpg and mscan2.jpg, which relies on saveJpeg using the same
		// pattern.
		String[] fullImgFilePaths = new String[capturedCount];
		for(int i = 0; i < capturedCount; i++){
			String filePath = d2rDeclaredValue.getIcrDir(getApplicationContext()) + "mscan" + i + ".jpg";
			fullImgFilePaths[i] = filePath;
		}

		Intent intent;
		intent = new Intent(PortCamera.this, multi_Anchor_Activity.class);
		intent.putExtra("ORG_IMAGE_FILES", fullImgFilePaths);
		intent.putExtra("DPI",dpi);
		intent.putExtra("COLOR",color);
		intent.putExtra("BRIGHT",brightness);
		intent.putExtra("checkAccount",checkAccount);
		intent.putExtra(d2rDeclaredValue.releaseVersion,releaseVersion);
		// onActivityResult matches 8003 and turns the reply into this activity's own result.
		startActivityForResult(intent, 8003);
	}



	@Override
	public void cameraOpenError() {
		// 카메라 오픈에러
		Toast.makeText(getApplicationContext(), "케마라를 오픈할 수 없습니다.", Toast.LENGTH_LONG).show();
		// The caller sees an ordinary cancel with an empty intent.
		setResult(RESULT_CANCELED,new Intent());
		finish();
	}

	@Override
	public void destoryCallBack() {
		// 화면이 없어질때 수행 함수
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the press and the release of the menu key are consumed; every other key goes to the
		// default dispatch.
		if (event.getAction () == KeyEvent.ACTION_DOWN || event.getAction () == KeyEvent.ACTION_UP)
        {
            switch (event.getKeyCode ())
            {
                case KeyEvent.KEYCODE_MENU:
                	return true;
            }
        }
		return super.dispatchKeyEvent (event);
	}


	@Override
	public void loadError(String errorMsg) {
		// 이미지 로드에러
		Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void loadResult(boolean result) {
		// 이미지 로드 결과
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 8003)
		{
			Intent dataIntent = new Intent();
			
			// With no data intent no result is set here, so the caller gets whatever was set
			// before, or the default cancel.
			if(data != null){
				Serializable icr_resultData = data.getSerializableExtra("icrResultData");
				switch (resultCode)
				{
					// 9103 from multi_Anchor_Activity is success and becomes RESULT_OK. -100 is
					// passed on with its list, and any other code becomes a cancel without the
					// list.
					case 9103:
						dataIntent.putExtra("icrResultData", (ArrayList) icr_resultData);
						setResult(RESULT_OK, dataIntent);
						break;
					case -100:
						dataIntent.putExtra("icrResultData", (ArrayList) icr_resultData);
						setResult(-100, dataIntent);
						break;
					default:
						setResult(RESULT_CANCELED,dataIntent);
				}
			}
			
			// The camera screen closes whatever the processing step returned.
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		setResult(RESULT_CANCELED,intent);
		return;
	}

	/**
	 * Plays a sound effect through AudioManager at the moment the shutter fires.
	 */
	private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() 
	{
        public void onShutter()
        {
        	AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        	mgr.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
        }
    };

    /**
     * Used for tap-to-focus on the preview. Focusing runs but its outcome is ignored, so a tap
     * never takes a picture.
     */
    Camera.AutoFocusCallback noOpFocusCallback  = new Camera.AutoFocusCallback() {

		@Override
		public synchronized void onAutoFocus(boolean success, Camera arg1) {
		}
	};

	
	/**
	 * Chained from the shoot button: only a successful focus calls takePicture. After a failed
	 * focus nothing happens, and the user must press again.
	 */
	Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		
		@Override
		public synchronized void onAutoFocus(boolean success, Camera arg1) {
			// 고정 Focus가 맞을경우 picture를 촬영합니다.
			if(success){
				try{

					// Exceptions from takePicture are swallowed, and the screen stays in preview.
					preview.mCamera.takePicture(shutterCallback, null, pictureCallback);
				}
				catch(Exception e){}
			}
		}
	};
	
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback(){
		
		@Override
		public void onPictureTaken(byte[] data, Camera arg1){
			// The buttons stay off and the preview stays frozen until showImage turns them back
			// on.
			setButtonsClickable(false);
			preview.mCamera.stopPreview();
			// The bytes are wrapped in a byte[][] because this raw AsyncTask takes Object varargs;
			// saveJpeg writes only the first array.
			new SaveImageTask().execute(new byte[][] { data });
		}
	};
	
	/*	촬영된 Picture를 별도 Thread에서 JPG 파일로 저장한 뒤 화면에 표시합니다.
	 */
	private class SaveImageTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			
			/**
			 * 카메라 Picture Data를 JPG 파일로 저장합니다..
			 */
			String filePath = saveJpeg((byte[][])params);
			
			return filePath;
		}

		protected String saveJpeg(byte[]... dataList) {
            String imgPath = null;
			try{
                    // The name uses capturedCount at save time, so a retake overwrites the same
                    // file. For example, with two shots accepted, every attempt at the third
                    // writes mscan2.jpg.
                    imgPath = d2rDeclaredValue.getIcrDir(getApplicationContext()) + "mscan" + capturedCount + ".jpg";
                    FileOutputStream out = new FileOutputStream(imgPath);
                    out.write(dataList[0]);
                    out.flush();
                    // sync forces the bytes to storage before ExifInterface reopens the file to
                    // add its tag.
                    out.getFD().sync();
                    out.close();

				//exif정보에 회전태그를 추가해서 원본 영상을 뷰어에서 회전해서 보여줍니다.
				ExifInterface exif = new ExifInterface(imgPath);
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
				exif.saveAttributes();

			} catch (Throwable e) {
			}
			return imgPath;
		}
		
		// 저장된 이미지를 화면에 표시합니다.
		protected void showImage(String imgPath){

			try{
                photoView.setVisibility(View.VISIBLE);
                photoView.setTouchEnable(false);
                photoView.unloadImages();
                photoView.loadImages(PortCamera.this, imgPath, null);
                photoView.reDraw();

			}catch(OutOfMemoryError e){
				// On out of memory the screen closes without setting a result of its own.
				Toast.makeText(getApplicationContext(), "메모리부족가 부족하여 작업을 수행할 수 없습니다. 앨범기능을 이용해주세요.", Toast.LENGTH_SHORT).show();
				finish();
			}
            photoTaken = true;
            updateButtonTexts();
            setButtonsClickable(true);

		}
		
		@Override
		protected void onPostExecute(Object result){
			// Runs on the UI thread, where the view and button changes in showImage may be made.
			showImage((String)result);
		};
	}
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Window features must be requested before content is set, which is why setContentView
		// comes only after the extras are read.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/**
		 * 화면사이즈 파악
		 */
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

		// Normalises the sizes to portrait: width takes the shorter side and height the longer.
		// For example, 1920x1080 or 1080x1920 both yield 1080 wide and 1920 high, unless the
		// configuration still reports landscape.
		screenWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE  ?
				Math.max(displaymetrics.widthPixels,displaymetrics.heightPixels):
				Math.min(displaymetrics.widthPixels,displaymetrics.heightPixels);

		screenHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE  ?
				Math.min(displaymetrics.widthPixels,displaymetrics.heightPixels):
				Math.max(displaymetrics.widthPixels,displaymetrics.heightPixels);


		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen awake from creation until onStop releases the lock.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
		wakeLock.acquire();
		vibrator = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);

		Bundle extras = this.getIntent().getExtras();
		if(extras != null)
		{
			dpi = extras.getInt("DPI", 0);
			color = extras.getInt("COLOR",0);
			brightness = extras.getInt("BRIGHT",0);
			scanNumber = extras.getInt("scanNumber",1);
			underAllowed = extras.getBoolean("underAllowed", true);
			checkAccount = extras.getBoolean("checkAccount", true);
			cameraMode = extras.getInt("CameraMode", 9101);
			releaseVersion = extras.getBoolean(d2rDeclaredValue.releaseVersion, true);
			title = extras.getString("TITLE" ,getString(R.string.certificate_ocr_description));
		}
		
		setContentView(R.layout.port_camera);

		preview = (PortCameraSurface) findViewById(R.id.preview);


		preview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try{
					/**
					 * Focusing 호출
					 */
					preview.mCamera.autoFocus(noOpFocusCallback);
				}
				catch(Exception e){}
				
			}
		});


		RelativeLayout.LayoutParams params;


		/**
		 * 상단 메세지 레이아웃 세팅
		 */
		RelativeLayout noticeLayout = (RelativeLayout)findViewById(R.id.notice_layout);
		params = (RelativeLayout.LayoutParams)noticeLayout.getLayoutParams();

		params.height=  d2r_util.h(100,screenHeight);

		noticeLayout.setLayoutParams(params);


		LinearLayout lineLayout = (LinearLayout)findViewById(R.id.line_layout);
		params = (RelativeLayout.LayoutParams)lineLayout.getLayoutParams();

		params.height=  d2r_util.h(5,screenHeight);

		lineLayout.setLayoutParams(params);

		/**
		 * 하단 버튼 레이아웃 세팅
		 */
		LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.buttons_layout);
		params = (RelativeLayout.LayoutParams)buttonsLayout.getLayoutParams();
		params.height=  d2r_util.h(120,screenHeight);
		buttonsLayout.setLayoutParams(params);

		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setVisibility(View.VISIBLE);
		// updateButtonTexts replaces this label at the end of onCreate.
		cancelButton.setText(getString(R.string.button_cancel));
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,d2r_util.w(36,screenWidth));
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)cancelButton.getLayoutParams();
		params2.leftMargin = d2r_util.h(30,screenWidth);
		params2.topMargin =  d2r_util.h(30,screenWidth);
		params2.bottomMargin =  d2r_util.h(30,screenWidth);
		cancelButton.setLayoutParams(params2);


		takePicButton = (Button) findViewById(R.id.take_pic_button);
		takePicButton.setVisibility(View.VISIBLE);
		takePicButton.setText("촬영");
		takePicButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,d2r_util.w(36,screenWidth));
		params2 = (LinearLayout.LayoutParams)takePicButton.getLayoutParams();
		params2.rightMargin = d2r_util.h(30,screenWidth);
		params2.topMargin =  d2r_util.h(30,screenWidth);
		params2.bottomMargin =  d2r_util.h(30,screenWidth);
		takePicButton.setLayoutParams(params2);


		takePicButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Accept path: the shown shot is counted, reaching scanNumber sends all shots on,
				// and otherwise preview restarts for the next shot. With the 33 that MainActivity
				// sends, the 33rd accept launches multi_Anchor_Activity.
				if(photoTaken){
					capturedCount++;
					if(scanNumber == capturedCount){
						launchMultiAnchor();
					}
					else{
						photoView.setVisibility(View.INVISIBLE);
						preview.mCamera.startPreview();
						photoTaken = false;
						updateButtonTexts();
					}
				} else {

						// Shoot path: this only starts focusing, and focusCallback takes the
						// picture once focus succeeds.
						if(preview != null && preview.mCamera != null  && focusCallback != null){
							try{
								preview.mCamera.autoFocus(focusCallback);
							}
							catch(Exception e){}
						}
						else{
							Toast.makeText(getApplicationContext(), "카메라가 초기화되지 않았습니다. 다시 시도해보시기 바랍니다.", Toast.LENGTH_SHORT).show();
						}


				}

			}
		});


		cancelButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				
				// 취소 버튼 루틴
				Intent intent = new Intent();

				// The button's role follows its label. 다시촬영 discards the shown shot, whose file
				// the next capture overwrites; 완료 sends accepted shots on early; 취소 leaves with
				// RESULT_CANCELED.
				if(photoTaken) {

					photoView.setVisibility(View.INVISIBLE);
					preview.mCamera.startPreview();
					photoTaken = false;
					updateButtonTexts();

				}
				else if(capturedCount > 0){
					launchMultiAnchor();
				}
				else{
					setResult(RESULT_CANCELED,intent);
					finish();
				}
			}
		});


		exitButton = (Button)findViewById(R.id.exit_button);
		exitButton.setBackgroundResource(R.drawable.btn_cancel);
		params = (RelativeLayout.LayoutParams)exitButton.getLayoutParams();
		params.height=  d2r_util.h(100,screenWidth);
		params.width=  d2r_util.h(100,screenWidth);
		params.rightMargin =  d2r_util.h(40,screenWidth);
		exitButton.setLayoutParams(params);

		exitButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				// 닫기 버튼 루틴
				Intent intent = new Intent();
				// Leaves at any point with RESULT_CANCELED, even when shots have already been
				// accepted.
				setResult(RESULT_CANCELED,intent);
				finish();
			}
		});

		guideLine = (TextView) findViewById(R.id.guide_line);
		guideLine.setClickable(false);
		RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams)guideLine.getLayoutParams();


		// The guide frame spans the width left after the side margins, scaled by 1.4142857 for its
		// height, and is centred vertically. For example, screen 1080x1920 with a side margin of
		// 40 gives 1000, a guideWidth of 1414 and top and bottom margins of 253. If guideWidth
		// exceeds screenHeight, the margins go negative.
		int sideMargin = d2r_util.h(30,screenHeight);
		int guideWidth = (int)((screenWidth - sideMargin*2) * 1.4142857f);

		int topMargin = (screenHeight - guideWidth) / 2;

		relativeLayout.topMargin = topMargin;
		relativeLayout.rightMargin = sideMargin;
		relativeLayout.leftMargin = sideMargin;
		relativeLayout.bottomMargin = topMargin;
		guideLine.setLayoutParams(relativeLayout);
		guideLine.setPadding(0, 0, 0, 0);
		guideLine.bringToFront();

		TextView versionView = (TextView) findViewById(R.id.version);
		versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,d2r_util.w(36,screenWidth));
		versionView.setTextColor(Color.BLACK);
		versionView.setPadding(d2r_util.w(30,screenWidth), 0, 0, 0);
		// The library version is appended only when releaseVersion is false.
		versionView.setText(title + (releaseVersion ? "" : "\nLib Ver:" + d2rDeclaredValue.getVersion()));
		updateButtonTexts();
		// The button listeners use photoView only after a picture arrives, by which time this
		// lookup has run.
		photoView = (PhotoView) findViewById(R.id.photoView);
		if(releaseVersion)
		{
			d2r_util.clearWorkFile(getApplicationContext());
		}
    }

    @Override
	protected void onDestroy(){
		super.onDestroy();
	}

    @Override
	public void onResume() 
    {
		super.onResume();
		userLeft = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        if(wakeLock!=null){
			wakeLock.release();
		}
		// Nulling after release keeps a later onStop from releasing the lock a second time.
		wakeLock=null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return false;
    }

    /**
     * Called when the user touches the screen
     * 
     * @param event The motion event (ACTION_DOWN, ACTION_UP, ACTION_MOVE)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        switch(action)
        {
        	
        case MotionEvent.ACTION_DOWN: 
        	break;
        	
        default:
        	break;
        }

		// Every touch that reaches the activity is reported as handled, whatever its action.
		return true;
    }

	@Override
    protected void onUserLeaveHint()
	{
		userLeft = true;
		super.onUserLeaveHint();
	}

	@Override
	public void previewSizeCallback(int width, int height) {
		// 카메라의 preview 사이즈를 받아옵니다..

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)preview.getLayoutParams();
		// Scales the height so the preview keeps the camera's aspect ratio at full screen width,
		// with width taken as the long side. For example, a 1920x1080 preview on a 1080-wide
		// screen gives 1080*1920/1080 = 1920.
		int realHeight = (int)((float)screenWidth * (float)width/(float)height);
		params.height= realHeight;

		params.width = screenWidth;


		// Centring splits any height beyond the screen equally between top and bottom.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		preview.setLayoutParams(params);
	}

}
