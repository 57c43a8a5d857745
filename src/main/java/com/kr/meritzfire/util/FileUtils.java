/*
 * Copies a file byte for byte through FileChannel.transferTo.
 */
package com.kr.meritzfire.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

	public static void copyFile(String src, String dst) throws IOException {
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		// Errors while opening or transferring are logged, not thrown; only a failing close can
		// throw IOException. A missing source fails before the destination is opened, so the
		// destination is left untouched.
		try {
			inStream = new FileInputStream(src);
			outStream = new FileOutputStream(dst);
			inChannel = inStream.getChannel();
			outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			Log.d("Insurer", "#### file copy ok");
		} catch (Exception e) {
			Log.d("Insurer", "#### filecopy Exception 2");
			e.printStackTrace();
		} finally {
			// Channels are closed before their streams.
			if (outChannel != null) {
				outChannel.close();
			}
			if (inChannel != null) {
				inChannel.close();
			}
			if (inStream != null) {
				inStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		}

	}

}
