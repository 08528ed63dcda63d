package com.obradex.talkingpen.videopen;

import android.os.Environment;
import android.os.Handler;

import com.obradex.talkingpen.videopen.util.Constants;
import com.obradex.talkingpen.videopen.util.FileUtil;
import com.obradex.talkingpen.videopen.util.LogEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Demo loop over the video files kept directly in "<external storage>/videoPen" (the folder
 * TalkingActivity creates at start). load() builds the list, TalkingActivity plays it in turn,
 * and any key the user presses ends the loop.
 */
public class AutoPlayVideoController {

	private static final String TAG = "AutoPlayVideoController";

	/** TalkingActivity.MSG_AUTO_PLAY_END: stops the video and shows the lock image. */
	private static final int MSG_AUTO_PLAY_END = 25;

	private final Handler mHandler;

	private volatile String[] mPlayList = null;

	private volatile int mCurrentIndex = 0;

	private volatile boolean mRunning = false;

	public AutoPlayVideoController(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Reads the list of video files, sorted by name, and starts the loop at the first one when
	 * there is any. Runs on a background thread.
	 */
	public void load() {
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.DATA_DIR);
		List<String> list = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			// All files share one folder, so sorting by path orders them by name.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && FileUtil.isMediaFile(file.getName())) {
					list.add(file.getAbsolutePath());
				}
			}
		}
		LogEx.v(TAG, "auto play list size = " + list.size());
		// A new array is published in one write, so readers never see a half-built list.
		mPlayList = list.toArray(new String[0]);
		mCurrentIndex = 0;
		// With no videos the loop never counts as running, so key presses are not taken for ending
		// it.
		mRunning = !list.isEmpty();
	}

	/** The paths of the loop, or null before load(). */
	public String[] getPlayList() {
		return mPlayList;
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	/** Moves to the next entry, back to the first after the last, and returns its index. */
	public int next() {
		// A local copy keeps the length check and the modulo on the same list if load() runs
		// meanwhile.
		String[] list = mPlayList;
		if (list == null || list.length == 0) {
			return 0;
		}
		// With 3 entries the index goes 0, 1, 2, 0.
		mCurrentIndex = (mCurrentIndex + 1) % list.length;
		return mCurrentIndex;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public boolean isEmpty() {
		String[] list = mPlayList;
		return list == null || list.length == 0;
	}

	/**
	 * Called with every released key. A key pressed while the loop runs ends it.
	 */
	public void put(int keyCode) {
		// Only the first key after the loop starts sends the end message; later keys do nothing.
		if (mRunning) {
			LogEx.v(TAG, "auto play stopped by key " + keyCode);
			mRunning = false;
			mHandler.sendEmptyMessage(MSG_AUTO_PLAY_END);
		}
	}
}
