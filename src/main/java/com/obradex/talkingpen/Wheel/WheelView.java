/*
 * Turns touch gestures into a pixel offset plus a current index, which together decide where each
 * label is drawn. Drag distances go straight to doScroll, which moves whole item heights out of
 * the offset and into the current index, so the index and the listeners keep up while the wheel
 * moves. A fling and the final settle both run on one Scroller, stepped by a single reposted
 * Runnable that either feeds the fling's movement to doScroll or, when settling, sets the offset
 * directly. Without an adapter only the two lines are drawn and touches are swallowed.
 */
package com.obradex.talkingpen.Wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the adapter's items in a column, the current one in the middle between
 * two lines. Dragging or flinging turns it (the current item follows the item passing the middle)
 * and it always comes to rest on an item. Every change of the current item, by touch or by
 * setCurrentItem, is reported to the changing listeners.
 */
public class WheelView extends View {
    /**
     * Item text size in pixels, read at each measure and draw.
     */
    public int TEXT_SIZE;

    /**
     * Sets the measured height in items; onDraw draws one more item beyond these on each side
     * (half is 5 / 2 + 1 = 3), so items sliding in show at the edges.
     */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * Milliseconds for a settle from any offset back to zero, whatever the distance.
     */
    private static final int SETTLE_DURATION = 300;
    private static final int TEXT_COLOR = 0xFF333333;
    private static final int LINE_COLOR = 0xFFCCCCCC;

    private WheelAdapter adapter;
    private int currentItem = 0;
    private boolean isCyclic = false;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    /**
     * How far, in pixels, the items are drawn below their resting place (negative: above).
     */
    private int scrollingOffset = 0;
    /**
     * Fraction of a pixel of drag not yet applied: doScroll takes whole pixels, so the remainder
     * is carried into the next onScroll instead of being lost.
     */
    private float pendingScroll = 0;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    /**
     * True while the scroller runs a fling (items change), false while it settles the offset.
     */
    private boolean flinging = false;
    /**
     * Scroller position at the previous step of a fling; the fling starts at 0 rather than at the
     * current offset, so each step hands doScroll only the difference.
     */
    private int lastFlingY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 20 sp in pixels for this screen; the item height is twice this.
        TEXT_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                context.getResources().getDisplayMetrics());
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch freezes any fling or settle where it is drawn and clears the carried
                // fraction of the last drag.
                stopAnimation();
                pendingScroll = 0;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the vertical drag away partway through
                    // the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous position minus the new one, so subtracting it gives
                // movement in the finger's direction, positive downwards. Example: two moves of
                // 0.6 px down give 0.6 (delta 0), then 1.2, so delta 1 and 0.2 is kept.
                pendingScroll -= distanceY;
                int delta = (int) pendingScroll;
                pendingScroll -= delta;
                doScroll(delta);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // velocityY is positive downwards, the same sign as doScroll's delta.
                startFling((int) velocityY);
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        stopAnimation();
        // The current item is left as it was; only the offset and any animation are dropped.
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Selects the item at once; with animated, the wheel is then seen turning from the former
     * item to it. An index outside the items wraps round on a cyclic wheel and is ignored
     * otherwise.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!isCyclic) {
                return;
            }
            // Example with 10 items: -1 % 10 is -1 in Java, plus 10 gives 9, the last item; 23
            // gives 3.
            index = ((index % count) + count) % count;
        }
        stopAnimation();
        int old = currentItem;
        // Same item: listeners hear nothing, but an offset left by an interrupted gesture is still
        // animated away.
        if (index == old) {
            animateOffsetToZero();
            return;
        }
        changeCurrentItem(index);
        if (animated) {
            // Drawn where the former item rested, then brought to rest on the new one.
            scrollingOffset += (index - old) * getItemHeight();
            animateOffsetToZero();
        } else {
            scrollingOffset = 0;
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        // A listener added twice is called twice for each change.
        changingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int getItemHeight() {
        // At least 1, so the divisions in doScroll and onDraw never divide by zero.
        return Math.max(1, TEXT_SIZE * 2);
    }

    private void changeCurrentItem(int index) {
        int old = currentItem;
        currentItem = index;
        // Iterates over a copy, so a listener may add listeners during the call without a
        // ConcurrentModificationException.
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
        invalidate();
    }

    /**
     * Moves the items by delta pixels (positive: down, towards the earlier items); each whole item
     * height passed makes the neighbouring item current. A non-cyclic wheel stops half an item
     * past its first and last items.
     */
    private void doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0 || delta == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        scrollingOffset += delta;
        // Division truncates toward zero: with itemHeight 100, an offset of 250 gives passed 2
        // (two items back), -250 gives -2 (two forward), and 99 gives 0.
        int passed = scrollingOffset / itemHeight;
        int pos = currentItem - passed;
        if (isCyclic) {
            pos = ((pos % count) + count) % count;
        } else if (pos < 0) {
            passed = currentItem;
            pos = 0;
        } else if (pos >= count) {
            passed = currentItem - count + 1;
            pos = count - 1;
        }
        // Takes out the heights moved into the index so nothing jumps on screen: item 3 drawn 250
        // px down looks the same as item 1 drawn 50 px down.
        scrollingOffset -= passed * itemHeight;
        if (!isCyclic) {
            // With a single item both clamps apply, holding the offset within half an item either
            // way.
            if (pos == 0) {
                scrollingOffset = Math.min(scrollingOffset, itemHeight / 2);
            }
            if (pos == count - 1) {
                scrollingOffset = Math.max(scrollingOffset, -itemHeight / 2);
            }
        }
        if (pos != currentItem) {
            changeCurrentItem(pos);
        }
        invalidate();
    }

    private void startFling(int velocityY) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        stopAnimation();
        int itemHeight = getItemHeight();
        // Limits on total fling travel: downwards as far as putting item 0 at rest in the middle,
        // upwards as far as the last item. Example: item 3, height 100, offset 20 gives maxY 280,
        // and 20 + 280 = 300 is item 0 at rest. A cyclic wheel gets half the int range each way.
        int minY = isCyclic ? -Integer.MAX_VALUE / 2 : -(count - 1 - currentItem) * itemHeight - scrollingOffset;
        int maxY = isCyclic ? Integer.MAX_VALUE / 2 : currentItem * itemHeight - scrollingOffset;
        lastFlingY = 0;
        flinging = true;
        // The fling starts at y 0 with the finger's speed; the scroller slows it and stops it
        // within minY and maxY.
        scroller.fling(0, 0, 0, velocityY, 0, 0, minY, maxY);
        postOnAnimation(animationStep);
    }

    /**
     * Brings the nearest item to rest in the middle.
     */
    private void settle() {
        int count = getItemsCount();
        int itemHeight = getItemHeight();
        if (count > 0) {
            // More than half an item down means the previous item is nearer the middle: it becomes
            // current and the offset is rebased, e.g. height 100, offset 60 becomes -40 before
            // animating to 0. Exactly half does not step, and a non-cyclic wheel never steps past
            // its first or last item.
            if (scrollingOffset > itemHeight / 2 && (isCyclic || currentItem > 0)) {
                changeCurrentItem(((currentItem - 1) + count) % count);
                scrollingOffset -= itemHeight;
            } else if (scrollingOffset < -itemHeight / 2 && (isCyclic || currentItem < count - 1)) {
                changeCurrentItem((currentItem + 1) % count);
                scrollingOffset += itemHeight;
            }
        }
        animateOffsetToZero();
    }

    /**
     * Moves the items back to their resting place, the current item in the middle.
     */
    private void animateOffsetToZero() {
        // Already at rest: just a redraw, with no animation started.
        if (scrollingOffset == 0) {
            invalidate();
            return;
        }
        // Marks the scroller as settling, so animationStep copies its position straight into
        // scrollingOffset.
        flinging = false;
        scroller.startScroll(0, scrollingOffset, 0, -scrollingOffset, SETTLE_DURATION);
        postOnAnimation(animationStep);
    }

    private void stopAnimation() {
        // Removing the queued step matters as well: a step still queued after forceFinished would
        // apply the scroller's end position and settle after a new touch had begun.
        removeCallbacks(animationStep);
        scroller.forceFinished(true);
    }

    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            // Moves the scroller's position on by elapsed time; returns false once the scroller
            // has finished.
            boolean running = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            if (flinging) {
                // Feeding the fling through doScroll makes items cross the middle and change the
                // current item exactly as a drag does.
                doScroll(y - lastFlingY);
                lastFlingY = y;
            } else {
                scrollingOffset = y;
                invalidate();
            }
            // Reposts itself until the scroller ends; a finished fling then settles onto the
            // nearest item, while a finished settle simply stops.
            if (running && !scroller.isFinished()) {
                postOnAnimation(this);
            } else if (flinging) {
                flinging = false;
                settle();
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Still returns true, so touches on a disabled or empty wheel are consumed rather than
        // passed to views beneath.
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // On lifting, settle only when no fling is running; a fling settles itself when it ends.
        // This also rests the wheel after a tap that froze an animation.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scroller.isFinished()) {
            settle();
        }
        return handled || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(TEXT_SIZE);
        // With no adapter, or no length from it, the width is sized as for 6 characters.
        int maxLength = adapter == null ? -1 : adapter.getMaximumLength();
        if (maxLength <= 0) {
            maxLength = 6;
        }
        // Width of the digit 0 times the length plus two, e.g. 4 characters at 12 px gives 72 px,
        // plus padding.
        int wantedWidth = (int) (textPaint.measureText("0") * (maxLength + 2))
                + getPaddingLeft() + getPaddingRight();
        // Example: a text size of 60 px gives items 120 px high, so 600 px plus padding.
        int wantedHeight = VISIBLE_ITEMS * getItemHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(wantedWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wantedHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // These two lines, half an item above and below the centre, frame the middle item; they
        // are drawn even when there are no items.
        canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2f, getWidth() - getPaddingRight(),
                centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2f, getWidth() - getPaddingRight(),
                centerY + itemHeight / 2f, linePaint);

        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        textPaint.setTextSize(TEXT_SIZE);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so e.g. ascent -50 and descent 12 give a shift
        // of 19, centring the glyphs on y instead of sitting them on it.
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            // A cyclic wheel wraps neighbours round; a non-cyclic one leaves blank slots beyond
            // its ends.
            if (isCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            float y = centerY + i * itemHeight + scrollingOffset;
            // Fraction of the way to three item heights from the centre, capped at 1: alpha runs
            // from 255 in the middle down to 51 at the edge, e.g. one item away gives 1/3 and
            // alpha 187.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (half)));
            // setColor also resets the alpha, so it has to come before setAlpha.
            textPaint.setColor(TEXT_COLOR);
            textPaint.setAlpha((int) (255 * (1f - 0.8f * distance)));
            // Bold only while the item's centre lies between the two lines.
            textPaint.setFakeBoldText(Math.abs(y - centerY) < itemHeight / 2f);
            canvas.drawText(text, centerX, y + baselineShift, textPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        // A view that is attached again comes back at rest on its current item.
        scrollingOffset = 0;
        super.onDetachedFromWindow();
    }
}
