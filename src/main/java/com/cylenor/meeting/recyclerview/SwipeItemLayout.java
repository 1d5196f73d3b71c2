/*
 * A list row whose menu lies off its right edge, shown by scrolling the row's content left, plus a
 * RecyclerView touch listener that drives such rows. The row measures its content to its own width
 * and each menu item to its own width, then lays all children side by side, so scrollX from 0 to
 * the menu width runs from shut to fully open. The listener tracks the touched row and at most one
 * open row, turns a sideways drag into scrolling, snaps on release through smoothTo, and shuts the
 * open row when another row is touched.
 */
package com.cylenor.meeting.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that slides left to show its menu. The first child is the row's content, as wide as
 * the row; the other children are the menu, laid out to its right.
 */
public class SwipeItemLayout extends ViewGroup {
    private final Scroller scroller;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    /** Width of the menu: how far the row can slide. */
    int getMenuWidth() {
        // Sum of the menu children's measured widths, so valid only after measuring; a row with
        // only content has width 0 and cannot slide.
        int width = 0;
        for (int i = 1; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    void scrollToClamped(int x) {
        // Keeps the slide between shut and fully open; e.g. with a 300-pixel menu, 350 becomes 300
        // and -20 becomes 0.
        scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
    }

    /** Slides open or shut. */
    void smoothTo(boolean open) {
        int target = open ? getMenuWidth() : 0;
        // 200 ms animation from the current offset; invalidate starts the computeScroll loop that
        // moves the row.
        scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 200);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        scroller.abortAnimation();
        // Shuts the row when it leaves the window, so a recycled row comes back closed.
        scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // The content is forced to the row's width; menu items take the width their layout
            // params ask for.
            int childWidthSpec = i == 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                    : getChildMeasureSpec(widthMeasureSpec, 0, lp.width);
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        // Second pass stretches each menu item to the tallest child's height, keeping its measured
        // width.
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children sit left to right from 0, so the menu starts at the row's right edge,
            // outside the visible area.
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    /**
     * Add to the RecyclerView whose rows are SwipeItemLayouts: a sideways drag slides the row
     * under the finger, and on release it snaps open when slid past half its menu; a touch
     * elsewhere shuts an open row.
     */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {
        private final int touchSlop;
        private SwipeItemLayout touched;
        private SwipeItemLayout opened;
        private float downX;
        private float downY;
        private float lastX;
        private boolean dragging;

        public OnSwipeItemTouchListener(Context context) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    touched = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
                    downX = lastX = e.getX();
                    downY = e.getY();
                    dragging = false;
                    // a row removed from the list, or detached from it (which shuts it), is no
                    // longer the open one
                    if (opened != null && (opened.getParent() != rv
                            || rv.getChildAdapterPosition(opened) == RecyclerView.NO_POSITION)) {
                        opened = null;
                    }
                    if (opened != null && opened != touched) {
                        opened.smoothTo(false);
                        opened = null;
                        // Touching another row shuts the open one and takes the whole gesture, so
                        // that touch does nothing else.
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // A drag starts once the finger has moved sideways more than the touch slop
                    // and more sideways than vertically; lastX is reset so the slop distance is
                    // not applied as a jump.
                    if (touched != null && !dragging && Math.abs(e.getX() - downX) > touchSlop
                            && Math.abs(e.getX() - downX) > Math.abs(e.getY() - downY)) {
                        dragging = true;
                        lastX = e.getX();
                        // Keeps the RecyclerView's parent from taking the gesture.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    break;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (!dragging || touched == null) {
                return;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // A finger moving left makes scrollX grow, opening the row.
                    touched.scrollToClamped((int) (touched.getScrollX() + lastX - e.getX()));
                    lastX = e.getX();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // E.g. with a 200-pixel menu, a row left at 120 opens (120 > 100); at 100 or
                    // less it shuts.
                    boolean open = touched.getScrollX() > touched.getMenuWidth() / 2;
                    touched.smoothTo(open);
                    opened = open ? touched : null;
                    dragging = false;
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
