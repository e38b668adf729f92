/*
 * Snaps a horizontal RecyclerView so that an item's centre lines up with the view's centre. For a
 * ScaleLayoutManager, a fast enough fling is handled here by scrolling exactly one item in the
 * fling's direction through distanceToStep. Slower motion is settled by SnapHelper, which uses
 * findSnapView and calculateDistanceToFinalSnap. findTargetSnapPosition returns NO_POSITION, so it
 * names no fling target.
 */
package com.brareto.calligraphy.recycler;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.View;

/**
 * Makes a ScaleLayoutManager row come to rest with one item centred: a fling moves one item on,
 * and a drag settles on the nearest item.
 */
public class CenterSnapHelper extends SnapHelper {

    /**
     * Kept so onFling can reach the layout manager and scroll.
     */
    private RecyclerView recyclerView;

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        // Assigned after super, so it holds the same view; null detaches.
        this.recyclerView = recyclerView;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        if (layoutManager instanceof ScaleLayoutManager) {
            // ScaleLayoutManager supplies its own centre distance. Other horizontal managers use
            // the same centre-to-centre formula here, and vertical ones get 0.
            out[0] = ((ScaleLayoutManager) layoutManager).distanceToCentre(targetView);
        } else if (layoutManager.canScrollHorizontally()) {
            out[0] = layoutManager.getDecoratedLeft(targetView) + layoutManager.getDecoratedMeasuredWidth(targetView) / 2
                    - layoutManager.getWidth() / 2;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            // Example: children 30 px and -10 px from centre; the second wins, so the row settles
            // on the item nearest the centre.
            int distance = Math.abs(calculateDistanceToFinalSnap(layoutManager, child)[0]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        return RecyclerView.NO_POSITION;
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        if (recyclerView == null || !(recyclerView.getLayoutManager() instanceof ScaleLayoutManager)) {
            return false;
        }
        int minVelocity = recyclerView.getMinFlingVelocity();
        // Slower flings return false, leaving the settle to findSnapView.
        if (Math.abs(velocityX) < minVelocity) {
            return false;
        }
        // Positive velocity steps to the next item and negative to the previous. dx is 0 at the
        // end of a bounded row, which lets the normal settle run.
        int dx = ((ScaleLayoutManager) recyclerView.getLayoutManager()).distanceToStep(velocityX > 0 ? 1 : -1);
        if (dx == 0) {
            return false;
        }
        recyclerView.smoothScrollBy(dx, 0);
        return true;
    }
}
