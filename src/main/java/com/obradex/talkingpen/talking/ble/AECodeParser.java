/*
 * Turns a byte stream, fed one byte at a time through put, into int codes. A state machine waits
 * for the 0xAE start byte, skips one operation byte, reads a length byte and that many data bytes,
 * then, on the 0xEA end byte, packs the data and passes it to the listener.
 */
package com.obradex.talkingpen.talking.ble;

import android.util.Log;

/**
 * 主板编码规则AE开头，后跟操作码和长度，数据为n位，EA结束
 * 
 * 
 */
public class AECodeParser extends CodeParser {
	private static final String TAG = "AECodeParser";
	private static final int CODE_START = 0xAE;
	private static final int CODE_END = 0xEA;
	
	private static final int STATE_GET_START = 0;
	private static final int STATE_GET_OPERATION_CODE = 1;
	private static final int STATE_GET_SIZE = 2;
	private static final int STATE_GET_DATA = 3;
	private static final int STATE_GET_END = 4;

	private int mState = STATE_GET_START;
	private int mReadLen = 0;
	
	private byte[] mCodeArray = null;
	private int mCodeLen = 0;

	public AECodeParser() {
	}

	@Override
	public void put(byte value) {
		Log.v(TAG, "put data :" + value + ",state =" + mState);
		switch (mState) {
		case STATE_GET_START:
			if ((value & 0xFF) == CODE_START) {
				mState = STATE_GET_OPERATION_CODE;
			}
			break;
		case STATE_GET_OPERATION_CODE:
			mState = STATE_GET_SIZE;
			break;
		case STATE_GET_SIZE:
			int data = (value & 0xFF);
			// The length byte gives 0 to 255 data bytes. A length of 0 skips the data state and
			// yields code 0.
			mCodeArray = new byte[data];
			mCodeLen = data;
			mState = (data == 0) ? STATE_GET_END : STATE_GET_DATA;
			break;
		case STATE_GET_DATA:
			mCodeArray[mReadLen] = value;
			++mReadLen;
			if (mReadLen == mCodeLen) {
				mState = STATE_GET_END;
			}
			break;
		case STATE_GET_END:
			if (((value & 0xFF) == CODE_END) && (mListener != null)) {
				Log.v(TAG, "len :" + mCodeLen);
				int code = 0;
				for (int i = 0; i < mCodeLen; ++i) {
					int shift = i * Byte.SIZE;
					// The first data byte is least significant, so bytes 0x34 then 0x12 give
					// 0x1234. The shifted 0xFF mask drops the sign extension of negative bytes.
					code += ((mCodeArray[i] << shift) & (0xFF) << shift);
				}
				mListener.onEvent(code);
			}
			// The state resets whether or not the end byte matched, so a bad frame is dropped.
			mReadLen = 0;
			mCodeLen = 0;
			mState = STATE_GET_START;
			break;
		}
	}
}
