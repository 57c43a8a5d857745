/*
 * Lets the user pick claim document images, either from the scan library's camera or from its
 * album grid. It copies each image into a "Docscan" folder and uploads the images together in one
 * multipart POST that reuses the WebView's session cookies. Control runs from onCreate through the
 * permission check and initViews to a button, then to openMultiScanCamera or openAlbumScan. From
 * there it goes to onActivityResult and copyAndUpload, and after a 500 ms delay to UploadTask.
 * UploadTask reports back by writing the activity's failed, resultCode, resultMsg and resultList
 * fields, which onPostExecute reads on the main thread before finishing.
 */
package com.kr.meritzfire;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d2r.d2rutil.ICR_ResultData;
import com.d2r.d2rutil.d2rDeclaredValue;
import com.d2r.mrtmscan.PhotoGrid;
import com.d2r.mrtmscan.PortCamera;
import com.kr.meritzfire.util.FileUtils;
import com.kr.meritzfire.util.ProgressMultipartEntity;
import com.kr.meritzfire.util.Urls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.MeritzData;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoScanActivity extends Activity{
	/**
	 * Holds the camera and album choices. It is hidden as soon as either choice is taken.
	 */
	LinearLayout selectLayout;
	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to this activity's own
	 * permission prompt.
	 */
	private final int permissionRequestCode = 999;
	/**
	 * Assigned only inside the delayed runnable in copyAndUpload, in the same step that shows the
	 * progress dialog. The dialog's cancel button can therefore never reach a null task.
	 */
	private UploadTask uploadTask;
	/**
	 * Source paths of the chosen images, in the order the scan library returned them. Each
	 * copyAndUpload call rebuilds the list, and UploadTask reads every entry as one file part.
	 */
	private List<String> filePaths = null;
	private List<String> fileNames = null;
	private ProgressDialog progressDialog = null;
   	/**
   	 * Written on UploadTask's worker thread and read in onPostExecute to choose between RESULT_OK
   	 * and RESULT_CANCELED. Every failure branch sets it true together with a code and a message.
   	 */
   	private boolean failed = false;
   	/**
   	 * Returned to the caller as the "code" and "msg" extras. The code is "0" on success or cancel,
   	 * and "-1000" or "-1008" on upload failure.
   	 */
   	private String resultCode = null, resultMsg = null;
   	/**
   	 * JSON text of the server's fileList array. It is put into the "result" extra only on success.
   	 */
   	private String resultList;
   	/**
   	 * Folder that receives copies of the chosen images. copyAndUpload derives it from the app's
   	 * external files path.
   	 */
   	private String saveDir = null;

   	// Builds a cookie store for the given domain from a "name=value; name=value" cookie string.
   	public static BasicCookieStore buildCookieStore(String headerCookieString, String host)
	{
		// Pairs are split on ";" and each pair on "=" without trimming. So "a=1; b" yields cookie
		// "a" with value "1", plus cookie " b" (leading space kept) with a null value. A pair such
		// as "x=y=z" also gets a null value, because the value is kept only from a two-part split.
		// A null cookie string throws here, and doInBackground catches that as a session failure.
		String split[] = headerCookieString.split(";");
		BasicCookieStore cs = new BasicCookieStore();
		for(int i = 0; i< split.length ;i++)
		{
			String nvp[] = split[i].split("=");
			BasicClientCookie c  = null;
			if(nvp.length ==2)
			{
				c = new BasicClientCookie(nvp[0], nvp[1]);
			}
			else
			{
				c = new BasicClientCookie(nvp[0], null);
			}
			// Binds every cookie to the given host so HttpClient will send it to that domain.
			c.setDomain(host);
			cs.addCookie(c);
		}
		return cs;
	}

	private void initViews(){
		selectLayout = (LinearLayout)findViewById(R.id.layout_sel_scan);
		ImageView btn_take_pic = (ImageView) findViewById(R.id.imageview_multi_scan);
		// The icon and the label of each choice share the same action, so tapping either behaves
		// identically.
		btn_take_pic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMultiScanCamera();
			}
		});

		TextView btn_take_pic2 = (TextView)findViewById(R.id.textview_multi_scan);
		btn_take_pic2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMultiScanCamera();
			}
		});

		ImageView btn_album_pic = (ImageView) findViewById(R.id.imageview_album_scan);
		btn_album_pic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openAlbumScan();
			}
		});

		TextView btn_album_pic2 = (TextView)findViewById(R.id.textview_album_scan);
		btn_album_pic2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openAlbumScan();
			}
		});

		final TextView cancelText = (TextView)findViewById(R.id.textview_scan_cancel);

		// Only paints a pressed highlight. Returning false leaves the event unconsumed, so the
		// click listener below still fires.
		cancelText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						cancelText.setBackgroundColor(Color.rgb(230, 235, 248));
						break;

					case MotionEvent.ACTION_UP:
						cancelText.setBackgroundColor(Color.rgb(255, 255, 255));
						break;

					case MotionEvent.ACTION_CANCEL:
						cancelText.setBackgroundColor(Color.rgb(255, 255, 255));
						break;
				}
				return false;
			}
		});

		cancelText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reports code "0" with RESULT_CANCELED on the launching intent. Back press and
				// task cancellation use the same shape.
				resultCode= "0";
				resultMsg = "취소";

				Intent returnIntent = getIntent();
				returnIntent.putExtra("code",resultCode);
				returnIntent.putExtra("msg",resultMsg);

				setResult(RESULT_CANCELED, returnIntent);

				Toast.makeText(PhotoScanActivity.this, "청구 필요서류 찾기를 취소하였습니다.", Toast.LENGTH_LONG).show();

				finish();
			}
		});
	}

	/**
	 * Receives the scan library's result list and first checks connectivity. It then copies each
	 * image into saveDir and records the source paths, and starts the upload half a second later.
	 * A null list does nothing after the network check.
	 */
	private void copyAndUpload(ArrayList<ICR_ResultData> icrResultData){

		ConnectivityManager conMann = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMann.getActiveNetworkInfo();

		// With no active network, a non-cancelable alert appears and confirming it finishes the
		// activity without setting result extras.
		if (networkInfo == null){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("네트워크 연결상태를 확인하여 주십시오.");
			alert.setTitle("안내");
			alert.setCancelable(false);
			alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			AlertDialog alertDialog = alert.create();
			alertDialog.show();
			return;
		}

		if (icrResultData != null){

			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("파일을 전송중입니다.....");
			// Cancels the task with interruption. AsyncTask then calls onCancelled instead of
			// onPostExecute.
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					uploadTask.cancel(true);
					dialog.dismiss();		
				}
			});

			// Fresh lists on each call, so a repeated scan does not resend earlier images.
			filePaths = new ArrayList<String>();
			fileNames = new ArrayList<String>();

			{
				try{
					File dataPath = getApplicationContext().getExternalFilesDir(null);
					String sdCardPath = dataPath.getAbsolutePath();
					// Keeps the part of the path before the first "Android" segment. For example,
					// "/storage/emulated/0/Android/data/app/files" gives "/storage/emulated/0/",
					// and saveDir becomes "/storage/emulated/0/Docscan". A path without "Android"
					// stays whole, with "Docscan" appended straight to it.
					String[] pathArray = sdCardPath.split("Android", 2);
					if (pathArray.length > 0){
						Log.d("Docscan2222", Arrays.toString(pathArray));
						saveDir = pathArray[0] + "Docscan";
						if (!new File(saveDir).exists()) {
							boolean result = new File(saveDir).mkdirs();
							Log.d("Docscan", "mkdir2=="  + result );
						}
					}else{
						saveDir = "/mnt/sdcard//DocScan";
						File saveFolder = new File(saveDir);
						if (!saveFolder.exists()) {

							boolean mkdir = saveFolder.mkdir();
							Log.d("Docscan", "mkdir==" + mkdir);

						}
					}
				}catch (Exception e){
					// Used when obtaining or splitting the external files path throws.
					saveDir = "/mnt/sdcard//DocScan";
					File saveFolder = new File(saveDir);
					if (!saveFolder.exists()) {

						boolean mkdir = saveFolder.mkdir();
						Log.e("Docscan", "mkdir==" + mkdir );

					}
				}
			}

			for(int i=0;i<icrResultData.size();i++){

				@SuppressWarnings("deprecation")
				String sendPhotoUrl = icrResultData.get(i).getIcrFilePath();
				// The name is the text after the last "/", so "/a/b/img1.jpg" gives "img1.jpg".
				// Two sources with the same file name therefore map to the same copy path.
				String[] sendPhotoSplit = icrResultData.get(i).getIcrFilePath().split("/");
				String sendPhotoName = sendPhotoSplit[(sendPhotoSplit.length)-1];

				String saveDirPath = saveDir + "/" + sendPhotoName;
				Log.d("Docscan", "toPath" + i + ":" +  saveDirPath);
				Log.d("Docscan", "fromPath" + i + ":" +  sendPhotoUrl);
				// A failed copy is only logged and the source path is still recorded. The upload
				// reads the source file, not the copy.
				try{
					FileUtils.copyFile(sendPhotoUrl,saveDirPath);	
				}catch (Exception e){
					Log.e("Docscan", "filecopy Exception");
				}

				filePaths.add(sendPhotoUrl);
				fileNames.add(sendPhotoName);
			}

			// Runs 500 ms later on the main thread through a Handler. The dialog is shown first,
			// so its cancel button appears only once uploadTask exists.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					progressDialog.show();
					uploadTask =new UploadTask();
					uploadTask.execute();
				}
			}, 500);
		}
	}

	/**
	 * Sizes the buffer from file.length() and reads in a loop, because one read call may return
	 * fewer bytes than asked. For a 10-byte file read as 6 and then 4 bytes, offset reaches 10 and
	 * the loop stops. If the stream ends before the buffer is full, an IOException is thrown.
	 */
	public static byte[] readFileBytes(String filename) throws IOException
	{
		File file = new File(filename);
		InputStream is = new FileInputStream(file);
		int sz = (int)file.length();
		byte[] buf = new byte[sz];
		int offset = 0;
		while (true){
			int readNum = is.read(buf, offset, buf.length - offset);
			if (readNum < 0)
				break;
			else
				offset += readNum;
			if (offset >= buf.length)
				break;
		}
		if (offset < buf.length)
			throw new IOException("Could not completely read file "
					+ file.getName());
		is.close();
		return buf;
	}

	/**
	 * Sends every file in filePaths as one multipart POST and parses the JSON reply. The outcome
	 * is passed back through the activity's fields, not through the Long result. Progress is
	 * counted in bytes.
	 */
	private class UploadTask extends AsyncTask<HttpResponse, Integer, Long>{
		/**
		 * One client per task, carrying the session cookies installed at the start of
		 * doInBackground.
		 */
		DefaultHttpClient httpClient = new DefaultHttpClient();
		long len;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is the byte count from the entity's listener. Since the dialog's maximum
			// is the entity length, the bar fills as bytes are written.
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);

			// Result extras go onto the launching intent itself, and this method finishes the
			// activity whatever the outcome.
			Intent returnIntent = getIntent();

			if(!failed){
				returnIntent.putExtra("result",resultList);
				returnIntent.putExtra("code",resultCode);
				returnIntent.putExtra("msg",resultMsg);

				setResult(RESULT_OK, returnIntent);
			} else {
				returnIntent.putExtra("code",resultCode);
				returnIntent.putExtra("msg",resultMsg);

				setResult(RESULT_CANCELED, returnIntent);
				Toast.makeText(PhotoScanActivity.this, "청구 필요서류 찾기를 취소하였습니다.", Toast.LENGTH_LONG).show();
			} 

			finish();
			progressDialog.dismiss();
		}

		@Override
		protected void onCancelled(Long result) {
			resultCode = "0";
			resultMsg = "취소";

			Intent returnIntent = getIntent();
			returnIntent.putExtra("code",resultCode);
			returnIntent.putExtra("msg",resultMsg);

			setResult(RESULT_CANCELED, returnIntent);

			Toast.makeText(PhotoScanActivity.this, "청구 필요서류 찾기를 취소하였습니다.(onCancelled)", Toast.LENGTH_LONG).show();

			finish();

			super.onCancelled(result);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Long doInBackground(HttpResponse... params){

			HttpContext localContext;
			try{
				// Takes the cookie for the WebView's URL from the WebView's CookieManager and
				// replays it on the upload host, so the server sees the same session.
				String cookie = CookieManager.getInstance().getCookie(MeritzData.getInstance().getWebviewUrl());
				BasicCookieStore cs = buildCookieStore(cookie, Urls.getHost());
				localContext = new BasicHttpContext();
				httpClient.setCookieStore(cs);
				localContext.setAttribute(ClientContext.COOKIE_STORE, cs);
			}
			catch(Exception e){
				e.printStackTrace();
				resultCode = "-1000";
				resultMsg ="서버와의 세션 설정에 실패하였습니다. [E1020]";
				failed = true;
				len = 0L;
				return len;
			}

			ProgressMultipartEntity entity;

			try{

				// Connect and read timeouts are 60 s each. A timeout surfaces as an IOException
				// and is reported as E1004 below.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);

				HttpPost httpPost = new HttpPost(Urls.getImageUploadUrl());

				// publishProgress called from the listener reaches onProgressUpdate on the main
				// thread.
				entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {

					@Override
					public void transferred(long num) {
						publishProgress((int)num);
					}
				});

				try{
					// Each file is read fully into memory and added under the same part name
					// "files". Its full source path becomes the part's file name.
					for(int i=0;i<filePaths.size();i++){
						Log.d("Docscan", "for");
				        byte[] file1bytearray = readFileBytes(filePaths.get(i).toString());
				        entity.addPart("files", new ByteArrayBody(file1bytearray, filePaths.get(i).toString()));
					}
				}catch(FileNotFoundException fne){
					Log.e("Docscan", "FileNotFoundException");
					fne.printStackTrace();
					resultCode = "-1000";
					resultMsg ="이미지 파일을 찾을 수 없습니다.[E1000]";
					failed = true;
					len = 0L;
					return len;
				}catch(IOException ioe){
					ioe.printStackTrace();
					resultCode = "-1000";
					resultMsg ="이미지 파일 읽기 오류 입니다.[E1001]";
					failed = true;
					len = 0L;
					return len;
				}catch(Exception e){
					e.printStackTrace();
					resultCode = "-1000";
					resultMsg ="이미지 파일 로딩 중에 오류가 발생하였습니다.[E1002]";
					failed = true;
					len = 0L;
					return len;
				}


				// The assembled entity's content length, cast to int, becomes the progress
				// maximum.
				len = entity.getContentLength();
				progressDialog.setMax((int) len);
				httpPost.setEntity(entity);

				HttpResponse response;

				try{
					response = httpClient.execute(httpPost, localContext);

				}catch(ClientProtocolException cpe){
					cpe.printStackTrace();
					resultCode = "-1000";
					resultMsg ="이미지 파일 업로딩 중에 오류가 발생하였습니다.[E1003]";
					failed = true;
					len = 0L;
					return len;
				}catch(IOException ioe){
					ioe.printStackTrace();
					resultCode = "-1000";
					resultMsg ="서버로 이미지 전송중 오류가 발생하였습니다.[E1004]";
					failed = true;
					len = 0L;
					return len;
				}

				// Any status other than 200 fails with code "-1008", with the status number in the
				// message. Unlike the other failure branches, len is not reset here.
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode != 200){
					resultCode = "-1008";
					resultMsg = "네트워크 상태가 불안정합니다.[" + statusCode + "]";
					failed = true;
					return len;
				}

				BufferedReader reader;
				try{
					reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				}catch(IllegalStateException ise){
					ise.printStackTrace();
					resultCode = "-1000";
					resultMsg ="서버 처리중 버퍼 오류가 발생하였습니다.[E1005]";
					failed = true;
					len = 0L;
					return len;
				}catch(UnsupportedEncodingException uee){
					uee.printStackTrace();
					resultCode = "-1000";
					resultMsg ="서버 처리중 인코딩 오류가 발생하였습니다.[E1006]";
					failed = true;
					len = 0L;
					return len;
				}catch(IOException ioe){
					ioe.printStackTrace();
					resultCode = "-1000";
					resultMsg ="서버 처리중 읽기 오류가 발생하였습니다.[E1007]";
					failed = true;
					len = 0L;
					return len;
				}

				StringBuilder builder = new StringBuilder();
				String aux = "";
				try{
					// readLine drops line breaks, so the reply is joined into one line before JSON
					// parsing.
					while ((aux = reader.readLine()) != null) {
						builder.append(aux);
					}
				}catch(IOException ioe){
					ioe.printStackTrace();
					resultCode = "-1000";
					resultMsg ="서버 응답을 읽는 중 오류가 발생하였습니다.[E1008]";
					failed = true;
					len = 0L;
					return len;
				}

				JSONObject jsonObj;
				try{
					jsonObj = new JSONObject(builder.toString());

				}catch(JSONException je){
					je.printStackTrace();
					resultCode = "-1000";
					resultMsg ="서버 응답을 처리 중 오류가 발생하였습니다.[E1010]";
					failed = true;
					len = 0L;
					return len;
				}

				JSONArray fileArr;
				try{
					// The reply must contain a "fileList" array and a "resultMsg" string, or E1011
					// is reported. A non-empty resultMsg means the server rejected the upload. An
					// empty one means success.
					fileArr = jsonObj.getJSONArray("fileList");
					String resultFailMsg = jsonObj.getString("resultMsg");

					if(resultFailMsg != null && !resultFailMsg.isEmpty()){
						resultCode = "-1000";
						resultMsg = resultFailMsg + "[E4000]";
						failed = true;
						len = 0L;
						return len;
					}

				}
				catch(JSONException je){
					je.printStackTrace();
					resultCode = "-1000";
					resultMsg ="서버 응답 중 키값을 찾을 수 없습니다.[E1011]";
					failed = true;
					len = 0L;
					return len;
				}

				// The only path that clears failed and sets code "0".
				resultList = fileArr.toString();
				failed = false;
				resultCode= "0";
				resultMsg = "서류 전송이 완료되었습니다.";


			}catch(Exception e){
				// Catches anything else thrown in the upload steps and reports it with code
				// "-1000".
				e.printStackTrace();
				resultCode = "-1000";
				resultMsg ="서류 전송 시 오류가 발생하였습니다.";
				failed = true;
			}

			return len;
		}
	}

	private void openMultiScanCamera()
	{
		// Hides the choices before launching, so that only upload progress follows on return.
		hideSelectLayout();

		// The camera's result returns to onActivityResult with request code 9102; the album uses
		// 9104. The scan library reads the extras.
		Intent photoIntent = new Intent(this.getApplicationContext(),PortCamera.class);
		photoIntent.putExtra("scanNumber",30);
		photoIntent.putExtra("underAllowed",true);
		photoIntent.putExtra("checkAccount", true);
		photoIntent.putExtra(d2rDeclaredValue.releaseVersion,true);
		this.startActivityForResult(photoIntent, 9102);

		// Started right after the camera, so the guide opens on top of it.
		Intent guideIntent = new Intent(this.getApplicationContext(),PhotoScanGuideActivity.class);
		startActivity(guideIntent);
	}

	private void openAlbumScan()
	{
		hideSelectLayout();

		Intent photoIntent = new Intent(this.getApplicationContext(),PhotoGrid.class);
		photoIntent.putExtra("scanNumber",30);
		photoIntent.putExtra("underAllowed",true);
		photoIntent.putExtra("checkAccount", true);
		photoIntent.putExtra(d2rDeclaredValue.releaseVersion,true);
		this.startActivityForResult(photoIntent, 9104);
	}

	private void hideSelectLayout()
	{
		selectLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both request codes are handled alike. RESULT_OK uploads at once, -100 asks the user to
		// confirm before uploading, and any other code reports a cancel and finishes. A null data
		// intent returns without finishing.
		switch (requestCode) {

			case 9102:
				if (resultCode == RESULT_OK) {
					if (data == null) {
						return;
					} else {

						// The list arrives as the Serializable extra "icrResultData" through an
						// unchecked cast.
						ArrayList<ICR_ResultData> icrResultData = (ArrayList<ICR_ResultData>) data.getSerializableExtra("icrResultData");
						copyAndUpload(icrResultData);
					}
				} else if (resultCode == -100) {

					if (data == null) {
						return;
					} else {

						// Declared final so the dialog listener can capture it. The alert is
						// cancelable, and dismissing it without confirming uploads nothing and
						// leaves the activity open.
						final ArrayList<ICR_ResultData> icrResultData = (ArrayList<ICR_ResultData>) data.getSerializableExtra("icrResultData");
						AlertDialog.Builder alert = new AlertDialog.Builder(this);

						alert.setMessage("휴대폰 메모리 부족으로 보정단계 없이 촬영 원본을 전송합니다.");
						alert.setTitle("안내");
						alert.setCancelable(true);

						alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								copyAndUpload(icrResultData);
							}
						});

						AlertDialog alertDialog = alert.create();
						alertDialog.show();

					}
				} else {
					// The resultCode parameter shadows the field, so the field is reached with
					// this.
					this.resultCode = "0";
					resultMsg = "취소";

					Intent returnIntent = getIntent();
					returnIntent.putExtra("code", this.resultCode);
					returnIntent.putExtra("msg", resultMsg);

					setResult(RESULT_CANCELED, returnIntent);

					Toast.makeText(this, "청구 필요서류 찾기를 취소하였습니다.", Toast.LENGTH_LONG).show();

					finish();

				}
			break;

			case 9104:
				if (resultCode == RESULT_OK) {
					if (data == null) {
						return;
					} else {
						ArrayList<ICR_ResultData> icrResultData = (ArrayList<ICR_ResultData>) data.getSerializableExtra("icrResultData");
						copyAndUpload(icrResultData);
					}
				} else if (resultCode == -100) {

					if (data == null) {
						return;
					} else {

						final ArrayList<ICR_ResultData> icrResultData = (ArrayList<ICR_ResultData>) data.getSerializableExtra("icrResultData");
						AlertDialog.Builder alert = new AlertDialog.Builder(this);

						alert.setMessage("휴대폰 메모리 부족으로 보정단계 없이 촬영 원본을 전송합니다.");
						alert.setTitle("안내");
						alert.setCancelable(true);

						alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								copyAndUpload(icrResultData);
							}
						});

						AlertDialog alertDialog = alert.create();
						alertDialog.show();

					}
				} else {
					this.resultCode = "0";
					resultMsg = "취소";

					Intent returnIntent = getIntent();
					returnIntent.putExtra("code", this.resultCode);
					returnIntent.putExtra("msg", resultMsg);

					setResult(RESULT_CANCELED, returnIntent);

					Toast.makeText(this, "청구 필요서류 찾기를 취소하였습니다.", Toast.LENGTH_LONG).show();

					finish();
				}

			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {

		// The extras are set before super.onBackPressed() finishes the activity, so the caller
		// receives code "0".
		resultCode= "0";
		resultMsg = "취소";

		Intent returnIntent = getIntent();
		returnIntent.putExtra("code",resultCode);
		returnIntent.putExtra("msg",resultMsg);

		setResult(RESULT_CANCELED, returnIntent);

		Toast.makeText(this, "청구 필요서류 찾기를 취소하였습니다.", Toast.LENGTH_LONG).show();

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_scan_main);

		// Runtime permission checks run only on API 23 and above. The buttons are wired only after
		// all three permissions are held.
		if (Build.VERSION.SDK_INT >= 23) {
			if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					||this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
				// The user's answer arrives in onRequestPermissionsResult under
				// permissionRequestCode.
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, permissionRequestCode);
			} else {
				this.initViews();
			}
		} else {
			this.initViews();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so this method adds no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == permissionRequestCode) {
			// All three grants must be present, in the requested order. Any denial, or a result
			// array shorter than three, finishes the activity without result extras.
			if (grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
				this.initViews();
			} else {
				finish();
			}
		}
	}
}
