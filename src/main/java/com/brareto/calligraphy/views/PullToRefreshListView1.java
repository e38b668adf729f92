package com.brareto.calligraphy.views;

/**
 * Holds the LoadListener interface that SectionActivity implements for its comment list.
 */
public class PullToRefreshListView1 {

    /** The owner of the list: loads the next page, or reloads from the first. */
    public interface LoadListener {
        void onLoad();

        void pullLoad();
    }
}
