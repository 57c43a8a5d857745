/*
 * Fetches the text body of a URL with a GET on a background thread, showing a non-cancelable
 * progress dialog while it runs. onPreExecute creates the dialog and doInBackground passes its
 * parameters to request2. onPostExecute dismisses the dialog and hands the JSONObject to the
 * listener's onSuccess when its result flag is true, otherwise to onFailure.
 */
package com.kr.meritzfire.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<Object, Integer, Object> {
	protected TaskCallback listener = null; 
	protected Activity activity = null;
	protected ProgressDialog progressDialog = null;
	
	public HttpRequestTask(Activity activity, TaskCallback listener) {
		this.listener = listener;
		this.activity = activity;
	}
	
	/**
	 * The first parameter must be the URL string. Success yields result true plus content; any
	 * exception yields result false, code "-1" and the exception text under msg rather than
	 * message.
	 */
	protected JSONObject request2(Object... params) {
		JSONObject result = new JSONObject();
		
		try {
			String urlStr = (String)params[0];
		    StringBuilder output = new StringBuilder();
		    URL url = new URL(urlStr);
		    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		    
		    if (conn != null) {
		      // Only the connection timeout is set here; no read timeout is configured.
		      conn.setConnectTimeout(10000);
		      conn.setUseCaches(false);
		      LOG.e("gzip", "request() :conn.getResponseCode() -> " + conn.getResponseCode());
		      LOG.e("gzip", "conn.getHeaderFields() : " + conn.getHeaderFields());
		      LOG.e("gzip", "conn.getErrorStream(): " + conn.getErrorStream());
		      
		      // A non-200 status skips the body, so the result is still true with an empty content
		      // string.
		      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    	BufferedReader br = null;
		    	String contentEncoding = conn.getContentEncoding();
		    	// Decompresses manually when the server reports gzip; any other encoding is read
		    	// as is.
		    	if ("gzip".equals(contentEncoding)) {
		    		LOG.e("gzip", "Gzip : gzip");
		    		br =  new BufferedReader(new InputStreamReader(new GZIPInputStream(conn.getInputStream())));
		    	} else {
		    		LOG.e("gzip", "Gzip : not gzip");
		    		br =  new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    	}
		    	
		        // Lines are appended without their line breaks, so a body "a\nb" becomes content
		        // "ab".
		        while (true)
		        {
		          String line = br.readLine();
		          if (line == null)
		            break;
		          output.append(line);
		        }
		        br.close();
		      }
		      conn.disconnect();
		    }
		    
			result.put("result", true);
			result.put("content", output.toString());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				result.put("result", false);
				result.put("code", "-1");
				result.put("msg", e.getMessage());
			} catch (JSONException e1) {;}
		}
		
		return result;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return this.request2(params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		if (this.listener != null) {
			JSONObject newResult = (JSONObject)result;
			if (newResult.optBoolean("result")) {
				this.listener.onSuccess(newResult);
			} else {
				this.listener.onFailure(newResult);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is only created for a live activity, which is why onPostExecute checks it for
		// null before dismissing.
		if (this.activity != null && (!this.activity.isFinishing())) {
			progressDialog = new ProgressDialog(this.activity);
			progressDialog.setMessage("앱버전 확인 중입니다.");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
