/*
 * Shows the server's list of video books, lets the user filter it by title, and starts, restarts
 * or removes a download for each book. onCreateView takes the cached video and search indexes from
 * the JYPenApi singleton, points bookIndex at one of them and refreshes that one from the server
 * through getBook or searchIndex. Each callback writes its result back to the singleton and, if
 * the saved search title still matches the mode, points bookIndex at it and redraws. MyAdapter
 * renders whatever bookIndex points to, and its buttons start or delete DownloaderManager tasks
 * keyed by the book's binary URL. Download progress comes back as DownloadPack events on the main
 * thread. Those events reach this fragment only between registration in onCreate and
 * unregistration in onDestroy.
 */
package com.obradex.talkingpen.ui.book;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.MainActivity;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.downloader.DownloaderManager;
import com.obradex.talkingpen.http.downloader.FileDownloaderModel;
import com.obradex.talkingpen.msg.DownloadPack;
import com.obradex.talkingpen.obj.Book;
import com.obradex.talkingpen.obj.BookIndex;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.ui.dialog.InfoDialog;
import com.obradex.talkingpen.util.MyConfig;
import com.obradex.talkingpen.util.MyUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class VideoFileFragment extends Fragment {
    /**
     * Result of the latest title search. Download events are also matched against its books, so
     * rows in the search view update too.
     */
    private BookIndex searchIndex = null;
    private View root;
    private MyAdapter adapter;
    private EditText input;
    /**
     * The index the adapter and item clicks read. It is always assigned one of the other two index
     * objects or a fresh server result, never a filtered copy.
     */
    private BookIndex bookIndex = null;
    /**
     * Unfiltered list. getBook merges new server books into it instead of replacing it once a
     * cached list exists.
     */
    private BookIndex videoIndex = null;
    /**
     * Nothing in this class changes it, so both requests always ask for page 1 with a page size of
     * 1000.
     */
    private int curPage = 1;
    /**
     * Guards getBook against overlapping requests. It is cleared inside the success callback,
     * after the activity check.
     */
    private boolean isGetting = false;

    /**
     * One listener serves both the cancel button and the clear icon, branching on the view id.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cancel) {
                hideSoftKeyboard();
                input.setText("");
                searchIndex = null;
                // Clearing the saved title matters beyond this screen. searchIndex's callback only
                // shows its result while a title is set, so a search still in flight will not
                // replace the restored list.
                JYPenApi.getInstance().setSearchVideoTitle(null);
                // Shows the cached unfiltered list at once when there is one; otherwise it is
                // fetched.
                if (videoIndex != null) {
                    bookIndex = videoIndex;
                    adapter.notifyDataSetChanged();
                } else {
                    getBook();
                }
            } else if (v.getId() == R.id.icon_close) {
                input.setText("");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_video_file_list, container, false);
        root.findViewById(R.id.icon_close).setOnClickListener(onClickListener);
        input = root.findViewById(R.id.input);

        root.findViewById(R.id.cancel).setOnClickListener(onClickListener);
        ListView list = root.findViewById(R.id.list);
        // The adapter is kept in a field because the network callbacks and event handler call
        // notifyDataSetChanged on it.
        list.setAdapter(adapter = new MyAdapter(getContext()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bounds check, because bookIndex can be swapped to a shorter index between
                // drawing and the click.
                if (bookIndex != null && bookIndex.getBooks() != null && bookIndex.getBooks().size() > position) {
                    Book book = bookIndex.getBooks().get(position);
                    // The book is flagged as a video file and handed over through the JYPenApi
                    // singleton. The navigate call passes no arguments bundle.
                    book.setVideoFile(true);
                    JYPenApi.getInstance().setBookTmp(book);
                    Navigation.findNavController(root).navigate(R.id.navigation_book_detail, null, MyConfig.options);
                }
            }
        });
        // Restoring both indexes from the singleton lets a re-created view show the previous data
        // before the network answers.
        videoIndex = JYPenApi.getInstance().getVideoIndex();
        searchIndex = JYPenApi.getInstance().getSearchVideoIndex();
        // A saved title means the user left the screen mid-search. The cached search result is
        // shown and then re-requested for that title.
        if (TextUtils.isEmpty(JYPenApi.getInstance().getSearchVideoTitle())) {
            bookIndex = videoIndex;
            getBook();
        } else {
            bookIndex = searchIndex;
            searchIndex(JYPenApi.getInstance().getSearchVideoTitle());
        }
        // The search listener is attached after the initial load has been started.
        inputProcess();
        return root;
    }

    private void inputProcess() {
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled, and it returns true so the IME
                // consumes it. Blank or whitespace-only input starts nothing and leaves the
                // current list.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftKeyboard();
                    String value = input.getText().toString().trim();
                    if (!TextUtils.isEmpty(value)) {
                        // The title is stored before the request because the callback shows the
                        // result only while a title is set.
                        JYPenApi.getInstance().setSearchVideoTitle(value);
                        searchIndex(value);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onCreateView, so events keep arriving while the view
        // is torn down and rebuilt.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clears the singleton's in-search-video flag when the fragment itself is destroyed.
        JYPenApi.getInstance().setInSearchVideo(false);
    }

    /**
     * Reads the outer bookIndex directly on every call, so swapping that field and calling
     * notifyDataSetChanged is enough to change the list.
     */
    public class MyAdapter extends BaseAdapter {
        Context context;
        private ImageOptions options;

        MyAdapter(Context context) {
            this.context = context;
            // Covers share one placeholder for both loading and failure. They are requested at 400
            // by 400 without cropping.
            ImageOptions.Builder builder = new ImageOptions.Builder();
            //设置加载过程中的图片
            builder.setLoadingDrawableId(R.mipmap.book_loading);
            //设置加载失败后的图片
            builder.setFailureDrawableId(R.mipmap.book_loading);
            //设置图片方形
            builder.setSize(400, 400);
            builder.setCrop(false);
            options = builder.build();
        }

        @Override
        public int getCount() {
            if (bookIndex == null || bookIndex.getBooks() == null) {
                return 0;
            }
            return bookIndex.getBooks().size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the book; the click handlers look books up in
            // bookIndex by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Restart for a book in state 2. The first existing task with the same URL is deleted
         * before a new download is started.
         */
        OnClickListener onUpdateClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof Book) {
                    Book book = (Book) v.getTag();
                    List<FileDownloaderModel> list = DownloaderManager.getInstance().getAllTask();
                    Iterator<FileDownloaderModel> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        FileDownloaderModel model = iterator.next();
                        if (model.getUrl().equals(book.getBinary())) {
                            DownloaderManager.getInstance().deleteTask(model.getId());
                            break;
                        }
                    }
                    startDownload(book);
                    Toast.makeText(getActivity(), R.string.downloading, Toast.LENGTH_SHORT).show();
                    // startDownload has already set the book to state 3, so this redraw shows it
                    // as downloading.
                    adapter.notifyDataSetChanged();
                }
            }
        };
        /**
         * One button whose action depends on the state. States 1 and 2 ask to confirm deletion, 0
         * starts a download, and 3, 4 and 5 open the download manager screen.
         */
        OnClickListener onDeleteClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof Book) {
                    Book book = (Book) v.getTag();
                    if (book.getState() == 1 || book.getState() == 2) {
                        InfoDialog dialog = new InfoDialog(getActivity());
                        dialog.setTitle(R.string.delete_book_file);
                        dialog.setInfo(R.string.do_you_want_delete_book);
                        dialog.setCancelText(R.string.no);
                        dialog.setConfirmText(R.string.yes);
                        dialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
                            @Override
                            public void onCancel(Dialog mDialog) {
                                mDialog.dismiss();
                            }

                            @Override
                            public void onConfirm(Dialog mDialog) {
                                mDialog.dismiss();
                                // Records whether any task matched the book's URL; only the first
                                // match is deleted.
                                boolean deleted = false;
                                List<FileDownloaderModel> list = DownloaderManager.getInstance().getAllTask();
                                Iterator<FileDownloaderModel> iterator = list.iterator();
                                while (iterator.hasNext()) {
                                    FileDownloaderModel model = iterator.next();
                                    if (model.getUrl().equals(book.getBinary())) {
                                        DownloaderManager.getInstance().deleteTask(model.getId());
                                        // The book's copy in the video-pen folder goes with it.
                                        if (getActivity() instanceof MainActivity) {
                                            ((MainActivity) getActivity()).searchBook();
                                        }
                                        Toast.makeText(getActivity(), R.string.delete_book_success, Toast.LENGTH_SHORT).show();
                                        deleted = true;
                                        break;
                                    }
                                }
                                // With no matching task, the failure toast shows, but the book is
                                // still reset to state 0 below.
                                if (!deleted) {
                                    Toast.makeText(getActivity(), R.string.delete_book_fail, Toast.LENGTH_SHORT).show();
                                }
                                book.setState(0);//未下载状态
                                adapter.notifyDataSetChanged();
                            }
                        });
                        dialog.show();
                    } else if (book.getState() == 0) {//无文件时去下载
                        startDownload(book);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), R.string.downloading, Toast.LENGTH_SHORT).show();
                    } else if (book.getState() == 3 || book.getState() == 4 || book.getState() == 5) {//下载中
                        // Navigates from the clicked button's own view, which is inside the
                        // fragment's navigation host.
                        Navigation.findNavController(v).navigate(R.id.navigation_local_download_management, null, MyConfig.options);
                    }
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holder = null;
            // The row's view id stores the position it was built for. A recycled view is reused
            // only for that same position, so a view built for row 3 and offered for row 7 is
            // discarded and a new one is inflated.
            if (convertView == null || convertView.getId() != position) {
                holder = new HolderView();
                convertView = LayoutInflater.from(context).inflate(R.layout.book_item, parent, false);
                holder.imageView = convertView.findViewById(R.id.image);
                holder.date = convertView.findViewById(R.id.date);
                holder.delete = convertView.findViewById(R.id.delete_btn);
                holder.size = convertView.findViewById(R.id.size);
                holder.desc = convertView.findViewById(R.id.desc);
                holder.update = convertView.findViewById(R.id.update_btn);
                holder.title = convertView.findViewById(R.id.title);
                convertView.setId(position);
                convertView.setTag(holder);
            } else {
                holder = (HolderView) convertView.getTag();
            }
            // If bookIndex was swapped to a shorter list, an out-of-range row is returned
            // unfilled.
            if (position < bookIndex.getBooks().size()) {
                if (bookIndex.getBooks().get(position) != null) {
                    Book book = bookIndex.getBooks().get(position);
                    // The cover loads asynchronously through xUtils into the recycled ImageView,
                    // using the placeholder options above.
                    x.image().bind(holder.imageView, book.getCover(), options);
                    holder.size.setText(MyUtil.getSizeString(book.getSize()));
                    holder.date.setText(book.getDate());
                    holder.desc.setText(book.getDesc());
                    holder.title.setText(book.getTitle());
                    // Maps the state to the button label: 0 Download, 5 pause, 1 delete, 2 delete
                    // plus a visible update button, 4 waiting. Any other value, 3 included, shows
                    // downloading.
                    if (book.getState() == 0) {
                        holder.delete.setBackgroundResource(R.drawable.ic_rounded_ice_blue_bgd);
                        holder.delete.setText(R.string.Download);
                        holder.update.setVisibility(View.INVISIBLE);
                    } else if (book.getState() == 5) {
                        holder.delete.setBackgroundResource(R.drawable.ic_rounded_downloading_bgd);
                        holder.delete.setText(R.string.pause);
                        holder.update.setVisibility(View.INVISIBLE);
                    } else if (book.getState() == 1) {//下载完成
                        holder.delete.setBackgroundResource(R.drawable.ic_rounded_delete_bgd);
                        holder.delete.setText(R.string.delete);
                        holder.update.setVisibility(View.INVISIBLE);
                    } else if (book.getState() == 2) {//有更新
                        holder.delete.setBackgroundResource(R.drawable.ic_rounded_delete_bgd);
                        holder.delete.setText(R.string.delete);
                        holder.update.setVisibility(View.VISIBLE);
                        // The update button gets its book tag only in state 2, the only state
                        // where it is visible.
                        holder.update.setTag(book);
                    } else {//等待和下载状态
                        if (book.getState() == 4) {//等待
                            holder.delete.setBackgroundResource(R.drawable.ic_rounded_downloading_bgd);
                            holder.delete.setText(R.string.waiting);
                            holder.update.setVisibility(View.INVISIBLE);
                        } else {
                            holder.delete.setBackgroundResource(R.drawable.ic_rounded_downloading_bgd);
                            holder.delete.setText(R.string.downloading);
                            holder.update.setVisibility(View.INVISIBLE);
                        }
                    }
                    holder.delete.setOnClickListener(onDeleteClick);
                    holder.update.setOnClickListener(onUpdateClick);
                    // onDeleteClick reads the book back from this tag, so the tag is refreshed on
                    // every bind.
                    holder.delete.setTag(book);
                }
            }
            return convertView;
        }

        /**
         * Caches the row's child views in the row's tag so reused rows skip findViewById.
         */
        class HolderView {
            ImageView imageView = null;
            TextView update = null;
            TextView delete = null;
            TextView desc = null;
            TextView title = null;
            TextView date = null;
            TextView size = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the detail or download screens re-runs each book's getTaskState before
        // redrawing, because downloads may have changed meanwhile.
        if (bookIndex != null && bookIndex.getBooks() != null && bookIndex.getBooks().size() > 0) {
            for (int i = 0; i < bookIndex.getBooks().size(); i++) {
                Book book = bookIndex.getBooks().get(i);
                book.getTaskState();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Guards searchIndex the way isGetting guards getBook; a second search is dropped while one is
     * pending.
     */
    private boolean searching = false;

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the keyboard from staying open over the next screen.
        hideSoftKeyboard();
    }

    /**
     * Fetches the books whose title matches, using the same request as getBook but with a title
     * filter.
     */
    private void searchIndex(String title) {
        if (searching) {
            return;
        }
        searching = true;
        JYPenHttpApi.getInstance().getAppBook(title, curPage, 1000, new DirectApCallBack() {
            @Override
            public void onSuccess(Object obj) {
                // A callback arriving after the fragment has left its activity is dropped before
                // any state is touched.
                if (getActivity() == null) {
                    return;
                }
                Log.e("tag", "tag");
                searching = false;
                if (obj instanceof BookIndex) {
                    searchIndex = (BookIndex) obj;
                    // Each result book's getTaskState runs before display, so rows reflect
                    // downloads already in the manager.
                    if (searchIndex.getBooks() != null && searchIndex.getBooks().size() > 0) {
                        for (int i = 0; i < searchIndex.getBooks().size(); i++) {
                            Book book = searchIndex.getBooks().get(i);
                            book.getTaskState();
                        }
                    }
                    // The result is saved and shown only if a search is still active. After cancel
                    // it is kept just in the searchIndex field.
                    if (!TextUtils.isEmpty(JYPenApi.getInstance().getSearchVideoTitle())) {
                        JYPenApi.getInstance().setSearchVideoIndex(searchIndex);
                        bookIndex = searchIndex;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Fetches the unfiltered list (null title) and merges it into the cached videoIndex.
     */
    private void getBook() {
        if (isGetting) {
            return;
        }
        isGetting = true;
        JYPenHttpApi.getInstance().getAppBook(null, curPage, 1000, new DirectApCallBack() {
            @Override
            public void onSuccess(Object obj) {
                if (getActivity() == null) {
                    return;
                }
                Log.e("tag", "tag");
                isGetting = false;
                if (obj instanceof BookIndex) {
                    BookIndex appIndex = (BookIndex) obj;
                    // Merge by id: only books whose id is not already cached are appended, and
                    // cached entries stay as they are. Example: cached ids 1,2 and server ids 2,3
                    // give 1,2,3, with book 2 keeping its cached object.
                    if (videoIndex != null && videoIndex.getBooks() != null) {
                        // A non-zero error number leaves the cached list and its time unchanged.
                        if (appIndex.getErrNo() == 0) {//成功
                            if (appIndex.getBooks().size() > 0) {
                                List<Book> list = new ArrayList<Book>();
                                for (int i = 0; i < appIndex.getBooks().size(); i++) {
                                    Book book = appIndex.getBooks().get(i);
                                    boolean exist = false;
                                    for (int ii = 0; ii < videoIndex.getBooks().size(); ii++) {
                                        Book localBook = videoIndex.getBooks().get(ii);
                                        if (book.getId() == localBook.getId()) {
                                            exist = true;
                                            break;
                                        }
                                    }
                                    if (!exist) {
                                        list.add(book);//把本地 没有的先加到队列 再拿这个队列去和videoIndex合并
                                    }
                                }
                                videoIndex.getBooks().addAll(list);
                                // The stored time is updated only when the server returned at
                                // least one book.
                                videoIndex.setTime(appIndex.getTime());
                            }
                        }
                    } else {
                        // With no cached list the server result is taken whole, error number
                        // included, and then stored below.
                        videoIndex = appIndex;
                    }
                    // Saved to the singleton on every successful callback, so the next
                    // onCreateView starts from the merged list.
                    JYPenApi.getInstance().setVideoIndex(videoIndex);
                    if (videoIndex != null && videoIndex.getBooks() != null && videoIndex.getBooks().size() > 0) {
                        for (int i = 0; i < videoIndex.getBooks().size(); i++) {
                            Book book = videoIndex.getBooks().get(i);
                            book.getTaskState();
                        }
                    }
                    // Redraws only when no search is active, so a finished refresh does not
                    // replace search results on screen.
                    if (TextUtils.isEmpty(JYPenApi.getInstance().getSearchVideoTitle())) {
                        bookIndex = videoIndex;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    //开始下载
    private void startDownload(Book book) {
        // Any task already registered for this URL is removed first so addTaskAndStart begins a
        // fresh download rather than adding a duplicate.
        boolean found = DownloaderManager.getInstance().exists(book.getBinary());
        if (found) {
            List<FileDownloaderModel> list = DownloaderManager.getInstance().getAllTask();
            Iterator<FileDownloaderModel> iterator = list.iterator();
            while (iterator.hasNext()) {
                FileDownloaderModel model = iterator.next();
                if (model.getUrl().equals(book.getBinary())) {
                    DownloaderManager.getInstance().deleteTask(model.getId());
                    break;
                }
            }
        }
        // Book metadata travels with the task as string extension fields, with numbers turned into
        // text through concatenation.
        FileDownloaderModel downloaderModel = new FileDownloaderModel();
        downloaderModel.setUrl(book.getBinary());
        downloaderModel.putExtField("binary", book.getBinary());
        downloaderModel.putExtField("date", book.getDate());
        downloaderModel.putExtField("desc", book.getDesc());
        downloaderModel.putExtField("categoryId", "" + book.getCategoryId());
        downloaderModel.putExtField("title", book.getTitle());
        downloaderModel.putExtField("version", "" + book.getVersion());
        downloaderModel.putExtField("size", "" + book.getSize());
        downloaderModel.putExtField("book_id", "" + book.getId());
        downloaderModel.putExtField("cover", book.getCover());
        DownloaderManager.getInstance().addTaskAndStart(downloaderModel);
        // State 3 is set locally right away so the row shows downloading before the first progress
        // event arrives.
        book.setState(3);
    }

    private void isReqUpdateUI() {
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadPack downloadPack) {
        if (downloadPack == null) {
            return;
        }
        int state = downloadPack.getState();
        // Only event states 0 to 4 trigger a refresh; any other state is ignored.
        if (state == 0 || state == 1 || state == 2 || state == 3 || state == 4) {
            if (videoIndex != null && videoIndex.getBooks() != null) {
                for (int i = 0; i < videoIndex.getBooks().size(); i++) {
                    Book book = videoIndex.getBooks().get(i);
                    if (book.getBinary().equals(downloadPack.getTask().getUrl())) {
                        book.getTaskState();
                        isReqUpdateUI();
                        break;
                    }
                }
            }
            if (searchIndex != null && searchIndex.getBooks() != null) {
                for (int i = 0; i < searchIndex.getBooks().size(); i++) {
                    Book book = searchIndex.getBooks().get(i);
                    if (book.getBinary().equals(downloadPack.getTask().getUrl())) {
                        book.getTaskState();
                        isReqUpdateUI();
                        break;
                    }
                }
            }
        }
    }

    private void hideSoftKeyboard() {
        // Focus is cleared first, and the keyboard is hidden only if the input method service is
        // available.
        input.clearFocus();
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }
}
