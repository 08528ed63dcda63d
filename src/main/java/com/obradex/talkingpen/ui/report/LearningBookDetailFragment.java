/*
 * Shows one studied book's progress, title, description, last study time and cover. onCreateView
 * binds the views, takes the book the list screens stored in JYPenApi, draws it at once with
 * updateUI, then requests the book's detail through loadBooks. When a detail arrives it becomes
 * the data source, and the same updateUI redraws everything. The back button pops the navigation
 * stack.
 */
package com.obradex.talkingpen.ui.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.LearnBook;
import com.obradex.talkingpen.obj.LearnBookDetail;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class LearningBookDetailFragment extends Fragment implements View.OnClickListener {

    private ProgressBar progressBar = null;
    private TextView progress = null;
    private TextView date = null;
    private TextView title = null;
    private TextView desc = null;
    private ImageView image = null;
    /**
     * Cover image settings: the same placeholder shows while loading and after a failure, and the
     * image is sized to 400 by 400 without cropping.
     */
    private ImageOptions options;

    /**
     * Server detail for the book; once set, it takes precedence over book in updateUI.
     */
    private LearnBookDetail detail = null;

    /**
     * Book picked in a list, read from JYPenApi's temporary slot; null if nothing was stored
     * there.
     */
    private LearnBook book = null;

    public LearningBookDetailFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_learning_book_detail, container, false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        progressBar = root.findViewById(R.id.progressBar4);
        progress = root.findViewById(R.id.progress);
        date = root.findViewById(R.id.date);
        desc = root.findViewById(R.id.desc);
        title = root.findViewById(R.id.title);
        image = root.findViewById(R.id.image);
        // A maximum of 100 lets the processes value be shown directly as a percentage, so 35 fills
        // the bar to 35 of 100.
        progressBar.setMax(100);
        ImageOptions.Builder builder = new ImageOptions.Builder();
        builder.setLoadingDrawableId(R.mipmap.book_loading);
        builder.setFailureDrawableId(R.mipmap.book_loading);
        builder.setSize(400, 400);
        builder.setCrop(false);
        options = builder.build();

        book = JYPenApi.getInstance().getLearnBookTmp();

        // Drawing before the request returns shows the list's title, cover and time straight away,
        // with zero progress.
        updateUI();
        loadBooks();

        return root;
    }

    private void updateUI() {
        if (detail != null) {
            progress.setText(getString(R.string.learning_percent, detail.getProcesses()));
            progressBar.setProgress(detail.getProcesses());
            title.setText(detail.getBook().getTitle());
            desc.setText(detail.getBook().getDesc());
            date.setText(detail.getLatestTime());
            x.image().bind(image, detail.getBook().getCover(), options);
        } else if (book != null) {
            progress.setText(getString(R.string.learning_percent, 0));
            progressBar.setProgress(0);
            title.setText(book.getTitle());
            desc.setText("");
            date.setText(book.getLearningTime());
            x.image().bind(image, book.getCover(), options);
        } else {
            progress.setText(getString(R.string.learning_percent, 0));
            progressBar.setProgress(0);
            title.setText("");
            desc.setText("");
            date.setText("");
        }
    }

    private void loadBooks() {
        // Without a book there is no id to request, so the screen stays in its empty state.
        if (book == null) return;
        JYPenHttpApi.getInstance().getStudyBookId(book.getId(), new DirectApCallBack() {
            @Override
            public void onSuccess(Object params) {
                // Stops if the fragment is detached, because updateUI calls getString and touches
                // views.
                if (getActivity() == null) return;
                // Any other result type, or a refusal (it has no book), is ignored, leaving the
                // earlier display in place.
                if (params instanceof LearnBookDetail && ((LearnBookDetail) params).getErrNo() == 0) {
                    detail = (LearnBookDetail) params;
                    updateUI();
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
