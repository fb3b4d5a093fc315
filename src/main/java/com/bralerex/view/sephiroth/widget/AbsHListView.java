/*
 * Horizontal list base. setAdapter swaps the data set observer so that each adapter change calls
 * the subclass's fillFromAdapter. The list takes every touch. Its gesture detector turns a drag
 * into scrollTo, a fling into an OverScroller run that computeScroll advances each frame, and a
 * tap into a hit test that calls performItemClick. scrollTo keeps the offset within 0 and
 * getMaxScrollX. Scroll state changes and the visible item range go to the OnScrollListener.
 */
package com.bralerex.view.sephiroth.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Horizontal adapter list: holds the adapter, scrolls its content sideways by drag and fling, and
 * turns a tap into an item click. Subclasses build and lay out the children.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

    protected ListAdapter mAdapter;
    private OnScrollListener onScrollListener;
    /**
     * Changed only through reportScrollState, so it always matches what the listener was last
     * told.
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * A change and an invalidation both rebuild the children in full.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillFromAdapter();
        }

        @Override
        public void onInvalidated() {
            fillFromAdapter();
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling where it is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                // distanceX is positive when the finger moves left, which raises scrollX and
                // brings later items into view.
                scrollTo(getScrollX() + (int) distanceX, 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
                // Velocity is negated because a rightward fling must lower scrollX; the bounds
                // 0..getMaxScrollX rule out overscroll.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Tap x is converted to content coordinates, in which the children are laid out.
                // The child index is passed as the adapter position, which holds when a subclass
                // adds one child per item in order, as HListView does.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        return performItemClick(child, i, mAdapter.getItemId(i));
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so its changes no longer rebuild this list.
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(dataSetObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.registerDataSetObserver(dataSetObserver);
        // A new adapter starts scrolled to its first item.
        scrollTo(0, 0);
        fillFromAdapter();
    }

    /**
     * Rebuilds the children from the adapter.
     */
    protected abstract void fillFromAdapter();

    /**
     * Width of the laid-out children plus padding.
     */
    protected abstract int getContentWidth();

    private int getMaxScrollX() {
        // Example: content 1500 px wide in a 1000 px view gives 500; content narrower than the
        // view gives 0, so nothing scrolls.
        return Math.max(0, getContentWidth() - getWidth());
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    public void scrollTo(int x, int y) {
        // y is always forced to 0, and x is clamped: with a maximum of 500, scrollTo(800) lands at
        // 500 and scrollTo(-20) at 0.
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener == null) return;
        int first = -1;
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child counts as visible when it overlaps the window l..l + width: with l = 300 and
            // width 1000, a child at 250..400 counts and one ending at 300 does not.
            if (child.getRight() > l && child.getLeft() < l + getWidth()) {
                if (first < 0) first = i;
                visible++;
            }
        }
        // With no visible child, first stays -1 and is reported as 0.
        onScrollListener.onScroll(this, Math.max(first, 0), visible, getChildCount());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Items are clicked through the list, so every touch is the list's own.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A drag ends at up or cancel, but a fling state is kept until computeScroll sees the
        // scroller finish.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // True while a fling runs; each frame scrolls and asks for the next frame until it ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    private void reportScrollState(int state) {
        // Repeated states are dropped, so the listener sees only real changes.
        if (state != scrollState) {
            scrollState = state;
            if (onScrollListener != null) onScrollListener.onScrollStateChanged(this, state);
        }
    }

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }
}
