/*
 * Lists the studied books returned by the server's study book request and opens the book detail
 * screen when one is tapped. The adapter starts empty and loadBooks fills it once the response
 * arrives. The back button pops the navigation stack.
 */
package com.obradex.talkingpen.ui.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.LearnBook;
import com.obradex.talkingpen.obj.LearnIndex;
import com.obradex.talkingpen.util.MyConfig;

import java.util.List;

/**
 * 阅读记录
 */
public class ReadingHistoryFragment extends Fragment implements View.OnClickListener {

    private StudyAdapter adapter;

    private LearnIndex learnIndex = null;

    public ReadingHistoryFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_reading_history, container, false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        ListView listView = root.findViewById(R.id.list);
        // Created before the click listener and the request, because both read or fill it.
        adapter = new StudyAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                List<LearnBook> books = adapter.getBooks();

                // This list has no header, so the position is the book index directly; taps past
                // the end are ignored.
                if (books == null || books.size() <= position) return;

                // The detail screen reads this stored book when it opens.
                JYPenApi.getInstance().setLearnBookTmp(books.get(position));
                Navigation.findNavController(view)
                        .navigate(R.id.navigation_reading_book_detail, null, MyConfig.options);
            }
        });

        loadBooks();

        return root;
    }

    private void loadBooks() {
        JYPenHttpApi.getInstance().getStudyBook(1, 1000, new DirectApCallBack() {
            @Override
            public void onSuccess(Object params) {
                // A response that arrives after the fragment is detached is dropped.
                if (getActivity() == null) return;
                if (params instanceof LearnIndex) {
                    learnIndex = (LearnIndex) params;
                    // An empty or missing book list leaves the adapter unchanged instead of
                    // clearing its rows.
                    if (learnIndex.getBooks() != null && learnIndex.getBooks().size() > 0) {
                        adapter.setBooks(learnIndex.getBooks());
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            Navigation.findNavController(v).popBackStack();
        }
    }

}
