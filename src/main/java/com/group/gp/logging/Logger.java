/*
 * Turns logging on only if a marker file exists at a fixed path under external storage, checked
 * once in init. Logging stays off before init or if the check throws. Every level writes at
 * Android error priority with the tag "Logger".
 */
package com.group.gp.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 日志器
 */
public class Logger {

	private static boolean enabled = false;

	public static void init(Context context) {
		try {
			String path = Environment.getExternalStorageDirectory().getPath() + "/.aa/aa/aa/aaa.txt";
			File file =new File(path);
			if (file.exists()) {
				enabled = true;
			}
		} catch (Exception e) {
			enabled = false;
		}
	}

	public static void logError(String msg) {
		if (enabled) {
			Log.e("Logger", msg);
		}
	}

	public static void logWarning(String msg) {
		if (enabled) {
			Log.e("Logger", msg);
		}
	}

	public static void logInfo(String msg) {
		if (enabled) {
			Log.e("Logger", msg);
		}
	}

	public static void logException(Exception ex) {
		// Exceptions still print their stack trace when logging is disabled, but nothing is
		// printed when logging is enabled and the message is null.
		if (ex == null || ex.getStackTrace() == null) {
			return;
		}
		if (enabled) {
			if (ex.getMessage() == null) {
				return;
			}
			Log.e("Logger", ex.getMessage());
			Log.e("Logger", Log.getStackTraceString(ex));
		}
		ex.printStackTrace();
	}
}
