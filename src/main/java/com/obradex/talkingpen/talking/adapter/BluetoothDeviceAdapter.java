/*
 * List adapter showing the Bluetooth devices already paired with the given adapter, one row of
 * name and MAC address each. The list is filled once in the constructor from getBondedDevices, so
 * later pairings appear only if a new adapter is built. release empties the list.
 */
package com.obradex.talkingpen.talking.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceAdapter extends BaseAdapter {
	private static final String TAG="BluetoothDeviceAdapter";

	/**
	 * Holds the name and address copied at construction. The name may be null when the system has
	 * none for the device.
	 */
	public class DeviceInfo {
		public String mName;
		public String mMacAddr;
		public DeviceInfo(String name,String macAddr) {
			mName=name;
			mMacAddr=macAddr;
		}
	}
	
	private Context mContext = null;
	private List<DeviceInfo> mPairedDevices = new ArrayList<DeviceInfo>();

	/**
	 * Rows follow the iteration order of the returned bonded set, which is not sorted.
	 */
	public BluetoothDeviceAdapter(Context context, BluetoothAdapter bta) {
		mContext = context;
		Set<BluetoothDevice> devices =bta.getBondedDevices();
		for(BluetoothDevice bd:devices){
			Log.v(TAG, "name="+bd.getName()+",mac="+bd.getAddress());
			mPairedDevices.add(new DeviceInfo(bd.getName(), bd.getAddress()));
		}
	}

	@Override
	public int getCount() {
		return mPairedDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mPairedDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {
		// A recycled row is reused when one is given, and device_item is inflated only when there
		// is none. Both text views are refilled for this position each time.
		if (null == convert) {
			convert = LayoutInflater.from(mContext).inflate(R.layout.device_item, null);
		}
		TextView name = (TextView) convert.findViewById(R.id.deviceNameTextView);
		TextView macAddress = (TextView) convert.findViewById(R.id.macAddressTextView);
		name.setText(mPairedDevices.get(position).mName);
		macAddress.setText(mPairedDevices.get(position).mMacAddr);
		return convert;
	}
	
	/**
	 * After release, getCount returns 0, but this method does not call notifyDataSetChanged, so
	 * the list view is not told of the change.
	 */
	public void release(){
		if (mPairedDevices != null) {
			mPairedDevices.clear();
		}
	}


}
