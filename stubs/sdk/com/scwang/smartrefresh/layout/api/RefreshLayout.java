// Local stand-in for SmartRefreshLayout (com.scwang.smartrefresh.layout; not served by any registry),
// written from the app's calls, with the library's plain names. Only the members the app calls.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

/** The refresh container as its listeners see it. */
public interface RefreshLayout {

    RefreshLayout setEnableRefresh(boolean enabled);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    /** Ends the load-more started by a pull-up; success says whether the page came in. */
    RefreshLayout finishLoadMore(boolean success);
}
