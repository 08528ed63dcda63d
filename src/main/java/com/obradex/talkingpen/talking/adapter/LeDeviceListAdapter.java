/*
 * List adapter for devices found by a Bluetooth LE scan. addDevice appends each newly seen device
 * and skips any whose MAC address is already listed, and clear empties the list. getView draws
 * each entry's name, address and status into le_device_item rows. Neither addDevice nor clear
 * calls notifyDataSetChanged, so the caller must call it for the list view to update.
 */
package com.obradex.talkingpen.talking.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.talking.ble.LeDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class LeDeviceListAdapter extends BaseAdapter {

    private Context mContext;
    private List<LeDeviceInfo> mLeDevices;

    // Adapter for holding devices found through scanning.
    public LeDeviceListAdapter(Context context) {
        mContext = context;
        mLeDevices = new ArrayList<LeDeviceInfo>();
    }

    /**
     * Linear search by MAC address. The first report of an address is kept, so a later result for
     * the same device with a new name or status does not replace it. For example, adding A, then
     * B, then A again leaves two entries.
     */
    public void addDevice(LeDeviceInfo device) {
    	boolean found = false;
        for (int i = 0; i < mLeDevices.size(); i++) {
        	LeDeviceInfo info = mLeDevices.get(i);
        	if (info.getMacAddr().equals(device.getMacAddr())) {
        		found = true;
        		break;
        	}
		}
        if (!found) {
        	mLeDevices.add(device);
        }
    }
    
    public void clear() {
    	mLeDevices.clear();
    }
     
    @Override
    public int getCount() {
        return mLeDevices.size();
    }
 
    @Override
    public Object getItem(int i) {
        // Positions outside 0 to size-1, including any position on an empty list, return null
        // rather than throwing.
        if (i < 0 || i > (mLeDevices.size() -1)) {
            return null;
        } else {
            return mLeDevices.get(i);
        }
    }
 
    @Override
    public long getItemId(int i) {
        return i;
    }
     
    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.le_device_item, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceName = (TextView) view.findViewById(R.id.deviceNameTextView);
            viewHolder.deviceMacAddr = (TextView) view.findViewById(R.id.macAddressTextView);
            viewHolder.deviceStatus = (TextView) view.findViewById(R.id.status);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
 
        LeDeviceInfo device = mLeDevices.get(i);
        final String deviceName = device.getName();
        // A null or empty name shows the unknown_device string instead.
        if (!TextUtils.isEmpty(deviceName)) {
            viewHolder.deviceName.setText(deviceName);
        } else {
            viewHolder.deviceName.setText(R.string.unknown_device);
        }
        viewHolder.deviceMacAddr.setText(device.getMacAddr());
        viewHolder.deviceStatus.setText(device.getStatus());
        return view;
    }
    
    static class ViewHolder {
        TextView deviceName;
        TextView deviceMacAddr;
        TextView deviceStatus;
    }
}
