/*
 * Process-wide static holder for a Cordova CallbackContext and a ready flag; any code can set or
 * read them, and the last setter call wins.
 */
package com.kr.meritzfire.util;

import org.apache.cordova.CallbackContext;

public class PluginState {
	public static CallbackContext callbackContext = null;
	public static boolean ready = false;
	
	public static CallbackContext getCallbackContext() {
		return PluginState.callbackContext;
	}
	
	public static void setCallbackContext(CallbackContext callbackContext) {
		PluginState.callbackContext = callbackContext;
	}
	
	public static void setReady(boolean ready) {
		PluginState.ready = ready;
	}
	
	public static boolean isReady() {
		return PluginState.ready;
	}
}
