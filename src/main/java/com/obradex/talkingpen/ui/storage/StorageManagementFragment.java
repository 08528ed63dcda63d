/*
 * Shows the storage capacity and the top-level directories of the current device; tapping a
 * directory opens the file list with the directory's name under the key "directory". Capacity
 * comes from the DeviceUsed that JYPenApi has cached, or is fetched through deviceSd and then
 * cached. The directory list is fetched through getDiskIndex only while list is empty. The screen
 * pops itself when the device is offline on resume or when a disconnected event arrives on
 * EventBus.
 */
package com.obradex.talkingpen.ui.storage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.DeviceUsed;
import com.obradex.talkingpen.obj.Directory;
import com.obradex.talkingpen.obj.DirectoryList;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.util.MyConfig;
import com.obradex.talkingpen.util.MyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StorageManagementFragment extends Fragment implements View.OnClickListener {
    private MyAdapter adapter = null;
    private View root = null;
    private TextView capacity;
    private TextView available;
    /**
     * Capacity data. Because this is a field of the fragment, it outlives a rebuilt view, and it
     * is copied into JYPenApi so that later screens can skip the request.
     */
    private DeviceUsed used = null;
    /**
     * Directory entries shown by the adapter. Once they are filled, returning to this fragment
     * reuses them instead of fetching again.
     */
    private List<Directory> list = new ArrayList<>();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_storage_list, container, false);
        capacity = root.findViewById(R.id.capacity);
        available = root.findViewById(R.id.available);

        root.findViewById(R.id.back_btn).setOnClickListener(this);

        adapter = new MyAdapter(getContext());
        ListView lv = root.findViewById(R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap is ignored if the list is shorter than the position, so it never indexes
                // past the end.
                if (list.size() > position) {
                    Bundle bundle = new Bundle();
                    bundle.putString("directory", list.get(position).getName());
                    Navigation.findNavController(root)
                                .navigate(R.id.navigation_file_list, bundle, MyConfig.options);
                }
            }
        });

        // A fresh value is taken from the JYPenApi cache only when this fragment has none yet.
        if (used == null) {
            used = JYPenApi.getInstance().getDeviceUsed();
        }
        if (used != null) {
            viewCapacity();
        } else {
            // The result is applied only when its error number is 0 and the fragment is still
            // attached; otherwise the capacity labels keep their layout text.
            JYPenHttpApi.getInstance().deviceSd(new DirectApCallBack() {
                @Override
                public void onSuccess(Object object) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (object instanceof DeviceUsed) {
                        DeviceUsed result = (DeviceUsed) object;
                        if (result.getErrNo() == 0) {
                            used = result;
                            JYPenApi.getInstance().setDeviceUsed(used);
                            viewCapacity();
                        }
                    }
                }
            });
        }

        // The directory list is fetched only while list is empty. A reply with no directories
        // leaves it empty, so the next view creation asks again.
        if (list.size() == 0) {
            // 获取所有目录
            JYPenHttpApi.getInstance().getDiskIndex(new DirectApCallBack() {
                @Override
                public void onSuccess(Object object) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (object instanceof DirectoryList) {
                        DirectoryList result = (DirectoryList) object;
                        if (result.getErrNo() == 0) {
                            if (null != result.getDirectory() && result.getDirectory().size() > 0) {
                                // Entries are added to the existing list rather than replacing it,
                                // which relies on the fetch running only while list is empty.
                                list.addAll(result.getDirectory());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }

        return root;
    }

    /**
     * Fills both labels from used, and returns early when either used or the activity is missing.
     * Both counts are multiplied by 1024 before MyUtil.getSizeString, and the 1024L keeps each
     * product in long. Example: a total of 2048 and used of 512 give 2097152 for the capacity and
     * 2097152 − 524288 = 1572864 for the available space. A zero count stays 0.
     */
    private void viewCapacity() {
        if (used == null || getActivity() == null) {
            return;
        }

        long total = 0;
        long use = 0;
        if (used.getTotal() != 0) {
            total = used.getTotal() * 1024L;
        }
        if (used.getUsed() != 0) {
            use = used.getUsed() * 1024L;
        }
        String title1 = String.format(Locale.US, getActivity().getString(R.string.capacity_with_val),
                MyUtil.getSizeString(total));
        String title2 = String.format(Locale.US, getActivity().getString(R.string.available_with_val),
                MyUtil.getSizeString(total - use));
        capacity.setText(title1);
        available.setText(title2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves the screen if the device went offline while another screen was on top.
        if (!JYPenApi.getInstance().isDeviceOnline()) {
            Navigation.findNavController(root).popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                Navigation.findNavController(v)
                        .popBackStack();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event) {
        if (event != null && event.getEvent() != null) {
            // Connected and download are received but change nothing on this screen.
            switch (event.getEvent()) {
                case "connected":
                    break;
                case "disconnected":
                    // The pop is wrapped in try/catch, so an event that arrives when no navigation
                    // controller can be found for root prints a stack trace instead of crashing.
                    try {
                        Navigation.findNavController(root).popBackStack();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "download":
                    break;
            }
        }
    }

    /**
     * Adapter over list with one name label per row. getItem returns the position, and taps read
     * list directly.
     */
    public class MyAdapter extends BaseAdapter {
        Context context;
        MyAdapter(Context context) {
            this.context = context;
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return (list == null ? 0 : list.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holder = null;
            View view = null;
            // Same reuse rule as the file list: a recycled view is kept only when its stored id
            // equals the position being drawn; otherwise a new folder row is inflated.
            if (convertView == null || convertView.getId() != position) {
                holder = new HolderView();
                view = LayoutInflater.from(context).inflate(R.layout.folder_item,
                        parent, false);
                holder.name = (TextView) view.findViewById(R.id.name);

                view.setId(position);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HolderView) view.getTag();
            }

            if (position < list.size()) {
                Directory curr = list.get(position);
                holder.name.setText(curr.getName());
            }

            return view;
        }

        class HolderView{
            TextView name = null;
        }
    }
}
