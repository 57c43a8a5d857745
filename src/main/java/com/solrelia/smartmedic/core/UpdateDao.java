/*
 * Reads a map of file names to hashes through Util.readMap and fetches updates. fetchUpdate checks
 * a URL condition, downloads an archive named after Util.currentVersion, decompresses and deletes
 * it, then reads the map for that version. A rejected URL, a null download or a
 * NullPointerException gives null. A decompression IO error is only printed, and the map read
 * still runs.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.util.Log;

import com.dalleria.mvaccine.crypto.CipherSession;
import com.solrelia.smartmedic.CompressionUtil;
import com.solrelia.smartmedic.VLog;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class UpdateDao {
	public static Properties properties;

	public UpdateDao() {
	}

	private Map getMap() {
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map loadMap(Context context) {
		Map result = null;

		try {
			result = Util.readMap(context, CipherSession.text(""));
			for (String fileName : (Set<String>) result.keySet()) {
				String fileHash = (String) result.get(fileName);
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}

		return result;
	}

	public Map fetchUpdate(final Context context) {
		Map result = null;

		try {
			File tmpZipFile;
			try {
				// When baseUrl contains the marker text and Util.isValid rejects it, the method
				// returns null before any download.
				if (Constants.baseUrl
						.contains(CipherSession.text(""))
						&& !Util.isValid(CipherSession.text(""))) {
					if (Constants.debug) {
						Log.d(CipherSession.text(""), CipherSession.text(""));
					}
					return null;
				}

				VLog.log(CipherSession.text(""),
					CipherSession.text("") + Constants.baseUrl + Util.currentVersion()
						+ CipherSession.text(""));

				tmpZipFile = Util.download(context, Constants.baseUrl,
						Util.currentVersion() + CipherSession.text(""),
						Util.currentVersion() + CipherSession.text(""));
				if (tmpZipFile == null) {
					return null;
				}
			}
			catch (NullPointerException evt) {
				return null;
			}

			try {
				CompressionUtil cu = new CompressionUtil();
				File f = new File(tmpZipFile.getAbsolutePath());
				try {
					cu.decompress(f);
				}
				catch (IOException evt) {
					evt.printStackTrace();
				}
				// The archive is deleted whether or not decompression succeeded.
				f.delete();
				// Reads the map for the current version, which is the same version used to name
				// the downloaded archive.
				result = Util.readMap(context, Util.currentVersion());
			}
			catch (java.lang.NullPointerException evt) {
			}
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return result;
	}
}
