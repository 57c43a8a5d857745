/*
 * Cordova plugin that routes the checkApp action either to an asynchronous app authentication
 * check or to a photo scan activity. execute records the callback, inspects the arguments and
 * picks a path. The auth path answers through AppIronAuthTask's callbacks, while the scan path
 * hands the callback to PluginState and sends nothing itself.
 */
package com.bd.plugin.appiron;

import android.content.Intent;

import com.kr.meritzfire.PhotoScanActivity;
import com.kr.meritzfire.async.AppIronAuthTask;
import com.kr.meritzfire.async.TaskCallback;
import com.kr.meritzfire.mode.BuildMode;
import com.kr.meritzfire.util.AppLinks;
import com.kr.meritzfire.util.PluginState;
import com.kr.meritzfire.util.Urls;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppIronPlugin extends CordovaPlugin {

	/**
	 * Overwritten on every execute call, so it always holds the latest callback.
	 */
	static CallbackContext lastCallback;

	private void checkApp(final CallbackContext callbackContext) {
		AppIronAuthTask authTask = new AppIronAuthTask(cordova.getActivity(), new TaskCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                callbackContext.sendPluginResult(pluginResult);
			}
			@Override
			public void onFailure(JSONObject result) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, result);
                callbackContext.sendPluginResult(pluginResult);
			}
		});
		// Success and failure both send the task's JSON object back, with OK or ERROR status.
		authTask.execute(AppLinks.getAuthCheckUrl());
	}

	private void startPhotoScan(final CallbackContext callbackContext) {
        // Stored before the activity starts, because this method sends no result itself.
        PluginState.setCallbackContext(callbackContext);
        Intent intent = new Intent(cordova.getActivity(), PhotoScanActivity.class);
		cordova.getActivity().startActivityForResult(intent, Urls.getTimeoutMillis());
	}
	
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) {
		lastCallback = callbackContext;
		if (action.equals("checkApp")) {
			if (args == null || "".equals(args)) {
				if (BuildMode.ignoreMode()) {
					checkApp(callbackContext);
				}
			} else {
				// Matches anywhere in the JSON text, so ["ocr"] or ["scan-ocr"] both start the
				// scan.
				if (args.toString().contains("ocr")) {
					startPhotoScan(callbackContext);
				} else {
					checkApp(callbackContext);
				}
			}
		}
		// Returns true for every action, including ones with no branch, which then get no result.
		return true;
	}
}
