/*
 * Builds the study report screen: a list of studied books under a header that shows total study
 * time and a notice when there is no reading history. The LearnIndex comes from JYPenApi's store
 * when one is returned. Otherwise it is fetched from the server, saved back to the store, and the
 * header and list are refreshed from it. Tapping a book stores it in JYPenApi and opens the book
 * detail screen; the header's more button opens the full reading history.
 */
package com.obradex.talkingpen.ui.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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
 * 点读报告
 */
public class LearningReportFragment extends Fragment implements View.OnClickListener {

    /**
     * Backs the list rows; created only when the fragment has an activity.
     */
    private StudyAdapter adapter;

    private int percent = 0;
    private TextView time_value = null;
    private TextView time_uni;
    /**
     * Total study time, shown as seconds below 60 and as whole minutes from 60 up; it keeps its
     * previous value when there is no index.
     */
    private int time = 0;

    private TextView reading_history_msg = null;

    private ListView listView = null;

    private LearnIndex learnIndex = null;

    public LearningReportFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_learning_report, container, false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        listView = root.findViewById(R.id.list);

        // The header is inflated separately and added to the list, so it scrolls with the rows and
        // takes list position 0.
        View view = inflater.inflate(R.layout.learning_report_header, null, false);
        listView.addHeaderView(view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // List positions count header rows, so the header count is subtracted to get the
                // book index. With one header, position 1 is book 0, and a tap on the header gives
                // -1 and is ignored.
                int n = listView.getHeaderViewsCount();
                int p = position - n;
                List<LearnBook> books = adapter.getBooks();

                if (p < 0 || books == null || books.size() <= p) return;

                // The chosen book is handed over through JYPenApi, and the detail screen reads it
                // when it is created.
                JYPenApi.getInstance().setLearnBookTmp(books.get(p));
                Navigation.findNavController(view)
                        .navigate(R.id.navigation_reading_book_detail, null, MyConfig.options);
            }
        });
        time_value = view.findViewById(R.id.time_value);
        time_uni = view.findViewById(R.id.time_uni);
        reading_history_msg = view.findViewById(R.id.reading_history_msg);
        view.findViewById(R.id.reading_history_more).setOnClickListener(this);


        // A stored index is used directly. A request is made only when none is returned, and its
        // result is saved back so later visits can skip the request.
        if ((learnIndex = JYPenApi.getInstance().getLearnIndexWithTimeout()) == null) {
            JYPenHttpApi.getInstance().getStudyIndex(new DirectApCallBack() {
                @Override
                public void onSuccess(Object params) {
                    if (getActivity() == null) return;
                    if (params instanceof LearnIndex) {
                        learnIndex = (LearnIndex) params;
                        JYPenApi.getInstance().setLearnIndex(learnIndex);
                        viewDaily();
                        viewLearningTime();
                        if (learnIndex.getBooks() != null && learnIndex.getBooks().size() > 0) {
                            adapter.setBooks(learnIndex.getBooks());
                            reading_history_msg.setVisibility(View.GONE);
                        } else {
                            reading_history_msg.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
        // Set from whatever index is at hand now; the callback sets it again when a fetched index
        // arrives.
        if (learnIndex == null || learnIndex.getBooks() == null || learnIndex.getBooks().size() <= 0) {
            reading_history_msg.setVisibility(View.VISIBLE);
        } else {
            reading_history_msg.setVisibility(View.GONE);
        }
        if (getActivity() != null) {
            adapter = new StudyAdapter(getActivity());
            // With no index yet, the adapter starts with no rows until the callback supplies
            // books.
            if (learnIndex != null) adapter.setBooks(learnIndex.getBooks());
            listView.setAdapter(adapter);
        }
        viewDaily();
        viewLearningTime();

        return root;
    }

    private void viewDaily() {


    }

    private void viewLearningTime() {
        if (getActivity() == null) return;
        if (learnIndex != null) time = learnIndex.getCountTime();

        String value;
        // Integer division drops the remainder: 150 shows as 2 minutes, while 45 stays 45 seconds.
        if (time >= 60) {
            value = (time / 60) + "";
            time_uni.setText(R.string.minute);
        } else {
            value = time + "";
            time_uni.setText(R.string.second);
        }
        time_value.setText(value);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            Navigation.findNavController(v).popBackStack();
        } else if (id == R.id.reading_history_more) {
            Navigation.findNavController(v).navigate(R.id.navigation_reading_history, null, MyConfig.options);
        }
    }

}
