/*
 * Lays out a horizontal carousel from one float offset. fill places item i so that its centre sits
 * i * interval - offset from the view's centre, and scales it by its distance from there.
 * Scrolling changes only offset and then refills. scrollToPosition sets pendingPosition, which
 * onLayoutChildren applies. Item size is measured from position 0 and used for every item. A
 * bounded row clamps offset between its first and last item, while an infinite row wraps indices
 * modulo the item count.
 */
package com.brareto.calligraphy.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal carousel: items of equal size in one row with itemSpace between them, the item
 * nearest the centre at full size and the others shrunk towards minScale. With setInfinite(true)
 * the row repeats endlessly in both directions.
 */
public class ScaleLayoutManager extends RecyclerView.LayoutManager {

    private final int itemSpace;
    /**
     * Scale of items one interval or more from the centre; nearer items are interpolated linearly
     * up to 1.
     */
    private float minScale = 0.8f;
    private boolean infinite;
    /** How far the row has moved, in pixels: item i is centred when offset == i * interval. */
    private float offset;
    /**
     * Taken from item 0 and used for every item's box.
     */
    private int itemWidth, itemHeight;
    /**
     * Set by scrollToPosition and consumed at the next layout.
     */
    private int pendingPosition = RecyclerView.NO_POSITION;

    public ScaleLayoutManager(Context context, int itemSpace) {
        this.itemSpace = itemSpace;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
        requestLayout();
    }

    public void setInfinite(boolean infinite) {
        if (this.infinite != infinite) {
            this.infinite = infinite;
            requestLayout();
        }
    }

    /** The adapter position of the item nearest the centre. */
    public int getCurrentPosition() {
        int n = getItemCount();
        if (n == 0 || interval() <= 0) {
            return 0;
        }
        // Example: interval 220 and offset 650 round to index 3; with 3 items in an infinite row,
        // wrap gives 0.
        return wrap(Math.round(offset / interval()), n);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    private float interval() {
        // Equals itemSpace alone until the first layout measures itemWidth.
        return itemWidth + itemSpace;
    }

    private static int wrap(int i, int n) {
        // Java's % keeps the sign, so the second modulo maps negatives: wrap(-1, 5) is 4.
        return ((i % n) + n) % n;
    }

    private float clampOffset(float value) {
        if (infinite) {
            return value;
        }
        // Example: with 5 items and interval 220, offset stays within 0..880.
        return Math.max(0, Math.min((getItemCount() - 1) * interval(), value));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            offset = 0;
            return;
        }
        // Item size is measured only on the first layout or when no child is attached.
        if (itemWidth == 0 || getChildCount() == 0) {
            View probe = recycler.getViewForPosition(0);
            measureChildWithMargins(probe, 0, 0);
            itemWidth = getDecoratedMeasuredWidth(probe);
            itemHeight = getDecoratedMeasuredHeight(probe);
            recycler.recycleView(probe);
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            // A position past the end is capped to the last item.
            offset = Math.min(pendingPosition, state.getItemCount() - 1) * interval();
            pendingPosition = RecyclerView.NO_POSITION;
        }
        offset = clampOffset(offset);
        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0 || dx == 0) {
            return 0;
        }
        float target = clampOffset(offset + dx);
        // Rounded so the pixels reported back match those actually moved; at a clamped end moved
        // is less than dx, or 0.
        int moved = Math.round(target - offset);
        offset += moved;
        fill(recycler);
        return moved;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        // The jump happens in onLayoutChildren, where the item count and size are known.
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int n = getItemCount();
        if (n == 0 || interval() <= 0) {
            return;
        }
        int current = Math.round(offset / interval());
        int delta = position - wrap(current, n);
        if (infinite) {
            // An infinite row takes the shorter way round: with 10 items, going from 1 to 9 gives
            // delta 8, which becomes -2.
            if (delta > n / 2) {
                delta -= n;
            } else if (delta < -n / 2) {
                delta += n;
            }
        }
        // current + delta keeps the unwrapped index, so an infinite row scrolls on rather than
        // jumping back to its first copy.
        float target = clampOffset((current + delta) * interval());
        recyclerView.smoothScrollBy(Math.round(target - offset), 0);
    }

    /** Pixels from the centre of the row to the centre of this child. */
    int distanceToCentre(View child) {
        int childCentre = getDecoratedLeft(child) + getDecoratedMeasuredWidth(child) / 2;
        return childCentre - getWidth() / 2;
    }

    /** The pixels to move so that the next item in this direction (step > 0: later) is centred. */
    int distanceToStep(int step) {
        if (interval() <= 0) {
            return 0;
        }
        float items = offset / interval();
        // The 0.001 margin makes a centred item count as passed: at offset 440 with interval 220,
        // the step lands on index 3 or 1, not 2.
        int index = step > 0 ? (int) Math.floor(items + 0.001f) + 1 : (int) Math.ceil(items - 0.001f) - 1;
        return Math.round(clampOffset(index * interval()) - offset);
    }

    private void fill(RecyclerView.Recycler recycler) {
        // Every view is scrapped and the visible ones are re-added; any scrap not reused is
        // recycled at the end.
        detachAndScrapAttachedViews(recycler);
        int n = getItemCount();
        float step = interval();
        if (step <= 0) {
            return;
        }
        float centreX = getWidth() / 2f;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;
        // first and last cover every item whose box can touch the view. Example: width 1080, items
        // 200 wide, interval 220 and offset 0 give indices -3 to 3.
        int first = (int) Math.floor((offset - centreX - itemWidth / 2f) / step);
        int last = (int) Math.ceil((offset + centreX + itemWidth / 2f) / step);
        for (int i = first; i <= last; i++) {
            // A bounded row skips indices outside the list. An infinite row maps them with wrap,
            // so one adapter item may be drawn more than once when the list is short.
            if (!infinite && (i < 0 || i >= n)) {
                continue;
            }
            View child = recycler.getViewForPosition(wrap(i, n));
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int left = Math.round(centreX + i * step - offset - itemWidth / 2f);
            layoutDecoratedWithMargins(child, left, top, left + itemWidth, top + itemHeight);
            // Example: with minScale 0.8, an item half an interval from the centre has distance
            // 0.5 and scale 0.9.
            float distance = Math.min(1f, Math.abs(i * step - offset) / step);
            float scale = 1f - (1f - minScale) * distance;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            removeAndRecycleView(holder.itemView, recycler);
        }
    }
}
