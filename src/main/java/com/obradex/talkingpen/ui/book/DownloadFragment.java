/*
 * Shows the pen's download queue as a list. The queue is fetched once over the device HTTP API
 * when the view is created and kept in bookIndex, which the adapter reads live for every row.
 * Users tick rows one by one or all at once with the header toggle, then delete the ticked rows or
 * all tasks, or pause, resume or remove a single task from its row icon. Each server call changes
 * the local list only when the response's error number is 0, then redraws and calls sendReqUpdate
 * so other screens reload. Progress arrives as "download" events on the main thread through
 * EventBus, which is registered in onCreate and unregistered in onDestroy, and a "disconnected"
 * event leaves the screen.
 */
package com.obradex.talkingpen.ui.book;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.DownloadIndex;
import com.obradex.talkingpen.obj.DownloadTask;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.util.MyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.image.ImageOptions;

public class DownloadFragment extends Fragment implements View.OnClickListener {

    /**
     * Stays null until the first fetch succeeds, and getCount reports 0 rows until then. So the
     * row listeners, which read it without a null check, can only run once it is set.
     */
    private DownloadIndex bookIndex = null;
    private View root;
    private MyAdapter adapter;
    private ImageView check_btn;
    /**
     * True only when every loaded task is ticked, whether by the header toggle or by ticking each
     * row. Unticking any row or a successful delete clears it, and setCheckImage draws it.
     */
    private boolean isCheck = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_download_list, container, false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        root.findViewById(R.id.delete_txt).setOnClickListener(this);
        root.findViewById(R.id.delete_all).setOnClickListener(this);
        root.findViewById(R.id.delete_txt).setOnClickListener(this);

        check_btn = root.findViewById(R.id.check_btn);
        check_btn.setOnClickListener(this);
        ListView listView = (ListView) root.findViewById(R.id.list);
        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);

        // Only the success callback is handled. A result that is not a DownloadIndex leaves
        // bookIndex null, so the list stays empty. notifyDataSetChanged makes the adapter re-read
        // getCount against the new index.
        JYPenHttpApi.getInstance().getDownloadIndex(new DirectApCallBack() {
            @Override
            public void onSuccess(Object obj) {
                Log.e("tag", "tag");
                if (obj instanceof DownloadIndex) {
                    bookIndex = (DownloadIndex) obj;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return root;
    }

    /**
     * The header image is not bound to isCheck, so this must be called after every change to the
     * flag, or the icon and the rows disagree.
     */
    private void setCheckImage() {
        if (!isCheck) {
            check_btn.setImageResource(R.mipmap.btn_check);
        } else {
            check_btn.setImageResource(R.mipmap.btn_checked);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the header controls by view id, and every case handles its own result
        // asynchronously.
        switch (v.getId()) {
            case R.id.check_btn: {
                // With nothing loaded the toggle does nothing, so isCheck can never become true on
                // an empty list.
                if (bookIndex == null || bookIndex.getTasks() == null || bookIndex.getTasks().size() <= 0) {
                    return;
                }
                // Flips the flag, then pushes the same value into every task. For example, with
                // three rows of which one is ticked and isCheck false, all three become ticked and
                // isCheck becomes true.
                isCheck = !isCheck;
                setCheckImage();
                for (DownloadTask o : bookIndex.getTasks()) {
                    o.setCheck(isCheck);
                }
                adapter.notifyDataSetChanged();

            }
            break;
            case R.id.delete_txt: {
                // Two passes are made over the tasks: this one counts ticked rows so the id array
                // can be sized exactly, and the next one fills it.
                int count_del = 0;
                int index = 0;
                if (bookIndex != null && bookIndex.getTasks() != null) {
                    for (DownloadTask o : bookIndex.getTasks()) {
                        if (o.isCheck()) {
                            count_del++;
                        }
                    }
                }
                // A count of zero covers both an unloaded list and no ticked rows, so no request
                // is sent. Past this point bookIndex is known to be loaded.
                if (count_del <= 0) {
                    Toast.makeText(getActivity(), R.string.no_choose_download, Toast.LENGTH_SHORT).show();
                    break;
                }
                long[] ids = new long[count_del];
                for (DownloadTask o : bookIndex.getTasks()) {
                    if (o.isCheck()) {
                        // Tick states cannot change between the two passes, so exactly count_del
                        // slots are filled. For example, ticks [yes, no, yes] give count_del 2 and
                        // ids holding the first and third task ids.
                        if (index < count_del) {
                            ids[index] = o.getId();
                            index++;
                        }
                    }
                }
                JYPenHttpApi.getInstance().deleteDownloadId(ids, new DirectApCallBack() {
                    @Override
                    public void onSuccess(Object obj) {
                        // A null activity means the fragment was detached before the reply
                        // arrived. Returning here keeps Toast and the list from being touched
                        // without a context.
                        if (getActivity() == null) {
                            return;
                        }
                        if (obj instanceof BaseResponse) {
                            BaseResponse response = (BaseResponse) obj;
                            if (response.getErrNo() == 0) {
                                // Matches are gathered first and removed in one removeAll, because
                                // removing from the task list while a for-each walks it would
                                // throw ConcurrentModificationException. Tasks that share an id
                                // are all removed.
                                List<DownloadTask> downloadTaskList = new ArrayList<>();
                                for (long id : ids) {
                                    for (DownloadTask o : bookIndex.getTasks()) {
                                        if (o.getId() == id) {
                                            downloadTaskList.add(o);
                                        }
                                    }
                                }
                                bookIndex.getTasks().removeAll(downloadTaskList);
                                // The rows left are all unchecked.
                                isCheck = false;
                                setCheckImage();
                                sendReqUpdate();
                                adapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
                            } else {
                                // A server message takes precedence over the generic failure text.
                                // A reply that is not a BaseResponse is also reported as a
                                // failure, and the list is left as it was.
                                if (response.getErrMsg() != null) {
                                    Toast.makeText(getActivity(), response.getErrMsg(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
            break;
            case R.id.delete_all:
                // The request goes out even when the list is empty or not yet loaded, so the
                // server side is cleared either way.
                JYPenHttpApi.getInstance().deleteAllDownload(new DirectApCallBack() {
                    @Override
                    public void onSuccess(Object obj) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (obj instanceof BaseResponse) {
                            BaseResponse response = (BaseResponse) obj;
                            if (response.getErrNo() == 0) {
                                // Clears the local list only after the server confirms (if it has
                                // loaded); the rows are then redrawn before other screens are
                                // asked to reload.
                                if (bookIndex != null && bookIndex.getTasks() != null) {
                                    bookIndex.getTasks().clear();
                                }
                                isCheck = false;
                                setCheckImage();
                                adapter.notifyDataSetChanged();
                                sendReqUpdate();
                                Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
                            } else {
                                if (response.getErrMsg() != null) {
                                    Toast.makeText(getActivity(), response.getErrMsg(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                        }

                    }
                });


                break;

            case R.id.back_btn: {
                // Pops one entry from the controller that owns the clicked view.
                Navigation.findNavController(v).popBackStack();
            }
            break;
            default:
                break;

        }
    }

    /**
     * Drops the index cached by JYPenApi, then posts "req_update" so subscribers fetch fresh data.
     * This fragment's own subscriber ignores that event through its default branch.
     */
    private void sendReqUpdate() {
        JYPenApi.getInstance().clearBookIndex();
        MsgEvent msgEvent = new MsgEvent();
        MsgEvent.PayLoad payLoad = new MsgEvent.PayLoad();
        msgEvent.setEvent("req_update");
        EventBus.getDefault().post(msgEvent);
    }

    /**
     * MAIN mode delivers events on the UI thread, the same thread as the click handlers and
     * getView, so tasks and the adapter are changed from one thread only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent msgEvent) {

        if (msgEvent != null && msgEvent.getEvent() != null) {
            switch (msgEvent.getEvent()) {
                case "download": {
                    // A task id of 0 is treated as no task. Events that arrive before the list
                    // loads are dropped, and only the next event after loading is shown.
                    if (msgEvent.getPayload() != null && msgEvent.getPayload().getTaskId() != 0) {
                        if (bookIndex != null && bookIndex.getTasks() != null) {
                            for (DownloadTask o : bookIndex.getTasks()) {
                                if (o.getId() == msgEvent.getPayload().getTaskId()) {
                                    o.setSpeed(msgEvent.getPayload().getSpeed());
                                    int pro = msgEvent.getPayload().getProcess();
                                    o.setProcess(pro);
                                    // Any progress above 0 sets state 2, even on a task drawn as
                                    // waiting or paused. For example, process 37 on a state 0 task
                                    // makes the row show its speed and a 37% bar. Progress 0
                                    // leaves the state alone.
                                    if (pro > 0) {
                                        o.setState(2);
                                    }
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }

                                    // Ids are taken as unique here, and only the first matching
                                    // task is updated.
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
                case "disconnected": {
                    // Losing the connection leaves this screen, since every action here needs the
                    // device. The host's controller is asked, as the view may be gone, and only
                    // this screen's entry is popped.
                    NavHostFragment.findNavController(this).popBackStack(R.id.navigation_download_management, true);

                }
                break;
                default:
                    break;
            }

        }
    }


    /**
     * Rows are read straight from bookIndex by position. The two shared listeners find their task
     * through the clicked view's tag, not the position, so they stay correct when rows are
     * rebound.
     */
    public class MyAdapter extends BaseAdapter {
        Context context;
        /**
         * Drives the row's action icon: a finished task (process 100) is deleted, and any other
         * task is paused or resumed depending on its state.
         */
        View.OnClickListener onPauseClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof DownloadTask) {
                    DownloadTask o = (DownloadTask) v.getTag();
                    // The return after sending the delete keeps a finished task from also getting
                    // a pause or resume request.
                    if (o.getProcess() == 100) {

                        JYPenHttpApi.getInstance().deleteDownloadId(new long[]{o.getId()}, new DirectApCallBack() {
                            @Override
                            public void onSuccess(Object obj) {
                                if (getActivity() == null) {
                                    return;
                                }
                                if (obj instanceof BaseResponse) {
                                    BaseResponse response = (BaseResponse) obj;
                                    if (response.getErrNo() == 0) {
                                        // Removing inside the for-each does not throw because the
                                        // loop breaks straight away, before the iterator advances
                                        // again.
                                        for (DownloadTask d : bookIndex.getTasks()) {
                                            if (d.getId() == o.getId()) {
                                                bookIndex.getTasks().remove(d);
                                                break;
                                            }
                                        }
                                        sendReqUpdate();
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (response.getErrMsg() != null) {
                                            Toast.makeText(getActivity(), response.getErrMsg(), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        return;
                    }
                    // states 0 (waiting) and 1 (paused) resume, anything else pauses
                    if (o.getState() != 0 && o.getState() != 1) {

                        JYPenHttpApi.getInstance().pauseDownload(o.getId(), new DirectApCallBack() {
                            @Override
                            public void onSuccess(Object obj) {
                                if (getActivity() == null) {
                                    return;
                                }
                                if (obj instanceof BaseResponse) {
                                    BaseResponse response = (BaseResponse) obj;
                                    if (response.getErrNo() == 0) {
                                        for (DownloadTask d : bookIndex.getTasks()) {
                                            if (d.getId() == o.getId()) {
                                                // State 1 makes getView show the pause text and the
                                                // download icon, so the next click on this icon
                                                // resumes.
                                                d.setState(1);
                                                break;
                                            }
                                        }
                                        sendReqUpdate();
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (response.getErrMsg() != null) {
                                            Toast.makeText(getActivity(), response.getErrMsg(), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        JYPenHttpApi.getInstance().resumeDownload(o.getId(), new DirectApCallBack() {
                            @Override
                            public void onSuccess(Object obj) {
                                if (getActivity() == null) {
                                    return;
                                }
                                if (obj instanceof BaseResponse) {
                                    BaseResponse response = (BaseResponse) obj;
                                    if (response.getErrNo() == 0) {
                                        for (DownloadTask d : bookIndex.getTasks()) {
                                            if (d.getId() == o.getId()) {
                                                // State 2 makes getView show the speed and the pause
                                                // icon, unless process is already 100, in which case
                                                // the row shows success.
                                                d.setState(2);
                                                break;
                                            }
                                        }
                                        sendReqUpdate();
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (response.getErrMsg() != null) {
                                            Toast.makeText(getActivity(), response.getErrMsg(), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        };
        /**
         * Toggles one row's tick and recomputes the header flag. Ticking scans every task, so with
         * three rows of which two are ticked, ticking the third sets isCheck true. Unticking
         * clears the flag without scanning.
         */
        View.OnClickListener onCheckClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof DownloadTask) {
                    DownloadTask o = (DownloadTask) v.getTag();
                    o.setCheck(!o.isCheck());
                    if (o.isCheck()) {
                        boolean is_all = true;
                        for (DownloadTask o2 : bookIndex.getTasks()) {
                            if (!o2.isCheck()) {
                                is_all = false;
                                break;
                            }
                        }
                        isCheck = is_all;
                    } else {
                        isCheck = false;
                    }
                    setCheckImage();
                    adapter.notifyDataSetChanged();
                }
            }
        };
        private ImageOptions options;

        /**
         * The context is kept for inflating row layouts in getView.
         */
        MyAdapter(Context context) {
            this.context = context;
            ImageOptions.Builder builder = new ImageOptions.Builder();
            builder.setLoadingDrawableId(R.mipmap.book_loading)//加载中的图片
                    .setFailureDrawableId(R.mipmap.book_loading)//加载失败的图片
                    .setSize(400, 400)//设置大小
                    .setCrop(false);
            options = builder.build();
        }

        @Override
        public int getCount() {
            // Reports 0 until both the index and its task list exist, so getView is never asked
            // for rows before loading.
            return bookIndex != null && bookIndex.getTasks() != null ? bookIndex.getTasks().size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holderView = null;
            // A row view is reused only if its id matches this position. A fresh view gets the
            // position as its id, so a view recycled from another position is discarded and
            // inflated again.
            if (convertView == null || convertView.getId() != position) {

                holderView = new HolderView();
                convertView = LayoutInflater.from(context).inflate(R.layout.download_task_item, parent, false);


                holderView.state = convertView.findViewById(R.id.state);
                holderView.size = convertView.findViewById(R.id.size);
                holderView.title = convertView.findViewById(R.id.title);
                holderView.progress = convertView.findViewById(R.id.progress);
                holderView.check_btn = convertView.findViewById(R.id.check_btn);
                holderView.state_img = convertView.findViewById(R.id.state_img);
                convertView.setId(position);
                convertView.setTag(holderView);

            } else {
                holderView = (HolderView) convertView.getTag();
            }

            // The bounds and null check leave the row's widgets as they were last bound when the
            // list shrank or holds a null entry.
            if (position < bookIndex.getTasks().size() && bookIndex.getTasks().get(position) != null) {
                DownloadTask downloadTask = bookIndex.getTasks().get(position);
                holderView.title.setText(downloadTask.getName());
                // Shows downloaded bytes over total bytes, each formatted by MyUtil.getSizeString.
                // Locale.US keeps the separator and digits fixed.
                String strShow = String.format(Locale.US, "%s / %s", MyUtil.getSizeString(downloadTask.getCurDownloadProcess())
                        , MyUtil.getSizeString(downloadTask.getSize()));
                holderView.size.setText(strShow);

                // State is checked before progress, so waiting and paused rows never update the
                // bar. For example, a task in state 2 at process 100 shows success with a delete
                // icon, and at process 40 it shows its speed with a pause icon.
                if (downloadTask.getState() == 0) {
                    holderView.state.setText(R.string.waiting_for_download);
                    holderView.state_img.setImageResource(R.mipmap.b_delete_rou);
                } else if (downloadTask.getState() == 1) {
                    holderView.state.setText(R.string.pause);
                    holderView.state_img.setImageResource(R.mipmap.b_download_rou);
                } else if (downloadTask.getProcess() == 100) {
                    holderView.state.setText(R.string.success);
                    holderView.state_img.setImageResource(R.mipmap.b_delete_rou);
                    holderView.progress.setMax(100);
                    holderView.progress.setProgress(downloadTask.getProcess());
                } else {
                    String showSpeed = String.format(Locale.US, "%s/sec", MyUtil.getSizeString(downloadTask.getSpeed()));
                    holderView.state.setText(showSpeed);
                    holderView.state_img.setImageResource(R.mipmap.b_pause_rou);
                    holderView.progress.setMax(100);
                    holderView.progress.setProgress(downloadTask.getProcess());

                }

                // The tags are reset on every bind so that a recycled row's listeners act on the
                // task now shown, not the one bound before.
                holderView.state.setTag(downloadTask);


                if (downloadTask.isCheck()) {
                    holderView.check_btn.setImageResource(R.mipmap.btn_checked);

                } else {
                    holderView.check_btn.setImageResource(R.mipmap.btn_check);
                }
                holderView.check_btn.setTag(downloadTask);
                holderView.check_btn.setOnClickListener(onCheckClick);
                holderView.state_img.setTag(downloadTask);
                holderView.state_img.setOnClickListener(onPauseClick);
            }
            return convertView;
        }

        /**
         * Caches the row's child views after one lookup. It is stored as the row view's tag and
         * read back when that view is reused.
         */
        class HolderView {
            ImageView state_img = null;
            ImageView check_btn = null;
            ProgressBar progress = null;
            TextView state = null;
            TextView title = null;
            TextView size = null;


        }
    }
}
