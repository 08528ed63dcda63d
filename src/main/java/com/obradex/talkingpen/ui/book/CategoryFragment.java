/*
 * Shows the books of one category, or the results of a title search, in a list, and lets the user
 * download, update or delete each book through JYPenHttpApi calls. Responses are cached in the
 * JYPenApi singleton per category id or per search slot. The fragment keeps tmpIndex for the
 * category list, searchIndex for the search result, and bookIndex for whichever of them the
 * adapter shows. setItemInfo and setIndex have to be called before the view is created, since
 * onCreateView reads both. EventBus messages keep book states in step with downloads and mark
 * reloads to run later, when the fragment resumes.
 */
package com.obradex.talkingpen.ui.book;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.Book;
import com.obradex.talkingpen.obj.BookIndex;
import com.obradex.talkingpen.obj.Category;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.MsgEvent;
import com.obradex.talkingpen.ui.dialog.InfoDialog;
import com.obradex.talkingpen.ui.dialog.LoadingDialog;
import com.obradex.talkingpen.util.MyConfig;
import com.obradex.talkingpen.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class CategoryFragment extends Fragment implements View.OnClickListener {
    /**
     * Kept so row buttons and item clicks can look up the NavController after onCreateView
     * returns.
     */
    private View root;
    /**
     * Last search result for this slot; null until a search response with errNo 0 arrives.
     */
    private BookIndex searchIndex = null;
    /**
     * Whatever the adapter currently renders; it always points at searchIndex, tmpIndex or null,
     * and it is never a copy of them.
     */
    private BookIndex bookIndex = null;
    /**
     * Category list kept apart from search results, so onCancelSearch can switch back to it
     * without a request.
     */
    private BookIndex tmpIndex = null;
    private LoadingDialog dialog;
    private MyAdapter adapter;
    /**
     * Set by a "req_update" event that arrives while the fragment is not resumed; onResume
     * consumes it and reloads.
     */
    private boolean reqUpdate = false;
    /**
     * Slot of this fragment; when it equals JYPenApi.getCurSearchIndex() this fragment acts as the
     * search page.
     */
    private int index = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = root.findViewById(R.id.list);
        adapter = new MyAdapter(getContext());
        listView.setAdapter(adapter);
        bookIndex = null;
        // On the search page the cached search result is shown, and a request is made only when
        // nothing is cached and a search title exists.
        if(JYPenApi.getInstance().getCurSearchIndex() == index){
            searchIndex = JYPenApi.getInstance().getSearchBookIndex(index);
            bookIndex = searchIndex;
            if(searchIndex == null && !TextUtils.isEmpty(JYPenApi.getInstance().getSearchBookTitle())){
                getSearchIndex(JYPenApi.getInstance().getSearchBookTitle(), false);
            }
        }else {
            // On a category page the list cached under the category id is shown, and a fetch
            // starts only when nothing is cached; tmpIndex also takes the cached list so a later
            // search can be undone.
            bookIndex = JYPenApi.getInstance().getBookIndex(category.getId());
            tmpIndex = bookIndex;
            if(category != null && bookIndex == null){
                getCategoryIndex();
            }
        }
        // With no data yet, the adapter stays empty; the fetch callbacks call notifyDataSetChanged
        // when data arrive.
        if(bookIndex != null){
            adapter.notifyDataSetChanged();
        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // bookIndex can be replaced or cleared by a callback or by updateData after the
                // row was drawn, so the position is checked against the current list.
                if(bookIndex != null && bookIndex.getBooks() != null && bookIndex.getBooks().size() > position){
                    Book book = bookIndex.getBooks().get(position);
                    book.setVideoFile(false);
                    // The chosen book reaches the detail screen through JYPenApi.setBookTmp, since
                    // the navigation call passes no arguments.
                    JYPenApi.getInstance().setBookTmp(book);
                    Navigation.findNavController(root).navigate(R.id.navigation_book_detail, null, MyConfig.options);
                }
            }
        });

        return root;
    }

    /**
     * Without a loaded category list, the cached search for this slot is cleared and the category
     * is fetched; otherwise the kept tmpIndex is shown again at once.
     */
    public void onCancelSearch(){
        if(tmpIndex == null){
            JYPenApi.getInstance().setSearchBookIndex(index,null);
            getCategoryIndex();
        } else{
            searchIndex = null;
            bookIndex = tmpIndex;
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * A dialog that is still showing is reused, so a second call such as the timeout message
     * changes its text instead of opening another dialog.
     */
    private void showDialog(int text, int out_time){
        if(dialog == null || !dialog.isShowing()){
            dialog = new LoadingDialog(getActivity());
        }
        dialog.setInfo(text, out_time);
        dialog.show();
    }

    /**
     * Requests page 1 with up to 1000 books of this category and no title; callbacks arriving
     * after the fragment is detached (getActivity() null) are dropped.
     */
    private void getCategoryIndex(){
        JYPenHttpApi.getInstance().getBookIndex(null, category.getId(), 1, 1000, new DirectApCallBack() {
            @Override
            public void onSuccess(Object resp) {
                if(getActivity() == null){
                    return;
                }
                if(resp instanceof BookIndex){
                    BookIndex tmp = (BookIndex)resp;

                    if(tmpIndex != null){
                        // merge in only the books not already present
                        if(tmp.getErrNo() == 0 && tmp.getBooks().size() > 0){
                            // Example: the existing list has ids 1 and 2 and the response has 2
                            // and 3; only book 3 is appended, so the existing Book objects keep
                            // the states set by download events.
                            List<Book> tmps = new ArrayList<>();
                            for(Book book: tmp.getBooks()){
                                boolean has = false;
                                for(Book book1 : tmpIndex.getBooks()){
                                    if(book.getId() ==  book1.getId()){
                                        has = true;
                                        break;
                                    }
                                }
                                if(has == false){
                                    tmps.add(book);
                                }
                            }
                            tmpIndex.getBooks().addAll(tmps);
                        }
                    }else {
                        // On the first load the response object becomes the category list
                        // directly.
                        tmpIndex = tmp;
                    }
                    // The category result is cached and shown only when this fragment is not the
                    // search page, so a late response never replaces visible search results; it
                    // still stays in tmpIndex for onCancelSearch.
                    if(JYPenApi.getInstance().getCurSearchIndex() != index){
                        JYPenApi.getInstance().setBookIndex(category.getId(), tmpIndex);
                        bookIndex = tmpIndex;
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * timeRun fires after 9 s, one second before the loading dialog's 10 s limit, and switches a
     * dialog that is still showing to the timeout text for 2 s.
     */
    private Handler handler = new Handler();
    private Runnable timeRun = new Runnable() {
        @Override
        public void run() {
            if(dialog != null && dialog.isShowing()){
                showDialog(R.string.timeout, 2000);
            }
        }
    };
    /**
     * Blocks overlapping searches; it is cleared when a response arrives while the fragment is
     * still attached.
     */
    private boolean searching = false;
    /**
     * With showProgress set, the timeout runnable is rescheduled and the loading dialog opens; the
     * title filters the same category request used by getCategoryIndex.
     */
    public void getSearchIndex(String title, boolean showProgress){
        if(searching == true){
            return;
        }
        if(showProgress){
            handler.removeCallbacks(timeRun);
            handler.postDelayed(timeRun, 9000);
            showDialog(R.string.loading, 10 * 1000);
        }
        searching  = true;
        JYPenHttpApi.getInstance().getBookIndex(title, category.getId(), 1, 1000, new DirectApCallBack() {
            @Override
            public void onSuccess(Object resp) {
                if(getActivity() == null){
                    return;
                }
                Log.e("tag", "tag");
                searching = false;
                if(resp instanceof BookIndex){
                    BookIndex tmp = (BookIndex)resp;
                    // Only a response with errNo 0 stops the timer and closes the dialog; other
                    // responses leave the dialog to its timeout.
                    if(tmp.getErrNo() == 0){
                        handler.removeCallbacks(timeRun);
                        if(dialog != null && dialog.isShowing()){
                            dialog.dismiss();
                        }
                        searchIndex = tmp;
                        // The result is cached in the slot and shown only when this fragment is
                        // still the search page at response time.
                        if(JYPenApi.getInstance().getCurSearchIndex() == index){
                            JYPenApi.getInstance().setSearchBookIndex(index, searchIndex);
                            bookIndex = searchIndex;
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Drops the cached data for what this fragment currently shows and requests it again. On a
     * category page tmpIndex, bookIndex and the cache are cleared first, so getCategoryIndex
     * adopts the response whole instead of merging into it. notifyDataSetChanged then empties the
     * list until the response arrives.
     */
    private void updateData(){
        if(JYPenApi.getInstance().getCurSearchIndex() != index){
            tmpIndex = null;
            bookIndex = null;
            if(category != null){
                JYPenApi.getInstance().setBookIndex(category.getId(),null);
                getCategoryIndex();
            }
            adapter.notifyDataSetChanged();
        }else {
            // On the search page with an empty stored title nothing is reloaded and the list stays
            // as it is.
            if(!TextUtils.isEmpty(JYPenApi.getInstance().getSearchBookTitle())){
                searchIndex = null;
                bookIndex = null;
                JYPenApi.getInstance().setSearchBookIndex(index, null);
                getSearchIndex(JYPenApi.getInstance().getSearchBookTitle(), false);
                adapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads at once when this fragment is not the search page yet still shows a non-null
        // search result as bookIndex; otherwise it reloads only if a req_update came in while
        // paused. Both paths clear reqUpdate before calling updateData.
        if(!(JYPenApi.getInstance().getCurSearchIndex() != index && bookIndex == searchIndex && searchIndex != null)) {
            if (reqUpdate) {
                reqUpdate = false;
                updateData();
            }
        }else{
            reqUpdate = false;
            updateData();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so events also arrive while the view is
        // gone or the fragment is paused; the handlers therefore test adapter for null and use
        // reqUpdate.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void onClick(View view) {

    }

    /**
     * Rows are drawn from bookIndex, and each action button carries its Book as its view tag for
     * the shared click listeners.
     */
    public class MyAdapter extends BaseAdapter {
        private ImageOptions options;
        Context context;

        /**
         * Asks for a download of the tagged book; on errNo 0 the book is set to state 3 (shown as
         * downloading), other listeners are told through sendReqUpdate, and the row is redrawn. On
         * failure a non-empty server message is shown in place of the generic text.
         */
        OnClickListener onUpdateClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() instanceof Book){
                    Book book = (Book)v.getTag();
                    JYPenHttpApi.getInstance().createDownload(book.getId(), new DirectApCallBack() {
                        @Override
                        public void onSuccess(Object resp) {
                            if(getActivity() == null){
                                return;
                            }
                            if(resp instanceof BaseResponse){
                                BaseResponse response = (BaseResponse)resp;
                                if(response.getErrNo() == 0){
                                    book.setState(3);
                                    sendReqUpdate(book.getId());
                                    Toast.makeText(getActivity(), R.string.downloading,
                                            Toast.LENGTH_SHORT).show();
                                    adapter.notifyDataSetChanged();
                                }else{
                                    if(!TextUtils.isEmpty(response.getErrMsg())){
                                        Toast.makeText(getActivity(), response.getErrMsg(),
                                                Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(getActivity(), R.string.download_book_fail,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }else{
                                Toast.makeText(getActivity(), R.string.download_book_fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        };
        /**
         * The action depends on the book state: 1 or 2 asks for confirmation and then deletes,
         * setting state 0 on success; 0 starts a download as the update button does; 3 opens the
         * download management screen; any other state does nothing.
         */
        OnClickListener onDeleteClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() instanceof Book){
                    Book book = (Book)v.getTag();
                    if(book.getState() == 1 || book.getState() == 2){
                        // This local InfoDialog hides the fragment's loading dialog field inside
                        // this block; showDialog still works on the field.
                        InfoDialog dialog = new InfoDialog(getActivity());
                        dialog.setTitle(R.string.delete_book_file);
                        dialog.setInfo(R.string.do_you_want_delete_book);
                        dialog.setCancelText(R.string.no);
                        dialog.setConfirmText(R.string.yes);
                        dialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onConfirm(Dialog dialog) {
                                dialog.dismiss();
                                JYPenHttpApi.getInstance().deleteBook(book.getId(), new DirectApCallBack() {
                                    @Override
                                    public void onSuccess(Object resp) {
                                        if(getActivity() == null){
                                            return;
                                        }
                                        if(resp instanceof BaseResponse){
                                            BaseResponse response = (BaseResponse)resp;
                                            if(response.getErrNo() == 0){
                                                book.setState(0);
                                                adapter.notifyDataSetChanged();
                                                sendReqUpdate(book.getId());
                                                Toast.makeText(getActivity(), R.string.delete_book_success,
                                                        Toast.LENGTH_SHORT).show();
                                            }else{
                                                if(!TextUtils.isEmpty(response.getErrMsg())){
                                                    Toast.makeText(getActivity(), response.getErrMsg(),
                                                            Toast.LENGTH_SHORT).show();
                                                }else{
                                                    Toast.makeText(getActivity(), R.string.delete_book_fail,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }else{
                                            Toast.makeText(getActivity(), R.string.delete_book_fail,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                        dialog.show();
                    }else  if(book.getState() == 0){
                       JYPenHttpApi.getInstance().createDownload(book.getId(), new DirectApCallBack() {
                           @Override
                           public void onSuccess(Object resp) {
                               if(getActivity() == null){
                                   return;
                               }
                               if(resp instanceof BaseResponse){
                                   BaseResponse response = (BaseResponse)resp;
                                   if(response.getErrNo() == 0){
                                       book.setState(3);
                                       adapter.notifyDataSetChanged();
                                       sendReqUpdate(book.getId());
                                       Toast.makeText(getActivity(), R.string.downloading,
                                               Toast.LENGTH_SHORT).show();
                                   }else{
                                       if(!TextUtils.isEmpty(response.getErrMsg())){
                                           Toast.makeText(getActivity(), response.getErrMsg(),
                                                   Toast.LENGTH_SHORT).show();
                                       }else{
                                           Toast.makeText(getActivity(), R.string.download_book_fail,
                                                   Toast.LENGTH_SHORT).show();
                                       }
                                   }

                               }else{
                                   Toast.makeText(getActivity(), R.string.download_book_fail,
                                           Toast.LENGTH_SHORT).show();
                               }
                           }
                       });
                    }else if(book.getState() == 3){
                        Navigation.findNavController(root).navigate(R.id.navigation_download_management,
                                null, MyConfig.options);
                    }
                }
            }
        };
        /**
         * Covers come from xUtils with the same placeholder for loading and failure, decoded at
         * 400x400 and not cropped.
         */
        MyAdapter(Context context) {
            this.context = context;
            ImageOptions.Builder builder = new ImageOptions.Builder();
            builder.setLoadingDrawableId(R.mipmap.book_loading);
            builder.setFailureDrawableId(R.mipmap.book_loading);
            builder.setSize(400,400);
            builder.setCrop(false);
            options = builder.build();
        }

        @Override
        public int getCount() {
            // A count of 0 without data means the ListView never calls getView while bookIndex is
            // null.
            if(bookIndex != null && bookIndex.getBooks() != null){
                return bookIndex.getBooks().size();
            }
            return 0;
        }

        /**
         * Returns the position, not the Book; code that needs the book reads bookIndex directly.
         */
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
            HolderView holderView = null;
            // A row keeps the position it was inflated for as its view id, so a recycled view is
            // reused only at that same position. Example: a row made for position 3 and offered
            // again for position 3 reuses its holder, but offered for position 5 it is replaced by
            // a newly inflated row.
            if (convertView != null && convertView.getId() == position) {
                holderView = (HolderView) convertView.getTag();
            } else {
                holderView = new HolderView();
                convertView = LayoutInflater.from(context).inflate(R.layout.book_item, parent, false);
                holderView.imageView = (ImageView)convertView.findViewById(R.id.image);
                holderView.date = (TextView)convertView.findViewById(R.id.date);
                holderView.delete = (TextView)convertView.findViewById(R.id.delete_btn);
                holderView.size = (TextView)convertView.findViewById(R.id.size);
                holderView.desc = (TextView)convertView.findViewById(R.id.desc);
                holderView.update = (TextView)convertView.findViewById(R.id.update_btn);
                holderView.title = (TextView)convertView.findViewById(R.id.title);
                convertView.setId(position);
                convertView.setTag(holderView);
            }
            // The list can shrink between getCount and getView, and null entries are skipped, so
            // in those cases the row keeps whatever it showed before.
            if(position < bookIndex.getBooks().size() && bookIndex.getBooks().get(position) != null){
                Book book = bookIndex.getBooks().get(position);
                x.image().bind(holderView.imageView, book.getCover(), options);
                holderView.size.setText(MyUtil.getSizeString(book.getSize()));
                holderView.date.setText(book.getDate());
                holderView.desc.setText(book.getDesc());
                holderView.title.setText(book.getTitle());
                // State 0 shows a Download button, 1 a Delete button, 2 Delete plus a visible
                // update button, and every other value a downloading label.
                if(book.getState() == 0){
                    holderView.delete.setBackgroundResource(R.drawable.ic_rounded_ice_blue_bgd);
                    holderView.delete.setText(R.string.Download);
                    holderView.update.setVisibility(View.INVISIBLE);
                }else if(book.getState() == 1){
                    holderView.delete.setBackgroundResource(R.drawable.ic_rounded_delete_bgd);
                    holderView.delete.setText(R.string.delete);
                    holderView.update.setVisibility(View.INVISIBLE);
                }else if(book.getState() == 2){
                    holderView.delete.setBackgroundResource(R.drawable.ic_rounded_delete_bgd);
                    holderView.delete.setText(R.string.delete);
                    holderView.update.setVisibility(View.VISIBLE);
                    // The update button gets its tag only in state 2, the only state where it is
                    // visible, even though its listener is set on every row.
                    holderView.update.setTag(book);
                }else{
                    holderView.delete.setBackgroundResource(R.drawable.ic_rounded_downloading_bgd);
                    holderView.delete.setText(R.string.downloading);
                    holderView.update.setVisibility(View.INVISIBLE);
                }
                holderView.delete.setOnClickListener(onDeleteClick);
                holderView.update.setOnClickListener(onUpdateClick);

                holderView.delete.setTag(book);
            }
            return convertView;
        }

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
    /**
     * Set by sendReqUpdate; the next "req_update" this fragment receives is skipped and the flag
     * is cleared.
     */
    private boolean doNotUpdateThis = false;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MsgEvent event) {
        if(event != null && event.getEvent() != null){
            switch (event.getEvent()){
                case "req_update":
                    if(doNotUpdateThis){
                        doNotUpdateThis = false;
                        break;
                    }
                    // A resumed fragment ignores the request; a paused or stopped one records it
                    // so onResume reloads.
                    if(super.isResumed() == true){
                        reqUpdate = false;
                    }else{
                        reqUpdate = true;
                    }
                    break;
                // A refreshed directory reloads right away and cancels any pending deferred
                // reload.
                case "flushedDirectory":
                    reqUpdate = false;
                    updateData();
                    break;
                case "download":
                    // A task id of 0 is ignored. A nonzero id is looked up by book id in all three
                    // lists, because they may hold different Book objects for the same id.
                    // Progress 100 sets state 1 and any other value sets state 3. Only the shown
                    // list triggers a redraw, and its loop stops at the first match.
                    if(event.getPayload().getTaskId() != 0){
                        if(bookIndex != null && bookIndex.getBooks() != null){
                            for(Book book: bookIndex.getBooks()){
                                if(book.getId() == event.getPayload().getTaskId()){
                                    if(event.getPayload().getProcess() == 100){
                                        book.setState(1);
                                    }else{
                                        book.setState(3);
                                    }
                                    if(adapter != null){
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                                }
                            }
                        }
                        if(tmpIndex != null && tmpIndex.getBooks() != null){
                            for(Book book: tmpIndex.getBooks()){
                                if(book.getId() == event.getPayload().getTaskId()){
                                    if(event.getPayload().getProcess() == 100){
                                        book.setState(1);
                                    }else{
                                        book.setState(3);
                                    }
                                }
                            }
                        }
                        if(searchIndex != null && searchIndex.getBooks() != null){
                            for(Book book: searchIndex.getBooks()){
                                if(book.getId() == event.getPayload().getTaskId()){
                                    if(event.getPayload().getProcess() == 100){
                                        book.setState(1);
                                    }else{
                                        book.setState(3);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Its id keys the JYPenApi cache and every book request; setItemInfo must supply it before
     * onCreateView.
     */
    private Category category;
    public void setItemInfo(Category category) {
        this.category = category;
    }
    public void setIndex(int i){
        index = i;
    }
    /**
     * The payload carries the book id as the task id of the "req_update" event.
     */
    private void sendReqUpdate(int taskId){
        MsgEvent msgEvent = new MsgEvent();
        MsgEvent.PayLoad payLoad = new MsgEvent.PayLoad();
        payLoad.setTaskId(taskId);
        msgEvent.setEvent("req_update");
        msgEvent.setPayload(payLoad);
        // The flag is raised before posting so that this fragment skips its own "req_update",
        // letting only other listeners react to a change this fragment started itself.
        doNotUpdateThis = true;
        EventBus.getDefault().post(msgEvent);
    }
}
