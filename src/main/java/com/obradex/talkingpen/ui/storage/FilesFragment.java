/*
 * Shows the files of one directory on the pen device and lets the user play, delete and page
 * through them. The file list comes over HTTP from JYPenHttpApi, while play, volume and refresh
 * commands go out as SocketPacket strings through the websocket service that MainActivity holds.
 * The fields list, isPlaying and curTrackId are shared by the HTTP callbacks, the click handlers
 * and the EventBus handler; MyAdapter reads them again on every notifyDataSetChanged. The fragment
 * registers with EventBus in onCreate and unregisters in onDestroy. Rows can be swiped open to
 * show a delete button, and sets tracks the open rows so that opening one or starting a scroll
 * closes the others.
 */
package com.obradex.talkingpen.ui.storage;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.JWebSocketClientService;
import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.File;
import com.obradex.talkingpen.obj.FileList;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.obj.SocketPacket;
import com.obradex.talkingpen.util.view.SwipeListLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilesFragment extends Fragment implements View.OnClickListener {
    /**
     * Built in onCreateView before the first fetch, so the HTTP callback always has an adapter to
     * notify. It reads the fragment's list directly rather than holding its own copy.
     */
    private MyAdapter adapter = null;
    private View root = null;
    private TextView no_data;
    private TextView my_account_title;
    private TextView no_rec_data_info;
    private String directory;
    /**
     * Last FileList answer whose error number was 0; list is a new ArrayList built from its files,
     * so deleting rows changes only list.
     */
    private FileList used = null;
    private List<File> list = new ArrayList<>();
    private ImageView play_btn;
    /**
     * Local guess at whether the device is playing. Taps set it at once, and later pause, resume
     * and mediaPlay events from the device overwrite it.
     */
    private boolean isPlaying = false;
    /**
     * Track id that is playing in this directory, or -1 when nothing is or when another directory
     * is playing. A row is drawn red only when this matches and isPlaying is true.
     */
    private int curTrackId = -1;
    /**
     * Swipe rows that are open at the moment; both the scroll listener and MyOnSlipStatusListener
     * close and remove entries here.
     */
    private Set<SwipeListLayout> sets = new HashSet<>();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_file_list, container, false);
        play_btn = root.findViewById(R.id.play_btn);
        no_data = root.findViewById(R.id.no_data);
        no_rec_data_info = root.findViewById(R.id.no_data_info);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        root.findViewById(R.id.sync_btn).setOnClickListener(this);
        root.findViewById(R.id.vol_down).setOnClickListener(this);
        root.findViewById(R.id.vol_up).setOnClickListener(this);
        root.findViewById(R.id.prev_btn).setOnClickListener(this);
        root.findViewById(R.id.next_btn).setOnClickListener(this);
        my_account_title = root.findViewById(R.id.my_account_title);
        play_btn.setOnClickListener(this);

        adapter = new MyAdapter(getContext());
        ListView lv = root.findViewById(R.id.list);
        lv.setAdapter(adapter);
        // 为ListView绑定监听器，监听滑动状态的改变
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当listview开始滑动时，若有item的状态为Open，则Close，然后移除
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && sets.size() > 0) {
                    for (SwipeListLayout s : sets) {
                        s.setStatus(SwipeListLayout.Status.Close, true);
                        sets.remove(s);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)
            {
            }
        });

        // The directory name is put in the bundle by StorageManagementFragment when a directory
        // row is tapped. With no arguments, directory stays null, the title is not set and
        // getFileList does nothing.
        Bundle arguments = getArguments();
        if (arguments != null) {
            directory = arguments.getString("directory");
            my_account_title.setText(directory);
        }
        // Passing false keeps the first load silent; only the sync button asks for the success
        // toast.
        getFileList(false);
        updatePlayStatus();

        return root;
    }

    private void updatePlayStatus() {
        if (isPlaying) {
            play_btn.setImageResource(R.drawable.btn_pause);
        } else {
            play_btn.setImageResource(R.drawable.btn_play);
        }
    }

    /**
     * Asks the device for the files in directory and does nothing when the name is null or empty.
     * The callback is dropped once the fragment has no activity. Only a FileList with error number
     * 0 replaces list, so a failed sync keeps the old rows and shows no toast.
     */
    private void getFileList(boolean isShowState) {
        if (!TextUtils.isEmpty(directory)) {
            JYPenHttpApi.getInstance().getDiskFiles(directory, new DirectApCallBack() {
                @Override
                public void onSuccess(Object object) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (object instanceof FileList) {
                        FileList result = (FileList) object;
                        if (result.getErrNo() == 0) {
                            used = result;
                            list = new ArrayList<>(used.getFiles());
                            adapter.notifyDataSetChanged();
                            if (isShowState) {
                                Toast.makeText(getContext(), R.string.success, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // The empty-state views are switched only for the directory named REC; for
                    // other directories they keep whatever visibility the layout gives them.
                    if ("REC".equals(directory)) {
                        if (list != null && list.size() > 0) {
                            no_data.setVisibility(View.GONE);
                            no_rec_data_info.setVisibility(View.GONE);
                        } else {
                            no_data.setVisibility(View.VISIBLE);
                            no_rec_data_info.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 获取同步的最新状态
        pushEvent(SocketPacket.getFlushDirectoryEvent(directory));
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
            case R.id.sync_btn:
                getFileList(true);
                break;
            case R.id.prev_btn:
                pushEvent(SocketPacket.getMediaEvent("prev"));
                break;
            case R.id.next_btn:
                pushEvent(SocketPacket.getMediaEvent("next"));
                break;
            case R.id.vol_down:
                pushEvent(SocketPacket.getVolumeEvent("down"));
                break;
            case R.id.vol_up:
                pushEvent(SocketPacket.getVolumeEvent("up"));
                break;
            case R.id.play_btn:
                // The state flips before the device answers, so the button shows the new state at
                // once. A later pause or resume event from the device corrects it if the command
                // did not take effect.
                if (isPlaying) {
                    pushEvent(SocketPacket.getMediaEvent("pause"));
                    isPlaying = false;
                } else {
                    isPlaying = true;
                    pushEvent(SocketPacket.getMediaEvent("play"));
                }
                updatePlayStatus();
                break;
        }
    }

    /**
     * Sends a raw socket packet to the current device. It returns without sending when the device
     * id is 0, the host activity is not MainActivity, or the service is null; nothing is queued,
     * so such events are lost.
     */
    private void pushEvent(String event) {
        if (JYPenApi.getInstance().getCurrentDeviceId() == 0) {
            return;
        }
        if (getActivity() instanceof MainActivity) {
            JWebSocketClientService service = ((MainActivity)getActivity()).getJWebSClientService();
            if (service != null) {
                service.send(event);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event) {
        if (event != null && event.getEvent() != null) {
            switch (event.getEvent()) {
                case "disconnected":
                    Navigation.findNavController(root).popBackStack(R.id.navigation_home,false);
                    break;
                case "connected":
                    pushEvent(SocketPacket.getFlushDirectoryEvent(directory));
                    break;
                case "pause":
                    if (event.getDeviceId() == JYPenApi.getInstance().getCurrentDeviceId()) {
                        isPlaying = false;
                        updatePlayStatus();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case "resume":
                    if (event.getDeviceId() == JYPenApi.getInstance().getCurrentDeviceId()) {
                        isPlaying = true;
                        updatePlayStatus();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case "mediaPlay":
                    if (event.getDeviceId() == JYPenApi.getInstance().getCurrentDeviceId()) {
                        // The track id is taken only when the event is for this directory and
                        // cleared otherwise. isPlaying is set either way, so no row turns red when
                        // another directory plays.
                        if (directory.equals(event.getPayload().getDirectory())) {
                            curTrackId = event.getPayload().getTrackId();
                        } else {
                            curTrackId = -1;
                        }
                        isPlaying = true;
                        updatePlayStatus();
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    /**
     * getItem and getItemId both return the position. Rows reach their File through view tags
     * instead of getItem.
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
            // Each row view stores its position as its view id, and a recycled view is reused only
            // when it was built for the same position. For example, a view made for position 3 and
            // handed back for position 5 is thrown away and a new row is inflated.
            if (convertView == null || convertView.getId() != position) {
                holder = new HolderView();
                view = LayoutInflater.from(context).inflate(R.layout.new_file_item,
                        parent, false);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.number = (TextView) view.findViewById(R.id.number);
                holder.delete_txt = view.findViewById(R.id.delete_txt);
                holder.item = view.findViewById(R.id.item);

                holder.listLayout = view.findViewById(R.id.sll_main);

                view.setId(position);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HolderView) view.getTag();
            }

            // 设置监听事件
            holder.listLayout.setOnSwipeStatusListener(new MyOnSlipStatusListener(holder.listLayout));

            // Guards against the list shrinking between getCount and this bind; such a row keeps
            // its old text.
            if (position < list.size()) {
                File curr = list.get(position);
                holder.name.setText(curr.getName());
                String text = curr.getTrackId() + "" ;
                holder.number.setText(text);
                // Example: with isPlaying true and curTrackId 7, only the row whose file has track
                // id 7 turns red, and every other row gets the dark text colour.
                if (isPlaying && curTrackId==curr.getTrackId()) {
                    holder.name.setTextColor(getResources().getColor(R.color.red));
                } else {
                    holder.name.setTextColor(getResources().getColor(R.color.color_30black));
                }
                // The bound File is stored on the button, so the click handler deletes the file
                // this row currently shows, even after the row has been rebound.
                holder.delete_txt.setTag(curr);
                holder.delete_txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() instanceof File) {
                            File file = (File)v.getTag();
                            ArrayList<Integer> array = new ArrayList<>();
                            array.add(file.getTrackId());
                            // Deletes a single track by its id. On error number 0, the same File
                            // object is removed from list and the list is redrawn. Any other
                            // answer leaves list unchanged and shows the device's message or a
                            // generic failure toast.
                            JYPenHttpApi.getInstance().deleteDiskFile(directory, array, new DirectApCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    if (object instanceof BaseResponse) {
                                        BaseResponse response = (BaseResponse)object;
                                        if (response.getErrNo() == 0) {
                                            list.remove(file);
                                            MyAdapter.this.notifyDataSetChanged();
                                            Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), response.getErrMsg(), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
                holder.item.setTag(curr);
                holder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() instanceof File) {
                            File file = (File)v.getTag();
                            // Starts playback of the tapped track and updates only the play
                            // button. The row is not recoloured here, because curTrackId changes
                            // only when the device's mediaPlay event arrives.
                            pushEvent(SocketPacket.getStartPlayEvent(directory, file.getTrackId()));
                            isPlaying = true;
                            updatePlayStatus();
                        }
                    }
                });
            }

            return view;
        }

        /**
         * Caches the views of one row; it is stored as the row view's tag and read back when that
         * view is reused.
         */
        class HolderView{
            TextView name = null;
            TextView number = null;
            TextView delete_txt = null;
            View item = null;

            SwipeListLayout listLayout;
        }
    }

    /**
     * Keeps the open-row set in step with swipes, so that opening one row first closes every row
     * already open.
     */
    class MyOnSlipStatusListener implements SwipeListLayout.OnSwipeStatusListener {

        private SwipeListLayout slipListLayout;

        public MyOnSlipStatusListener(SwipeListLayout slipListLayout) {
            this.slipListLayout = slipListLayout;
        }

        @Override
        public void onStatusChanged(SwipeListLayout.Status status) {
            // Open closes and forgets all rows that were open before, then records this one. Any
            // other status only removes this row from the set.
            if (status == SwipeListLayout.Status.Open) {
                //保存当前处于打开状态的item
                if (sets.size()>0) {
                    for (SwipeListLayout s : sets) {
                        s.setStatus(SwipeListLayout.Status.Close, true);
                        sets.remove(s);
                    }
                }
                sets.add(slipListLayout);
                } else {
                if (sets.contains(slipListLayout)) {
                    sets.remove(slipListLayout);
                }
                }
            }

        @Override
        public void onStartCloseAnimation() {
        }

        @Override
        public void onStartOpenAnimation() {
        }
    }
}
