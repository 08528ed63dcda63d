/*
 * A playback control bar that shows elapsed and total time, a seek bar and one status icon, and
 * hides itself after a short idle time. Status changes are not applied directly: setPlayStatus
 * posts a message whose what value is the status code to a Handler, which swaps the icon, makes
 * the bar visible and, unless the status is pause, queues a hide message 2500 ms later. Clicking
 * the icon toggles between play and pause and broadcasts the new state so other components can
 * start or stop playback.
 */
package com.obradex.talkingpen.talking.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.videopen.util.Logger;

public class MediaController extends RelativeLayout {

    protected static final String TAG = "MediaController";
    
    private static final boolean isDebug = true;

    /**
     * Status codes double as Handler message what values, so they must stay distinct from MSG_HIDE
     * (1); the values 10 to 14 keep them apart.
     */
    public static class PlayStatus {

        /**
         * Describe state pause.
         */
        public static final int STATE_PAUSE = 10;

        /**
         * Describe state play.
         */
        public static final int STATE_PLAY = 11;

        /**
         * Shows the repeat icon; in the click cycle of mListener it comes after play and before
         * fast rewind.
         */
        public static final int STATE_REPEAT = 14;

        /**
         * Describe state fast rewind.
         */
        public static final int STATE_FAST_REWIND = 12;

        /**
         * Describe state fast forward.
         */
        public static final int STATE_FAST_FORWARD = 13;

    }

    private TextView mCurrentTimeView;

    private TextView mTotalTimeView;

    private SeekBar mProgressBar;

    /**
     * Message what value that makes the handler set the whole bar to GONE.
     */
    private static final int MSG_HIDE = 1;

    /**
     * Milliseconds the bar stays visible after a non-pause status or a call to
     * sendHideMessageDelayed.
     */
    private static final int MSG_HIDE_DELAY = 2500;

    private ImageView mStateImageView;

    /**
     * Updated at once by setPlayStatus, even though the icon changes only when the queued message
     * is handled.
     */
    private int mPlayStatus;

    public MediaController(Context context) {
        super(context);
        addChildViews(context);
    }

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        addChildViews(context);
    }

    public MediaController(Context context, AttributeSet attrs, int defStle) {
        super(context, attrs, defStle);
        addChildViews(context);
    }

    /**
     * Shared by all constructors: inflates the layout into this view, caches the child views and
     * routes icon clicks to mListener. The layout must contain all four ids, or the listener call
     * on a missing icon fails.
     */
    private void addChildViews(Context context) {
        inflate(context, R.layout.media_controller, this);
        mCurrentTimeView = (TextView)findViewById(R.id.current_time_textview);
        mTotalTimeView = (TextView)findViewById(R.id.total_time_textview);
        mProgressBar = (SeekBar)findViewById(R.id.progress_bar);
        mStateImageView = (ImageView)findViewById(R.id.iv_status);
        mStateImageView.setOnClickListener(mListener);
    }

    /**
     * Sets the current progress.
     * @param progress The current progress.
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    /**
     * Sets the maximum of the progress.
     * @param maxProgress The maximum of the progress.
     */
    public void setMaxProgress(int maxProgress) {
        mProgressBar.setMax(maxProgress);
    }

    /**
     * Sets the seek bar's change listener.
     * @param listener See {@link SeekBar.OnSeekBarChangeListener}.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mProgressBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Sets the play current position.
     * @param currentTime The current position in string.
     */
    public void setCurrentTime(String currentTime) {
        mCurrentTimeView.setText(currentTime);
    }

    /**
     * Sets the total time.
     * @param totalTime The total time in string.
     */
    public void setTotalTime(String totalTime) {
        mTotalTimeView.setText(totalTime);
    }

    /**
     * Sets the play status.
     * @param status The play status, see{@link MediaController.PlayStatus} 具体的值如下：
     *            STATE_PAUSE = 10;// 暂停
     *            STATE_PLAY = 11;// 播放
     *            STATE_REPEAT = 14;// 重新播放
     *            STATE_FAST_REWIND = 12;// 快退
     *            STATE_FAST_FORWARD = 13;// 快进
     */
    public void setPlayStatus(int status) {
        setPlayStatus(status, 0);
    }

    /**
     * Gets the play status.
     * @return The current play status.
     * @see {@link MediaController.PlayStatus}
     */
    public int getPlayStatus() {
        return mPlayStatus;
    }

    /** Hide the status bar. */
    public void hide() {
        // Does not cancel pending status messages, so a status queued before this can make the bar
        // visible again.
        mHandler.sendEmptyMessage(MSG_HIDE);
    }

    /** Sends the hide message. */
    public void sendHideMessageDelayed() {
        // Removing first restarts the timer: calling this every 1000 ms keeps the bar up, and it
        // hides 2500 ms after the last call.
        mHandler.removeMessages(MSG_HIDE);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE, MSG_HIDE_DELAY);
    }

    /** Remove the hide message. */
    public void removeHideMessage() {
        // Leaves any pending status message in place; a status other than pause will still queue a
        // fresh hide when handled.
        mHandler.removeMessages(MSG_HIDE);
    }

    private void setPlayStatus(int status, int time) {
        // Clearing every status and hide message means only the newest status reaches the handler,
        // and a hide queued earlier cannot close the bar after a switch to pause.
        removeAllMessage();
        // The public overload passes a delay of 0, so the icon changes on the handler's next loop
        // rather than inside this call.
        mHandler.sendEmptyMessageDelayed(status, time);
        mPlayStatus = status;
    }

    /**
     * Bound to the Looper of the thread that creates the view; all icon and visibility changes
     * happen here.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isDebug)
                Logger.d(TAG, isDebug, "handleMessage msg.what = " + msg.what);
            boolean hideMsg = true;
            // Defaults: queue a hide, and show the play icon for any code no case matches.
            int resId = R.drawable.media_controller_play;
            switch (msg.what) {

                // Returns early, so the icon is left as it is and no new hide is queued.
                case MSG_HIDE: {
                    setVisibility(View.GONE);
                    return;
                }

                case PlayStatus.STATE_FAST_FORWARD: {
                    resId = R.drawable.media_controller_next;
                    break;
                }

                case PlayStatus.STATE_FAST_REWIND: {
                    resId = R.drawable.media_controller_prev;
                    break;
                }

                // Pause is the one status that keeps the bar on screen until another status or
                // hide arrives.
                case PlayStatus.STATE_PAUSE: {
                    hideMsg = false;
                    resId = R.drawable.media_controller_play;
                    break;
                }

                case PlayStatus.STATE_PLAY: {
                    resId = R.drawable.media_controller_pause;
                    break;
                }

                case PlayStatus.STATE_REPEAT: {
                    resId = R.drawable.media_controller_repeat;
                    break;
                }

                default:
                    break;
            }
            mStateImageView.setImageResource(resId);
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
            // Example: setPlayStatus(STATE_PLAY) shows the pause icon now and hides the bar 2500
            // ms later unless another status comes first.
            if (hideMsg)
                mHandler.sendEmptyMessageDelayed(MSG_HIDE, MSG_HIDE_DELAY);
        }
    };

    /**
     * Public so a host can attach it to other views: clicks on the icon toggle play and pause,
     * clicks on any other view step through all five statuses.
     */
    public OnClickListener mListener = new OnClickListener() {

        private int[] action = {
                PlayStatus.STATE_PAUSE, PlayStatus.STATE_PLAY, PlayStatus.STATE_REPEAT,
                PlayStatus.STATE_FAST_REWIND, PlayStatus.STATE_FAST_FORWARD
        };

        private int index = 0;

        // One Intent reused for every broadcast; its action and extra are set again on each click.
        private Intent intent = new Intent();

        @Override
        public void onClick(View v) {
            if (v.getId() == mStateImageView.getId()) {
                // Any status other than pause, including repeat and the fast ones, counts as
                // playing, so the click pauses.
                if (getPlayStatus() == PlayStatus.STATE_PAUSE) {
                    setPlayStatus(PlayStatus.STATE_PLAY);
                    // Receivers for this action read extra_play: true means start playing, false
                    // means pause.
                    intent.setAction("action_play_pause_broadcast");
                    intent.putExtra("extra_play", true);
                    getContext().sendBroadcast(intent);
                } else {
                    setPlayStatus(PlayStatus.STATE_PAUSE);
                    intent.setAction("action_play_pause_broadcast");
                    intent.putExtra("extra_play", false);
                    getContext().sendBroadcast(intent);
                }
            } else {
                if (isDebug)
                    Logger.d(TAG, isDebug, "onClick index = " + index);
                // Example: the first five clicks show pause, play, repeat, fast rewind and fast
                // forward; the sixth starts over at pause.
                int actionIndex = index % action.length;
                index++;
                int status = action[actionIndex];
                setPlayStatus(status);
            }
        }
    };

    /**
     * Covers every code the handler reacts to, so a new status code must be added here as well.
     */
    private void removeAllMessage() {
        mHandler.removeMessages(PlayStatus.STATE_PAUSE);
        mHandler.removeMessages(PlayStatus.STATE_PLAY);
        mHandler.removeMessages(PlayStatus.STATE_REPEAT);
        mHandler.removeMessages(PlayStatus.STATE_FAST_REWIND);
        mHandler.removeMessages(PlayStatus.STATE_FAST_FORWARD);
        mHandler.removeMessages(MSG_HIDE);
    }

}
