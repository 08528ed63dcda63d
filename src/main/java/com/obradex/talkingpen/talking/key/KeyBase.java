package com.obradex.talkingpen.talking.key;

import android.os.Handler;
import android.util.Log;

import com.obradex.talkingpen.videopen.util.PenInformation;

/**
 * Maps a decoded code to handler messages. Requires a non-null handler and a PenInformation whose
 * getName() is non-null.
 */
public class KeyBase {
	protected Handler mHandler = null;
	
	public KeyBase(Handler handler) {
		mHandler = handler;
	}
	
	public boolean onKey(PenInformation penInfo,int code) {

		// Reserve codes are consumed and no message is sent.
		if (penInfo.isReserveCode(code)) {
			return true;
		}
		if (penInfo.isVolumeUpCode(code)) {
			mHandler.sendMessage(mHandler.obtainMessage(11, 1, 1));
		} else if (penInfo.isVolumeDownCode(code)) {
			mHandler.sendMessage(mHandler.obtainMessage(11, -1, 1));
		} else if (penInfo.isPrevCode(code)) {
			// The "Negin" pen swaps its previous and next actions: previous sends 14 and next
			// sends 33.
			if ("Negin".equalsIgnoreCase(penInfo.getName().trim())) {
				mHandler.sendMessage(mHandler.obtainMessage(14, 0, 0));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(17, 0, 0));
			}
		} else if (penInfo.isNextCode(code)) {
			if ("Negin".equalsIgnoreCase(penInfo.getName().trim())) {
				mHandler.sendMessage(mHandler.obtainMessage(33, 0, 0));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(16, 0, 0));
			}
		} else if (penInfo.isPlayPauseCode(code)) {
			// On "Negin", play/pause is consumed with no message.
			if (!"Negin".equalsIgnoreCase(penInfo.getName().trim())) {
				mHandler.sendMessage(mHandler.obtainMessage(14, 0, 0));
			} else {
				return true;
			}

		} else if (penInfo.isStopCode(code)) {
			mHandler.sendMessage(mHandler.obtainMessage(26, 0, 0));
		} else if (penInfo.isVolumeMuteCode(code)) {
			Log.w("", KeyBase.class.getName() + " penInfo.isVolumeMuteCode(code) " );
			mHandler.sendMessage(mHandler.obtainMessage(22, 1, 0));
		} else if (penInfo.isLowBatteryRemindCode(code)) {
			mHandler.sendMessage(mHandler.obtainMessage(13, 0, 0));
		} else {

			// Only a positive volume index counts as a volume code. Anything else goes out as
			// message 1 with the raw code.
			int volume = penInfo.getVolumeIndex(code);

			if (volume > 0) {
				mHandler.sendMessage(mHandler.obtainMessage(22, volume, 0));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(1, code, 0));
			}
		}
		return true;
	}
	
	/**
	 * Does nothing by default. Subclasses collect frame values here.
	 */
	public void put(PenInformation penInfo, int data) {
		
	}
}
