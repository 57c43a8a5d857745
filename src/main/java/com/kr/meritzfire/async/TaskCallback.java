/*
 * Receives a task's JSONObject result, split by its result flag.
 */
package com.kr.meritzfire.async;

import org.json.JSONObject;

public interface TaskCallback {
	void onSuccess(JSONObject params);
	void onFailure(JSONObject params);
}
