/*
 * Forwards debug, info and error messages, with an optional throwable, to android.util.Log, but
 * each method first checks AppConstants.LOG, so when that flag is false nothing is written.
 */
package org.valmenix.app.utils;

import android.util.Log;

import org.valmenix.app.global.AppConstants;

/**
 * Writes to android.util.Log while AppConstants.LOG is true.
 */
public class Logger {

	public static void d(String tag, String message) {
		if (AppConstants.LOG) {
			Log.d(tag, message);
		}
	}

	public static void i(String tag, String message) {
		if (AppConstants.LOG) {
			Log.i(tag, message);
		}
	}

	public static void e(String tag, String message) {
		if (AppConstants.LOG) {
			Log.e(tag, message);
		}
	}

	public static void e(String tag, String message, Throwable throwable) {
		if (AppConstants.LOG) {
			Log.e(tag, message, throwable);
		}
	}
}
