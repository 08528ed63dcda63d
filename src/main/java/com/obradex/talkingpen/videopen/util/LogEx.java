package com.obradex.talkingpen.videopen.util;

/**
 * Verbose logging for the video pen code, gated by Logger's level.
 */
public class LogEx {

	/**
	 * Static forwarder only; it has no instances.
	 */
	private LogEx() {
	}

	/**
	 * Adds nothing to Logger.v; callers share its filtering.
	 */
	public static void v(String tag, String msg) {
		Logger.v(tag, msg);
	}
}
