/*
 * Fills an AdapterView with Bluetooth LE scan results, one row per result showing the device name
 * (or a placeholder string when the name is empty) and the device address. The caller hands over a
 * list through setDeviceList, which triggers a redraw. getCount and getItem treat a missing list
 * as empty. getView reuses recycled rows by keeping the two text views in a holder stored as the
 * row's tag.
 */
package com.obradex.talkingpen.ui.add;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
    private Context context;
    /**
     * Null until setDeviceList is first called. The adapter keeps the caller's list reference, so
     * that list must not change without another setDeviceList call or notifyDataSetChanged.
     */
    private List<ScanResult> deviceList;
    public DeviceAdapter(Context context){
        this.context=context;
    }
    public void setDeviceList(List<ScanResult> deviceList){
        this.deviceList=deviceList;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return deviceList != null ? deviceList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return deviceList != null ? deviceList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow list order and do not stay with a device when the
        // list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View result = convertView;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            result = LayoutInflater.from(context).inflate(R.layout.item_scan_layout, null);
            viewHolder.deviceName = (TextView) result.findViewById(R.id.device_name);
            viewHolder.deviceMac=(TextView) result.findViewById(R.id.device_mac);
            result.setTag(viewHolder);
        } else {
            // A recycled row always carries the holder set by setTag in the branch above, so the
            // cast holds.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (deviceList != null&&deviceList.get(position)!=null&&deviceList.get(position).getDevice() != null) {
            String deviceName = deviceList.get(position).getDevice().getName();
            // TextUtils.isEmpty covers both a null name and "", and either one shows the
            // unknown_device string.
            if (!TextUtils.isEmpty(deviceName)) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText(context.getString(R.string.unknown_device));
            }
            viewHolder.deviceMac.setText(deviceList.get(position).getDevice().getAddress());
        }
        return result;
    }

    class ViewHolder {
        TextView deviceName;
        TextView deviceMac;
    }
}
