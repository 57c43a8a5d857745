/*
 * Cordova plugin with two key-value stores. setData and getData use a static in-memory map shared
 * by all instances of the class, while saveData and loadData go through ConfigStore with each key
 * prefixed by "__". loadData treats "appversion" specially and returns the app's version name
 * instead. Every handled action answers with success, and a missing argument makes getString throw
 * JSONException out of execute.
 */
package com.bd.plugin.dataset;

import android.content.pm.PackageManager;

import com.kr.meritzfire.config.ConfigStore;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSet extends CordovaPlugin {
	private static HashMap<String, String> store = new HashMap<String, String>();

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException{
		if ( action.equals("setData") ) {
			String key = args.getString(0);
			String value = args.getString(1);
			store.put(key, value);
			JSONObject result = new JSONObject();
			result.put("key", key);
			result.put("value", value);
			callbackContext.success(result);
		} else if ( action.equals("getData") ) {
			String key = args.getString(0);
			// An unknown key yields null from the map, which is passed to success as is.
			callbackContext.success(store.get(key));
		} else if ( action.equals("saveData") ) {
			String key = args.getString(0);
			String value = args.getString(1);
			// The prefix separates these keys, so saveData("lang","ko") stores and echoes the key
			// "__lang".
			key = "__" + key;
			ConfigStore config = ConfigStore.getInstance(cordova.getActivity().getApplication());

			config.put(key, value);

			JSONObject result = new JSONObject();
			result.put("key", key);
			result.put("value", value);
			callbackContext.success(result);
		} else if ( action.equals("loadData") ) {
			String key = args.getString(0);
			String value = "";

			if ( key.equals("appversion") ) {
				try {
					// If the package lookup fails, value stays "" and that is what gets returned.
					value = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
			} else {
				key = "__" + key;
				ConfigStore config = ConfigStore.getInstance(cordova.getActivity().getApplication());
				value = config.getValue(key, "");
			}
			callbackContext.success(value);
		}
		return true;
	}
}
