/*
 * Shows the downloader's tasks as a checkable list where each row can be started, paused or
 * deleted, and rows can be deleted in bulk. Rows are built from DownloaderManager's task list into
 * models, a list of MyFileDownloaderModel keyed by task id. The fragment, its adapter and the
 * click listeners all share that list. After that, DownloadPack events delivered by EventBus on
 * the main thread patch the matching row in place, and isReqUpdateUI batches the resulting
 * redraws. A handler polls once a second until the manager is ready, then reloads the list once to
 * pick up tasks that were not known at first.
 */
package com.obradex.talkingpen.ui.book;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.http.downloader.DownloaderManager;
import com.obradex.talkingpen.http.downloader.FileDownloaderModel;
import com.obradex.talkingpen.msg.DownloadPack;
import com.obradex.talkingpen.util.MyUtil;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 下载列表
 */

public class LocalDownloadFragment extends Fragment implements View.OnClickListener {
    private View root;
    /**
     * Select-all flag, flipped by the header button, reset by deletions and recomputed by row
     * check clicks; setCheckImage draws the header icon from it.
     */
    private boolean isCheck = false;
    private ImageView check_btn;
    private MyAdapter adapter;
    /**
     * One row per task id, because showDownloadFile skips ids already present; the adapter, the
     * click listeners and the event handler all read and change this same list.
     */
    private List<MyFileDownloaderModel> models = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime and unregistered in onDestroy, so the event
        // handler can update rows as long as the fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_download_list, container, false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        root.findViewById(R.id.delete_txt).setOnClickListener(this);
        root.findViewById(R.id.delete_all).setOnClickListener(this);
        root.findViewById(R.id.delete_txt).setOnClickListener(this);
        check_btn = (ImageView) root.findViewById(R.id.check_btn);
        check_btn.setOnClickListener(this);
        ListView listView = (ListView) root.findViewById(R.id.list);
        // The adapter must exist before showDownloadFile runs, since that method calls
        // notifyDataSetChanged on it for each task.
        listView.setAdapter(adapter = new MyAdapter(getActivity()));
        // Starts the readiness poll; the direct call below fills rows from the tasks already
        // known, and the later reload from the poll appends only ids not yet shown.
        handler.postDelayed(waitDownload, 1000);
        showDownloadFile();
        long sp = FileDownloader.getImpl().getTotal(-1015644500);
        long np = FileDownloader.getImpl().getTotal(-1015644500);
        Log.e("task-", "size:" + FileDownloader.getImpl().getTotal(-1895932728) + " so:" + FileDownloader.getImpl().getSoFar(-1895932728) + " mi:" + sp + " ni:" + np);
        return root;
    }

    /**
     * Builds one row per non-null task: state comes from getTaskState, while total, percent and
     * bytes so far come from the manager. A finished task takes both byte counts from its "size"
     * extra field and 100 percent instead. Rows whose id is already in models are dropped, so
     * calling this again only appends new tasks.
     */
    private void showDownloadFile() {
        List<FileDownloaderModel> list = DownloaderManager.getInstance().getAllTask();
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().bindService();
        }
        for (FileDownloaderModel taskModel : list) {
            if (taskModel == null) {
                continue;
            }
            Log.e("task-", "showTask id:" + taskModel.getId() + " so:" + DownloaderManager.getInstance().getSoFar(taskModel.getId()) + " si:" + DownloaderManager.getInstance().getTotal(taskModel.getId()) + "  url:" + taskModel.getUrl() + " path:" + taskModel.getPath());
            MyFileDownloaderModel model = new MyFileDownloaderModel();
            model.setModel(taskModel);
            model.setId(taskModel.getId());
            // The return value is not used; the call sets the row's state field, which the
            // finished check below reads.
            model.getTaskState();
            long size = DownloaderManager.getInstance().getTotal(model.getId());
            model.setSize(size);
            int process = DownloaderManager.getInstance().getProgress(model.getId());
            model.setProcess(process);
            size = DownloaderManager.getInstance().getSoFar(model.getId());
            model.setSoFarBytes(size);
            // A finished task whose "size" field is "2048" shows 2048 of 2048 at 100; if the field
            // is missing or does not parse, both counts become 0 but progress is still 100.
            if (model.getState() == MyFileDownloaderModel.STATE_DOWNLOADED) {
                try {
                    size = Long.parseLong(model.getModel().getExtFieldValue("size"));
                } catch (Exception e) {
                    e.printStackTrace();
                    size = 0;
                }
                model.setSoFarBytes(size);
                model.setSize(size);
                model.setProcess(100);
            }
            // Linear scan by id; this is what keeps a second call from duplicating rows.
            boolean isExist = false;
            for (MyFileDownloaderModel m : models) {
                if (m.getId() == model.getId()) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                models.add(model);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void setCheckImage() {
        if (!isCheck) {
            check_btn.setImageResource(R.mipmap.btn_check);
        } else {
            check_btn.setImageResource(R.mipmap.btn_checked);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops the readiness poll, so the runnable does not call showDownloadFile after the
        // fragment is destroyed.
        handler.removeCallbacks(waitDownload);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn://返回
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.check_btn://全选
                // Does nothing on an empty list, so the header icon cannot turn checked over no
                // rows.
                if (models.size() > 0) {
                    isCheck = !isCheck;
                    setCheckImage();
                    for (MyFileDownloaderModel model : models) {
                        model.setCheck(isCheck);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.delete_all://删除全部
                // Deletes every listed task from the manager, whether or not its row is checked.
                for (MyFileDownloaderModel model : models) {
                    DownloaderManager.getInstance().deleteTask(model.getId());
                }
                // The toast and the searchBook call happen only when there was something to
                // delete; the list is cleared and the header reset either way.
                if(models.size()>0){
                    Toast.makeText(getActivity(),R.string.success,Toast.LENGTH_SHORT).show();
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).searchBook();
                    }
                }
                models.clear();
                isCheck = false;
                setCheckImage();
                adapter.notifyDataSetChanged();
                break;
            case R.id.delete_txt://删除
                // Counts checked rows first so that, with none checked, nothing is deleted and
                // only the no-choice toast is shown.
                int count = 0;
                for (MyFileDownloaderModel model : models) {
                    if (model.isCheck()) {
                        count++;
                    }
                }
                if (count > 0) {
                    // Checked rows are gathered into a separate list and removed after the loop,
                    // because removing from models while iterating it would throw
                    // ConcurrentModificationException.
                    List<MyFileDownloaderModel> lists = new ArrayList<>();
                    for (MyFileDownloaderModel model : models) {
                        if (model.isCheck()) {
                            DownloaderManager.getInstance().deleteTask(model.getId());
                            lists.add(model);
                        }
                    }
                    // searchBook runs after every checked task has been deleted from the manager.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).searchBook();
                    }
                    models.removeAll(lists);
                    // The rows left are all unchecked.
                    isCheck = false;
                    setCheckImage();
                    Toast.makeText(getActivity(),R.string.success,Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(getActivity(),R.string.no_choose_download,Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();
    /**
     * Re-posts itself every 1000 ms until the manager reports ready, then calls showDownloadFile
     * once and stops polling.
     */
    private Runnable waitDownload = new Runnable() {
        @Override
        public void run() {
            if (DownloaderManager.getInstance().isReady()) {
                showDownloadFile();
            } else {
                handler.postDelayed(waitDownload, 1000);
            }
        }
    };


    /**
     * Time of the last redraw in milliseconds; starting at 0 makes the first request redraw at
     * once.
     */
    private long preTime = 0;
    /**
     * Delayed redraw queued by isReqUpdateUI; it also records its own run time so later requests
     * are measured from it.
     */
    private Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            preTime = System.currentTimeMillis();
        }
    };

    /**
     * Redraws at once if at least 800 ms have passed since the last redraw; otherwise it queues
     * one redraw for 900 ms after the last one. For example, 300 ms after a redraw it queues
     * updateUI with a 600 ms delay.
     */
    private void isReqUpdateUI() {
        long now = System.currentTimeMillis();
        long inter = now - preTime;
        if (inter >= 800) {
            preTime = System.currentTimeMillis();
            adapter.notifyDataSetChanged();
        } else {
            // Removing before posting keeps at most one delayed redraw queued, so a burst of
            // events causes one redraw.
            handler.removeCallbacks(updateUI);
            handler.postDelayed(updateUI, 900 - inter);
        }
    }

    /**
     * Each case finds the row with the event's download id and updates it; events for ids not in
     * models are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final DownloadPack requestPack) {
        if (requestPack == null) {
            return;
        }
        switch (requestPack.getState()) {
            // State 0 copies the byte counts and percent and marks the row downloading, but keeps
            // the row's last speed.
            case 0:
                for (MyFileDownloaderModel model : models) {
                    if (model.getId() == requestPack.getDownloadId()) {
                        model.setSoFarBytes(requestPack.getSoFarBytes());
                        model.setSize(requestPack.getTotalBytes());
                        model.setProcess(requestPack.getProgress());
                        model.setState(MyFileDownloaderModel.STATE_DOWNLOADING);
                        isReqUpdateUI();
                        // Stops at the first match, since models holds each id once.
                        break;
                    }
                }
                break;
            // State 1 is the same as state 0, plus the speed.
            case 1:
                for (MyFileDownloaderModel model : models) {
                    if (model.getId() == requestPack.getDownloadId()) {
                        model.setSoFarBytes(requestPack.getSoFarBytes());
                        model.setSize(requestPack.getTotalBytes());
                        model.setProcess(requestPack.getProgress());
                        model.setSpeed(requestPack.getSpeed());
                        model.setState(MyFileDownloaderModel.STATE_DOWNLOADING);
                        isReqUpdateUI();
                        break;
                    }
                }
                break;
            // State 2 only marks the row waiting, keeping its counts.
            case 2:
                for (MyFileDownloaderModel model : models) {
                    if (model.getId() == requestPack.getDownloadId()) {
                        model.setState(MyFileDownloaderModel.STATE_WAITING);
                        isReqUpdateUI();
                        break;
                    }
                }
                break;
            // State 3 marks the row waiting, like state 2, but also copies the event's counts and
            // percent.
            case 3:
                for (MyFileDownloaderModel model : models) {
                    if (model.getId() == requestPack.getDownloadId()) {
                        model.setSoFarBytes(requestPack.getSoFarBytes());
                        model.setSize(requestPack.getTotalBytes());
                        model.setProcess(requestPack.getProgress());
                        model.setState(MyFileDownloaderModel.STATE_WAITING);
                        isReqUpdateUI();
                        break;
                    }
                }
                break;
            // State 4 marks the row finished, with speed 0 and 100 percent. It ignores the event's
            // byte counts and takes both counts from the task's "size" extra field, or 0 if that
            // field does not parse.
            case 4:
                for (MyFileDownloaderModel model : models) {
                    if (model.getId() == requestPack.getDownloadId()) {
                        long size = 0;
                        try {
                            size = Long.parseLong(model.getModel().getExtFieldValue("size"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            size = 0;
                        }
                        model.setSoFarBytes(size);
                        model.setSize(size);
                        model.setProcess(100);
                        model.setSpeed(0);
                        model.setState(MyFileDownloaderModel.STATE_DOWNLOADED);
                        isReqUpdateUI();
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Reads rows straight from models; getItem and getItemId both just return the position.
     */
    public class MyAdapter extends BaseAdapter{
        Context context;
        MyAdapter(Context context){
            this.context=context;
        }
        @Override
        public int getCount() {
            if(models==null){
                return 0;
            }else{
                return models.size();
            }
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
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holder;
            // A recycled view is reused only if it was built for this same position, tracked by
            // overwriting the view id with the position. For example, a view made for row 3 that
            // is offered for row 7 is dropped and a new one is inflated.
            if(convertView==null||convertView.getId()!=position){
                holder=new HolderView();
                convertView=LayoutInflater.from(context).inflate(R.layout.download_task_item,parent,false);
                holder.state=(TextView)convertView.findViewById(R.id.state);
                holder.size=(TextView)convertView.findViewById(R.id.size);
                holder.title=(TextView)convertView.findViewById(R.id.title);
                holder.progress=(ProgressBar)convertView.findViewById(R.id.progress);
                holder.check_btn=(ImageView)convertView.findViewById(R.id.check_btn);
                holder.state_img=(ImageView)convertView.findViewById(R.id.state_img);
                convertView.setId(position);
                convertView.setTag(holder);
            }else{
                holder=(HolderView)convertView.getTag();
            }
            // Bounds guard: if the position is past the end or holds null, the view is returned as
            // inflated or as last drawn.
            if(position<models.size()&&models.get(position)!=null){
                MyFileDownloaderModel model = models.get(position);
                holder.title.setText(model.getModel().getExtFieldValue("title"));
                // Displayed as bytes so far over total, both formatted by MyUtil.getSizeString.
                String cur = MyUtil.getSizeString(model.getCurDownloadProcess());
                String sf = MyUtil.getSizeString(model.getSize());
                String sizeStr = String.format(Locale.US, "%s / %s", cur, sf);
                holder.size.setText(sizeStr);
                // The waiting branch leaves the progress bar as it was last drawn in this view.
                if (model.getState() == MyFileDownloaderModel.STATE_WAITING) {
                    holder.state.setText(R.string.waiting_for_download);
                    holder.state_img.setImageResource(R.mipmap.b_play);
                } else if (model.getState() == MyFileDownloaderModel.STATE_DOWNLOADED) {
                    holder.state.setText(R.string.success);
                    holder.progress.setMax(100);
                    holder.progress.setProgress(100);
                    holder.state_img.setImageResource(R.mipmap.b_delete_rou);
                } else if (model.getState() == MyFileDownloaderModel.STATE_PAUSE) {
                    holder.state.setText(R.string.pause);
                    holder.state_img.setImageResource(R.mipmap.b_play);
                    holder.progress.setMax(100);
                    holder.progress.setProgress(model.getProcess());
                } else if (model.getProcess() == 100) {
                    holder.state.setText(R.string.success);
                    holder.state_img.setImageResource(R.mipmap.b_delete_rou);
                    holder.progress.setMax(100);
                    holder.progress.setProgress(model.getProcess());
                } else {
                    // Uses getSpeed, which returns the stored speed scaled by 1000, shown with a
                    // "/sec" suffix.
                    String speedStr = MyUtil.getSizeString(model.getSpeed());
                    String str = String.format(Locale.US, "%s/sec", speedStr);
                    holder.state.setText(str);
                    holder.state_img.setImageResource(R.mipmap.b_pause_rou);
                    holder.progress.setMax(100);
                    holder.progress.setProgress(model.getProcess());
                }
                // Tags the views with the row's model so the click listeners act on the model
                // itself rather than on a position.
                holder.state.setTag(model);
                if (model.isCheck()) {
                    holder.check_btn.setImageResource(R.mipmap.btn_checked);
                } else {
                    holder.check_btn.setImageResource(R.mipmap.btn_check);
                }
                holder.check_btn.setTag(model);
                holder.check_btn.setOnClickListener(onCheckClick);
                holder.state_img.setTag(model);
                holder.state_img.setOnClickListener(onPauseClick);
            }
            return convertView;
        }

        /**
         * The state icon's action depends on the row state: a finished row is deleted, a waiting
         * or paused row is started, and any other row is paused.
         */
        View.OnClickListener onPauseClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof MyFileDownloaderModel) {
                    MyFileDownloaderModel tag = (MyFileDownloaderModel) v.getTag();
                    if (tag.getState() == MyFileDownloaderModel.STATE_DOWNLOADED) {
                        // Deletes only if the manager still knows the task and the row is still in
                        // models.
                        FileDownloaderModel btag = DownloaderManager.getInstance().getFileDownloaderModelById(tag.getId());
                        if (btag != null) {
                            for (MyFileDownloaderModel m : models) {
                                if (m.getId() == btag.getId()) {
                                    DownloaderManager.getInstance().deleteTask(btag.getId());
                                    // The loop breaks right after this removal, so it never goes
                                    // on iterating the changed list.
                                    models.remove(tag);
                                    adapter.notifyDataSetChanged();
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).searchBook();
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (tag.getState() == MyFileDownloaderModel.STATE_WAITING
                            || tag.getState() == MyFileDownloaderModel.STATE_PAUSE) {
                        Log.e("tag", "startTask:" + tag.getId());
                        // Every task is paused before the chosen one is started.
                        DownloaderManager.getInstance().pauseAllTask();
                        DownloaderManager.getInstance().startTask(tag.getId());
                        // Reads the state back from the downloader at once, so the row is redrawn
                        // without waiting for an event.
                        tag.getTaskState();
                        adapter.notifyDataSetChanged();
                    } else {
                        Log.e("tag", "pauseTask:" + tag.getId());
                        DownloaderManager.getInstance().pauseTask(tag.getId());
                        tag.getTaskState();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };

        /**
         * Checking a row sets the header flag only if every row is now checked; unchecking any row
         * clears it.
         */
        View.OnClickListener onCheckClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof MyFileDownloaderModel) {
                    MyFileDownloaderModel model = (MyFileDownloaderModel) view.getTag();
                    model.setCheck(!model.isCheck());
                    if (model.isCheck()) {
                        boolean allChecked = true;
                        for (MyFileDownloaderModel m : models) {
                            if (!m.isCheck()) {
                                allChecked = false;
                                break;
                            }
                        }
                        isCheck = allChecked;
                    } else {
                        isCheck = false;
                    }
                    setCheckImage();
                    adapter.notifyDataSetChanged();
                }
            }
        };

        class HolderView{
            ImageView state_img=null; //暂停或继续下载
            ImageView check_btn=null; //选择按钮
            ProgressBar progress=null;//进度
            TextView state=null;      //当前的下载状态
            TextView title=null;      //下载的书的名字
            TextView size=null;       //下载完成的文件大小
        }
    }
}
