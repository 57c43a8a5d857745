/*
 * Runs an AppIron app authentication off the UI thread and reports the outcome as a JSONObject.
 * doInBackground hands its parameters to authenticate, which calls authApp with the first
 * parameter as the key and builds a result with code, message, result, sessionId and token.
 * onPostExecute then routes that object to the listener's onSuccess or onFailure by its result
 * flag.
 */
package com.kr.meritzfire.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ixvivia.appiron.android.AppIron;

import org.json.JSONException;
import org.json.JSONObject;

public class AppIronAuthTask extends AsyncTask<Object, Integer, Object> {
	protected TaskCallback listener = null; 
	protected Activity activity = null;
	protected ProgressDialog progressDialog = null;
	
	public AppIronAuthTask(Activity activity, TaskCallback listener) {
		this.listener = listener;
		this.activity = activity;
	}
	
	/**
	 * Maps a result code to a string resource named "appiron_code_" plus the code. If no such
	 * resource exists, getIdentifier gives 0 and getString throws, so the catch leaves the raw
	 * code as the returned message.
	 */
	private String resolveMessage(Context context, String code) {
		String result = code;
		try {
			String codeKey = "appiron_code_" + code;
			int resId1 = context.getResources().getIdentifier(codeKey, "string", context.getPackageName());
			String msg = context.getString(resId1);
			
			if(msg == null){
				codeKey = "appiron_code_xxxx";
				int resId2 = context.getResources().getIdentifier(codeKey, "string", context.getPackageName());
				msg = context.getString(resId2);
			}
			
			result = msg;
		}catch(Exception ex){
		}
		return result;
	}
	
	protected JSONObject authenticate(Object... params) {
		JSONObject result = new JSONObject();
		
		try {
			String authKey = (String)params[0];
			
			AppIron appIron = AppIron.getInstance(this.activity);
			String code = appIron.authApp(authKey);
			
			result.put("code", code);
			result.put("message", this.resolveMessage((Context)this.activity, code));
			// Only the exact code "0000" counts as success and exposes the session id and token;
			// any other code yields result false with empty strings for both.
			if("0000".equals(code)){
				result.put("result", true);
				result.put("sessionId", appIron.getSessionId());
				result.put("token", appIron.getToken());
			} else {
				result.put("result", false);
				result.put("sessionId", "");
				result.put("token", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				result.put("result", false);
				result.put("sessionId", "");
				result.put("token", "");
				result.put("code", "-1");
				result.put("message", this.resolveMessage((Context)this.activity, "-1"));
			} catch (JSONException e1) {;}
		}
		
		return result;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return this.authenticate(params);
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
	}
}
