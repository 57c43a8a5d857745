/*
 * Runs an app authentication check through the AppIron singleton and reports the resulting session
 * id and token to a WebView page by loading a javascript: URL that calls appIronAuthCheckCallBack.
 * authCheck picks the one-argument or three-argument authApp call, stores the values only on
 * result "0000", then posts the callback to the handler. Both fields start as empty strings, so a
 * failed check still calls the page, with empty or earlier values.
 */
package com.ixvivia.appiron.android.bridge;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.ixvivia.appiron.android.AppIron;

/**
 * AppIron 인증 결과를 WebView 의 자바스크립트로 전달하는 웹 연동 Class 입니다.
 *
 */
public class AppIronBridge {
	
	private WebView webView;
	private Context context;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the bridge, so posted
	 * callbacks run there.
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

	private void callJavaScript(WebView webview, String methodName, String[] params) {
	    StringBuffer stringBuffer = new StringBuffer();
	    stringBuffer.append("javascript:");
	    stringBuffer.append(methodName);
	    stringBuffer.append("(");
	    // Each value is wrapped in single quotes and joined by commas, so {"s1","t1"} gives
	    // javascript:appIronAuthCheckCallBack('s1','t1').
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
		// The three-argument call is used only when both id and version are non-null and
		// non-empty.
		if (this.appironId == null || this.appironId.equals("") || this.appironVer == null || this.appironVer.equals("")) {
			result = appIron.authApp(this.appironUrl);
		} else {
			result = appIron.authApp(this.appironUrl, this.appironId, this.appironVer);
		}
		
		if ("0000".equals(result)) {
			this.sessionId = appIron.getSessionId();
			this.token = appIron.getToken();			
		}
		
		authCheckCallBack();
	}

}
