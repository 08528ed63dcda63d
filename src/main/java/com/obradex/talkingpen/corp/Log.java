/*
 * Sends error messages, with an optional throwable, to the Android log under one fixed tag.
 */
package com.obradex.talkingpen.corp;

class Log {
  private static final String TAG = "android-crop";

  public static void e(final String message) {
    android.util.Log.e(TAG, message);
  }

  public static void e(final String message, final Throwable e) {
    android.util.Log.e(TAG, message, e);
  }
}
