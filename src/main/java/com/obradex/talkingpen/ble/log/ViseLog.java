/*
 * Forwards each message to Android's Log at info, error, debug or verbose level, always under the
 * same fixed tag.
 */
package com.obradex.talkingpen.ble.log;

import android.util.Log;

public class ViseLog {



    public static void i(String msg, Object... args) {
        Log.i("tag", msg);

    }



    public static void e(String msg, Object... args) {
        Log.e("tag", msg);

    }

    public static void d(String msg, Object... args) {
        Log.d("tag", msg);

    }



    public static void v(String msg, Object... args) {
        Log.v("tag", msg);

    }

}
