/*
 * Serves a local resource stored as a byte range inside a larger file: the owner sets offset and
 * len, and for URLs that are not http, https or about:blank, shouldInterceptRequest reads exactly
 * that range from the file at the URL path and returns it as Flash content. Without a positive len
 * the WebView loads normally, and page start and finish post show and hide loading-dialog messages
 * to the handler.
 */
package com.obradex.talkingpen.videopen;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obradex.talkingpen.talking.activity.TalkingActivity;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class WebViewClientEx extends WebViewClient {

	public static final String URL_HTTP_HEAD = "http";
	public static final String URL_HTTPS_HEAD = "https";
	public static final String HIDE_SWF_URL = "about:blank";
	private static final String SWF_MIME_TYPE = "application/x-shockwave-flash";
	private Handler mHandler;
	private long len;
	private long offset;
	

	public WebViewClientEx(Handler handler) {
		mHandler = handler;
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

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		Log.v(getClass().getName(), "shouldInterceptRequest:url=" + url);
		
		Uri mediaUri = Uri.parse(url);
		if (url.equals(HIDE_SWF_URL) 
				|| mediaUri.getScheme().equals(URL_HTTP_HEAD) 
				|| mediaUri.getScheme().equals(URL_HTTPS_HEAD)) {
			return super.shouldInterceptRequest(view, url);
		}
		
		// Zero length means no range was set, so the URL loads as a plain file.
		if (offset < 0 || len <= 0) {
			return super.shouldInterceptRequest(view, url);
		}
		
		FileInputStream stream = null;
		WebResourceResponse response = null;
		try {
			stream = new FileInputStream(mediaUri.getPath());
			// Rejecting len above Integer.MAX_VALUE first keeps the int cast below exact, and
			// comparing offset with size minus len avoids adding two longs.
			if (len > Integer.MAX_VALUE || offset > stream.getChannel().size() - len) {
				throw new IOException("resource range exceeds file size");
			}
			byte[] buffer = new byte[(int) len];
			stream.skip(offset);
			stream.read(buffer);
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
			response = new WebResourceResponse(SWF_MIME_TYPE, "UTF-8", bis);
		} catch (IOException e) {
			Log.e(getClass().getName(), "shouldInterceptRequest:error = " + e.toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.e(getClass().getName(), "close error:" + e.toString());
				}
			}
		}
		if (response == null) {
			response = super.shouldInterceptRequest(view, url);
		}
		return response;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Messages are sent only when no byte range is set, and never for about:blank.
		if (len <= 0 && !url.equals(HIDE_SWF_URL)) {
			if (mHandler != null) {
				// page start message
				mHandler.sendEmptyMessage(TalkingActivity.MSG_SHOW_LOADING_DIALOG);
			}
		}
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		if (len <= 0 && !url.equals(HIDE_SWF_URL)) {
			if (mHandler != null) {
				// page finished message
				mHandler.sendEmptyMessage(TalkingActivity.MSG_HIDE_LOADING_DIALOG);
			}
		}
		super.onPageFinished(view, url);
	}
}
