/*
 * Collects ints fed through put into seven-value frames and turns each valid frame into a decimal
 * key code for KeyBase.onKey. Every value carries an offset of 7. After the offset is removed, the
 * first value gives how many of the next five digits form the number, and the last must equal the
 * digit sum mod 8. The pattern helpers compare the raw digit values against fixed tables through
 * isMatchKeys.
 */
package com.obradex.talkingpen.talking.key;

import android.os.Handler;
import android.util.Log;

import com.obradex.talkingpen.videopen.util.PenInformation;

public class DYRuleKey extends KeyBase {
	private static final String TAG = "DYRuleKey";
	private static final int ASC_TO_NUMBER_OFFSET = 7;
	private static final int DATA_LENGTH = 7;
	private int[] mKeyArray = new int[DATA_LENGTH];
	private int mIndex = 0;

	public DYRuleKey(Handler handler) {
		super(handler);
	}

	/**
	 * Compares frame values 1 to 5, still carrying the offset, with the five table entries, and
	 * stops at the first mismatch.
	 */
	private boolean isMatchKeys(int[] codez) {
		boolean isMatch = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez[i - 1]) {
				isMatch = false;
				break;
			}
		}
		return isMatch;
	}

	private boolean isInvalidKeys() {
		int[] codez = { 0x07, 0x07, 0x07, 0x07, 0x07 };
		return isMatchKeys(codez);
	}

	private boolean isPlayPauseKeys() {
		int[] codez1 = { 0x0D, 0x09, 0x07, 0x0B, 0x07 };// 播放暂停
		boolean isMatch1 = isMatchKeys(new int[] { 0x0D, 0x09, 0x07, 0x0A, 0x10 });
		boolean isMatch2 = isMatchKeys(codez1);
		return isMatch1 || isMatch2;
	}

	private boolean isStopKeys() {
		int[] codez = { 0x0D, 0x09, 0x07, 0x0B, 0x08 };// stop
		return isMatchKeys(codez);
	}

	private boolean isPlayPrevKeys() {
		int[] codez = { 0x0D, 0x09, 0x07, 0x0B, 0x09 };// pre
		return isMatchKeys(codez);
	}

	private boolean isPlayNextKeys() {
		int[] codez = { 0x0D, 0x09, 0x07, 0x0B, 0x0A };// next
		return isMatchKeys(codez);
	}

	private boolean isVolumeUpKey() {
		int[] codez1 = { 0x0D, 0x0C, 0x0C, 0x0A, 0x09 };
		int[] codez2 = { 0x0D, 0x09, 0x07, 0x09, 0x07 };// 空鼠 上
		boolean isMatch1 = isMatchKeys(codez1);
		boolean isMatch2 = isMatchKeys(codez2);
		return isMatch1 || isMatch2;

	}

	private boolean isVolumeDownKey() {
		int[] codez1 = { 0x0D, 0x0C, 0x0C, 0x0A, 0x0A };
		int[] codez2 = { 0x0D, 0x09, 0x07, 0x09, 0x08 };//空鼠 下
		boolean isMatch1 = isMatchKeys(codez1);
		boolean isMatch2 = isMatchKeys(codez2);
		return isMatch1 || isMatch2;
	}


	@Override
	public void put(PenInformation penInfo, int data) {
		mKeyArray[mIndex] = data;
		// The index only cycles from 0 to 6 with no resync, so the caller's values must start on a
		// frame boundary.
		if (mIndex == (DATA_LENGTH - 1)) {
			int length = mKeyArray[0] - ASC_TO_NUMBER_OFFSET;
			int[] codez = new int[DATA_LENGTH - 2];
			for (int i = 1; i < DATA_LENGTH - 1; i++) {
				codez[i - 1] = mKeyArray[i]
						- ASC_TO_NUMBER_OFFSET;
			}
			int checkCode = mKeyArray[DATA_LENGTH - 1] - ASC_TO_NUMBER_OFFSET;
			int value = 0;
			for (int i = 0; i < DATA_LENGTH - 2; i++) {
				value += codez[i];
			}
			if (checkCode == value % 8) {
				// A frame is dropped when there is no handler, every digit is 0, or the digit
				// count falls outside 0 to 5.
				if (mHandler != null && !isInvalidKeys() && length >= 0 && length <= codez.length) {
					int code = 0;
					for (int i = 0; i < length; i++) {
						int kOffset = length - 1 - i;
						// Digits are read with codez[length-1] as the ones digit. Raw 0x0A, 0x08,
						// 0x09, 0x0A, 0x07, 0x07 gives length 3 and digits 1, 2, 3, so the check
						// is 6 (raw 0x0D) and the code is 123. The compound assignment narrows the
						// double from Math.pow back to int.
						code += Math.pow(10, i) * codez[kOffset];
					}
					onKey(penInfo, code);
				}
			} else {
				Log.v(TAG, "check code =" + checkCode + ",value =" + value);
			}
			// The index also resets after a failed check, so the next value starts a new frame.
			mIndex = 0;
		} else {
			++mIndex;
		}
	}
	
	@Override
	public boolean onKey(PenInformation penInfo, int key) {
		return super.onKey(penInfo, key);
	}
}
