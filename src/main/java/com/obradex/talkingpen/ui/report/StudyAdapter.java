/*
 * Adapts a list of LearnBook objects to list rows showing cover, study time, read count and title.
 * Callers replace the whole list with setBooks, which triggers a redraw, and read it back with
 * getBooks to map a tapped position to a book. getView inflates a row and keeps its child views in
 * a HolderView stored as the row's tag.
 */
package com.obradex.talkingpen.ui.report;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.obj.LearnBook;

import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class StudyAdapter extends BaseAdapter {

    Context context;
    private ImageOptions options;
    private Resources resources = null;

    StudyAdapter(Context context) {
        this.context = context;
        this.resources = context.getResources();
        ImageOptions.Builder builder = new ImageOptions.Builder();
        builder.setLoadingDrawableId(R.mipmap.book_loading);
        builder.setFailureDrawableId(R.mipmap.book_loading);
        builder.setSize(400, 400);
        builder.setCrop(false);
        options = builder.build();
    }

    /**
     * Null until setBooks is called; getCount treats null as zero rows.
     */
    private List<LearnBook> books = null;

    public void setBooks(List<LearnBook> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    public List<LearnBook> getBooks() {
        return books;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than a book; callers fetch books through getBooks.
        return position;
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderView holderView = null;
        View item;

        // a recycled row is reused only if it was built for this position
        if (convertView == null || convertView.getId() != position) {
            holderView = new HolderView();
            item = LayoutInflater.from(context)
                    .inflate(R.layout.statis_book_item, parent, false);
            holderView.imageView = item.findViewById(R.id.image);
            holderView.date = item.findViewById(R.id.date);
            holderView.read_count = item.findViewById(R.id.read_count);
            holderView.title = item.findViewById(R.id.title);
            // The row's view id records the position it was built for, which the recycle check
            // above compares against.
            item.setId(position);
            item.setTag(holderView);

        } else {
            item = convertView;
            holderView = (HolderView) item.getTag();
        }
        if (position < books.size()) {
            // A null entry leaves the row without fresh data, so a recycled row keeps what it
            // showed before.
            if (books.get(position) == null) return item;
            LearnBook book = books.get(position);
            x.image().bind(holderView.imageView, book.getCover(), options);
            // Study time and read count are passed into formatted string resources, so their
            // wording comes from the resource text.
            holderView.date.setText(resources.getString(R.string.learning_time, book.getLearningTime()));
            holderView.read_count.setText(resources.getString(R.string.read_count, book.getReadCount()));
            holderView.title.setText(book.getTitle());
        }
        return item;
    }

    static class HolderView {
        ImageView imageView = null;
        TextView title = null;
        TextView date = null;
        TextView read_count = null;
    }
}
