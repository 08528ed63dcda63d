/*
 * Feeds a list of ApScanItem entries to an AdapterView, drawing each row with a signal icon chosen
 * from RSSI, the SSID text, a lock icon for encrypted entries and a highlight on one selected
 * position. The list is held by reference and is swapped or read through setDataSet and
 * getDataSet. setSelectItem stores a position and redraws every row, and getView compares each
 * row's position against it.
 */
package com.obradex.talkingpen.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.util.ByteIntConverter;

import java.util.ArrayList;
import java.util.List;

public class ApScanAdapter extends BaseAdapter {
    private List<ApScanItem> dataSet = new ArrayList<>();
    Context context;
    private String apEssid = null;
    /**
     * Position of the highlighted row. -1 matches no position, so nothing is highlighted until
     * setSelectItem is called.
     */
    private int selectItem = -1;
    /**
     * When false, a selected row gets only the background colour and the selection icon is not
     * made visible.
     */
    private boolean isEnableSelection;

    public ApScanAdapter(Context context, boolean isEnableSelection) {
        this.context = context;
        this.isEnableSelection = isEnableSelection;
    }

    public ApScanAdapter(Context context) {
        this.context = context;
    }

    public void setSelectItem(int selectItem) {
        this.selectItem = selectItem;
        notifyDataSetChanged();
    }

    public int getSelectItem() {
        return selectItem;
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    /**
     * Returns the live list, so a caller that changes it must call notifyDataSetChanged for the
     * rows to redraw. setDataSet also replaces the list without notifying.
     */
    public List<ApScanItem> getDataSet() {
        return dataSet;
    }

    @Override
    public Object getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled. A view is inflated and its children cached in a ViewHolder tag only
        // when no convertView is given; otherwise the cached holder is reused, so each image and
        // visibility below is set again on every call.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi_config_new, null);
            holder.level = (ImageView) convertView.findViewById(R.id.wifi_level);
            holder.title = (TextView) convertView.findViewById(R.id.wifi_name);
            holder.check = (ImageView) convertView.findViewById(R.id.wifi_checked);
            holder.selection = (ImageView) convertView.findViewById(R.id.wifi_select);
            holder.item = convertView.findViewById(R.id.net_sound_add_btn);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        ApScanItem item = dataSet.get(position);
        if(selectItem == position) {
            holder.item.setBackgroundResource(R.color.cyan_color);
            if (isEnableSelection)
                holder.selection.setVisibility(View.VISIBLE);
        }
        else {
            holder.item.setBackgroundResource(R.color.white);
            holder.selection.setVisibility(View.INVISIBLE);
        }
        // Lower RSSI values pick the higher-numbered icon. For example, RSSI 40 fails the first
        // test and passes the second, giving icon_wifi_3; anything at 90 or above gets
        // icon_wifi_1.
        if(item.RSSI<25)  holder.level.setImageResource(R.mipmap.icon_wifi_4);
        else if(item.RSSI<60) holder.level.setImageResource(R.mipmap.icon_wifi_3);
        else if(item.RSSI<90) holder.level.setImageResource(R.mipmap.icon_wifi_2);
        else holder.level.setImageResource(R.mipmap.icon_wifi_1);
        holder.title.setText( ByteIntConverter.convertHex2GBK(item.SSID));
        holder.level.setVisibility(View.VISIBLE);
        // A null Encry hides the lock, and so does the exact, case-sensitive string "NONE"; any
        // other value shows it.
        if (item.Encry == null) {
            holder.check.setVisibility(View.INVISIBLE);
        } else {
            if (!"NONE".equals(item.Encry)) {
                holder.check.setVisibility(View.VISIBLE);
                holder.check.setImageResource(R.mipmap.icon_wifi_lock);
            } else {
                holder.check.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    public final class ViewHolder {
        ImageView level, check, selection;
        TextView title;
        View item;
    }

    public void setDataSet(List<ApScanItem> dataSet) {
        this.dataSet = dataSet;
    }

    public void setapEssid(String apEssid) {
        this.apEssid = apEssid;
    }
}
