/*
 * Finds a videopen resource folder on one of several fixed mount points and turns its index file
 * into lookup tables that map a numeric code to image, music and video paths. Each load starts
 * with reset(), which clears the shared maps and list and picks the folder. load() then reads the
 * index as an SQLite table, loadFromTextFile() reads it as tab-separated UTF-16 text, and
 * getElement() queries one code straight from the database. In the text form, getFileType()
 * decides what each cell holds from its filename suffix. Callers read the results through getters
 * that return the same collections the next load clears.
 */
package com.obradex.talkingpen.videopen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentLoader
{
	/**
	 * Codes returned by getFileType(); the text loader's switch uses them to route each cell.
	 */
	private static final int FILE_TYPE_UNKNOWN = -1;
	private static final int FILE_TYPE_IMAGE = 0;
	private static final int FILE_TYPE_MUSIC = 1;
	private static final int FILE_TYPE_VIDEO = 2;	
	private static final int FILE_TYPE_APP = 3;	
	private static final int FILE_TYPE_SWF = 4;
	/**
	 * Each entry is matched with endsWith against the text after the last dot, so overlaps between
	 * lists are settled by the order in which getFileType() tests them.
	 */
	private final String[] mMediaTypes = 
	{
		"mpeg", "mpg", "mp4", "m4v", "3gp", "3gpp", "3g2", "3gpp2", 	
		"mkv", "webm", "ts", "tp", "m2ts", "avi", "rmvb", "rm", "mov", "flv", "f4v", "vob", "pmp","3dm","3dv",
		"wmv", "asf"
	};
	
	private final String[] mMusicTypes = 
	{
		"mp3", "m4a", "wav", "amr", "awb", "wma", "ogg", "oga", "aac", "mka", "ape", "ac3", "dts" ,
		"omg", "m4r", "ra", "mid", "midi", "xmf", "rtttl", "smf", "imy", "rtx", "ota", "mxmf"
	};
	
	private final String[] mImageTypes = 
	{
		"jpg", "jpeg", "gif", "png", "bmp", "wbmp", "webp"
	};

	/**
	 * Set by reset() to the first mount folder that holds the index file. It ends in a slash so
	 * relative paths can be appended, and it is null when no folder was found.
	 */
	private String mResourceDir = null; 
	/**
	 * The same file is opened as an SQLite database by load() and getElement() and read as text by
	 * loadFromTextFile().
	 */
	private final String DATABASE_FILENAME = "videopen.txt";
	
	/**
	 * Absolute paths for one code. A path is empty when the database row left it empty, and null
	 * when a text row had no cell of that kind.
	 */
	public class PlayElement
	{
		public String m_musicFilePath = "";
		public String m_imageFilePath= "";
		public String m_videoFilePath = "";
		
		public PlayElement(){}
		public PlayElement(String imgPath, String musicPath, String videoPath)
		{
			m_imageFilePath = imgPath;
			m_musicFilePath = musicPath;
			m_videoFilePath = videoPath;
		}
	}

	/**
	 * Keyed by the database code column, or by the 1-based line number when the text loader fills
	 * it.
	 */
	Map<Integer, PlayElement> mDataMap = null;
	Map<Integer, String> mGameMap = null;
	Map<Integer, String> mSwfMap = null;
	/**
	 * Filled only by loadFromTextFile(), in file order, with the keys of rows that carried at
	 * least one media cell.
	 */
	List<Integer> mCodeList = null;
	
	public ContentLoader()
	{
		super();
		
		mDataMap = new HashMap<Integer, PlayElement>();
		mGameMap = new HashMap<Integer, String>();
		mSwfMap = new HashMap<Integer, String>();
		mCodeList = new ArrayList<Integer>();
	}
	
	private void reset()
	{
		mDataMap.clear();
		mGameMap.clear();
		mSwfMap.clear();
		mCodeList.clear();
		mResourceDir = null;
		// Probed in this order: the first folder containing the index file wins and the loop
		// stops, and each miss before it logs a warning.
		String[] directories = 
		{
			"/mnt/sdcard/videopen/", "/mnt/extsd/videopen/", 
			"/mnt/usbhost0/videopen/", "/mnt/usbhost1/videopen/", "/mnt/usbhost2/videopen/", "/mnt/usbhost3/videopen/"
		};
		for(String dir : directories)
		{
			File file = new File(dir + DATABASE_FILENAME); 
			if(file.exists())
			{
				mResourceDir = dir;
				break;
			}
			Log.w("ContentLoader", dir + DATABASE_FILENAME + " isn't exist!");
		}
	}
	
	public String getResourceDir()
	{
		return mResourceDir;
	}
	
	public void load()
	{
		reset();
		
		if(mResourceDir == null)
		{
			return;
		}
		
		SQLiteDatabase database =  SQLiteDatabase.openDatabase(mResourceDir + DATABASE_FILENAME, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		if(database.isOpen())
		{
			// Columns are read by position: 0 code, 1 image, 2 music, 3 video.
			Cursor cursor = database.rawQuery("select * from book_data", null);
			String imagePath,musicPath,videoPath;
			while(cursor.moveToNext())
			{
				imagePath = cursor.getString(1);
				musicPath = cursor.getString(2);
				
				// Empty paths stay empty instead of becoming the bare folder path.
				imagePath = (imagePath.equals("")) ? imagePath : (mResourceDir + imagePath);
				musicPath = (musicPath.equals("")) ? musicPath : (mResourceDir + musicPath);
				videoPath = cursor.getString(3);
				
				videoPath = (videoPath.equals("")) ? videoPath : (mResourceDir + videoPath);
				// A repeated code overwrites the earlier row.
				mDataMap.put(cursor.getInt(0), new PlayElement(imagePath, musicPath, videoPath));
				Log.v("ContentLoader", "index=" + cursor.getInt(0) + ",image=" + cursor.getString(1) + ",music=" + cursor.getString(2) + ",video=" + cursor.getString(3));
			}
			cursor.close();
			database.close();
		}
	}
	
	public void loadFromTextFile()
	{
		reset();
		
		if(mResourceDir == null)
		{
			return;
		}
		
		File databaseFile = new File(mResourceDir + DATABASE_FILENAME);
		
		FileInputStream fileInputStream = null;
		try
		{
			fileInputStream = new FileInputStream(databaseFile);
			
			// Java's UTF-16 decoder takes the byte order from a leading BOM and falls back to
			// big-endian.
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-16");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			
			String lineString = null;
			// Numbering starts at 1 with the header, so the first data row is keyed 2.
			int lineCount = 1;
			
			while( (lineString = bufferedReader.readLine()) != null)
			{
				// the first line is a header
				if(lineCount == 1) 	{lineCount++; continue;}
				
				// Stays true only when no image, music or video cell is found. App and swf cells
				// leave it unchanged, so a row holding only those is not added to mDataMap.
				boolean bIsValidData = true;
				String[] splitStrings = lineString.split("\t");
				String imageFilePath = null, musicFilePath = null, videoFilePath = null;
				// If a row has two cells of the same kind, the later one wins.
				for(int i = 0; i < splitStrings.length; i++)
				{
					int type = getFileType(splitStrings[i]);
					switch(type)
					{
					case FILE_TYPE_IMAGE:
						imageFilePath = splitStrings[i];
						bIsValidData = false;
						break;
					case FILE_TYPE_MUSIC:
						musicFilePath = splitStrings[i];
						bIsValidData = false;
						break;
					case FILE_TYPE_VIDEO:
						videoFilePath = splitStrings[i];
						bIsValidData = false;
						break;
					case FILE_TYPE_APP:
						// Cuts at the last ".apk", so "game.apk" is stored as "game", without the
						// folder prefix.
						String appName = splitStrings[i].substring(0, splitStrings[i].lastIndexOf(".apk"));
						mGameMap.put(lineCount, appName);
						break;
					case FILE_TYPE_SWF:
						mSwfMap.put(lineCount, mResourceDir + splitStrings[i]); 
						break;
					}
				}

				if(bIsValidData == false)
				{
					// Only present paths get the folder prefix; a kind the row lacked stays null.
					imageFilePath = (isValid(imageFilePath)) ? (mResourceDir + imageFilePath) : imageFilePath;
					musicFilePath = (isValid(musicFilePath)) ? (mResourceDir + musicFilePath) : musicFilePath;
					videoFilePath = (isValid(videoFilePath)) ? (mResourceDir + videoFilePath) : videoFilePath;
					
					mDataMap.put(lineCount, new PlayElement(imageFilePath, musicFilePath, videoFilePath));
					mCodeList.add(lineCount);
				}
				lineCount++;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("ContentLoader", e.toString());
		}
		catch(IOException ioException)
		{
			Log.e("ContentLoader", ioException.toString());
		}
		finally
		{
			// Only the file stream is closed, and this runs after success or after a logged
			// failure.
			try
			{
				if(fileInputStream != null) fileInputStream.close();
			}
			catch(IOException ioException)
			{
				Log.e("ContentLoader", ioException.toString());
			}
		}
	}	

	/**
	 * True only for a non-null, non-empty path.
	 */
	boolean isValid(String filePath)
	{
		return ((filePath == null) || filePath.equals("")) ? false : true; 
	}
	
	/**
	 * Tests image, then music, then video, then .apk and .swf, and returns the first match. For
	 * example, "a.dts" also ends with the video suffix "ts" but is reported as music. The .apk and
	 * .swf checks are case-sensitive, unlike the lowercased suffix lists.
	 */
	public int getFileType(String fileName)
	{
		final int imageSize = mImageTypes.length;
		{
			for(int i = 0; i < imageSize; i++)
			{
				if(isImageFile(fileName)) 	return FILE_TYPE_IMAGE;
			}
		}
		
		final int musicSize = mMusicTypes.length;
		{
			for(int i = 0; i < musicSize; i++)
			{
				if(isAudioFile(fileName)) 	return FILE_TYPE_MUSIC;
			}
		}
		
		final int videoSize = mMediaTypes.length;
		{
			for(int i = 0; i < videoSize; i++)
			{
				if(isMediaFile(fileName))	return FILE_TYPE_VIDEO;	
			}
		}	
		if( fileName.endsWith(".apk"))		return FILE_TYPE_APP;
		if( fileName.endsWith(".swf"))		return FILE_TYPE_SWF;
		
		return FILE_TYPE_UNKNOWN;
	}
	
	/**
	 * Opens and closes the database on every call and leaves the loaded maps untouched. Returns
	 * null when no folder was found or the code has no row.
	 */
	public PlayElement getElement(int index)
	{
		if(mResourceDir == null)
		{
			return null;
		}
		
		PlayElement playElement = null;
		SQLiteDatabase database =  SQLiteDatabase.openDatabase(mResourceDir + DATABASE_FILENAME, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		if(database.isOpen())
		{
			// The int code is bound as a string parameter.
			Cursor cursor = database.rawQuery("select * from book_data where code=?", new String[]{"" + index});
			if(cursor.moveToNext())
			{
				String imagePath = cursor.getString(1);
				String musicPath = cursor.getString(2);
				String videoPath = cursor.getString(3);
				
				imagePath = (imagePath.equals("")) ? imagePath : (mResourceDir + cursor.getString(1));
				musicPath = (musicPath.equals("")) ? musicPath : (mResourceDir + cursor.getString(2));
				videoPath = (videoPath.equals("")) ? videoPath : (mResourceDir + cursor.getString(3));
				playElement = new PlayElement(imagePath, musicPath, videoPath);
				Log.v("ContentLoader", "index=" + cursor.getInt(0) + ",image=" + cursor.getString(1) + ",music=" + cursor.getString(2) + ",video=" + cursor.getString(3));
			}
			cursor.close();
			database.close();
		}
		return playElement;
	}
	
	/**
	 * Returns the live map, which the next load clears and refills.
	 */
	public Map<Integer, PlayElement> getContentMap()
	{
		return mDataMap;
	}

	public Map<Integer, String> getGameMap()
	{
		return mGameMap;
	}
	
	public Map<Integer, String> getSwfMap()
	{
		return mSwfMap;
	}
	
	public List<Integer> getCodeList()
	{
		return mCodeList;
	}
	
	/**
	 * Uses everything after the last dot, lowercased; with no dot the whole name is used, so a
	 * bare "MP4" still matches. Because matching uses endsWith, a suffix such as "xmp4" also
	 * counts as "mp4".
	 */
	private boolean isMediaFile(String fileName)
	{
		String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		
		final int typeSize = mMediaTypes.length;
		for(int i = 0; i < typeSize; i++)
		{
			if(suffix.endsWith(mMediaTypes[i])) 	return true;
		}
		
		return false;
	}
	
	/**
	 * Same suffix rule as isMediaFile(), applied to the music list.
	 */
	private boolean isAudioFile(String fileName)
	{
		String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		
		final int typeSize = mMusicTypes.length;
		for(int i = 0; i < typeSize; i++)
		{
			if(suffix.endsWith(mMusicTypes[i])) 	return true;
		}
		
		return false;
	}
	
	/**
	 * Same suffix rule as isMediaFile(), applied to the image list.
	 */
	private boolean isImageFile(String fileName)
	{
		String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		
		final int typeSize = mImageTypes.length;
		for(int i = 0; i < typeSize; i++)
		{
			if(suffix.endsWith(mImageTypes[i])) 	return true;
		}
		
		return false;
	}
}
