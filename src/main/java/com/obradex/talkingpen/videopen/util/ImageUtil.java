/*
 * Reads a byte range from a file. Set path, offset and len first; readStream then skips offset
 * bytes and copies up to len bytes in chunks of at most 1024. When len is zero or less, it copies
 * to end of file. I/O errors are logged, and whatever was read before the error is returned.
 */
package com.obradex.talkingpen.videopen.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageUtil {

	private static final String TAG = "ImageUtil";
	private String path = "";
	private long offset = 0;
	private long len = 0;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getLen() {
		return len;
	}

	public void setLen(long len) {
		this.len = len;
	}

	public byte[] readStream() {
		ByteArrayOutputStream outS = new ByteArrayOutputStream();
		FileInputStream inS = null;
		long lenS = 0;
		try {
			int i = 0;
			byte[] buffer = new byte[1024];
			// The first read must not pass a slice shorter than the buffer.
			int len = this.len > 0 && this.len < buffer.length ? (int) this.len : buffer.length;
			inS = new FileInputStream(path);

			inS.skip(offset);
			// The loop ends when read returns -1 at end of file, even if fewer than len bytes were
			// copied.
			while ((i = inS.read(buffer, 0, len)) > 0) {
				outS.write(buffer, 0, i);
				lenS += i;
				if (lenS == this.len)
					break;
				// shrink the last read so no more than this.len bytes are taken
				if (this.len > 0 && this.len < lenS + 1024) {
					// With len 2500: reads of 1024 and 1024 bring the total to 2048, then len
					// becomes 452 and the third read reaches 2500.
					len = (int) (this.len - lenS);
				}
			}
		} catch (IOException e) {
			Log.v(TAG, "Read stream error:" + e.toString());
		} finally {
			try {
				if (inS != null) {
					inS.close();
				}

				outS.close();
			} catch (IOException ex) {
				Log.v(TAG, "Close stream error:" + ex.toString());
			}
		}

		// A ByteArrayOutputStream still yields its bytes after close.
		return outS.toByteArray();
	}
}
