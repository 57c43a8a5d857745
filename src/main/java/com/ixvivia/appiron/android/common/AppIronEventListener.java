package com.ixvivia.appiron.android.common;

import android.os.Handler;
import android.os.Message;

/**
 * AppIron 인증 결과를 전달받는 Handler 입니다.<br>
 * what 이 0 인 메시지는 성공으로, obj 의 String 배열에서 sessionId 와 token 을 읽은 뒤 onSuccess 를 호출하고,
 * 그 외에는 onFail 을 호출합니다.
 * 
 */

public abstract class AppIronEventListener extends Handler {
	public abstract void onSuccess(); // 인증 성공 시 호출

	public abstract void onFail(); // 인증 실패 시 호출

	private String sessionId;
	private String token;

	/**
	 * SessionId 조회
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Token 조회
	 */
	public String getToken() {
		return token;
	}

	@Override
	public void handleMessage(Message msg) {
		// For what 0, obj must be a String array of at least two entries, index 0 the sessionId
		// and index 1 the token.
		if (msg.what == 0) {
			sessionId = ((String[]) msg.obj)[0];
			token = ((String[]) msg.obj)[1];
			onSuccess();
		} else {
			onFail();
		}

		super.handleMessage(msg);
	}
}
