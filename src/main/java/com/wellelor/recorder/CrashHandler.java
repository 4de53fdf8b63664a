package com.wellelor.recorder;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it to the handler that was the default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler = null;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {

		return INSTANCE;
	}

	public void init(Context context) {

		// A second init must not make this handler its own predecessor.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {

			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		Log.e(TAG, "未捕获的异常, 线程 " + thread.getName(), ex);
		if (defaultHandler != null) {

			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
