/*
 * A text banner that shows one of a fixed set of notices and then hides itself. Callers pass an
 * action code to handleNotifyAction, which cancels every pending message and posts the code to a
 * Handler. The handler sets the matching string, shows the view and, for each shown notice except
 * data loading, queues ACTION_HIDE_MSG after 5000 ms, or 6000 ms for low battery. A newer notice
 * therefore replaces an older one and restarts its hide timer.
 */
package com.obradex.talkingpen.talking.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.videopen.util.Logger;

public class NotificationView extends TextView {

    private static final String TAG = "NotificationView";

    private static final boolean isDebug = true;

    /**
     * Codes are used directly as Handler message what values; removeAllMessage must list each one
     * for a new notice to cancel all pending ones.
     */
    public static class NotifyAction {
        public static final int ACTION_LOW_BATTERY = 10;

        public static final int ACTION_RESOURCE_NOT_FOUND = 11;

        public static final int ACTION_DATA_LOADING = 12;

        public static final int ACTION_CHOOSE_BOOK = 13;

        public static final int ACTION_NO_BOOK_DATA = 14;

        public static final int ACTION_LOAD_DATA_DONE = 15;

        public static final int ACTION_HIDE_MSG = 16;

        public static final int ACTION_DEVICE_FOUND = 17;

        public static final int ACTION_WIFI_NOT_CONNECTED = 18;

        public static final int ACTION_FORMAT_NOT_SUPPORTED = 19;

    }

    /**
     * Runs on the Looper of the thread that built the view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isDebug)
                Logger.d(TAG, isDebug, "handleMessage msg.what = " + msg.what);
            // Starts from the low battery text and the 5000 ms delay; a code that matches no case
            // keeps these defaults.
            int resId = R.string.low_battery;
            boolean hide = true;
            int messageDelay = MSG_HIDE_DELAY;
            switch (msg.what) {
                case NotifyAction.ACTION_RESOURCE_NOT_FOUND: {
                    resId = R.string.resource_not_found; // 找不到资源
                    break;
                }

                case NotifyAction.ACTION_DATA_LOADING: {
                    resId = R.string.data_loading; // 数据加载中
                    // The loading notice stays up until another action, such as
                    // ACTION_LOAD_DATA_DONE, replaces it.
                    hide = false;
                    break;
                }
                case NotifyAction.ACTION_CHOOSE_BOOK: {
                    resId = R.string.choose_book;
                    break;
                }

                case NotifyAction.ACTION_LOW_BATTERY: {
                    resId = R.string.low_battery;
                    messageDelay = MSG_HIDE_LOW_BATTERY_DELAY;
                    break;
                }

                case NotifyAction.ACTION_NO_BOOK_DATA: {
                    resId = R.string.book_no_data;
                    break;
                }

                case NotifyAction.ACTION_LOAD_DATA_DONE: {
                    resId = R.string.data_load_done;
                    break;
                }

                case NotifyAction.ACTION_FORMAT_NOT_SUPPORTED: {
                    resId = R.string.not_support_format;
                    break;
                }

                case NotifyAction.ACTION_WIFI_NOT_CONNECTED: {
                    resId = R.string.wifi_not_connected;
                    break;
                }

                case NotifyAction.ACTION_DEVICE_FOUND: {
                    resId = R.string.device_found;
                    break;
                }

                // Clears the text and returns before the code below, so hiding never queues
                // another hide.
                case NotifyAction.ACTION_HIDE_MSG: {
                    setText("");
                    setVisibility(View.GONE);
                    return;
                }

                default: {
                    break;
                }
            }

            NotificationView.this.setText(resId);
            NotificationView.this.setVisibility(View.VISIBLE);

            if (hide) {
                // Queues ACTION_HIDE_MSG through handleNotifyActionDelay, which first removes
                // every pending message.
                hideMessage(messageDelay);
            }
        }
    };

    /**
     * Milliseconds a notice stays on screen; low battery uses the 6000 ms value below.
     */
    private static final int MSG_HIDE_DELAY = 5000;

    private static final int MSG_HIDE_LOW_BATTERY_DELAY = 6000;

    public NotificationView(Context context) {
        super(context);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Handle the notification action.
     * @param action The notification action, see{@link NotificationView.NotifyAction}.
     */
    public void handleNotifyAction(int action) {
        handleNotifyActionDelay(action, 0);
    }

    /**
     * Cancelling first restarts the timer: a notice shown at 0 ms and another at 3000 ms keeps the
     * banner visible until 8000 ms.
     */
    private void handleNotifyActionDelay(int action, long delay) {
        removeAllMessage();
        mHandler.sendEmptyMessageDelayed(action, delay);
    }

    private void hideMessage(long delay) {
        handleNotifyActionDelay(NotifyAction.ACTION_HIDE_MSG, delay);

    }

    private void removeAllMessage() {
        mHandler.removeMessages(NotifyAction.ACTION_LOW_BATTERY);
        mHandler.removeMessages(NotifyAction.ACTION_RESOURCE_NOT_FOUND);
        mHandler.removeMessages(NotifyAction.ACTION_DATA_LOADING);
        mHandler.removeMessages(NotifyAction.ACTION_CHOOSE_BOOK);
        mHandler.removeMessages(NotifyAction.ACTION_LOAD_DATA_DONE);
        mHandler.removeMessages(NotifyAction.ACTION_NO_BOOK_DATA);
        mHandler.removeMessages(NotifyAction.ACTION_HIDE_MSG);
        mHandler.removeMessages(NotifyAction.ACTION_DEVICE_FOUND);
        mHandler.removeMessages(NotifyAction.ACTION_WIFI_NOT_CONNECTED);
        mHandler.removeMessages(NotifyAction.ACTION_FORMAT_NOT_SUPPORTED);

    }

    /**
     * Attached only by addTest in this class: each click shows the next of the first five notices.
     */
    public OnClickListener mListener = new OnClickListener() {

        private int[] action = {
                NotifyAction.ACTION_LOW_BATTERY, NotifyAction.ACTION_RESOURCE_NOT_FOUND,
                NotifyAction.ACTION_DATA_LOADING, NotifyAction.ACTION_CHOOSE_BOOK,
                NotifyAction.ACTION_NO_BOOK_DATA
        };

        private int index = 0;

        @Override
        public void onClick(View v) {

            if (isDebug)
                Logger.d(TAG, isDebug, "onClick index = " + index);

            // Example: clicks one to six show low battery, resource not found, data loading,
            // choose book, no book data, then low battery again.
            int actionIndex = index % action.length;

            index++;

            handleNotifyAction(action[actionIndex]);
        }
    };

    /**
     * Adds the notify for test.
     */
    public void addTest() {
        // Lets the banner take focus and clicks so mListener can step through the notices.
        setFocusable(true);
        setClickable(true);
        setOnClickListener(mListener);
    }
}
