/*
 * Wraps Android Log with a level gate. Each method logs only when LOG_LEVEL is greater than that
 * method's level constant. The overloads taking isPrint also need that flag to be true.
 */
package com.obradex.talkingpen.videopen.util;

import android.util.Log;

public class Logger {
	private static int VERBOS = 5;
	private static int DEBUG = 4;
	private static int INFO = 3;
	private static int WARN = 2;
	private static int ERROR = 1;
	/**
	 * At 6 all five levels pass; 5 silences verbose only, and 1 silences everything.
	 */
	private static int LOG_LEVEL = 6;
	
	/**
	 * isPrint is a boxed Boolean, so passing null throws on unboxing once the level check passes.
	 */
	public static void e(String tag, Boolean isPrint, String msg) {
		if (LOG_LEVEL > ERROR && isPrint) {
			Log.e(tag, msg);
		}
	}
	
	public static void w(String tag, Boolean isPrint, String msg) {
		if (LOG_LEVEL > WARN && isPrint) {
			Log.w(tag, msg);
		}
	}
	
	public static void i(String tag, Boolean isPrint, String msg) {
		if (LOG_LEVEL > INFO && isPrint) {
			Log.i(tag, msg);
		}
	}
	
	public static void d(String tag, Boolean isPrint, String msg) {
		if (LOG_LEVEL > DEBUG && isPrint) {
			Log.d(tag, msg);
		}
	}
	
	public static void v(String tag, Boolean isPrint, String msg) {
		if (LOG_LEVEL > VERBOS && isPrint) {
			Log.v(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (LOG_LEVEL > ERROR) {
			Log.e(tag, msg);
		}
	}
	
	public static void w(String tag, String msg) {
		if (LOG_LEVEL > WARN) {
			Log.w(tag, msg);
		}
	}
	
	public static void i(String tag, String msg) {
		if (LOG_LEVEL > INFO) {
			Log.i(tag, msg);
		}
	}
	
	public static void d(String tag, String msg) {
		if (LOG_LEVEL > DEBUG) {
			Log.d(tag, msg);
		}
	}
	
	public static void v(String tag, String msg) {
		if (LOG_LEVEL > VERBOS) {
			Log.v(tag, msg);
		}
	}
	
	
}
