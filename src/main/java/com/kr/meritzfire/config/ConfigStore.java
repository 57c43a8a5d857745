/*
 * Persists string settings as one JSON object serialized under the "config" entry of the private
 * "BDPreferences" SharedPreferences file. Every read and write reparses that string, and each
 * write saves the whole object back while holding the instance lock. The static instance is
 * replaced by each constructor call and created on demand by getInstance.
 */
package com.kr.meritzfire.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.LOG;
import org.json.JSONObject;

public class ConfigStore {
	private Application application;
	private String storageKey = "config";
	
	private static ConfigStore instance = null;
	
	private SharedPreferences getPreferences() {
		return application.getSharedPreferences("BDPreferences", Context.MODE_PRIVATE); 
	}
	
	public ConfigStore(Application application) {
		this.application = application;
		instance = this;
	}
	
	public static ConfigStore getInstance(Application application) {
		if (instance == null) {
			LOG.e("BDConfig", "BDConfig not Initialized!!!!!");
			instance = new ConfigStore(application);
		}
		LOG.e("BDConfig", "BDConfig Initialized!!!!!");
		return instance;
	}
	
	/**
	 * Returns defaultValue when the key is absent or the stored JSON cannot be parsed.
	 */
	public synchronized String getValue(String key, String defaultValue) {
		String retVal = defaultValue;
		
		try {
			SharedPreferences sharedPrefs = getPreferences();
			String configString = sharedPrefs.getString(storageKey, new JSONObject().toString());
			JSONObject configMap = new JSONObject(configString);
			
			if (configMap.has(key)) {
				retVal = configMap.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	 * For stored {"a":"1"}, putValue("a","2",false) returns false and changes nothing, while
	 * overWrite true stores {"a":"2"} and returns true. commit writes synchronously.
	 */
	public synchronized boolean putValue(String key, String value, boolean overWrite) {
		boolean result = false;
		
		try {
			SharedPreferences sharedPrefs = getPreferences();
			SharedPreferences.Editor preferenceEditor = sharedPrefs.edit();
			
			String configString = sharedPrefs.getString(storageKey, new JSONObject().toString());
			JSONObject configMap = new JSONObject(configString);
			
			if (configMap.has(key) && !overWrite) {
				LOG.d("BDConfig", "aleady has key : " + key);
			} else {
				configMap.put(key, value);
				String newConfigString = configMap.toString();
				preferenceEditor.putString(storageKey, newConfigString);
				preferenceEditor.commit();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public synchronized boolean put(String key, String value) {
		return putValue(key, value, true);
	}
}
