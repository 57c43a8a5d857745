/*
 * Performs the app authentication check with the AppIron instance for the given context, then
 * reports the session id and token to the WebView's JavaScript. The legacy constructor also sets
 * an id and version, which switch authCheck to the three-argument authApp. After the call,
 * authCheck copies the session id and token only when the result is "0000". It always posts the
 * JavaScript callback through the handler, so the page hears back on both success and failure.
 */
package com.ixvivia.appiron.android.common;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.ixvivia.appiron.android.AppIron;

/**
 * AppIron 인증을 수행하고 결과(sessionId, token)를
 * WebView 의 자바스크립트 함수 appIronAuthCheckCallBack 으로 전달하는 웹 연동 Class 입니다.
 * 
 */
public class AppIronBridge {
	
	private WebView webView;
	private Context context;
	/**
	 * The no-argument Handler attaches to the constructing thread's looper, which is where loadUrl
	 * later runs.
	 */
	private Handler handler = new Handler();

	private String appironUrl;
	private String appironId;
	private String appironVer;
	private String token;             // AppIron 인증 토큰
	private String sessionId;

	public AppIronBridge(Context context, WebView webView, String appironUrl) {
		this.webView = webView;
		this.context = context;
		this.appironUrl = appironUrl;		
		this.sessionId="";
		this.token="";
	}
	@Deprecated
	public AppIronBridge(Context context, WebView webView, String appironUrl, String appironId, String appironVer) {
		this.webView = webView;
		this.context = context;
		this.appironUrl = appironUrl;
		this.appironId = appironId;
		this.appironVer = appironVer;		
		this.sessionId="";
		this.token="";
	}
	
	private void authCheckCallBack() {
        handler.post(new Runnable() {
            public void run() {
                callJavaScript(webView, "appIronAuthCheckCallBack", new String[] {sessionId, token});
            }
        });
    }

	/**
	 * Builds javascript:name('a','b') from the array, quoting each value and placing commas only
	 * between values.
	 */
	private void callJavaScript(WebView webview, String methodName, String[] params) {
	    StringBuffer stringBuffer = new StringBuffer();
	    stringBuffer.append("javascript:");
	    stringBuffer.append(methodName);
	    stringBuffer.append("(");
	    for (int i = 0; i < params.length; i++) {
	        stringBuffer.append("'");
	        stringBuffer.append(params[i]);
	        stringBuffer.append("'");
	        if (i != params.length - 1) {
	            stringBuffer.append(",");
	        }
	    }
	    stringBuffer.append(")");

	    webview.loadUrl(stringBuffer.toString());
	}
	
	public void authCheck() {
		String result;
		AppIron appIron = AppIron.getInstance(context);		
		if (this.appironId == null || "".equals(this.appironId) || this.appironVer == null || "".equals(this.appironVer)) {
			result = appIron.authApp(this.appironUrl);
		} else {
			result = appIron.authApp(this.appironUrl, this.appironId, this.appironVer);
		}
		
		// On any other result the fields keep their earlier values, which are empty strings for a
		// fresh bridge.
		if ("0000".equals(result)) {
			this.sessionId = appIron.getSessionId();
			this.token = appIron.getToken();			
		}
		
		authCheckCallBack();
	}

}
