package com.brareto.calligraphy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its LoadListener for more rows when it is scrolled to the bottom
 * (onLoad) and for a reload when it is pulled down at the top (pullLoad). After either, the
 * owner calls loadComplete() once the rows are in.
 */
public class PullToRefreshListView1 extends ListView implements AbsListView.OnScrollListener {

    /** The owner of the list: loads the next page, or reloads from the first. */
    public interface LoadListener {
        void onLoad();

        void pullLoad();
    }

    private LoadListener loadListener;
    private boolean loading;
    private boolean atBottom;
    private float downY = -1;
    private final float pullDistance;

    public PullToRefreshListView1(Context context) {
        this(context, null);
    }

    public PullToRefreshListView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = 80 * getResources().getDisplayMetrics().density;
        super.setOnScrollListener(this);
    }

    public void setInterface(LoadListener listener) {
        loadListener = listener;
    }

    /** Ends a load started by onLoad or pullLoad, so the next one can start. */
    public void loadComplete() {
        loading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && atBottom && !loading && loadListener != null) {
            loading = true;
            loadListener.onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        atBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && canScrollVertically(-1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = canScrollVertically(-1) ? -1 : ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && ev.getY() - downY > pullDistance && !loading && loadListener != null) {
                    loading = true;
                    loadListener.pullLoad();
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
