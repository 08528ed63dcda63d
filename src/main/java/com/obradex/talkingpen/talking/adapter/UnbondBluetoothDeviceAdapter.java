/*
 * List adapter for nearby Bluetooth devices that are not yet paired, which also tracks the device
 * being paired. setState(BluetoothDevice) takes a device whose bond state changed and then redraws
 * the list. Bonding marks the device as the one being paired, bonded removes it from the list, and
 * none adds it back if absent. getView appends the bluetooth_pairing text to that device's
 * address. The list passed in is kept directly, not copied, so the adapter and the caller change
 * the same list.
 */
package com.obradex.talkingpen.talking.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

import java.util.ArrayList;
import java.util.List;

public class UnbondBluetoothDeviceAdapter extends BaseAdapter {
	private static final String TAG = "UnbondBluetoothDeviceAdapter";

	private Context mContext;
	private List<BluetoothDevice> mDevices;
	// 保存当前的状态
	private int mState;
	// 正常
	public final static int STATE_NORMAL = 1;
	// 正在搜索周边的设备
	public final static int STATE_DISCOVERYING = 2;
	// 正在与设备配对
	public final static int STATE_BOND_BONDING = 3;
	/**
	 * The device currently bonding, or null. It is cleared only when that same device reports
	 * bonded or none.
	 */
	private BluetoothDevice mPairingBluetoothDevice;
	
	public int getState() {
		return mState;
	}

	public void setState(int state) {
		this.mState = state;
	}

	// 设置配对状态
	public void setState(BluetoothDevice device) {
		if (device == null) {
			return;
		}
		// 绑定中
		if (BluetoothDevice.BOND_BONDING == device.getBondState()) {
			onPairing(device);
		} else if (BluetoothDevice.BOND_BONDED == device.getBondState()) { // 绑定完成
			setState(STATE_NORMAL);
			// remove relies on BluetoothDevice.equals, which compares addresses, so a different
			// object for the same device is still removed.
			mDevices.remove(device);
			if (device.equals(mPairingBluetoothDevice)) {
				mPairingBluetoothDevice = null;
			}
		} else if (BluetoothDevice.BOND_NONE == device.getBondState()) { // 没有配对
			setState(STATE_NORMAL);
			// isNewDevices uses the same equals test, so a device that fails pairing returns to
			// the list only once.
			if (isNewDevices(device)) {
				mDevices.add(device);
			}
			// A device other than the one being paired reporting none leaves the pairing marker in
			// place.
			if (device.equals(mPairingBluetoothDevice)) {
				mPairingBluetoothDevice = null;
			}
		}
		// Reached for every non-null device, including bond states matched by no branch.
		notifyDataSetChanged();
	}

	private boolean isNewDevices(BluetoothDevice device) {
		for (BluetoothDevice bd : mDevices) {
			if (bd.equals(device)) {
				return false;
			}
		}
		return true;
	}

	private void onPairing(BluetoothDevice device) {
		setState(STATE_BOND_BONDING);
		mPairingBluetoothDevice = device;
	}

	public UnbondBluetoothDeviceAdapter(Context context, List<BluetoothDevice> devices) {
		mContext = context;
		mDevices = devices;
		// A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
		if (mDevices == null) {
			mDevices = new ArrayList<BluetoothDevice>();
		}
	}

	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {
		if (null == convert) {
			convert = LayoutInflater.from(mContext).inflate(R.layout.device_item, null);
		}
		TextView name = (TextView) convert.findViewById(R.id.deviceNameTextView);
		TextView macAddress = (TextView) convert.findViewById(R.id.macAddressTextView);
		BluetoothDevice device = mDevices.get(position);
		// 如果正在与当前设备正在配对，那么显示“正在配对”的字样
		if (device.equals(mPairingBluetoothDevice)) {
			macAddress.setText(device.getAddress() + "   " + mContext.getString(R.string.bluetooth_pairing));
		} else {
			macAddress.setText(device.getAddress());
		}
		name.setText(device.getName());
		return convert;
	}
}
