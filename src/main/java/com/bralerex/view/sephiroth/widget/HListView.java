/*
 * fillFromAdapter turns each adapter item into one child and replaces all current children.
 * onMeasure sizes each child at its own width, with no bound from the list, and at the list's
 * height. onLayout places the children left to right from the left padding and records the total
 * width, which AbsHListView uses to clamp scrolling.
 */
package com.bralerex.view.sephiroth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal list that lays one child per adapter item side by side, at the list's height.
 */
public class HListView extends AbsHListView {

    private int contentWidth;

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void fillFromAdapter() {
        // A null adapter counts as zero items, which empties the list.
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        View[] views = new View[count];
        for (int i = 0; i < count; i++) {
            // The current child at the same position is offered for reuse.
            views[i] = mAdapter.getView(i, i < getChildCount() ? getChildAt(i) : null, this);
        }
        // Children are removed only after every view is obtained, so getView can still reuse them;
        // the InLayout calls avoid a layout pass per child, and one requestLayout follows.
        removeAllViewsInLayout();
        for (int i = 0; i < count; i++) {
            LayoutParams lp = views[i].getLayoutParams();
            addViewInLayout(views[i], i, lp != null ? lp : generateDefaultLayoutParams(), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children without layout params take their own width and the list's height.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // A fixed width is kept exactly; WRAP_CONTENT or MATCH_PARENT gets an unbounded width,
            // so an item may be wider than the list and reached by scrolling.
            int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), lp.height));
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // The list's own width comes from its parent's spec, not from its content; its height fits
        // the tallest child plus padding.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Example: left padding 10, three children 100 wide and right padding 10 give 320.
        contentWidth = x + getPaddingRight();
        // Keeps the scroll inside the content after items were removed.
        scrollTo(getScrollX(), 0);
    }

    @Override
    protected int getContentWidth() {
        return contentWidth;
    }
}
