package kr.or.alvivik.fido.common.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * SDK 자체적으로 내부 정보 확인을 위한 Logging
 * 
 *
 */
public class FidoLog {

	/** 
	 * 로깅하는 App 정보
	 * <br><br>
	 */
	private static final String logTag = "kr.or.alvivik.fido";


	/** 로그 출력
	 * @param logMessage - 기록할 로그메시지
	 */
	public static void logInfo(String logMessage) {
		Log.i(logTag, logMessage);
	}

	/** Exception 로그 출력
	 * @param e - Exception 정보
	 */
	public static void logException(Throwable e) {
		// Renders the whole stack trace into one string so it goes out as a single error entry
		// under the shared tag.
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		Log.e(logTag, stackTrace.toString());
	}
	
	/** 로그 출력
	 * @param logMessage - 기록할 로그메시지
	 */
	public static void logError(String logMessage) {
		Log.e(logTag, logMessage);
	}
}
