/*
 * Bridges Java to a native checking library. loadLibrary loads the shared library from a path. The
 * constructor passes the native side its own path and database path, and if that native method is
 * not linked it reloads the library and tries once more. The wrapper methods run native checks,
 * and most of them go one at a time through a single per-instance lock. The root-check wrappers
 * wait up to 60 seconds for that lock and return a default string if they cannot get it.
 * callbackEvent forwards status to the Callback unless callbacks are suppressed, and
 * callbackElfCheckList appends to the static ElfCheckFile buffer.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;

import com.dalleria.mvaccine.crypto.Charsets;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.VLog;

public final class SmartMedicJni {
	/**
	 * Set true after a successful System.load, and set false when setting up the native paths
	 * fails with a link error.
	 */
	public static boolean loaded;

	public interface Callback {
		public void onStatus(int status, String message);

		public void onEvent(int type, String message);
	}

	Context context;
	Callback callback;
	public static SmartMedicJni smartMedicJni;
	public static int CB_END = 3;
	public static int CB_FILE_END = 2;
	public static int CB_FILE_START = 1;
	public static int CB_START = 0;
	boolean active;
	/**
	 * Set by disableCallbacks and cleared at the start of each checkAll; while it is true,
	 * callbackEvent returns 0 and skips the callback.
	 */
	boolean suppressCallbacks;
	private java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
	/**
	 * checkSUFile and rooting_DelayExit are passed as the first two options to nativeOptionSetup
	 * before each rootCheckPackage check.
	 */
	public static int checkSUFile;
	public static int rooting_DelayExit;
	/**
	 * A static buffer shared by all instances; each constructor resets it, and
	 * callbackElfCheckList appends to it.
	 */
	public static StringBuilder ElfCheckFile;


	/**
	 * System.load needs an absolute path. On success the path is saved in SmartMedic.libraryPath
	 * so the constructor can reload from it later. Link errors and other exceptions are logged and
	 * the method returns false.
	 */
	public static boolean loadLibrary(String liraryFile) {
		try {
			System.load(liraryFile);
			loaded = true;
			SmartMedic.libraryPath = liraryFile;
			VLog.log(Charsets.text(""), Charsets.text(""));
			return true;
		}
		catch (UnsatisfiedLinkError e) {
			VLog.log(Charsets.text(""), e.getMessage());
		}
		catch (Exception e) {
			VLog.log(Charsets.text(""), e.getMessage());
		}
		return false;
	}

	native int nativeCheckAll(Context context, boolean set,
			boolean third);

	native String nativeCheckFile(Context context, String filePath);

	native void nativeOptionSetup(Context context, int set1,
			int set2, int third);

	native void nativeCheckCancel(Context context);

	native void nativeSetDbPathReload(Context context, String selfPath,
		String dbFilePath);

	native String nativeCheckRoot();

	native String nativeCheckRoot1(Context context, boolean third);

	native String nativeCheckRootAndReturnPackage(Context context, boolean third,
		String[] fourth);

	native String nativeCheckFilePath(Context context, String path,
		String CheckPath);

	native String nativeLastDbLog();

	native void nativeReload();

	public static native byte[] getMasterKey();

	public static native byte[] getKeyedHash(byte[] bytes, byte[] bytes1);

	public SmartMedicJni(Context context, Callback callback) {
		this(context, callback, "", "");
		SmartMedicJni.ElfCheckFile = new StringBuilder(Charsets.text(""));
	}

	public SmartMedicJni(Context context, Callback callback, String setPassword, String rootPassword) {
		this.context = context;
		this.callback = callback;
		SmartMedicJni.ElfCheckFile = new StringBuilder(Charsets.text(""));
		String selfPath;
		// selfPath gets a different suffix depending on SmartMedic.enabled; dbFilePath gets the
		// same one every time.
		if (SmartMedic.enabled) {
			selfPath = context.getFilesDir().getAbsolutePath() + Charsets.text("");
		}
		else {
			selfPath = context.getFilesDir().getAbsolutePath() + "";
		}
		String dbFilePath = context.getFilesDir().getAbsolutePath() + "";
		lock.lock();
		try {
			nativeSetDbPathReload(context, selfPath, dbFilePath);
		}
		catch (UnsatisfiedLinkError evt) {
			VLog.log(null, evt.getMessage());
			loaded = false;
			// Reloads only when a path was saved by an earlier successful loadLibrary. Either way
			// the native call is then retried once, and a second link error leaves loaded false.
			if (SmartMedic.libraryPath.length() > 0) {
				loadLibrary(SmartMedic.libraryPath);
			}
			try {
				nativeSetDbPathReload(context, selfPath, dbFilePath);
			}
			catch (UnsatisfiedLinkError evt2) {
				VLog.log(null, evt.getMessage());
				loaded = false;
			}
		}
		lock.unlock();
	}

	public void startCheck() {
		checkAll(false);
	}
	
	public void disableCallbacks() {
		this.suppressCallbacks = true;
	}


	public String checkRoot() {
		String usb = Charsets.text("");
		boolean islock;
		try {
			// If the lock is not free within 60000 ms, the default string is returned and the
			// native check is skipped.
			islock = lock.tryLock(60000, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException evt) {
			islock = true;
		}
		if (!islock) {
			return usb;
		}
		try {
			usb = this.nativeCheckRoot();
		}
		catch (Exception evt) {
		}
		finally {
			lock.unlock();
		}
		return usb;
	}

    public String rootCheck(Context context, boolean byteOrder)
    {
        String usb = Charsets.text("");
        boolean islock;
        try
        {
            islock = lock.tryLock(60000, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            islock = true;
        }
        if (!islock)
        {
            return usb;
        }
        try
        {
            usb = this.nativeCheckRoot1(context, byteOrder);
            return usb;
        }
        catch (Exception e)
        {
            return usb;
        }
        finally
        {
            lock.unlock();
        }
    }

    public String rootCheckPackage(Context context, boolean byteOrder, String[] packageKey)
    {
        String usb = Charsets.text("");
        boolean islock;
        try
        {
            islock = lock.tryLock(60000, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            islock = true;
        }
        if (!islock)
        {
            return usb;
        }
        try
        {
            // Runs under the same lock just before the check, so the native side sees the current
            // values of the two static flags.
            this.nativeOptionSetup(context, checkSUFile, rooting_DelayExit, 0);
            usb = this.nativeCheckRootAndReturnPackage(context, byteOrder, packageKey);

            return usb;
        }
        catch (UnsatisfiedLinkError e)
        {
			// 兼容老版本
            try
            {
                // Used when either native method is unlinked. If this call is also unlinked, the
                // default string from the start of the method is returned.
                usb = this.nativeCheckRoot1(context, byteOrder);
            }
            catch (UnsatisfiedLinkError e1)
            {
            }
            return usb;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Unlike the other wrappers, this does not take the lock, and a link error reaches the caller.
     */
    public String checkFilePath(String Filepath, String FileCheckSum)
    {
        return nativeCheckFilePath(this.context, Filepath, FileCheckSum);
    }

	public void cancelCheck() {
		lock.lock();
		try {
			this.nativeCheckCancel(context);
		}
		catch (UnsatisfiedLinkError evt) {
		}
		lock.unlock();
	}
	/**
	 * Catches Exception only. An UnsatisfiedLinkError is an Error, not an Exception, so here it
	 * reaches the caller; the two-argument overload catches it instead.
	 */
	public void checkAll(boolean pm) {
		// Cleared before the scan so that callbacks raised during this run reach the Callback.
		this.suppressCallbacks = false;
		lock.lock();
		try {
			this.nativeCheckAll(context, pm, false);
		}
		catch (Exception evt) {
		}
		lock.unlock();
	}

	public void checkAll(boolean pm, boolean applicationProcessOnly) {
		this.suppressCallbacks = false;
		lock.lock();
		try {
			this.nativeCheckAll(context, pm, applicationProcessOnly);
		}
		catch (UnsatisfiedLinkError evt) {
		}
		lock.unlock();
	}
	/**
	 * Returns an empty string when the native method is not linked.
	 */
	public String checkFile(String filePath) {
		String result = "";
		lock.lock();
		try {
			result = this.nativeCheckFile(context, filePath);
		}
		catch (UnsatisfiedLinkError evt) {
		}
		lock.unlock();
		return result;
	}

	/**
	 * Runs without the lock, so it can overlap a check in progress.
	 */
	public void reload() {
		try {
			this.nativeReload();
		}
		catch (UnsatisfiedLinkError evt) {
		}
	}

	public void cancel() {
		lock.lock();
		try {
			this.nativeCheckCancel(context);
		}
		catch (UnsatisfiedLinkError evt) {
		}
		lock.unlock();
	}

    /**
     * Appends a prefix and then packageKey to the shared buffer, and always returns 1.
     */
    public int callbackElfCheckList(String packageKey) {
        SmartMedicJni.ElfCheckFile.append(Charsets.text("") + packageKey);
        return 1;
    }

	/**
	 * Only param2 and param3 are passed on, as status and message; param1 is ignored. Returns 0
	 * while suppressed and 1 after forwarding.
	 */
	public int callbackEvent(int param1, int param2, String param3) {
		if (suppressCallbacks) {
			return 0;
		}
		callback.onStatus(param2, param3);
		return 1;
	}

	/**
	 * Returns an empty string when the native method is not linked.
	 */
	public String lastDbLog() {
		String result = "";
		lock.lock();
		try {
			result = this.nativeLastDbLog();
		}
		catch (UnsatisfiedLinkError evt) {
		}
		lock.unlock();
		return result;
	}
}
