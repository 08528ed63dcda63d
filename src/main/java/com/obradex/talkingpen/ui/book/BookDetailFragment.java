/*
 * Shows one book's details and runs its download, delete and update actions. The book comes from a
 * holder shared through JYPenApi.getInstance().getBookTmp(), and the screen pops straight back
 * when none is held. Video books are downloaded on the device through DownloaderManager, and their
 * progress arrives as DownloadPack events matched by URL. Other books are handled through
 * JYPenHttpApi requests, and their progress arrives as MsgEvent "download" events matched by book
 * id. Every path stores a numeric state on the book and then calls updateUI, which turns that
 * state into button text, background and update-button visibility.
 */
package com.obradex.talkingpen.ui.book;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.downloader.DownloaderManager;
import com.obradex.talkingpen.http.downloader.FileDownloaderModel;
import com.obradex.talkingpen.msg.DownloadPack;
import com.obradex.talkingpen.obj.Book;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.ui.dialog.InfoDialog;
import com.obradex.talkingpen.util.MyConfig;
import com.obradex.talkingpen.util.MyUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class BookDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from the shared holder in onCreate and again in onCreateView. The video paths and both
     * event handlers change state through this field, while the non-video click paths go through
     * getBookTmp() directly.
     */
    private Book book;
    private TextView download_btn;
    private TextView update_btn;
    private TextView size;
    private TextView desc;
    private TextView date;
    private TextView title;
    private ImageView image;
    private boolean doNotUpdateThis=false;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View     root = inflater.inflate(R.layout.fragment_book_detail, container,false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        // When no book is held, none of the detail views are looked up, so updateUI must not run
        // for this instance.
        if (JYPenApi.getInstance().getBookTmp()==null){
            // The root is not attached yet, so the host's controller is asked.
            NavHostFragment.findNavController(this).popBackStack();
        }else{
            size=root.findViewById(R.id.size);
            desc=root.findViewById(R.id.desc);
            image=root.findViewById(R.id.image);
            date=root.findViewById(R.id.date);
            title=root.findViewById(R.id.title);
            update_btn=root.findViewById(R.id.update_btn);
            download_btn=root.findViewById(R.id.download_btn);
            download_btn.setOnClickListener(this);
            update_btn.setOnClickListener(this);
            book=JYPenApi.getInstance().getBookTmp();
            updateUI();
        }
        return root;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book=JYPenApi.getInstance().getBookTmp();
        // Registration here is undone in onDestroy, so events reach the handlers for the
        // fragment's whole life, including while its view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only video books are refreshed here. book was read in onCreate and is null when the
        // screen opened without a held book and is popping.
        if (book != null && book.isVideoFile()){
            book.getTaskState();
            updateUI();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Redraws the screen from book, which must be non-null and must have had its views found in
     * onCreateView.
     */
    private void updateUI(){
        ImageOptions.Builder builder = new ImageOptions.Builder();
        builder.setLoadingDrawableId(R.mipmap.book_loading);
        builder.setFailureDrawableId(R.mipmap.book_loading);
        builder.setSize(400, 400);
        builder.setCrop(false);
        ImageOptions options = builder.build();
        // The same loading drawable is shown while the cover loads and if it fails to load.
        x.image().bind(image,book.getCover(),options);
        // States map to buttons as follows: 0 shows Download, 1 shows delete, 2 shows delete with
        // the update button visible, and 5 shows pause. Any other state falls through to the last
        // branch, so 3 and 4, which the handlers below set, both read "downloading".
        if (book.getState()==0){
            download_btn.setBackgroundResource(R.drawable.ic_rounded_ice_blue_bgd);
            download_btn.setText(R.string.Download);
            update_btn.setVisibility(View.INVISIBLE);
        }else if (book.getState()==1){
            download_btn.setBackgroundResource(R.drawable.ic_rounded_delete_bgd);
            download_btn.setText(R.string.delete);
            update_btn.setVisibility(View.INVISIBLE);
        }else if (book.getState()==2){
            download_btn.setBackgroundResource(R.drawable.ic_rounded_delete_bgd);
            download_btn.setText(R.string.delete);
            update_btn.setVisibility(View.VISIBLE);
        }else if(book.getState()==5){
            download_btn.setBackgroundResource(R.drawable.ic_rounded_downloading_bgd);
            download_btn.setText(R.string.pause);
            update_btn.setVisibility(View.INVISIBLE);
        }else{
            download_btn.setBackgroundResource(R.drawable.ic_rounded_downloading_bgd);
            download_btn.setText(R.string.downloading);
            update_btn.setVisibility(View.INVISIBLE);
        }
        title.setText(book.getTitle());
        date.setText(book.getDate());
        desc.setText(book.getDesc());
        size.setText(MyUtil.getSizeString(book.getSize()));
    }
    @Override
    public void onClick(View v) {
        // back_btn is wired in both branches of onCreateView, but the other two buttons exist only
        // when a book was held.
        switch (v.getId()){
            case R.id.back_btn:{
                Navigation.findNavController(v).popBackStack();
                break;
            }
            case R.id.download_btn:
                if (book.isVideoFile()){
                    // States 1 and 2 ask for confirmation before deleting. Only onConfirm removes
                    // anything.
                    if (book.getState()==1||book.getState()==2){
                        InfoDialog infoDialog = new InfoDialog(getActivity());
                        infoDialog.setTitle(R.string.delete_book_file);
                        infoDialog.setInfo(R.string.do_you_want_delete_book);
                        infoDialog.setCancelText(R.string.no);
                        infoDialog.setConfirmText(R.string.yes);
                        infoDialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onConfirm(Dialog dialog) {
                                dialog.dismiss();
                                // Scans all tasks and removes only the first one whose URL equals
                                // the book's binary, then stops the scan.
                                List<FileDownloaderModel> task = DownloaderManager.getInstance().getAllTask();
                                for (FileDownloaderModel model : task) {
                                    if (model.getUrl().equals(book.getBinary())){
                                        DownloaderManager.getInstance().deleteTask(model.getId());
                                        // The book's copy in the video-pen folder goes with it.
                                        if (getActivity() instanceof MainActivity) {
                                            ((MainActivity) getActivity()).searchBook();
                                        }
                                        break;
                                    }
                                }
                                // The state goes back to 0 even when no task matched, so the
                                // button offers Download again.
                                book.setState(0);
                                updateUI();
                            }
                        });
                        infoDialog.show();
                    }else if(book.getState()==0){
                        startDownload(book);
                    }else if (book.getState() == 3 ||book.getState()==4){
                        Navigation.findNavController(v).navigate(R.id.navigation_local_download_management,null, MyConfig.options);
                    }
                }else{
                    // For non-video books the shared held book decides the action, not the book
                    // field.
                    Book bookTmp = JYPenApi.getInstance().getBookTmp();
                    if (bookTmp.getState()==1||bookTmp.getState()==2){
                        InfoDialog infoDialog = new InfoDialog(getActivity());
                        infoDialog.setTitle(R.string.delete_book_file);
                        infoDialog.setInfo(R.string.do_you_want_delete_book);
                        infoDialog.setCancelText(R.string.no);
                        infoDialog.setConfirmText(R.string.yes);
                        infoDialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onConfirm(Dialog dialog) {
                                dialog.dismiss();
                                JYPenHttpApi.getInstance().deleteBook(JYPenApi.getInstance().getBookTmp().getId(), new DirectApCallBack() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        // A reply that arrives after the fragment has detached is
                                        // dropped before any Toast or redraw needs the activity.
                                        if (getActivity() == null) return;
                                        if (o instanceof BaseResponse){
                                            BaseResponse response= (BaseResponse) o;
                                            // errNo 0 means success. Otherwise the server's errMsg
                                            // is shown when present, and the generic delete
                                            // failure message when it is not. A reply that is not
                                            // a BaseResponse also counts as a failure.
                                            if (response.getErrNo()==0){
                                                JYPenApi.getInstance().getBookTmp().setState(0);
                                                updateUI();
                                                // Every caller passes 0, so the posted request
                                                // carries no book id.
                                                sendReqUpdate(0);
                                                Toast.makeText(getActivity(),R.string.delete_book_success,Toast.LENGTH_SHORT).show();
                                            }else if (!TextUtils.isEmpty(response.getErrMsg())){
                                                Toast.makeText(getActivity(),response.getErrMsg(),Toast.LENGTH_SHORT).show();
                                            }else{
                                                Toast.makeText(getActivity(),R.string.delete_book_fail,Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            Toast.makeText(getActivity(),R.string.delete_book_fail,Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                        infoDialog.show();
                    }else if(bookTmp.getState()==0){
                        JYPenHttpApi.getInstance().createDownload(bookTmp.getId(), new DirectApCallBack() {
                            @Override
                            public void onSuccess(Object o) {
                                if (getActivity() == null) return;
                                if (o instanceof BaseResponse){
                                    BaseResponse response= (BaseResponse) o;
                                    if (response.getErrNo()==0){
                                        // A successful server request only marks the book as
                                        // downloading (3). Later "download" MsgEvents move it on
                                        // from there.
                                        JYPenApi.getInstance().getBookTmp().setState(3);
                                        updateUI();
                                        sendReqUpdate(0);
                                        Toast.makeText(getActivity(),R.string.downloading,Toast.LENGTH_SHORT).show();
                                    }else if (!TextUtils.isEmpty(response.getErrMsg())){
                                        Toast.makeText(getActivity(),response.getErrMsg(),Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(getActivity(),R.string.download_book_fail,Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    Toast.makeText(getActivity(),R.string.download_book_fail,Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }else if (bookTmp.getState() == 3){
                        // This screen is popped first and the manager is then opened from the
                        // previous destination, so the detail screen does not stay underneath it.
                        Navigation.findNavController(v).popBackStack();
                        Navigation.findNavController(v).navigate(R.id.navigation_download_management,null, MyConfig.options);
                    }
                }
                break;
            // The update button is visible only in state 2.
            case R.id.update_btn: {
                //update
                if (book.isVideoFile()){
                    // For a video book, any existing task for the same URL is removed before
                    // startDownload queues a fresh one.
                    List<FileDownloaderModel> task = DownloaderManager.getInstance().getAllTask();
                    for (FileDownloaderModel model : task) {
                        if (model.getUrl().equals(book.getBinary())){
                            DownloaderManager.getInstance().deleteTask(model.getId());
                            break;
                        }
                    }
                    startDownload(book);
                }else{
                    // The non-video update sends the same createDownload request as a first
                    // download and handles the reply the same way.
                    JYPenHttpApi.getInstance().createDownload(JYPenApi.getPenApi().getBookTmp().getId(),new DirectApCallBack(){
                        @Override
                        public void onSuccess(Object o) {
                            // As on the download path, a reply after the fragment detached is
                            // dropped.
                            if (getActivity() == null) return;
                            if (o instanceof BaseResponse){
                                BaseResponse response= (BaseResponse) o;
                                if (response.getErrNo()==0){
                                    JYPenApi.getInstance().getBookTmp().setState(3);
                                    Toast.makeText(getActivity(),R.string.downloading,Toast.LENGTH_SHORT).show();
                                    updateUI();
                                    sendReqUpdate(0);
                                }else if (!TextUtils.isEmpty(response.getErrMsg())){
                                    Toast.makeText(getActivity(),response.getErrMsg(),Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(getActivity(),R.string.download_book_fail,Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getActivity(),R.string.download_book_fail,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Both event handlers call this after each state change.
     */
    private void isReqUpdateUI() {
        updateUI();
    }

    /**
     * Queues a fresh local download of the book's binary and marks the book as state 3. It does
     * not redraw. Instead, the screen updates when the DownloadPack for that URL arrives with
     * state 0 or 1.
     */
    private void startDownload(Book book) {
        // The exists check guards the scan, and at most one matching task is deleted before the
        // new one is added.
        if (DownloaderManager.getInstance().exists(book.getBinary())) {
            List<FileDownloaderModel> task = DownloaderManager.getInstance().getAllTask();
            for (FileDownloaderModel model : task) {
                if (model.getUrl().equals(book.getBinary())){
                    DownloaderManager.getInstance().deleteTask(model.getId());
                    break;
                }
            }
        }
        FileDownloaderModel model = new FileDownloaderModel();
        model.setUrl(book.getBinary());
        // Book metadata travels with the task as string fields. Numbers are stored through +"", so
        // a size of 1024 becomes "1024" and an id of 7 becomes "7".
        model.putExtField("binary", book.getBinary());
        model.putExtField("date",book.getDate());
        model.putExtField("desc",book.getDesc());
        model.putExtField("categoryId",book.getCategoryId()+"");
        model.putExtField("title", book.getTitle());
        model.putExtField("version", book.getVersion()+"");
        model.putExtField("size",book.getSize()+"");
        model.putExtField("book_id",book.getId()+"");
        model.putExtField("cover",book.getCover());
        DownloaderManager.getInstance().addTaskAndStart(model);
        book.setState(3);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadPack msg) {
        // book is null when the screen opened without a held book, so events are ignored until one
        // is set.
        if (null == msg || book == null){
            return;
        }
        // Only video books react. A pack is applied only when its task URL equals this book's
        // binary, so progress of other downloads leaves the screen unchanged.
        if (book.isVideoFile()) {
            switch (msg.getState()) {
                // Pack states 0 and 1 set book state 3, and pack states 2 and 3 set book state 4.
                // Pack state 4 sets book state 1, which shows delete. Pack state 5 and any
                // unlisted value change nothing.
                case 0:
                    if (book.getBinary().equals(msg.getTask().getUrl())){
                        book.setState(3);
                        isReqUpdateUI();
                    }
                    break;
                case 5:
                    break;
                case 1:
                    if (book.getBinary().equals(msg.getTask().getUrl())){
                        book.setState(3);
                        isReqUpdateUI();
                    }
                    break;
                case 2:
                    if (book.getBinary().equals(msg.getTask().getUrl())){
                        book.setState( 4);
                        isReqUpdateUI();
                    }
                    break;
                case 3:
                    if (book.getBinary().equals(msg.getTask().getUrl())){
                        book.setState(4);
                        isReqUpdateUI();
                    }
                    break;
                case 4:
                    if (book.getBinary().equals(msg.getTask().getUrl())){
                        book.setState( 1);
                        isReqUpdateUI();
                    }
                    break;
            }
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent msg) {
        // Only non-video books react, and of their events only "download" is handled. The
        // "req_update" event posted by sendReqUpdate also reaches this subscriber but matches no
        // case.
        if (null != msg && null != msg.getEvent() && book != null && !book.isVideoFile()) {
            String event = msg.getEvent();
            switch (event) {
                case "download":
                    // A task id of 0 is ignored even if the book's id is 0, because both checks
                    // must pass.
                    if (msg.getPayload().getTaskId()!=0 && book.getId()== msg.getPayload().getTaskId()) {
                        // Progress 100 sets state 1, which shows delete. Any other value sets 3,
                        // so a payload with progress 42 shows "downloading".
                        if (msg.getPayload().getProcess() == 100) {
                            book.setState( 1);
                        }else{
                            book.setState(3);
                        }
                        isReqUpdateUI();
                    }
                    break;
            }
        }
    }

    /**
     * Posts a "req_update" MsgEvent on the default EventBus with bookId as the payload's task id.
     * Every caller here passes 0.
     */
    private void sendReqUpdate(int bookId) {
        MsgEvent msgEvent = new MsgEvent();
        MsgEvent.PayLoad payLoad = new MsgEvent.PayLoad();
        payLoad.setTaskId(bookId);
        msgEvent.setEvent("req_update");
        msgEvent.setPayload(payLoad);
        EventBus.getDefault().post(msgEvent);
        doNotUpdateThis=true;
    }
}
