/*
 * Scans a device's videoPen folder and parses each file in it as a binary packet: a 16-byte header
 * followed by a body of a book code, language blocks, codes and resource entries. readAll lists
 * the files and calls read for each, which opens the stream and runs readHeader and then readBody.
 * readBody fills three maps keyed by book code: media items per language and code, the codes per
 * language that PenInformation does not report as book codes, and the device path the book came
 * from. mHeader, mBody and mPath are overwritten by each file read, so they describe the latest
 * file. removeBookData drops every book recorded under a given device path.
 */
package com.obradex.talkingpen.videopen;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.obradex.talkingpen.util.LogUtil;
import com.obradex.talkingpen.videopen.util.ByteConvertUtil;
import com.obradex.talkingpen.videopen.util.LogEx;
import com.obradex.talkingpen.videopen.util.PenInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoPenPacket {

	public static final String TAG = "VideoPenPacket";
	/**
	 * Eight-character value that isValidSignature compares the header signature against.
	 */
	private static final String SIGNATURE = "DYCXVPBD";
	
	/**
	 * Resource type codes as stored in the 4-byte type field of each resource entry; of these,
	 * only FILE_TYPE_ONLINE_PLUGIN changes how readBody parses an entry.
	 */
	public static final int FILE_TYPE_UNKNOWN = 0;
	public static final int FILE_TYPE_IMAGE = 1;
	public static final int FILE_TYPE_AUDIO = 2;
	public static final int FILE_TYPE_VIDEO = 3;
	public static final int FILE_TYPE_PLUGIN = 4;
	public static final int FILE_TYPE_ONLINE_PLUGIN = 5;
	
	private Context mContext;
	
	/**
	 * One resource entry: offset and len locate its bytes inside the packet file, except for
	 * online plugins, where len is the byte length of a URL stored inline.
	 */
	public class ResourceItem {
		public int type;
		public long offset;
		public long len;
		
		@Override
		public String toString() {
			return "ResourceItem{" + "type=" + type + ", offset=" + offset + ", len=" + len + '}';
		}
	}
	
	/**
	 * Resources for one code; path is the packet file they came from, or the inline URL of an
	 * online-plugin resource, the last such URL winning.
	 */
	public class MediaItem {
		public List<ResourceItem> resList;
		public String path;
		
		@Override
		public String toString() {
			return "MediaItem{" + "path='" + path + '\'' + ", resList=" + resList + '}';
		}
	}

	/**
	 * Book code to language code to code to MediaItem; a language is present only if its block had
	 * at least one code, and a code only if it had at least one resource.
	 */
	private SparseArray<SparseArray<SparseArray<MediaItem>>> mCodeMap;
	/**
	 * Book code to language code to the codes with resources that PenInformation does not report
	 * as book codes, in file order.
	 */
	private SparseArray<SparseArray<List<Integer>>> mCodeIndexMap;
	
	// <book code, device path>
	private SparseArray<String> mDevicePathMap;

	/**
	 * Parsed body of the latest file; the same instance is reused for every file, and langList is
	 * only reassigned when langCount is positive.
	 */
	public static class Body {
		public int bookCode;
		public int langCount;
		public List<LangBlock> langList;

		@Override
		public String toString() {
			return "Body{" +
					"bookCode=" + bookCode +
					", langCount=" + langCount +
					", langList=" + langList +
					'}';
		}
	}
	
	class Code {
		public int code;
		public int resCount;
		public List<ResourceItem> resList;
		
		@Override
		public String toString() {
			return "Code{" + "code=" + code + ", resCount=" + resCount + ", resList=" + resList + '}';
		}
	}
	
	class LangBlock {
		public int langCode;
		public int codeCount;
		public List<Code> codeList;
		
		@Override
		public String toString() {
			return "LangBlock{" + "langCode=" + langCode + ", codeCount=" + codeCount + ", codeList=" + codeList + '}';
		}
	}
	
	/**
	 * Fields in file order: 8-byte signature, 2-byte customer code, 4-byte version and 2-byte
	 * reserved, 16 bytes in all.
	 */
	class Header {
		public String signature;
		public short customerCode;
		public int version;
		public short reserved;
		
		@Override
		public String toString() {
			return "Header{" + "signature='" + signature + '\'' + ", customerCode=" + customerCode + ", version="
					+ version + ", reserved=" + reserved + '}';
		}
	}
	
	private String mPath;
	private Header mHeader = new Header();
	private Body mBody = new Body();
	private String mCurrentDevicePath;
	
	/**
	 * Empties both code maps and the current device path but leaves mDevicePathMap as it is.
	 */
	private void clear() {
		mCodeMap.clear();
		mCodeIndexMap.clear();
		mCurrentDevicePath = null;
	}

	/**
	 * Creates the empty maps and tries to create a videoPen folder at the external storage root.
	 */
	public VideoPenPacket(Context context) {
		this.mContext = context;
		mCodeMap = new SparseArray<>();
		mCodeIndexMap = new SparseArray<>();
		mDevicePathMap = new SparseArray<>();
		initDataDir();
	}
	
	private void initDataDir() {
		String fileDir = Environment.getExternalStorageDirectory().getPath();
		String videoPenDir = fileDir + "/videoPen";
		File file = new File(videoPenDir);
		if (!file.exists()) {
			file.mkdir();
		}
	}
	
	/**
	 * Book codes are collected first and deleted afterwards, since deleting while walking the
	 * SparseArray by index would shift the entries still to be visited. Returns how many books
	 * were removed, 0 when no book has this path.
	 */
	public int removeBookData(String devicePath) {
		List<Integer> bookCodeList = new ArrayList<>();
		for (int i = 0; i < mDevicePathMap.size(); i++) {
			if (devicePath.equals(mDevicePathMap.valueAt(i))) {
				bookCodeList.add(mDevicePathMap.keyAt(i));
			}
		}
		
		for (int i = 0; i < bookCodeList.size(); i++) {
			mCodeMap.delete(bookCodeList.get(i));
			mCodeIndexMap.delete(bookCodeList.get(i));
			mDevicePathMap.delete(bookCodeList.get(i));
		}
		
		return bookCodeList.size();
	}
	
	private boolean isValidSignature(String signature) {
		if (signature.equals(SIGNATURE)) {
			return true;
		} 
		return false;
	}
	
	/**
	 * True only when the header customer code equals the one PenInformation reports.
	 */
	private boolean isValidCustomerCode(int customerCode) {
		int code = PenInformation.getInstance(mContext).getCode();
		if (customerCode == code) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the live map, so callers see later reads and removals.
	 */
	public SparseArray<SparseArray<SparseArray<MediaItem>>> getCodeMap() {
		return mCodeMap;
	}
	
	public SparseArray<SparseArray<List<Integer>>> getCodeIndexMap() {
		return mCodeIndexMap;
	}
	
	public SparseArray<String> getDevicePathMap() {
		return mDevicePathMap;
	}
	
	/**
	 * Reads the four header fields in order and returns false as soon as one read yields fewer
	 * bytes than asked; byte order of the numbers is left to ByteConvertUtil, and the signature is
	 * decoded with the platform default charset.
	 */
	private boolean readHeader(InputStream in) throws IOException {
		byte[] signature = new byte[8];
		int ret = in.read(signature, 0, signature.length);
		if (ret != signature.length) {
			return false;
		}
		mHeader.signature = new String(signature, 0, signature.length);
		LogEx.v(TAG, "signature = " + mHeader.signature);
		
		byte[] customerCode = new byte[2];
		ret = in.read(customerCode, 0, customerCode.length);
		if (ret != customerCode.length) {
			return false;
		}
		mHeader.customerCode = ByteConvertUtil.byteArrayToShort(customerCode);
		LogEx.v(TAG, "customerCode = " + mHeader.customerCode);
		
		byte[] version = new byte[4];
		ret = in.read(version, 0, version.length);
		if (ret != version.length) {
			return false;
		}
		mHeader.version = ByteConvertUtil.byteArrayToInt(version);
		LogEx.v(TAG, "version = " + mHeader.version);
		
		byte[] reserved = new byte[2];
		ret = in.read(reserved, 0, reserved.length);
		if (ret != reserved.length) {
			return false;
		}
		mHeader.reserved = ByteConvertUtil.byteArrayToShort(reserved);
		LogEx.v(TAG, "reserved = " + mHeader.reserved);
		
		return true;
	}

	/**
	 * Layout: 4-byte book code and 4-byte language count; per language a 4-byte language code and
	 * 4-byte code count; per code a 4-byte code and 4-byte resource count; per resource a 4-byte
	 * type, 8-byte offset, 8-byte length and 1-byte flag. Any short read returns false, and
	 * results enter the shared maps only after the whole body parses, so a truncated file adds
	 * nothing.
	 */
	private boolean readBody(InputStream in) throws IOException {
		int ret;

		byte[] bookCodeBytes = new byte[4];
		ret = in.read(bookCodeBytes, 0, bookCodeBytes.length);
		if (ret != bookCodeBytes.length) {
			return false;
		}
		mBody.bookCode = ByteConvertUtil.byteArrayToInt(bookCodeBytes);
		Log.w(TAG, "bookCode = " + mBody.bookCode);

		byte[] langCountBytes = new byte[4];
		ret = in.read(langCountBytes, 0, langCountBytes.length);
		if (ret != langCountBytes.length) {
			return false;
		}
		mBody.langCount = ByteConvertUtil.byteArrayToInt(langCountBytes);
		LogEx.v(TAG, "langCount = " + mBody.langCount);

		if (mBody.langCount > 0) {
			mBody.langList = new ArrayList<LangBlock>();
		}

		// Built locally and stored under the book code at the end; a later file with the same book
		// code replaces the earlier entry.
		SparseArray<SparseArray<MediaItem>> langMap = new SparseArray<>();
		SparseArray<List<Integer>> codeIndexMap = new SparseArray<>();
		for (int i = 0; i < mBody.langCount; i++) {
			LangBlock langBlock = new LangBlock();

			byte[] langCodeBytes = new byte[4];
			ret = in.read(langCodeBytes, 0, langCodeBytes.length);
			if (ret != langCodeBytes.length) {
				return false;
			}
			langBlock.langCode = ByteConvertUtil.byteArrayToInt(langCodeBytes);
			LogEx.v(TAG, "langCode = " + langBlock.langCode);

			byte[] codeCountBytes = new byte[4];
			ret = in.read(codeCountBytes, 0, codeCountBytes.length);
			if (ret != codeCountBytes.length) {
				return false;
			}
			langBlock.codeCount = ByteConvertUtil.byteArrayToInt(codeCountBytes);
			LogEx.v(TAG, "codeCount = " + langBlock.codeCount);

			if (langBlock.codeCount > 0) {
				langBlock.codeList = new ArrayList<>();
			}
			
			SparseArray<MediaItem> mediaItemMap = new SparseArray<>();
			List<Integer> indexList = new ArrayList<>();
			for (int j = 0; j < langBlock.codeCount; j++) {
				Code code = new Code();
				
				byte[] codeBytes = new byte[4];
				ret = in.read(codeBytes, 0, codeBytes.length);
				if (ret != codeBytes.length) {
					return false;
				}
				code.code = ByteConvertUtil.byteArrayToInt(codeBytes);
				LogEx.v(TAG, "code = " + code.code);

				byte[] resCountBytes = new byte[4];
				ret = in.read(resCountBytes, 0, resCountBytes.length);
				if (ret != resCountBytes.length) {
					return false;
				}
				code.resCount = ByteConvertUtil.byteArrayToInt(resCountBytes);
				LogEx.v(TAG, "resCount = " + code.resCount);
				if (code.resCount > 0) {
					code.resList = new ArrayList<>();
				}
				
				// path starts as the file being read; an online-plugin resource replaces it with
				// its URL.
				MediaItem mediaItem = new MediaItem();
				mediaItem.path = mPath;
				mediaItem.resList = new ArrayList<>();
				
				for(int k = 0; k < code.resCount; k++) {
					ResourceItem resourceItem = new ResourceItem();
					
					byte [] typeBytes = new byte[4];
					ret = in.read(typeBytes, 0, typeBytes.length);
					if (ret != typeBytes.length) {
						return false;
					}
					resourceItem.type = ByteConvertUtil.byteArrayToInt(typeBytes); 
					LogEx.v(TAG, "type = " + resourceItem.type);
					
					byte[] offsetBytes = new byte[8];
					ret = in.read(offsetBytes, 0, offsetBytes.length);
					if (ret != offsetBytes.length) {
						return false;
					}
					resourceItem.offset = ByteConvertUtil.byteArrayToLong(offsetBytes); 
					LogEx.v(TAG, "offset = " + resourceItem.offset);
					
					byte[] lenBytes = new byte[8];
					ret = in.read(lenBytes, 0, lenBytes.length);
					if (ret != lenBytes.length) {
						return false;
					}
					resourceItem.len = ByteConvertUtil.byteArrayToLong(lenBytes);  
					
					byte[] flagBytes = new byte[1];
					ret = in.read(flagBytes, 0, flagBytes.length);
					if (ret != flagBytes.length) {
						return false;
					}
					// A zero flag means the resource bytes follow inline and are skipped to reach
					// the next entry; with any other flag the next entry is read right after the
					// flag.
					boolean needSkip = flagBytes[0] == 0? true : false;
					
					// The URL length is rejected when negative or above what available() reports,
					// before the array is allocated; for example len 20 with 10 bytes available
					// returns false.
					if (resourceItem.type == FILE_TYPE_ONLINE_PLUGIN) {
						if (resourceItem.len < 0 || resourceItem.len > in.available()) {
							return false;
						}
						int len = (int)resourceItem.len;
						
						byte[] urlBytes = new byte[len];
						ret = in.read(urlBytes, 0, urlBytes.length);
						if (ret != urlBytes.length) {
							return false;
						}
						
						mediaItem.path = new String(urlBytes);
					} else if (needSkip) {
						// skip may move fewer bytes than asked; the count is only logged.
						long skipLen = in.skip(resourceItem.len);
						LogEx.v(TAG, "len = " + resourceItem.len + ",skip len = " + skipLen);
					}
					code.resList.add(resourceItem);
					mediaItem.resList.add(resourceItem);
				}
				
				langBlock.codeList.add(code);
				// Codes without resources stay in langBlock but are kept out of both maps.
				if (code.resCount > 0) {
                    mediaItemMap.put(code.code, mediaItem);
                    if (!PenInformation.getInstance(mContext).isBookCode(code.code)) {
						indexList.add(code.code);
					}
                }
			}
			mBody.langList.add(langBlock);
			if (langBlock.codeCount > 0) {
				langMap.put(langBlock.langCode, mediaItemMap);
				codeIndexMap.put(langBlock.langCode, indexList);
			}
		}
		
		if (mBody.langCount > 0) {
			// With zero languages nothing is stored, so isEmptyWithBookCode stays true for that
			// book.
			mCodeMap.put(mBody.bookCode, langMap);
			mCodeIndexMap.put(mBody.bookCode, codeIndexMap);
			// Recorded with the book, once every language parsed; mCurrentDevicePath is only set
			// by readAll, so it may still be null.
			mDevicePathMap.put(mBody.bookCode, mCurrentDevicePath);
		}

		return true;
	}
	
	/**
	 * Parses every regular file directly inside devicePath/videoPen and returns how many parsed; 0
	 * if the folder is missing or cannot be listed. For example, three files with one truncated
	 * yield 2.
	 */
	public int readAll(String devicePath) {
		int count = 0;
		String filePath = devicePath + "/videoPen";
		File file = new File(filePath);
		if (file.exists()) {
			String[] list = file.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					File f = new File(dir, filename);
					return f.isFile();
				}
			});
			if (list == null) {
				return 0;
			}
			if (list.length > 0) {
				// Set before any read so readBody records this device path with each book it
				// stores.
				mCurrentDevicePath = devicePath;
			}
			for (String name : list) {
				// The logs use mPath, mHeader and mBody, which read has just overwritten for this
				// file.
				if (!read(filePath + "/" + name)) {
					LogUtil.e(TAG, mPath + " is invalid data file!" + "\n" + "header:" + mHeader 
							+ " body:" + mBody);
				} else {
					LogUtil.e(TAG, mPath + " ok" + " header:" + mHeader 
							+ " body:" + mBody);
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * mPath is set before parsing because readBody copies it into each MediaItem; readBody runs
	 * only after a full header, any IOException yields false, and the stream is closed whether
	 * parsing succeeded or not.
	 */
	private boolean read(String filePath) {
		boolean result = false;
		mPath = filePath;
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(filePath);
			result = readHeader(in);
			if (result) {
				result = readBody(in);
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * True when no book with at least one language is stored under bookCode, either never read or
	 * since removed.
	 */
	public boolean isEmptyWithBookCode(int bookCode) {
		return mCodeMap.get(bookCode) == null;
	}
	
	/**
	 * Returns the shared Body of the latest parsed file, which later reads overwrite.
	 */
	public VideoPenPacket.Body getBody() {
		return mBody;
	}
}
