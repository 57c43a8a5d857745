/*
 * Runs each incoming intent on IntentService's worker thread and routes it by action. The
 * registration action first checks for error extras and a session token, and only then creates a
 * LauncherLinker to request FCC registration. The other recognised action is passed to the main
 * thread as an IntentDispatchTask. Failures are reported through the LauncherListener held by
 * LauncherSession, and each failure is also logged.
 */
package com.pririra.launcher;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.pririra.util.Logger;

import app.launcher.CryptoUtil;
import app.launcher.IntentDispatchTask;
import app.launcher.LauncherSession;
import app.launcher.LaunchController;

public class FCCIntentService extends IntentService
{
	private static final String registrationAction	= CryptoUtil.decodeXor("");
	private static final String registrationKey		= CryptoUtil.decodeXor("");

	private static final String serviceAction	= CryptoUtil.decodeXor("");
	private static final String resultExtraKey	= LaunchController.unscramble("");
	private static final String errorExtraKey	= LaunchController.unscramble("");

	/**
	 * Both classLock and wakeLock are static, so every instance of the service shares them.
	 */
	private static final Object classLock		= FCCIntentService.class;

	private static PowerManager.WakeLock wakeLock;

	/**
	 * Assigned only by handleFccRegistration, after all of its checks pass. The static accessors
	 * let other code read or replace it on a given instance.
	 */
	private LauncherLinker linker = null;

	/**
	 * Android creates services through this public no-argument constructor, which passes a
	 * worker-thread name up to IntentService.
	 */
	public FCCIntentService() {
		super(LaunchController.unscramble(""));
	}

	public FCCIntentService(String name) {
		super(name);
	}

	/*
	 * Accessors for the linker field.
	 */
	public static LauncherLinker getLinker(FCCIntentService service) {
		return service.linker;
	}

	public static LauncherLinker setLinker(FCCIntentService service, LauncherLinker linker) {
		service.linker = linker;
		return linker;
	}

	@Override
	public final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();

		// An action that matches neither branch is ignored without any result being reported.
		String action = intent.getAction();
		if (action.equals(LaunchController.unscramble("")))
			handleFccRegistration(context, intent);
		else if (action.equals(CryptoUtil.decodeXor("")))
		{
			dispatchOnMainThread(context, intent);
		}
	}

	private void dispatchOnMainThread(Context context, Intent intent) {
		Logger.debug(LaunchController.unscramble(""),
				CryptoUtil.decodeXor(""));

		// onHandleIntent runs off the main thread, so the task is posted to the main looper. The
		// task therefore runs after this method has already returned.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new IntentDispatchTask(this, context, intent));
	}

	/*
	 * Report error extras or a missing token to the LauncherListener; otherwise request FCC registration.
	 */
	private void handleFccRegistration(Context context, Intent intent)
	{
		Logger.debug(LaunchController.unscramble(""),
				CryptoUtil.decodeXor(""));

		LauncherListener listener = LauncherSession.getListener();

		// The checks run in a fixed order, and each one returns early. The first extra gives -219,
		// the second gives -218, and a missing session token gives -102.
		if (intent.getStringExtra(LaunchController.unscramble("")) != null) {
			Logger.debug(CryptoUtil.decodeXor(""),
					LaunchController.unscramble(""));

			// With no listener registered, a failure is only logged.
			if (listener != null)
				listener.recvLauncherResult(-219, CryptoUtil.decodeXor(""));
			return;
		}

		if (intent.getStringExtra(LaunchController.unscramble("")) != null)
		{
			Logger.debug(CryptoUtil.decodeXor(""),
					LaunchController.unscramble(""));

			if (listener != null)
				listener.recvLauncherResult(-218, CryptoUtil.decodeXor(""));
			return;
		}

		if (!LauncherSession.hasToken()) {
			Logger.debug(LaunchController.unscramble(""),
					CryptoUtil.decodeXor(""));

			if (listener != null)
				listener.recvLauncherResult(-102, LaunchController.unscramble(""));
			return;
		}

		// If the extra is absent, this identifier is null and is passed on as is.
		String identifier = intent.getStringExtra(CryptoUtil.decodeXor(""));

        // Each request that gets this far creates a new linker and replaces any earlier one on
        // this instance.
        linker = new LauncherLinker(context, LauncherSession.getListener());
		linker.requestFCCRegistration(identifier);
	}
}
