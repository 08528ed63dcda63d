/*
 * A row of volume icons that maps an app volume level from 1 to a maximum onto the system music
 * stream, shows that level and hides after 2500 ms. The maximum is 8 unless the pen info reports a
 * positive value, and one level equals mVolumeRange stream steps. Each visible change goes through
 * setVolume, which lights the first icons, writes the stream and stores the level in shared
 * preferences for the next start. Mute keeps the previous level so restoreMute and adjustVolume
 * can return to it.
 */
package com.obradex.talkingpen.talking.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.videopen.util.Logger;
import com.obradex.talkingpen.videopen.util.PenInformation;

import java.util.ArrayList;
import java.util.List;

public class VolumeBar extends LinearLayout {

    private static final String TAG = "VolumeBar";

    private static final boolean isDebug = true;

    /**
     * One icon per level, index 0 for level 1; filled to mMaxVolume during construction.
     */
    private List<ImageView> mVolumeViews;

    private AudioManager mAudioManager;

    private int mCurrentVolumeValue;

    /**
     * Stream steps per app level, e.g. a stream maximum of 15 over 8 levels gives 1.875.
     */
    private float mVolumeRange;

    private int mMaxVolume = 8;

    private static final int MIN_VOLUME = 1;

    private static final int MSG_HIDE = 10;

    private static final int MSG_HIDE_DELAY = 2500;

    private static final String KEY_VOLUME = "key_volume";

    private SharedPreferences mPrefs;

    public VolumeBar(Context context) {
        super(context);
        mVolumeViews = new ArrayList<ImageView>();
        initChildViews(context);
    }

    public VolumeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVolumeViews = new ArrayList<ImageView>();
        initChildViews(context);
    }

    public VolumeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mVolumeViews = new ArrayList<ImageView>();
        initChildViews(context);
    }

    /**
     * Runs after the field initializers, so isMute and mutePreviousVolume hold their defaults
     * until the end of this method sets them.
     */
    private void initChildViews(Context context) {
        View.inflate(context, R.layout.volume_bar, this);
        LinearLayout layout = (LinearLayout)findViewById(R.id.volume_layout);

        int maxVolume = PenInformation.getInstance(context).getMaxVolume();
        if (maxVolume > 0) {
            mMaxVolume = maxVolume;
        }
        for (int i = 0; i < mMaxVolume; i++) {
            ImageView image = new ImageView(context);
            image.setImageResource(R.drawable.voice_selector);
            layout.addView(image, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mVolumeViews.add(image);
        }

        mPrefs = getContext().getSharedPreferences(KEY_VOLUME, Context.MODE_PRIVATE);
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mVolumeRange = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 1.0f
                / mMaxVolume;
        // A value of -1 means no level was ever saved; the first start uses half the maximum, e.g.
        // level 4 of 8, which also writes the stream and saves it without showing the bar.
        int value = mPrefs.getInt(KEY_VOLUME, -1);
        if (-1 == value) {
            setSystemVolume(mMaxVolume / 2);
        } else {
            mCurrentVolumeValue = value;
        }
        // A saved level of 0 starts the bar muted, and restoreMute then brings back level 0.
        this.isMute = (mCurrentVolumeValue <= 0);
        mutePreviousVolume = mCurrentVolumeValue;

    }
    
    private int mutePreviousVolume = -1;
    
    private boolean isMute = false;

    /**
     * Check if this volume bar is mute.
     * @return True if it's mute.
     */
    public synchronized boolean isMute() {
        return isMute;
    }

    /** Mute the volume. */
    public synchronized void muteVolume() {
        isMute = true;
        mutePreviousVolume = mCurrentVolumeValue;
        mCurrentVolumeValue = 0;
        setVolume(mCurrentVolumeValue);
    }

    /** Restore mute. */
    public synchronized void restoreMute() {
        mCurrentVolumeValue = mutePreviousVolume;
        setVolume(mCurrentVolumeValue);
        isMute = false;
    }

    /** Set the next volume. */
    public void setNextVolume() {
        // Converts the stream back to a level with rounding: stream 8 divided by 1.875 is 4.27,
        // plus 0.5 truncates to level 4.
        int currValue = (int)(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / mVolumeRange + 0.5f);
        mCurrentVolumeValue = currValue;

        if (mCurrentVolumeValue < MIN_VOLUME) {
            mCurrentVolumeValue = MIN_VOLUME;
        } else if (mCurrentVolumeValue > mMaxVolume) {
            mCurrentVolumeValue = mMaxVolume;
        }
        // Steps up and wraps: with 8 levels, level 8 becomes 9 and then wraps to 1.
        mCurrentVolumeValue++;
        if (mCurrentVolumeValue > mMaxVolume) {
            mCurrentVolumeValue = MIN_VOLUME;
        }
        setVolume(mCurrentVolumeValue);

    }

    /**
     * Adjust the volume, increase if true, decrease otherwise.
     * @param isIncrease Increase if true, decrease otherwise.
     */
    public void adjustVolume(boolean isIncrease) {
        int currValue = (int)(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / mVolumeRange + 0.5f);
        mCurrentVolumeValue = currValue;
        // While muted the stream reads 0, so the level saved before muting is the starting point.
        if (isMute())
            mCurrentVolumeValue = mutePreviousVolume;

        if (!isMute() && mCurrentVolumeValue < MIN_VOLUME) {
            mCurrentVolumeValue = MIN_VOLUME;
        } else if (mCurrentVolumeValue > mMaxVolume) {
            mCurrentVolumeValue = mMaxVolume;
        }

        if (isIncrease && mCurrentVolumeValue < mMaxVolume) {
            mCurrentVolumeValue++;
        } else if (!isIncrease && mCurrentVolumeValue > MIN_VOLUME) {
            mCurrentVolumeValue--;
        }

        // Called while isMute may still be true, so the range check is skipped and the saved
        // pre-mute level is left alone; the flag is cleared only afterwards.
        setVolume(mCurrentVolumeValue);
        isMute = false;
    }

    /**
     * Sets the current volume.
     * @param volume The volume value to set.
     */
    public void setVolume(int volume) {
        // Out-of-range levels are refused only when not muted; muteVolume relies on this to pass
        // 0.
        if (!isMute() && (volume < MIN_VOLUME || volume > mMaxVolume)) {
            Toast.makeText(getContext(), R.string.set_volume_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < mVolumeViews.size(); i++) {
            // Example: volume 3 enables icons 0 to 2 and disables the rest, so the selector
            // drawable shows three lit steps.
            boolean isEnable = (i < volume);
            mVolumeViews.get(i).setEnabled(isEnable);
        }
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        setSystemVolume(volume);
        // Restarting the delay keeps the bar visible while the level keeps changing.
        mHandle.removeMessages(MSG_HIDE);
        mHandle.sendEmptyMessageDelayed(MSG_HIDE, MSG_HIDE_DELAY);
    }

    private void setSystemVolume(int volume) {
        mCurrentVolumeValue = volume;
        // Skipped while muted, so the 0 written by muteVolume does not replace the level to
        // restore.
        if(!isMute())
            mutePreviousVolume = volume;
        // Rounds to the nearest stream step: level 4 times 1.875 is 7.5, plus 0.5 gives 8.
        // FLAG_PLAY_SOUND asks the system to play its feedback tone.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int)(volume * mVolumeRange + 0.5f), AudioManager.FLAG_PLAY_SOUND);

        int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Logger.d(TAG, isDebug, "streamVolume ======== " + streamVolume);

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(KEY_VOLUME, volume);
        // commit writes synchronously, so the level is stored before this method returns.
        editor.commit();
    }


    /**
     * Hides the bar once the delay set by setVolume passes with no newer change.
     */
    private Handler mHandle = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE) {
                setVisibility(View.GONE);
            }
        }
    };

}
