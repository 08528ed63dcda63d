/*
 * Decodes seven-value frames into decimal key codes for KeyBase.onKey, the same way DYRuleKey
 * does. Each value is offset by 7. The first gives how many of the five following digits form the
 * number, and the last must equal the digit sum mod 8. The pattern helpers each compare the raw
 * digit values against one or two fixed five-entry tables with their own loops, and try the second
 * table only when the first fails.
 */
package com.obradex.talkingpen.talking.key;

import android.os.Handler;
import android.util.Log;

import com.obradex.talkingpen.videopen.util.PenInformation;

public class FirstRuleKey extends KeyBase {
	private static final String TAG = "FirstRuleKey";
	private static final int ASC_TO_NUMBER_OFFSET = 7;
	private static final int DATA_LENGTH = 7;
	private int[] mKeyArray = new int[DATA_LENGTH];
	private int mIndex = 0;

	public FirstRuleKey(Handler handler) {
		super(handler);
	}

	/**
	 * Raw 0x07 becomes digit 0 once the offset is removed, so this matches a frame whose five
	 * digits are all 0.
	 */
	private boolean isInvalidKeys() {
		int[] codez = { 0x07, 0x07, 0x07, 0x07, 0x07 };
		boolean isMatch = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez[i - 1]) {
				isMatch = false;
				break;
			}
		}
		return isMatch;
	}

	private boolean isBootedKeys() {
		// Table entries are raw values compared with mKeyArray[1..5] before the offset is removed.
		int[] codez = { 0x0D, 0x0A, 0x0C, 0x0A, 0x0A }; // 开机
		boolean isMatch = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez[i - 1]) {
				isMatch = false;
				break;
			}
		}
		return isMatch;
	}

	private boolean isPlayPauseKeys() {
		// This first table holds digits 6, 5, 5, 2, 1 once the offset of 7 is taken off.
		int[] codez1 = { 0x0D, 0x0C, 0x0C, 0x09, 0x08 }; // 单词复读
		int[] codez2 = { 0x0C, 0x09, 0x07, 0x0A, 0x08 }; // 句子
		boolean isMatch1 = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez1[i - 1]) {
				isMatch1 = false;
				break;
			}
		}
		if (isMatch1) {
			return true;
		}

		boolean isMatch2 = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez2[i - 1]) {
				isMatch2 = false;
				break;
			}
		}

		return isMatch2;
	}

	private boolean isPlayPrevKeys() {
		int[] codez1 = { 0x0D, 0x0C, 0x0C, 0x09, 0x0A }; // 上一句
		int[] codez2 = { 0x0C, 0x09, 0x07, 0x0A, 0x0B }; // 控制
		boolean isMatch1 = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez1[i - 1]) {
				isMatch1 = false;
				break;
			}
		}
		if (isMatch1) {
			return true;
		}
		boolean isMatch2 = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez2[i - 1]) {
				isMatch2 = false;
				break;
			}
		}

		return isMatch2;
	}

	private boolean isPlayNextKeys() {
		int[] codez1 = { 0x0D, 0x0C, 0x0C, 0x09, 0x09 }; // 下一句
		int[] codez2 = { 0x0C, 0x09, 0x07, 0x0A, 0x0C }; // next
		boolean isMatch1 = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez1[i - 1]) {
				isMatch1 = false;
				break;
			}
		}
		if (isMatch1) {
			return true;
		}
		boolean isMatch2 = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez2[i - 1]) {
				isMatch2 = false;
				break;
			}
		}
		return isMatch2;
	}
	
	
	private boolean isVolumeUpKey() {
		int[] codez1 = { 0x0D, 0x0C, 0x0C, 0x0A, 0x0B };
		int[] codez2 = { 0x0C, 0x09, 0x07, 0x07, 0x0E };
		boolean isMatch1 = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez1[i - 1]) {
				isMatch1 = false;
				break;
			}
		}
		if (isMatch1) {
			return true;
		}
		boolean isMatch2 = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez2[i - 1]) {
				isMatch2 = false;
				break;
			}
		}
		return isMatch2;
	}
	
	private boolean isVolumeDownKey() {
		int[] codez1 = { 0x0D, 0x0C, 0x0C, 0x0A, 0x0A };
		int[] codez2 = { 0x0C, 0x09, 0x07, 0x07, 0x0F };
		boolean isMatch1 = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez1[i - 1]) {
				isMatch1 = false;
				break;
			}
		}
		if (isMatch1) {
			return true;
		}

		boolean isMatch2 = true;
		for (int i = 1; i < DATA_LENGTH - 1; i++) {
			if (mKeyArray[i] != codez2[i - 1]) {
				isMatch2 = false;
				break;
			}
		}
		return isMatch2;
	}

	@Override
	public void put(PenInformation penInfo, int data) {
		mKeyArray[mIndex] = data;
		// Values are only decoded once the seventh one arrives. Until then put just stores the
		// value and advances the index, which never resyncs, so input must start on a frame
		// boundary.
		if (mIndex == (DATA_LENGTH - 1)) {
			int length = mKeyArray[0] - ASC_TO_NUMBER_OFFSET;
			int[] codez = new int[DATA_LENGTH - 2];
			for (int i = 1; i < DATA_LENGTH - 1; i++) {
				codez[i - 1] = mKeyArray[i] - ASC_TO_NUMBER_OFFSET;
			}
			int checkCode = mKeyArray[DATA_LENGTH - 1] - ASC_TO_NUMBER_OFFSET;
			int value = 0;
			for (int i = 0; i < DATA_LENGTH - 2; i++) {
				value += codez[i];
			}
			// With digits 0 to 9 the sum stays between 0 and 45, and the check value is its
			// remainder mod 8.
			if (checkCode == value % 8) {
				// A digit count of 0 passes this range check and yields code 0.
				if (mHandler != null && !isInvalidKeys() && length >= 0 && length <= codez.length) {
					int code = 0;
					for (int i = 0; i < length; i++) {
						int kOffset = length - 1 - i;
						// Raw 0x09, 0x0B, 0x0C, 0x07, 0x07, 0x07 gives length 2 and digits 4, 5,
						// 0, 0, 0. The sum is 9, so the check must be 1 (raw 0x08), and the code
						// is 4*10 + 5 = 45.
						code += Math.pow(10, i) * codez[kOffset];
					}
					onKey(penInfo, code);
				}
			} else {
				Log.v(TAG, "check code =" + checkCode + ",value =" + value);
			}
			// The index resets after a failed check as well, so the next value starts a fresh
			// frame.
			mIndex = 0;
		} else {
			++mIndex;
		}
	}
	
	@Override
	public boolean onKey(PenInformation penInfo,int code) {
		return super.onKey(penInfo, code);
	}
}
