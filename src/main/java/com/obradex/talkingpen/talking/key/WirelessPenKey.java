/*
 * Reassembles 9-value frames from the pen's value stream and turns each complete frame into one
 * Handler message for the talking screen. put is a state machine driven by mIndex: it accepts one
 * of two 2-value start patterns, stores any 5 content values, then requires the 2-value end
 * pattern, calling send and resetting after the last value. send compares the content values with
 * fixed function-key patterns and, if none matches, decodes them as a 5-digit number. A hold frame
 * toggles mIsEnableFuncKey, which gates every function key except low battery and hold; number
 * frames are never gated.
 */
package com.obradex.talkingpen.talking.key;

import android.os.Handler;
import android.util.Log;

import com.obradex.talkingpen.talking.activity.TalkingActivity;
import com.obradex.talkingpen.videopen.util.PenInformation;

/**
 * 无线点读笔键值解析类
 *
 * 每帧共9个键值：2个开始匹配字符（MATCH_START 或 MATCH_START_NEW）、5个内容键值、2个结束匹配字符（MATCH_END）。
 * 内容键值为功能键值时发送对应的功能事件，否则按每位减去 ASC_TO_NUMBER_OFFSET 解析为点读数字。
 */
public class WirelessPenKey extends KeyBase {
    private static final String TAG = "WirelessPenKey";
    // 开始匹配字符
    private static final int[] MATCH_START = {0x20, 0x27};
    // 新的开始匹配字符
    private static final int[] MATCH_START_NEW = {0x22, 0x22};
    // 结束匹配字符
    private static final int[] MATCH_END = {0x3B, 0x0B};
    // 总匹配长度
    private static final int MATCH_LENGTH = MATCH_START.length + MATCH_END.length;
    //定义frame 长度
    private static final int DATA_LENGTH = 9;

    // 键值缓存数组
    private int[] mKeyArray;
    // 缓存数组索引
    private int mIndex;
    /**
     * Subtracted from each content value to get one decimal digit, so a content value of 0x08
     * gives digit 1.
     */
    private static final int ASC_TO_NUMBER_OFFSET = 7;
    /**
     * The same Handler passed to the base class; send posts every decoded event here and does
     * nothing when it is null.
     */
    private Handler mHandler;
    /**
     * 0:以MATCH_START开始的帧
     * 1:以MATCH_START_NEW开始的帧
     */
    private int mMatchMode;
    /**
     * Starts true and is flipped only by a hold frame in send, so each hold frame switches
     * function keys between on and off.
     */
    private boolean mIsEnableFuncKey;   //是否允许触发功能键

    /** 构造函数 **/
    public WirelessPenKey(Handler hand) {
        super(hand);
        mHandler = hand;
        // Holds one frame at positions 0 to 8, overwritten in place by each new frame.
        mKeyArray = new int[DATA_LENGTH];
        mIndex = 0;
        // Mode 0 expects MATCH_START and mode 1 expects MATCH_START_NEW; put sets it when it
        // accepts the value at position 0.
        mMatchMode = 0;
        mIsEnableFuncKey = true;
    }

    /**
     * 检查是否为无线暂停/继续键
     *
     * @return boolean 内容键值为 0x0d,0x09,0x07,0x0a,0x10
     */
    private boolean isPlayPauseKeys() {
        // True only when all five content values at positions 2 to 6 equal the pattern in order;
        // the first mismatch ends the loop. The other pattern checks below work the same way.
        boolean ret = true;
        int[] i = {
                0x0d, 0x09, 0x07, 0x0a, 0x10
        };
        // j walks the content slots 2 to 6 of mKeyArray while k walks the pattern from 0 to 4.
        for (int j = MATCH_START.length, k = 0; j < DATA_LENGTH - MATCH_END.length; j++, k++) {
            if (mKeyArray[j] != i[k]) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * 检查是否为无线播放上一条键
     *
     * @return boolean 内容键值为 0x0d,0x09,0x07,0x0b,0x09
     */
    private boolean isPlayPrevKeys() {
        boolean ret = true;
        int[] i = {
                0x0d, 0x09, 0x07, 0x0b, 0x09
        };
        for (int j = MATCH_START.length, k = 0; j < DATA_LENGTH - MATCH_END.length; j++, k++) {
            if (mKeyArray[j] != i[k]) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * 检查是否为无线播放下一条键
     *
     * @return boolean 内容键值为 0x0d,0x09,0x07,0x0b,0x0a
     */
    private boolean isPlayNextKeys() {
        boolean ret = true;
        int[] i = {
                0x0d, 0x09, 0x07, 0x0b, 0x0a
        };
        for (int j = MATCH_START.length, k = 0; j < DATA_LENGTH - MATCH_END.length; j++, k++) {
            if (mKeyArray[j] != i[k]) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * 检查是否为音量键
     *
     * @return boolean 内容键值为 0x0d,0x09,0x07,0x09,0x07
     */
    private boolean isVolumeKey() {
        boolean ret = true;
        int[] i = {
                0x0d, 0x09, 0x07, 0x09, 0x07
        };
        for (int j = MATCH_START.length, k = 0; j < DATA_LENGTH - MATCH_END.length; j++, k++) {
            if (mKeyArray[j] != i[k]) {
                ret = false;
                break;
            }
        }
        return ret;
    }


    /**
     * 检查是否为电能不足提醒键
     *
     * @return boolean 内容键值为 0x0d,0x09,0x09,0x09,0x10
     */
    private boolean isLowBatteryRemind() {
        boolean ret = true;
        int[] i = {
                0x0d, 0x09, 0x09, 0x09, 0x10
        };
        for (int j = MATCH_START.length, k = 0; j < DATA_LENGTH - MATCH_END.length; j++, k++) {
            if (mKeyArray[j] != i[k]) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * 检查是否为长按某个的键
     *
     * @return boolean 内容键值为 0x0d,0x09,0x09,0x0a,0x07
     */
    private boolean isHoldKeys() {
        boolean ret = true;
        int[] i = {
                0x0d, 0x09, 0x09, 0x0a, 0x07
        };
        for (int j = MATCH_START.length, k = 0; j < DATA_LENGTH - MATCH_END.length; j++, k++) {
            if (mKeyArray[j] != i[k]) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * 检查是否为循环/顺序播放键
     *
     * @return boolean 内容键值为 0x0d,0x09,0x09,0x0a,0x08
     */
    private boolean isPlayRepeatKeys() {
        boolean ret = true;
        int[] i = {
                0x0d, 0x09, 0x09, 0x0a, 0x08
        };
        for (int j = MATCH_START.length, k = 0; j < DATA_LENGTH - MATCH_END.length; j++, k++) {
            if (mKeyArray[j] != i[k]) {
                ret = false;
                break;
            }
        }
        return ret;
    }


    /**
     * 解析字符并发送到相应的事件
     */
    private void send() {
        // Called only from put, after positions 0 to 8 all fit the frame layout.
        Log.e(TAG,"send code()...");
        if (mHandler != null) {
            // 键值长度
            int keylength = DATA_LENGTH - MATCH_LENGTH;
            // 数字位置
            int index = DATA_LENGTH - MATCH_END.length - 1;

            // The seven patterns are all distinct, so the order of these checks does not change
            // which branch runs.
            if (isLowBatteryRemind()) {
                // 低电能提醒
                if (!mHandler.hasMessages(TalkingActivity.MSG_LOW_BATTERY_REMIND)) {
                    // Posted only when no low-battery message is still queued, so repeated frames
                    // do not stack up reminders; this is not gated by mIsEnableFuncKey.
                    mHandler.sendMessage(mHandler.obtainMessage(
                            TalkingActivity.MSG_LOW_BATTERY_REMIND, 0, 0));
                }
            } else if (isHoldKeys()) {
                // 长按键：切换是否允许功能键
                mIsEnableFuncKey = !mIsEnableFuncKey;
                // arg1 is 0 when function keys are now enabled and 1 when disabled; the hold frame
                // is handled even while they are disabled, so it can always switch them back on.
                mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_KEY_HOLD,
                        mIsEnableFuncKey ? 0 : 1, 0));
            } else if (isVolumeKey()) {
                // 音量键
                if (mIsEnableFuncKey) {     //是否允许处理
                    mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_VOLUME_ADJUST, 0, 0));
                }
            } else if (isPlayPauseKeys()) {
                // 暂停/继续键
                if (mIsEnableFuncKey) {     //是否允许处理
                    mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_PLAY_PAUSE_VIDEO, 0, 0));
                }
            } else if (isPlayPrevKeys()) {
                // 播放上一条键
                if (mIsEnableFuncKey) {     //是否允许处理
                    //播放上/中/下一条，需要移除之前未播放的点读音频数据
                    mHandler.removeMessages(TalkingActivity.MSG_PLAY_PREV);
                    mHandler.removeMessages(TalkingActivity.MSG_PLAY_NEXT);
                    mHandler.removeMessages(TalkingActivity.MESSAGE_HANDLE_EVENT);
                    // After the removals the queue holds at most this one prev, next or content
                    // event, so the newest press replaces any not yet handled.
                    mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_PLAY_PREV, 0, 0));
                }
            } else if (isPlayNextKeys()) {
                // 播放下一条键
                if (mIsEnableFuncKey) {     //是否允许处理
                    //播放上/中/下一条，需要移除之前未播放的点读音频数据
                    mHandler.removeMessages(TalkingActivity.MSG_PLAY_PREV);
                    mHandler.removeMessages(TalkingActivity.MSG_PLAY_NEXT);
                    mHandler.removeMessages(TalkingActivity.MESSAGE_HANDLE_EVENT);
                    mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_PLAY_NEXT, 0, 0));
                }
            } else if (isPlayRepeatKeys()) {
                // 循环/顺序播放键
                if (mIsEnableFuncKey) {     //是否允许处理
                    mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MSG_PLAY_REPEAT, 0, 0));
                }
            } else {
                int i = 0;
                // keylength is 5, the 9 frame values minus the 4 match values.
                for (int j = 0; j < keylength; j++) {
                    // index is 6, so j=0 reads position 6 as the units digit and j=4 reads
                    // position 2 as the ten-thousands digit; content 0x08,0x09,0x0a,0x0b,0x0c
                    // gives digits 1,2,3,4,5 and i = 12345. The compound += casts the double from
                    // Math.pow back to int.
                    i += (mKeyArray[index - j] - ASC_TO_NUMBER_OFFSET) * Math.pow(10, j);
                }
                // 点读内容
                //播放上/中/下一条，需要移除之前未播放的点读音频数据
                mHandler.removeMessages(TalkingActivity.MSG_PLAY_PREV);
                mHandler.removeMessages(TalkingActivity.MSG_PLAY_NEXT);
                mHandler.removeMessages(TalkingActivity.MESSAGE_HANDLE_EVENT);
                // Number frames are sent whether or not function keys are enabled, with the
                // decoded number in arg1.
                mHandler.sendMessage(mHandler.obtainMessage(TalkingActivity.MESSAGE_HANDLE_EVENT, i, 0));
            }
        }
    }

    @Override
    public void put(PenInformation penInfo, int value) {
        // mIndex is the slot the next value goes into; each case checks the value expected at that
        // slot.
        switch (mIndex) {
            case 0:
                // At slot 0 any value that begins neither start pattern is dropped and mIndex
                // stays 0, so leading noise is skipped.
                if (MATCH_START[0] == value) {
                    mKeyArray[mIndex++] = value;
                    mMatchMode = 0;
                } else if (MATCH_START_NEW[0] == value) {
                    mKeyArray[mIndex++] = value;
                    mMatchMode = 1;
                }
                break;

            case 1:
                // The second start value must belong to the same pattern as the first; 0x20
                // followed by 0x22 resets to slot 0.
                if (MATCH_START[1] == value && mMatchMode == 0 ||
                        MATCH_START_NEW[1] == value && mMatchMode == 1) {
                    mKeyArray[mIndex++] = value;
                } else {
                    // The rejected value is discarded, not re-checked as a first start value.
                    mIndex = 0;
                }
                break;

            // Slot 7 must hold the first end value; slots 2 to 6 fall through to default.
            case 7:
                if (MATCH_END[0] == value) {
                    mKeyArray[mIndex++] = value;
                } else {
                    mIndex = 0;
                }
                break;


            case 8:
                if (MATCH_END[1] == value) {
                    // mIndex is not advanced here because the frame is complete; it is reset to 0
                    // below in both outcomes.
                    mKeyArray[mIndex] = value;
                    send();
                }
                // Reset even when the last end value is wrong, so a bad frame is dropped whole and
                // send never sees it.
                mIndex = 0;
                break;

            default:
                // Content slots 2 to 6 accept any value; their meaning is decided only in send.
                mKeyArray[mIndex++] = value;
                break;
        }
    }

}
