/*
 * Base for key decoders. Subclasses assemble codes in put and pass them to onKey, which tests the
 * code against PenInformation's categories in a fixed order and posts the first match to the
 * Handler as a TalkingActivity message. onKey uses the handler without a null check; the shown
 * subclasses check it before calling.
 */
package com.obradex.talkingpen.talking.key;

import android.os.Handler;
import android.util.Log;

import com.obradex.talkingpen.talking.activity.TalkingActivity;
import com.obradex.talkingpen.videopen.util.PenInformation;

public class KeyBase {
	protected Handler mHandler = null;
	
	public KeyBase(Handler handler) {
		mHandler = handler;
	}
	
	public boolean onKey(PenInformation penInfo,int code) {

		// Reserved codes are consumed without sending any message.
		if (penInfo.isReserveCode(code)) {
			return true;
		}
		// Volume up and down share MSG_VOLUME_ADJUST, and arg1 of +1 or -1 gives the direction.
		if (penInfo.isVolumeUpCode(code)) {
			mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_VOLUME_ADJUST, 1, 1));
		} else if (penInfo.isVolumeDownCode(code)) {
			mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_VOLUME_ADJUST, -1, 1));
		} else if (penInfo.isPrevCode(code)) {
			// The "Negin" pen swaps its previous and next actions: previous sends
			// MSG_PLAY_PAUSE_VIDEO and next sends MSG_MUTE_VOLUME.
			if ("Negin".equalsIgnoreCase(penInfo.getName().trim())) {
				mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_PLAY_PAUSE_VIDEO, 0, 0));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_PLAY_PREV, 0, 0));
			}
		} else if (penInfo.isNextCode(code)) {
			if ("Negin".equalsIgnoreCase(penInfo.getName().trim())) {
				mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_MUTE_VOLUME, 0, 0));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_PLAY_NEXT, 0, 0));
			}
		} else if (penInfo.isPlayPauseCode(code)) {
			// For that same pen the play/pause code is swallowed: true is returned and nothing is
			// sent.
			if (!"Negin".equalsIgnoreCase(penInfo.getName().trim())) {
				mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_PLAY_PAUSE_VIDEO, 0, 0));
			} else {
				return true;
			}

		} else if (penInfo.isStopCode(code)) {
			mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_PLAY_STOP, 0, 0));
		} else if (penInfo.isVolumeMuteCode(code)) {
			Log.w("", KeyBase.class.getName() + " penInfo.isVolumeMuteCode(code) " );
			mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_SET_VOLUME, 1, 0));
		} else if (penInfo.isLowBatteryRemindCode(code)) {
			mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_LOW_BATTERY_REMIND, 0, 0));
		} else {

			// Only a positive volume index counts as a volume code. Anything else goes out as
			// MESSAGE_HANDLE_EVENT with the raw code.
			int volume = penInfo.getVolumeIndex(code);

			if (volume > 0) {
				mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_SET_VOLUME, volume, 0));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MESSAGE_HANDLE_EVENT, code, 0));
			}
		}
		// Every path returns true, so the result never marks a code as unhandled.
		return true;
	}
	
	/**
	 * No-op by default; decoders override it to collect input.
	 */
	public void put(PenInformation penInfo, int data) {
		
	}
}
