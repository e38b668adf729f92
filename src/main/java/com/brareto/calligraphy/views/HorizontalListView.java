/*
 * Lays adapter items out in one row. When the data, the bounds or the count change, every item is
 * measured once into widths and totalWidth. Each layout pass then places only the items that
 * overlap the padded viewport, shifted left by offset. Drags through GestureDetector, flings
 * through Scroller and computeScroll, and setSelection all go through scrollToOffset, which clamps
 * and requests a new layout. Before every layout, children return to the recycled pool, and obtain
 * hands them back to the adapter as convert views.
 */
package com.brareto.calligraphy.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that lays its items out in one horizontal row: drag or fling to scroll, tap an item to
 * get the AdapterView item click. Only the visible items are attached; item views are reused.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Measured width of each adapter position, rebuilt in onLayout; after a remeasure its length
     * equals the adapter count.
     */
    private int[] widths = new int[0];
    /**
     * Sum of widths; maxOffset compares it with the inner width.
     */
    private int totalWidth;
    private boolean dataChanged = true;
    /**
     * Pixels the row is scrolled left, kept within 0..maxOffset by scrollToOffset and clamped
     * again after a remeasure.
     */
    private int offset;
    /**
     * Detached item views, used last in, first out by obtain; onLayout refills it with every child
     * before laying out again.
     */
    private final List<View> recycled = new ArrayList<>();
    private final Scroller scroller;
    private final GestureDetector gestures;
    private final int touchSlop;
    private float downX;
    /**
     * Whether onInterceptTouchEvent takes the current gesture from the children; set afresh on
     * each ACTION_DOWN.
     */
    private boolean intercepting;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only marks the change; widths are rebuilt in the layout that requestLayout
            // schedules.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling, so the drag starts from where the row is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the travel since the previous scroll event, positive when the finger moves
                // left. With offset 100 and the finger 30 px further left, offset becomes 130
                // before clamping.
                scrollToOffset(offset + (int) dx);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocity is negated because a leftward fling (negative vx) must raise offset;
                // the 0..maxOffset bounds keep it inside the row.
                scroller.fling(offset, 0, (int) -vx, 0, 0, maxOffset(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are attached in position order from firstPosition, so child i is
                // adapter position firstPosition + i.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = getFirstVisiblePosition() + i;
                        playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Old views are dropped rather than pooled, since they came from the previous adapter.
        removeAllViewsInLayout();
        recycled.clear();
        offset = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // widths reflects the last layout, so a position past it, or any position before the first
        // remeasure, is ignored.
        if (adapter == null || position < 0 || position >= widths.length) {
            return;
        }
        // The item's left edge is the sum of the widths before it: with widths {50, 80, 60},
        // position 2 gives 130, clamped by scrollToOffset.
        int x = 0;
        for (int i = 0; i < position; i++) {
            x += widths[i];
        }
        scrollToOffset(x);
    }

    private int firstPosition;

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    private int maxOffset() {
        // Row width minus the inner width: totalWidth 1000, width 400 and padding 10+10 give 1000
        // - 380 = 620. It is 0 when everything fits.
        return Math.max(0, totalWidth - getWidth() + getPaddingLeft() + getPaddingRight());
    }

    private void scrollToOffset(int x) {
        int clamped = Math.max(0, Math.min(maxOffset(), x));
        // Layout repeats only when the clamped offset really changes, so drags past either end
        // cost nothing.
        if (clamped != offset) {
            offset = clamped;
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame feeds the fling position through scrollToOffset, as a drag does, and asks for
        // another frame while the fling runs.
        if (scroller.computeScrollOffset()) {
            scrollToOffset(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        // An EXACTLY height needs no item. Otherwise height comes from item 0 alone, measured
        // within the AT_MOST size minus padding, or unbounded (0) when the mode is UNSPECIFIED.
        if (adapter != null && adapter.getCount() > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            View first = obtain(0);
            measureItem(first, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
                    ? MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() : 0);
            height = first.getMeasuredHeight();
            recycled.add(first);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /** Measures an item at its own width; availableHeight <= 0 means unbounded. */
    private void measureItem(View child, int availableHeight) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int heightSpec;
        // Only a positive value is a fixed pixel height; MATCH_PARENT and WRAP_CONTENT are
        // negative constants and fall through.
        if (lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (availableHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(availableHeight,
                    lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        // Items take their natural or fixed width, so the row length is the sum of these widths.
        int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    private int innerHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private View obtain(int position) {
        View convert = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        View child = adapter.getView(position, convert, this);
        // Views inflated without a parent have null params, and measureItem reads them.
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        return child;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // A remeasure obtains, measures and pools every item, which is one getView call per
        // position.
        if (dataChanged || changed || widths.length != count) {
            widths = new int[count];
            totalWidth = 0;
            for (int i = 0; i < count; i++) {
                View child = obtain(i);
                measureItem(child, innerHeight());
                widths[i] = child.getMeasuredWidth();
                totalWidth += widths[i];
                recycled.add(child);
            }
            dataChanged = false;
            // New widths may shrink maxOffset below the old offset.
            offset = Math.max(0, Math.min(maxOffset(), offset));
        }
        // x is item i's left edge on screen.
        int x = getPaddingLeft() - offset;
        int visibleRight = getWidth() - getPaddingRight();
        firstPosition = -1;
        for (int i = 0; i < count && x < visibleRight; i++) {
            // Items ending at or before the left inner edge are skipped; the first item kept sets
            // firstPosition.
            if (x + widths[i] > getPaddingLeft()) {
                if (firstPosition < 0) {
                    firstPosition = i;
                }
                View child = obtain(i);
                addViewInLayout(child, -1, child.getLayoutParams(), true);
                measureItem(child, innerHeight());
                int h = child.getMeasuredHeight();
                // Centres the item in the inner height: with an inner height of 100 and an item of
                // 60, t = paddingTop + 20.
                int t = getPaddingTop() + (innerHeight() - h) / 2;
                child.layout(x, t, x + widths[i], t + h);
            }
            x += widths[i];
        }
        if (firstPosition < 0) {
            firstPosition = 0;
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                // A touch during a fling is taken at once, so it stops the fling rather than
                // tapping a child.
                intercepting = !scroller.isFinished();
                // The detector gets the down here because onTouchEvent misses it when a child
                // handles the event.
                gestures.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the touch slop the gesture becomes a scroll: this view takes the following
                // events, and the parent is told not to intercept.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    intercepting = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return intercepting;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
