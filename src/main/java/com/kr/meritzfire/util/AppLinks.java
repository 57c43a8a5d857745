/*
 * Holds public, mutable static URLs and getters that pick one by build mode.
 */
package com.kr.meritzfire.util;

import com.kr.meritzfire.mode.BuildMode;

public class AppLinks {
	// 마켓 이동 주소
	public static String marketUrl = "market://details?id=YOUR_PACKAGE_NAME";

	// 인증서비스주소
	public static String authCheckUrl = "https://air.insurer.example/authCheck.call";
	
	public static String devAuthCheckUrl = "";

	public static String stageAuthCheckUrl = "";
	
	// 현재버전조회서비스 주소
	public static String versionUrl = "https://m.insurer.example/common/app-version.html"; 
	
	public static String stageVersionUrl = "";
	
	public static String devVersionUrl = "";
	
	/**
	 * Getters read the fields at call time, so reassigning a field changes later results.
	 */
	public static String getMarketUrl() {
		return marketUrl;
	}

	public static String getVersionUrl() {
		String url = versionUrl;
		
		// Because isModeOne and isModeTwo are false, this always ends with versionUrl.
		if ( BuildMode.isModeOne()) {
			url = devVersionUrl;
		} else if (BuildMode.isModeTwo()) {
			url = stageVersionUrl;
		} else {
			url = versionUrl;
		}
		
		return url;
	}
	
	public static String getAuthCheckUrl() {
		String url = authCheckUrl;
		
		// isAlwaysTrue makes this first branch always win, so the later mode branches never run
		// and authCheckUrl is returned.
		if (BuildMode.isAlwaysTrue() ) {
			// 항상 기본 인증서비스 주소를 사용
		} else if (BuildMode.isModeOne()) {
			url = devAuthCheckUrl;
		} else if (BuildMode.isModeTwo()) {
			url = stageAuthCheckUrl;
		} else {
			url = authCheckUrl;
		}
		
		return url;
	}
}
