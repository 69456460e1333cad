/*
 * Thin wrapper over Android's Log under the caller's tag. The exception form of error logs the
 * message with the stack trace, and uses "null" when the exception has no message.
 */
package com.torletro.spark.utilities;

import android.util.Log;

public class Logger {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void warning(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void warning(String tag, Exception e) {
		Log.w(tag, e);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, Exception e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}
