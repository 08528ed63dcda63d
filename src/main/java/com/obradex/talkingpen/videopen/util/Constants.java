/*
 * Holds fixed values shared across the app: service and update-check addresses, device names,
 * asset and storage paths, paper code ranges, customer type ids, the upgrade intent action and
 * server keys, and upgrade result codes.
 */
package com.obradex.talkingpen.videopen.util;

import android.os.Environment;

public class Constants {
	public static final String apiService = "http://www.service.example/";
	
	public final static short PROTOCOL = 2;
	public final static boolean IS_NEW_PROTOCOL = true;
	
	public static final String VIDEO_PEN_MODULE_NAME = "SONiX USB Device";
	public static final String BLUE_TOOTH_DEVICE_NAME = "Talking Pen";
	public static final String USBHOST_DIR = "usbhost";
	public static final String DATA_DIR = "videoPen";
	
	// assets
	public static final String ASSETS_CONFIG_PATH = "YueDong/config.xml";
	public static final String ASSETS_DEFAULT_IMAGE_PATH = "customize/image.png";
	
	// file
	public static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath();
	/**
	 * DOWNLOAD_DIR is read from external storage once, when this class loads, so a root of
	 * "/sdcard" gives "/sdcard/videoPen/videopen.apk".
	 */
	public static final String APK_SAVE_PATH = Constants.DOWNLOAD_DIR + "/" + DATA_DIR + "/videopen.apk";

	// for paper code
	public static final int CODE_UNCHOOSE_START1 = 23000;
	public static final int CODE_UNCHOOSE_END1 = 24999;
	/**
	 * The two ranges leave a gap from 25000 to 25100.
	 */
	public static final int CODE_UNCHOOSE_START2 = 25101;
	public static final int CODE_UNCHOOSE_END2 = 33000;
	
	//Customer Code Type
	public static final int CUSTOMER_CODE_TYPE_DY = 0;
	/**
	 * Customer types are consecutive ids starting at 0.
	 */
	public static final int CUSTOMER_CODE_TYPE_CMI = 1;
	public static final int CUSTOMER_CODE_TYPE_PRISMART = 2;
	public static final int CUSTOMER_CODE_TYPE_GOLDEN_EDUCATION = 3;
	public static final int CUSTOMER_CODE_TYPE_BAIJIAO = 4;
	public static final int CUSTOMER_CODE_TYPE_KIZ = 5;	
	public static final int CUSTOMER_CODE_TYPE_NEGIN = 6;	
		

	// upgrade
	public static final String INTENT_UPGRADE = "hk.com.dycx.action.UPGRADE";
	
	// upgrade check server parameter
	public static final String SERVER_KEY_CUSTOMER = "customer";
	public static final String SERVER_KEY_VERSION = "version";
	
	public static final String APK_VERSION_CHECK_HOST = "https://update.service.example:8081/videopen/android";
	
	// upgrade error code
	public static final int UPGRADE_NO_ERROR = 0;
	public static final int UPGRADE_ERROR_UNKNOWN = 1;
	public static final int UPGRADE_ERROR_CHECK_FAIL = 2;
	public static final int UPGRADE_ERROR_DOWNLOAD_FAIL = 3;
	public static final int UPGRADE_ERROR_NOT_ENOUGH_SPACE = 4;
};
