/*
 * Keeps a book code and a semicolon-separated list of device paths in a private preferences file
 * named "config". It caches both in fields that are read once when the single shared instance is
 * built. Each setter updates its field and then writes it back synchronously with commit, so the
 * getters return the cached field and never reread the file. The book code falls back to the
 * default that PenInformation supplies when none has been stored yet.
 */
package com.obradex.talkingpen.videopen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Arrays;

public class Config
{
	private static final String FILE_NAME = "config";
	private static final String KEY_BOOK_CODE = "book_code";
	private static final String KEY_DEVICE_PATH = "device_path";
	
	private SharedPreferences mSharePref = null;
	
	private Context mContext;
	private static Config mInstance;
	private int mBookCode;
	private String mDevicePaths;
	
	/**
	 * The instance is created on the first call and keeps that call's context; later calls ignore
	 * their argument.
	 */
	public static Config getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Config(context);
		}
		
		return mInstance;
	}
	
	protected Config(Context context) {
		mContext = context;
		
		mSharePref = mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		mBookCode = mSharePref.getInt(KEY_BOOK_CODE, PenInformation.getInstance(mContext).getDefaultBookCode());
		mDevicePaths = mSharePref.getString(KEY_DEVICE_PATH, "");
	}
	
	public int getBookCode() {
		return mBookCode;
	}
	
	public void setBookCode(int bookCode) {
		mBookCode = bookCode;

		Editor editor = mSharePref.edit();
		editor.putInt(KEY_BOOK_CODE, mBookCode);

		editor.commit();
	}
	
	public String getDevicePaths() {
		return mDevicePaths;
	}
	
	public void setDevicePaths(String devicePaths) {
		mDevicePaths = devicePaths;
		
		Editor editor = mSharePref.edit();
		editor.putString(KEY_DEVICE_PATH, mDevicePaths);
		
		editor.commit();
	}
	
	/**
	 * Splitting an empty list yields one empty entry, so adding an empty path to an empty list
	 * leaves it unchanged.
	 */
	public void addDevicePath(String devicePath) {
		// The check compares whole stored paths, so a path contained within an already stored one
		// is still added.
		if (!Arrays.asList(mDevicePaths.split(";")).contains(devicePath)) {
			// The separator goes only between entries: adding "a" to "" gives "a", then adding "b"
			// gives "a;b".
			if (mDevicePaths.length() > 0) {
				mDevicePaths += ";";
			}
			
			mDevicePaths += devicePath;
			Editor editor = mSharePref.edit();
			editor.putString(KEY_DEVICE_PATH, mDevicePaths);
			
			editor.commit();
		}
	}
}
