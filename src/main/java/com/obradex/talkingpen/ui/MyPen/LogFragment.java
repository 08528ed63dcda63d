/*
 * Shows the app's log file as a list and lets the user delete it. getLogContent reads the whole
 * file, splits it into entries with a tag and a message, and flags entries whose tag mentions
 * Socket so the adapter gives them a different background. The list is rebuilt on every onResume
 * and after a successful delete. MyAdapter reads the fragment's logs list directly, so the list
 * and adapter share that state.
 */
package com.obradex.talkingpen.ui.MyPen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogFragment extends Fragment implements View.OnClickListener {
    private ListView listView;
    private List<LogPack> logs = new ArrayList<>();
    private MyAdapter adapter;

    /**
     * One parsed log entry; type 1 marks a Socket entry and 0 any other.
     */
    static class LogPack {
        String tag;
        String msg;
        int type = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log, root, false);

        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.delete_all).setOnClickListener(this);

        listView = view.findViewById(R.id.list);
        adapter = new MyAdapter(getContext());
        listView.setAdapter(adapter);

        return view;
    }

    private void getLogContent() {
        logs.clear();
        String content = FileUtil.getFileToString(FileUtil.getLogFilePath());
        if (!TextUtils.isEmpty(content)) {
            // Each "-->: " marker starts an entry, and the first " -- " in it splits tag from
            // message. "-->: Socket -- open" gives tag "Socket" and message "open", type 1. Chunks
            // without " -- ", such as text before the first marker, are dropped.
            String[] all = content.split("-->: ");

            if (all.length > 0) {
                for (String line: all) {
                    int index = line.indexOf(" -- ");
                    if (index != -1) {
                        LogPack pack = new LogPack();
                        pack.tag = line.substring(0, index);
                        pack.msg = line.substring(index + 4);
                        if (pack.tag.contains("Socket")) {
                            pack.type = 1;
                        }
                        logs.add(pack);
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
        // Selecting the position just past the last item scrolls the list to its end, where the
        // newest entries are.
        listView.setSelection(logs.size());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreateView, so the adapter and list view already exist when it calls
        // notifyDataSetChanged.
        getLogContent();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.delete_all:
                File file = new File(FileUtil.getLogFilePath());
                if (file.exists()) {
                    // The list is rebuilt only when deletion succeeds; otherwise the old entries
                    // stay on screen.
                    if (file.delete()) {
                        getLogContent();
                    }
                }
                break;
        }
    }

    public class MyAdapter extends BaseAdapter {
        Context context = null;

        MyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public int getCount() {
            return logs == null ? 0 : logs.size();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            HolderView holderView = null;
            View holder = null;

            // A recycled row is reused only when its view id equals this position; any other row
            // is discarded and a new one inflated and tagged with this position.
            if (convertView != null && convertView.getId() == i) {
                holder = convertView;
                holderView = (HolderView) holder.getTag();
            } else {
                holderView = new HolderView();
                holder = LayoutInflater.from(context).inflate(R.layout.log_item, viewGroup, false);
                holderView.name = holder.findViewById(R.id.name);
                holderView.msg = holder.findViewById(R.id.msg);
                holderView.view = holder;
                holder.setId(i);
                holder.setTag(holderView);
            }

            // Guards against a position past the current list size, leaving the row's old text in
            // place.
            if (i < logs.size()) {
                LogPack info = logs.get(i);

                holderView.name.setText(info.tag);
                holderView.msg.setText(info.msg);

                if (info.type == 1) {
                    holderView.view.setBackgroundResource(R.color.color_socket);
                } else {
                    holderView.view.setBackgroundResource(R.color.color_background);
                }
            }

            return holder;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        class HolderView {
            TextView name = null;
            TextView msg = null;
            View view = null;
        }
    }
}
