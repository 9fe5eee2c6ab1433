package com.belravex.videoParser.utils;

import android.util.Log;

/**
 * Static logging helpers that write to the Android log.
 */
public class MLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
