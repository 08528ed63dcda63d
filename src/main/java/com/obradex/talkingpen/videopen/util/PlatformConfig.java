/*
 * Finds the storage directory that holds the videoPen book folder. It returns the given root when
 * the folder sits directly under it. On boards whose name starts with "rk", it searches the root's
 * immediate subdirectories instead.
 */
package com.obradex.talkingpen.videopen.util;

import android.os.Build;

import java.io.File;

public class PlatformConfig {

	private static final String CHIP_RK = "rk";
	
	// 例如调用此方法传入"/storage/sdcard1"并且"/storage/sdcard1/videoPen"这个路径存在
	// 就会返回存在videoPen这个子路径的sdcard的路径,也就是相应需要获取书籍资源的路径。
	public static String getEntireDevicePath(String devicePathRoot){
		
		File deviceRoot = new File(devicePathRoot);

		if(new File(devicePathRoot + "/videoPen").exists()){
			return devicePathRoot;
		}else if(Build.BOARD.startsWith(CHIP_RK)){	//兼容瑞芯微芯片方案，书籍目录videoPen位于sdcard的子文件目录。
			File[] subDeviceRoots = deviceRoot.listFiles();
			// listFiles returns null when the root is not a readable directory, so the root is
			// returned unchanged.
			if(subDeviceRoots == null){
				return devicePathRoot;
			}
			for(File subDeviceRoot : subDeviceRoots){
				if(subDeviceRoot.isDirectory()){
					if((new File(subDeviceRoot.getAbsolutePath() + "/videoPen")).exists()){
						return subDeviceRoot.getAbsolutePath();
					}
				}
			}
		}
		
		// Fallback when nothing is found, so the caller always receives a path.
		return devicePathRoot;
	}
}
