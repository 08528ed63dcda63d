/*
 * Turns file system events under one watched path into messages for a UI handler: a created entry
 * sends the device plug-in message and a deleted entry sends the plug-out message. An optional
 * DeviceFilter can drop events by path before they are handled.
 */
package com.obradex.talkingpen.videopen;

import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;

import com.obradex.talkingpen.talking.activity.TalkingActivity;

public class DeviceFileObserver extends FileObserver
{
	private static final String TAG = "DeviceFileObserver";
	private DeviceFilter mFilter = null;
	private Handler mUiHandler = null;

	public DeviceFileObserver(String path, int mask, Handler handler)
	{
		super(path, mask);
		mUiHandler = handler;
	}

	public DeviceFileObserver(String path, Handler handler)
	{
		super(path);
		mUiHandler = handler;
	}

	public void setDeviceFilter(DeviceFilter filter)
	{
		mFilter = filter;
	}
	
	@Override
	public void onEvent(int event, String path)
	{
        Log.v(TAG, "onEvent :" + path + ",event=" + event + ",mask=" + (event & FileObserver.ALL_EVENTS));
		// With no filter set, every path passes.
		if(mFilter != null)
		{
			if(mFilter.accept(path)== false)
				return;
		}
		
		// The whole event value is compared, so only an event exactly equal to CREATE or DELETE is
		// forwarded and all others are ignored.
		switch (event)
		{
			case FileObserver.CREATE:
			{
				Log.v(TAG, "create :" + path);
				// With a null handler the event is only logged.
				if(mUiHandler != null) mUiHandler.sendEmptyMessage(TalkingActivity.MSG_TYPE_DEVICE_PLUGIN);
				return;
			}
			
			case FileObserver.DELETE:
			{
				Log.v(TAG, "delete :" + path);
				if(mUiHandler != null) mUiHandler.sendEmptyMessage(TalkingActivity.MSG_TYPE_DEVICE_PLUGOUT);
				return;
			}

			default:
				return;
		}
	}

	public interface DeviceFilter
	{
		boolean accept(String path);
	}
}
