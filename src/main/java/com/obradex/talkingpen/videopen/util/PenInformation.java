/*
 * Loads a customer's pen code table once from the XML asset and answers which category a scanned
 * pen code belongs to. The first getInstance call builds the single instance, and its constructor
 * parses the asset straight away, so every query method reads maps that are already filled. While
 * parsing, an open CodeSet tag picks the category for the item tags that follow, and onHandleKey
 * files each item into that category's map. Book and language codes are stored as inclusive
 * ranges. Other codes are exact values, and each volume level is one SubSet group of values.
 */
package com.obradex.talkingpen.videopen.util;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PenInformation {
	/**
	 * Inclusive code range; isBookCode and isLanguageCode accept a code equal to either bound.
	 */
	class CodeSet{
		public int mMin;
		public int mMax;
		
		public CodeSet(int min, int max){
			this.mMin = min;
			this.mMax = max;
		}
	}
	
	private static String DEBUG_TAG = "PenInformation"; 
	
	/**
	 * Created on the first getInstance call; a context passed on later calls is ignored.
	 */
	private static PenInformation mInstance;
	
	private Context mContext = null;
	
	private String mName = "DY";
	
	private int mCode = 0x00;
	
	private int mDefaultBookCode = -1;
	private int mDefaultLanguageCode = 0x00;

	/**
	 * Keys in these maps are assigned as size()+1, so each new entry is appended with a key
	 * counting 1, 2, 3 in file order.
	 */
	private SparseArray<CodeSet> mBookCodeSetArray = new SparseArray<CodeSet>();
	private SparseArray<CodeSet> mLanguageCodeSetArray = new SparseArray<CodeSet>();
	private SparseIntArray mVolumeUpCodeArray = new SparseIntArray();
	private SparseIntArray mVolumeDownCodeArray = new SparseIntArray();
	private SparseIntArray mPrevCodeArray = new SparseIntArray();
	private SparseIntArray mNextCodeArray = new SparseIntArray();
	private SparseIntArray mPlayPauseCodeArray = new SparseIntArray();
	private SparseIntArray mStopCodeArray = new SparseIntArray();
	private SparseIntArray mRepeatCodeArray = new SparseIntArray();
	/**
	 * One value set per volume level, keyed 1..n in SubSet order; getVolumeIndex returns that key
	 * and getMaxVolume returns n.
	 */
	private SparseArray<SparseIntArray> mVolumeLevelCodeArray = new SparseArray<SparseIntArray>(); 
	private SparseIntArray mVolumeMuteCodeArray = new SparseIntArray();	
	private SparseIntArray mLowBatteryRemindCodeArray = new SparseIntArray();
	private SparseIntArray mReserveCodeArray = new SparseIntArray();
	
	private static String TAG_CODE_SET = "CodeSet";
	private static String TAG_CODE = "CustomerCode";
	private static String TAG_NAME = "CustomerName";
	private static String TAG_DEFAULT_BOOK_CODE = "DefaultBookCode";
	private static String TAG_DEFAULT_LANGUAGE_CODE = "DefaultLanguageCode";
	private static String TAG_SUB_SET = "SubSet";
	private static String TAG_ITEM = "item";
	private static String TAG_CHECK_CODE_START = "CheckCodeStart";
	private static String TAG_CHECK_CODE_END = "CheckCodeEnd";
	private static String ATTR_NAME = "name";
	private static String ATTR_MIN = "min";
	private static String ATTR_MAX = "max";
	private static String ATTR_INDEX = "index";

	private static String KEY_BOOK_CODE = "BookCode";
	private static String KEY_LANGUAGE_CODE = "LanguageCode";

	private static String KEY_VOLUME_UP = "VolumeUp";
	private static String KEY_VOLUME_DOWN = "VolumeDown";
	private static String KEY_PREV = "Prev";
	private static String KEY_NEXT = "Next";
	private static String KEY_PLAY_PAUSE = "PlayPause";
	private static String KEY_STOP = "Stop";
	private static String KEY_REPEAT = "Repeat";
	private static String KEY_VOLUME_LEVEL = "VolumeLevel";
	private static String KEY_VOLUME_MUTE = "VolumeMute";		
	private static String KEY_LOW_BATTERY_REMIND = "LowBatteryRemind";
	private static String KEY_RESERVE = "Reserve";
	/**
	 * Stay -1 unless the XML supplies CheckCodeStart or CheckCodeEnd.
	 */
	private int checkCodeStartBit = -1;
    private int checkCodeEndBit = -1;
	protected PenInformation(Context context){
		this.mContext = context;
		init();
	}
	
	public static PenInformation getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new PenInformation(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Called for each item tag with the name of the enclosing CodeSet. Range categories read min
	 * and max attributes, and the other categories read the element text as a decimal number. An
	 * item outside any CodeSet has an empty name, matches no branch and is dropped.
	 */
	private void onHandleKey(XmlPullParser xmlParser, String codeSetName, SparseIntArray subSetArray) 
	throws NumberFormatException, XmlPullParserException, IOException {
		if(codeSetName.equals(KEY_BOOK_CODE)){
			int min = Integer.parseInt(xmlParser.getAttributeValue(null, ATTR_MIN));
			int max = Integer.parseInt(xmlParser.getAttributeValue(null, ATTR_MAX));
			// A range is kept only when both bounds are positive and in order, so min=5,max=3 or
			// min=0 is silently skipped.
			if(min > 0 && max > 0 && max >= min)
				mBookCodeSetArray.put(mBookCodeSetArray.size() + 1, new CodeSet(min, max));
		} else if(codeSetName.equals(KEY_LANGUAGE_CODE)){
			int min = Integer.parseInt(xmlParser.getAttributeValue(null, ATTR_MIN));
			int max = Integer.parseInt(xmlParser.getAttributeValue(null, ATTR_MAX));
			if(min > 0 && max > 0 && max >= min)
				mLanguageCodeSetArray.put(mLanguageCodeSetArray.size() + 1, new CodeSet(min, max));
		} else if(codeSetName.equals(KEY_VOLUME_UP)){
			mVolumeUpCodeArray.put(mVolumeUpCodeArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		} else if(codeSetName.equals(KEY_VOLUME_DOWN)){
			mVolumeDownCodeArray.put(mVolumeDownCodeArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		} else if(codeSetName.equals(KEY_PREV)){
			mPrevCodeArray.put(mPrevCodeArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		} else if(codeSetName.equals(KEY_NEXT)){
			mNextCodeArray.put(mNextCodeArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		} else if(codeSetName.equals(KEY_PLAY_PAUSE)){
			mPlayPauseCodeArray.put(mPlayPauseCodeArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		} else if(codeSetName.equals(KEY_STOP)){
			mStopCodeArray.put(mStopCodeArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		} else if(codeSetName.equals(KEY_REPEAT)){
			mRepeatCodeArray.put(mRepeatCodeArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		} else if(codeSetName.equals(KEY_VOLUME_LEVEL)){
			// VolumeLevel items need an open SubSet; without one they are dropped.
			if(null != subSetArray)
				subSetArray.put(subSetArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		} else if(codeSetName.equals(KEY_VOLUME_MUTE)){
			mVolumeMuteCodeArray.put(mVolumeMuteCodeArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		} else if(codeSetName.equals(KEY_LOW_BATTERY_REMIND)){
			mLowBatteryRemindCodeArray.put(mLowBatteryRemindCodeArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		} else if(codeSetName.equals(KEY_RESERVE)){
			mReserveCodeArray.put(mReserveCodeArray.size() + 1, Integer.parseInt(xmlParser.nextText()));
		}
	}
	
	/**
	 * Single pass over the asset's pull-parser events. Tags are handled as they open, and closing
	 * tags reset the category or store a finished SubSet. On IOException or XmlPullParserException
	 * the error is logged, and fields keep their defaults plus whatever was parsed before the
	 * failure. A NumberFormatException from non-numeric text is not caught here, so it propagates
	 * after the stream is closed.
	 */
	private void init() {
		InputStream in = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
			XmlPullParser xmlParser = factory.newPullParser(); 
			in = mContext.getAssets().open("YueDong/config.xml");
			xmlParser.setInput(in, "UTF-8");

			int evtType = xmlParser.getEventType();
			String tagName = "";
			String codeSetName = "";
			SparseIntArray subSetArray = null;
			
			while (evtType != XmlPullParser.END_DOCUMENT) {

				switch (evtType) {
					case XmlPullParser.START_TAG:
						tagName = xmlParser.getName();
						if(tagName.equals(TAG_NAME)){
							mName = xmlParser.nextText();
						} else if(tagName.equals(TAG_CODE)){
							mCode = Integer.parseInt(xmlParser.nextText());
						} else if(tagName.equals(TAG_DEFAULT_BOOK_CODE)){
							mDefaultBookCode = Integer.parseInt(xmlParser.nextText());
						} else if(tagName.equals(TAG_DEFAULT_LANGUAGE_CODE)){
							mDefaultLanguageCode = Integer.parseInt(xmlParser.nextText());
						} else if(tagName.equals(TAG_CODE_SET)){
							codeSetName = xmlParser.getAttributeValue(null, ATTR_NAME);
						} else if(tagName.equals(TAG_SUB_SET)){
							// Each SubSet starts a fresh map so that levels do not share values;
							// it is stored only when its closing tag arrives.
							subSetArray = new SparseIntArray();
						} else if(tagName.equals(TAG_ITEM)){
							onHandleKey(xmlParser, codeSetName, subSetArray);				
						}else if(tagName.equals(TAG_CHECK_CODE_START)){
						    // Parsed as hexadecimal, unlike the other numbers, so "1F" gives 31.
						    checkCodeStartBit= Integer.parseInt(xmlParser.nextText(),16);				                              
				        }else if(tagName.equals(TAG_CHECK_CODE_END)){	
						    checkCodeEndBit= Integer.parseInt(xmlParser.nextText(),16);
				                 
				        }
						break; 
					case XmlPullParser.END_TAG:
						tagName = xmlParser.getName();
						if(tagName.equals(TAG_CODE_SET)){
							// Clearing the name makes later items outside a CodeSet fall through
							// every branch of onHandleKey.
							codeSetName = "";
						} else if(tagName.equals(TAG_SUB_SET)){
							this.mVolumeLevelCodeArray.put(this.mVolumeLevelCodeArray.size() + 1, subSetArray);
						}
						break; 
					default:
						break;
				}
				// next() is needed even after nextText(), which leaves the parser on the element's
				// end tag.
				evtType = xmlParser.next(); 
			}
		} catch (IOException e) {
			Log.e(DEBUG_TAG, e.toString());
		} catch (XmlPullParserException e) {
			Log.e(DEBUG_TAG, e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(DEBUG_TAG, e.toString());
				}
			}
		}
		
		printAll();
	}
    public String getName(){
		return this.mName;
	}
	
	// 获取自定义码
	public int getCode(){
		return this.mCode;
	}
	
	/**
	 * True when the code lies in any stored range, inclusive; for example, with a range of
	 * 100–200, both 100 and 200 match. With no ranges it is always false.
	 */
	public boolean isBookCode(int code){
		for(int i = 0; i < mBookCodeSetArray.size(); i++){
			CodeSet cs = mBookCodeSetArray.valueAt(i);
			if(code >= cs.mMin && code <= cs.mMax)
				return true; 
		}
		
		return false;
	}
	
	public int getCheckCodeStartBit()
	{
		
		return this.checkCodeStartBit;
	}
	public int getCheckCodeEndBit()
	{
		
		return this.checkCodeEndBit;
	}
	public boolean isLanguageCode(int code){
		for(int i = 0; i < mLanguageCodeSetArray.size(); i++){
			CodeSet cs = mLanguageCodeSetArray.valueAt(i);
			if(code >= cs.mMin && code <= cs.mMax)
				return true; 
		}
		
		return false;
	}
	
	/**
	 * Exact membership test: scans the map's values for one equal to code, ignoring the keys.
	 */
	private boolean isRangeInArray(SparseIntArray array, int code){

		for(int i = 0; i < array.size(); i++){
			if(code == array.valueAt(i))
				return true;
		}
		
		return false;
	}
	
	public boolean isVolumeUpCode(int code){
		return isRangeInArray(this.mVolumeUpCodeArray, code);
	}
	
	public boolean isVolumeDownCode(int code){
		return isRangeInArray(this.mVolumeDownCodeArray, code);
	}
	
	public boolean isPrevCode(int code){
		return isRangeInArray(this.mPrevCodeArray, code);
	}
	
	public boolean isNextCode(int code){
		return isRangeInArray(this.mNextCodeArray, code);
	}
	
	public boolean isPlayPauseCode(int code){
		return isRangeInArray(this.mPlayPauseCodeArray, code);
	}
	
	public boolean isStopCode(int code){
		return isRangeInArray(this.mStopCodeArray, code);
	}
	
	public boolean isRepeatCode(int code){
		return isRangeInArray(this.mRepeatCodeArray, code);
	}
	
	/**
	 * Returns the 1-based level of the first SubSet that lists the code. For example, if the
	 * second SubSet holds 42, then 42 gives 2. It returns 0 when no level matches, so 0 means "not
	 * a volume code".
	 */
	public int getVolumeIndex(int code){
		
		for(int i = 0; i < this.mVolumeLevelCodeArray.size(); i++){
			SparseIntArray array = this.mVolumeLevelCodeArray.valueAt(i);

			for(int j = 0; j < array.size(); j++){
				if(code == array.valueAt(j)){
					return this.mVolumeLevelCodeArray.keyAt(i);
				}
			}
		}
				
		return 0x00;
	}
	
	public boolean isVolumeMuteCode(int code){
		return isRangeInArray(this.mVolumeMuteCodeArray, code);
	}
	
	public boolean isLowBatteryRemindCode(int code){
		return isRangeInArray(this.mLowBatteryRemindCodeArray, code);
	}
	
	public boolean isReserveCode(int code){
		return isRangeInArray(this.mReserveCodeArray, code);
	}
	
	private void printArray(SparseIntArray array){
		for(int i = 0; i < array.size(); i++){
			Log.d(DEBUG_TAG, ((Integer)array.valueAt(i)).toString());
		}
	}
	
	/**
	 * Debug dump of the parsed table to the log.
	 */
	private void printAll() {
		Log.d(DEBUG_TAG, "code name:" + mName);
		Log.d(DEBUG_TAG, "code:" + mCode);
		Log.d(DEBUG_TAG, "default book code:" + this.mDefaultBookCode);
		Log.d(DEBUG_TAG, "default language code:" + this.mDefaultLanguageCode);
		
		Log.d(DEBUG_TAG, "book code range:");
		for(int i = 0; i < this.mBookCodeSetArray.size(); i++){
			CodeSet cs = this.mBookCodeSetArray.valueAt(i);
			Log.d(DEBUG_TAG, "min=" + cs.mMin + ",max=" + cs.mMax);
		}

		Log.d(DEBUG_TAG, "language code range:");
		for(int i = 0; i < this.mLanguageCodeSetArray.size(); i++){
			CodeSet cs = this.mLanguageCodeSetArray.valueAt(i);
			Log.d(DEBUG_TAG, "min=" + cs.mMin + ",max=" + cs.mMax);
		}
		
		Log.d(DEBUG_TAG, "volume up code:");
		printArray(this.mVolumeUpCodeArray);

		Log.d(DEBUG_TAG, "volume down code:");
		printArray(this.mVolumeDownCodeArray);

		Log.d(DEBUG_TAG, "prev code:");
		printArray(this.mPrevCodeArray);
		
		Log.d(DEBUG_TAG, "next code:");
		printArray(this.mNextCodeArray);
		
		Log.d(DEBUG_TAG, "playpause code:");
		printArray(this.mPlayPauseCodeArray);
		
		Log.d(DEBUG_TAG, "stop code:");
		printArray(this.mStopCodeArray);
		
		Log.d(DEBUG_TAG, "volume level code:");
		for(int i = 0; i < this.mVolumeLevelCodeArray.size(); i++){
			this.printArray(this.mVolumeLevelCodeArray.valueAt(i));
		}
	}
	
	public int getDefaultBookCode() {
		return mDefaultBookCode;
	}
	
	public int getDefaultLanguageCode() {
		return mDefaultLanguageCode;
	}
	
	/**
	 * Number of volume levels parsed; level indices from getVolumeIndex run from 1 to this value.
	 */
	public int getMaxVolume(){
		return this.mVolumeLevelCodeArray.size();
	}
		
}
