/*
 * Supplies the host, page URLs and paths for the web view; getTimeoutMillis returns 2000. Each
 * getter starts from a fixed value and replaces it with an empty string in modes one and two.
 * Since BuildMode makes both of those false, the fixed values are returned.
 */
package com.kr.meritzfire.util;

import com.kr.meritzfire.mode.BuildMode;

/*
 * 시스템 경로를 나타냅니다.
 */
public class Urls {
	public static String getHost() {
		String url = "m.insurer.example";
		
		if (BuildMode.isModeOne()) {
			url = "";
		} else if (BuildMode.isModeTwo()) {
			url = "";
		} else {
			url = "m.insurer.example";
		}
		
		return url;
	}
	
	// 웹뷰 메인 접속 경로
	public static String getMainUrl() {
		String url = "https://m.insurer.example/main.do";
		
		if (BuildMode.isModeOne()) {
			url = "";
		} else if (BuildMode.isModeTwo()) {
			url = "";
		} 
		
		return url;
	}
	
	// 웹뷰 지문인증경로
	public static String getFingerprintUrl() {
		String url = "https://m.insurer.example/certification-center/user-fingerprint-main.do";
		
		if (BuildMode.isModeOne()) {
			url = "";
		} else if (BuildMode.isModeTwo()) {
			url = "";
		} 
		
		return url;
	} 
	
	
	// 웹뷰 메시지센터 경로
	public static String getMessageUrl() {
		// A bare path, not a full URL like getMainUrl.
		String url = "/message-center/message.do";
		
		if (BuildMode.isModeOne()) {
			url = "";
		} else if (BuildMode.isModeTwo()) {
			url = "";
		} 
		
		return url;
	}
	
	// 웹뷰 인증센터 경로
	public static String getCertificationUrl() {
		// Also a bare path, like getMessageUrl.
		String url = "/certification-center.do";
		
		if (BuildMode.isModeOne()) {
			url = "";
		} else if (BuildMode.isModeTwo()) {
			url = "";
		} 
		
		return url;
	}
	
	// 이미지 업로드 경로
	public static String getImageUploadUrl() {
		String url = "https://m.insurer.example/hp/imageSystemUploads.do";
		
		if (BuildMode.isModeOne()) {
			url = ""; 
		} else if (BuildMode.isModeTwo()) {
			url = "";
		} 
		
		return url;
	}
	
	public static int getTimeoutMillis() {
		return 2000;
	}
}
