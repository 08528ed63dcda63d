/*
 * Tab titles over a ViewPager, with an underline that tracks the pager while it is swiped.
 * pageListener writes selected and pageOffset as the pager scrolls, and dispatchDraw reads those
 * two fields to place the underline between the current tab and the next. select() is the one
 * place that recolours the tabs, sets the offset back to zero and scrolls the row. Call
 * setTabItemTitles to build the tabs, and setViewPager to move the listener from the old pager to
 * the new one.
 */
package com.obradex.talkingpen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * A row of tab titles over a ViewPager: the current page's title is highlighted and underlined,
 * the underline follows the pager while it is swiped, and a tap on a title shows its page. The
 * row scrolls sideways when the titles do not fit.
 */
public class ViewPagerIndicator extends HorizontalScrollView {
    /**
     * The selected tab uses SELECTED_COLOR and every other tab uses NORMAL_COLOR; the underline
     * paint also uses SELECTED_COLOR.
     */
    private static final int NORMAL_COLOR = 0xFF757575;
    private static final int SELECTED_COLOR = 0xFF212121;

    /**
     * This is the scroll view's only child. The child at index i is the TextView for page i, and
     * select and dispatchDraw look tabs up by that index.
     */
    private final LinearLayout tabsLayout;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel sizes are computed from dp in the constructor; at density 3 the line is 6 px tall and
     * the padding is 36 px.
     */
    private final int lineHeight;
    private final int tabPadding;
    private ViewPager viewPager;
    /**
     * selected is the index of the tab the underline starts at; pageOffset is how far (0 to 1) the
     * underline has moved toward the next tab.
     */
    private int selected = 0;
    private float pageOffset = 0f;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While a swipe is in progress, position is the leftmost visible page. Only the
            // underline is redrawn here; tab text colours change only through onPageSelected.
            selected = position;
            pageOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        lineHeight = Math.round(2 * density);
        tabPadding = Math.round(12 * density);
        linePaint.setColor(SELECTED_COLOR);
        setHorizontalScrollBarEnabled(false);
        // Makes the row at least as wide as the view, so weighted tabs stretch to fill the width
        // when they all fit.
        setFillViewport(true);
        setWillNotDraw(false);
        tabsLayout = new LinearLayout(context);
        tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The row's width follows its content, so it can be wider than the view and scroll
        // sideways.
        addView(tabsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * One tab per title, in page order.
     */
    public void setTabItemTitles(List<String> titles) {
        tabsLayout.removeAllViews();
        if (titles != null) {
            for (int i = 0; i < titles.size(); i++) {
                // A final copy of i so each click listener keeps its own index.
                final int index = i;
                TextView tab = new TextView(getContext());
                tab.setText(titles.get(i));
                tab.setGravity(Gravity.CENTER);
                tab.setSingleLine(true);
                tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tab.setPadding(tabPadding, tabPadding / 2, tabPadding, tabPadding / 2);
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a pager attached, a tap moves the pager, and the pager's
                        // onPageSelected then calls select; without a pager the tap selects the
                        // tab directly.
                        if (viewPager != null) {
                            viewPager.setCurrentItem(index);
                        } else {
                            select(index);
                        }
                    }
                });
                tabsLayout.addView(tab, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            }
        }
        // Keeps the earlier selection if it still exists, otherwise picks the last tab. For
        // example, selected 4 with 3 titles gives 2; with no titles it gives 0, which has no tab,
        // so nothing is scrolled or underlined.
        select(Math.min(selected, Math.max(0, tabsLayout.getChildCount() - 1)));
    }

    /**
     * Follows pager from now on and shows its page position.
     */
    public void setViewPager(ViewPager pager, int position) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        // Reads the page back from the pager rather than using position, because the page the
        // pager shows can differ from the one asked for.
        pager.setCurrentItem(position, false);
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        pageOffset = 0f;
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabsLayout.getChildAt(i);
            tab.setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
        }
        final View tab = tabsLayout.getChildAt(position);
        if (tab != null) {
            // Posted so that the tab's left edge and width are read after layout, for tabs that
            // setTabItemTitles has only just added.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab in the view. For a tab spanning 300 to 400 in a 400-px view,
                    // this scrolls to 300 - 150 = 150, so the tab sits at 150 to 250 on screen.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = tabsLayout.getChildAt(selected);
        if (tab == null) {
            return;
        }
        // Tab edges are relative to tabsLayout, so tabsLayout's left is added to get
        // scroll-content coordinates; that makes the line scroll along with the titles.
        float left = tabsLayout.getLeft() + tab.getLeft();
        float right = tabsLayout.getLeft() + tab.getRight();
        View next = tabsLayout.getChildAt(selected + 1);
        if (next != null && pageOffset > 0f) {
            // Linear blend toward the next tab. For a tab at 0 to 100, a next tab at 100 to 250
            // and an offset of 0.4, the line runs from 40 to 160.
            left += (tabsLayout.getLeft() + next.getLeft() - left) * pageOffset;
            right += (tabsLayout.getLeft() + next.getRight() - right) * pageOffset;
        }
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(left, bottom - lineHeight, right, bottom, linePaint);
    }
}
