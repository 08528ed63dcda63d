/*
 * Decodes six-byte frames (start byte, three data bytes, checksum byte, end byte) into a 24-bit
 * int. put runs a state machine over bytes fed one at a time and reports each good frame to the
 * listener. The static parse checks a whole six-byte buffer and returns the code or -1. Both use
 * the static start and end markers, which parse replaces from PenInformation on its first call, so
 * afterwards put in every instance matches the new markers too.
 */
package com.obradex.talkingpen.talking.ble;

import android.util.Log;

import com.obradex.talkingpen.videopen.util.PenInformation;

/**
 * 主板编码规则AE开头，EA结束，共三位数据，和校验
 * 
 * 
 */
public class DYCodeParser extends CodeParser {
	private static final String TAG = "DYCodeParser";
	private static int CODE_START = 0xAE;
	private static int CODE_END = 0xEA;

	private static final int STATE_GET_START = 0;
	private static final int STATE_GET_DATA = 1;
	private static final int STATE_GET_CHECK_SUM = 2;
	private static final int STATE_GET_END = 3;

	private static final int DATA_LEN = 3;
	private static final int TOTAL_LEN = 6;

	private static PenInformation penInformation;

	private int mState = STATE_GET_START;
	private int mReadLen = 0;
	private int[] mCodeArray = new int[DATA_LEN];

	public DYCodeParser() {
		super();
	}

	private void reset() {
		mReadLen = 0;
		mState = STATE_GET_START;
	}

	@Override
	public void put(byte value) {
		Log.v(TAG, "put data :" + value + ",state =" + mState);
		switch (mState) {
		case STATE_GET_START:
			if ((value & 0xFF) == CODE_START) {
				mState = STATE_GET_DATA;
			}
			break;
		case STATE_GET_DATA:
			mCodeArray[mReadLen] = (value & 0xFF);
			++mReadLen;
			if (mReadLen == DATA_LEN) {
				mState = STATE_GET_CHECK_SUM;
			}
			break;
		case STATE_GET_CHECK_SUM:
			int sum = (value & 0xFF);
			Log.i(TAG, "sum=" + sum);
			for (int i = 0; i < DATA_LEN; ++i) {
				sum += mCodeArray[i];
				Log.i(TAG, "code[" + i + "]=" + mCodeArray[i]);
			}
			// A frame passes when the checksum byte plus the three data bytes is 0 in its low
			// eight bits. Data 1, 2, 3 sum to 6, so checksum 250 makes 256, which casts to 0.
			if (((byte) sum) == 0) {
				mState = STATE_GET_END;
			} else {
				Log.e(TAG, "check sum fail." + "Sum=" + (byte) sum);
				for (int i = 0; i < DATA_LEN; ++i) {
				}
				reset();
			}
			break;
		case STATE_GET_END:
			if (((value & 0xFF) == CODE_END) && (mListener != null)) {
				int code = 0;
				for (int i = 0; i < DATA_LEN; ++i) {
					int shift = i * 8;
					// The first data byte received is least significant: data 1, 2, 3 give
					// 0x030201.
					code += ((mCodeArray[i] << shift) & (0xFF << shift));
				}
				mListener.onEvent(code);
			}
			// Reset runs even when the end byte does not match, dropping that frame.
			reset();
			break;
		}
	}

	/**
	 * 
	 * @param buff
	 * @return -1: parse code fail
	 */
	public static int parse(byte[] buff) {
		Log.e("","-----------------static public int parse(byte[] buff)----------------------");
		if (penInformation == null) {
			penInformation = PenInformation.getInstance(null);
			
			if (penInformation.getCheckCodeStartBit() != -1) {
				CODE_START = penInformation.getCheckCodeStartBit();
			}
			if(penInformation.getCheckCodeEndBit() != -1) {
				CODE_END = penInformation.getCheckCodeEndBit();
			}
		}
		
		int len = buff.length;
		if (len != TOTAL_LEN) {
			Log.w(TAG, "Buffer's length is " + len + ",but is not equal to " + TOTAL_LEN);
			return -1;
		}

		int startCode = (buff[0] & 0xFF);
		int endCode = (buff[5] & 0xFF);
		if ((startCode == CODE_START) && (endCode == CODE_END)) {
			int checkSum = buff[4] & 0xFF;

			int code = 0;
			for (int i = 0; i < DATA_LEN; ++i) {
				// parse reads the data bytes in reverse, so buff[3] is least significant and
				// buff[1] most: buff[1..3] of 1, 2, 3 give 0x010203.
				int data = (buff[DATA_LEN - i] & 0xFF);
				Log.i(TAG, "data[" + i + "]=" + data);
				checkSum += data;
				int shift = i * 8;
				code += ((data << shift) & (0xFF << shift));
			}

			if ((byte) checkSum != 0) {
				Log.e(TAG, "check sum fail:" + checkSum);
				return -1;
			}

			// A valid code is at most 0xFFFFFF, so it cannot equal the -1 failure value.
			return code;
		} else {
			Log.e(TAG, "start tag or end tag is not match:" + startCode + "-" + endCode);
			return -1;
		}

	}

}
