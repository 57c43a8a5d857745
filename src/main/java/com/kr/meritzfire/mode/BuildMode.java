/*
 * Reports a fixed build mode: modeZero returns 0, so isModeZero is true, while isModeOne and
 * isModeTwo compare 1 and 2 with 0 and are always false.
 */
package com.kr.meritzfire.mode;

public class BuildMode {
	public static boolean isNotModeZero() {
		return !isModeZero();
	}
	
	/**
	 * @return 항상 true로 리턴
	 */
	public static boolean ignoreMode() {
		return isModeZero() ? true : true;
	}

	/**
	 * 무조건 true를 반환합니다.
	 */
	public static boolean isAlwaysTrue() {
		return true;
	}
	
	public static boolean isModeZero() {
		return (modeZero() == 0);
	}
	
	public static boolean isModeOne() {
		return (modeOne() == 0);
	}
	
	public static boolean isModeTwo() {
		return (modeTwo() == 0);
	}
	
	private static int modeZero() {
		return 0;
	}

	private static int modeOne() {
		return 1;
	}

	private static int modeTwo() {
		return 2;
	}
}
