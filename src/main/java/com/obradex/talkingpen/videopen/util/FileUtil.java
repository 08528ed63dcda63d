/*
 * Classifies file names and URLs by extension against fixed lists of video, audio and image
 * extensions, plus one plugin extension. Each list check takes the text after the last dot,
 * lowercases it with the default locale, and tests endsWith against every entry. The match is
 * therefore by suffix, not by equality. isMediaUrl drops any query part before it reuses the video
 * check.
 */
package com.obradex.talkingpen.videopen.util;

import android.util.Log;

import java.util.Locale;

public class FileUtil {
	private static final String [] mMediaTypes = {
            "mpeg", "mpg", "mp4", "m4v", "3gp", "3gpp",
            "3g2", "3gpp2", "mkv", "webm", "ts", "tp",
            "m2ts", "avi", "rmvb", "rm", "mov", "flv",
            "f4v", "vob", "pmp", "3dm", "3dv", "wmv","asf"};

  public static boolean isMediaFile(String filename) 
  {
      // With no dot, lastIndexOf gives -1, so the whole name is tested: "hits" matches "ts" and
      // counts as media.
      String tmp = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase(Locale
              .getDefault());
      for (int i = 0; i < mMediaTypes.length; i++) {
          if (tmp.endsWith(mMediaTypes[i])) {
              return true;
          }
      }
      return false;
  }

  private static final String [] mMusicTypes = {
      "mp3", "m4a", "wav", "amr", "awb", "wma",
      "ogg", "oga", "aac", "mka", "ape", "ac3",
      "dts", "omg", "m4r", "ra", "mid", "midi",
      "xmf", "rtttl", "smf", "imy", "rtx", "ota", "mxmf" 
  };

  public static boolean isAudioFile(String filename) 
  {
      // The suffix test also accepts padded extensions, so "song.xmp3" ends with "mp3" and counts
      // as audio.
      String tmp = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase(Locale
              .getDefault());
      for (int i = 0; i < mMusicTypes.length; i++) {
          if (tmp.endsWith(mMusicTypes[i])) {
              return true;
          }
      }
      return false;
  }

  private static final String [] mImageTypes = {
      "jpg", "jpeg", "gif", "png", "bmp", "wbmp", "webp"
  };

  public static boolean isImageFile(String filename) 
  {
      // "photo.JPG" becomes "jpg" before the loop, so case does not matter here.
      String tmp = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase(Locale
              .getDefault());
      for (int i = 0; i < mImageTypes.length; i++) {
          if (tmp.endsWith(mImageTypes[i])) {
              return true;
          }
      }
      return false;
  }

  public static boolean isPluginFile(String filename) 
  {
      // Unlike the list checks, this one is case-sensitive and includes the dot, so "a.SWF"
      // returns false.
      if(filename.endsWith(".swf"))
      {
    	  return true;
      }
      
      return false;
  }
  
  public static boolean isMediaUrl(String url) 
  {
	Log.v(FileUtil.class.getName(), "url = " + url);
	// The query is cut at the last '?': "v/clip.mp4?t=1" is tested as "v/clip.mp4" and returns
	// true.
	int position = url.lastIndexOf("?");
	
	if (position == -1) {
		return isMediaFile(url);
	}
    	  
	return isMediaFile(url.substring(0, position));
  }
};
