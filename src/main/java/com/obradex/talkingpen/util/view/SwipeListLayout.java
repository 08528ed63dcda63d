/*
 * Lays out a row whose content slides left to reveal a hidden action view, both placed by
 * openOffset in onLayout. ViewDragHelper drives the drag: DragCallback clamps the content, moves
 * the hidden view with it, and on release picks open or closed from velocity or distance;
 * settleStep then steps the slide each frame. setStatus does the same from code. The status
 * changes, and the listener hears it, only when the drag helper goes idle or a move is instant.
 */
package com.obradex.talkingpen.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.customview.widget.ViewDragHelper;

/**
 * A list row that slides open to the left to show a hidden action view. It holds two children:
 * the first is the hidden view (e.g. a delete button), laid just right of the row; the second is
 * the row content. Dragging the content left by more than half the hidden view's width, or
 * flinging it left, opens the row; dragging or flinging it back closes it.
 */
public class SwipeListLayout extends FrameLayout {

    public enum Status {
        Open, Close
    }

    public interface OnSwipeStatusListener {
        void onStatusChanged(Status status);

        void onStartCloseAnimation();

        void onStartOpenAnimation();
    }

    /**
     * Created in the constructor with this layout as parent, so it gets every touch event this
     * layout intercepts or handles.
     */
    private final ViewDragHelper dragHelper;
    /**
     * Both child fields come from onFinishInflate and stay null with fewer than two children; then
     * layout, dragging and setStatus skip all movement.
     */
    private View hiddenView;
    private View itemView;
    private Status status = Status.Close;
    /**
     * How far, in pixels, the content is slid left (0 closed, the hidden width open).
     */
    private int openOffset = 0;
    private OnSwipeStatusListener listener;

    public SwipeListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void setOnSwipeStatusListener(OnSwipeStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Opens or closes the row, sliding when animate is set. The listener hears the new status
     * once the row is there.
     */
    public void setStatus(Status newStatus, boolean animate) {
        if (itemView == null || hiddenView == null) {
            status = newStatus;
            return;
        }
        // The content's left edge moves left by the hidden width to open: with a hidden width of
        // 200 it goes to -200, or to 0 to close.
        int targetLeft = newStatus == Status.Open ? -hiddenView.getWidth() : 0;
        if (animate && isLaidOut()) {
            if (listener != null) {
                if (newStatus == Status.Open) {
                    listener.onStartOpenAnimation();
                } else {
                    listener.onStartCloseAnimation();
                }
            }
            // Returns false when the content already sits at targetLeft, so the code below still
            // sets the offset and the status.
            if (dragHelper.smoothSlideViewTo(itemView, targetLeft, itemView.getTop())) {
                postInvalidateOnAnimation();
                postOnAnimation(settleStep);
                return;
            }
        }
        // An instant move stops any running slide first, so a later settle step cannot move the
        // row away from the new status.
        dragHelper.abort();
        openOffset = newStatus == Status.Open ? hiddenView.getWidth() : 0;
        requestLayout();
        changeStatus(newStatus);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() >= 2) {
            hiddenView = getChildAt(0);
            itemView = getChildAt(1);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (itemView == null || hiddenView == null) {
            return;
        }
        // During a drag or a settle, openOffset follows the finger or the slide; taking it from
        // status then would snap the row back mid-gesture.
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            openOffset = status == Status.Open ? hiddenView.getMeasuredWidth() : 0;
        }
        int width = right - left;
        int height = bottom - top;
        // With width 1080, a hidden width of 200 and the row open, the content spans -200..880 and
        // the hidden view 880..1080; closed, the hidden view lies off-screen at 1080..1280.
        itemView.layout(-openOffset, 0, width - openOffset, height);
        hiddenView.layout(width - openOffset, 0, width - openOffset + hiddenView.getMeasuredWidth(), height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here after ACTION_DOWN, even when no
        // child takes it.
        return true;
    }

    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            // Posts itself again each frame until the slide reaches its target.
            if (dragHelper.continueSettling(true)) {
                postOnAnimation(this);
            }
        }
    };

    private void changeStatus(Status newStatus) {
        // Setting the same status twice does not notify the listener.
        if (status != newStatus) {
            status = newStatus;
            if (listener != null) {
                listener.onStatusChanged(newStatus);
            }
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == itemView && hiddenView != null;
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            // A non-zero range lets the helper intercept horizontal drags that start over
            // clickable children.
            return hiddenView == null ? 0 : hiddenView.getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // Keeps the left edge between minus the hidden width and 0: with width 200, -250
            // becomes -200 and 30 becomes 0.
            return Math.max(-hiddenView.getWidth(), Math.min(0, left));
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            // Moving the hidden view by the same dx keeps it against the content's right edge.
            hiddenView.offsetLeftAndRight(dx);
            openOffset = -left;
            invalidate();
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            boolean open;
            if (xvel < -dragHelper.getMinVelocity()) {
                open = true;
            } else if (xvel > dragHelper.getMinVelocity()) {
                open = false;
            } else {
                // A slow release opens only past the midpoint: with width 200, an offset of 120
                // opens and exactly 100 closes.
                open = openOffset > hiddenView.getWidth() / 2;
            }
            if (listener != null) {
                if (open) {
                    listener.onStartOpenAnimation();
                } else {
                    listener.onStartCloseAnimation();
                }
            }
            if (dragHelper.settleCapturedViewAt(open ? -hiddenView.getWidth() : 0, releasedChild.getTop())) {
                postOnAnimation(settleStep);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_DRAGGING && getParent() != null) {
                // Once a drag starts, the parent (e.g. a list) must not take the gesture back for
                // scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (state == ViewDragHelper.STATE_IDLE && hiddenView != null) {
                // Open only at the full width; a zero-width hidden view always reports Close.
                changeStatus(openOffset >= hiddenView.getWidth() && openOffset > 0 ? Status.Open : Status.Close);
            }
        }
    }
}
