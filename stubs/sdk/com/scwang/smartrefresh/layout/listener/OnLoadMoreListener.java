// Local stand-in for SmartRefreshLayout (com.scwang.smartrefresh.layout; not served by any registry),
// written from the app's calls, with the library's plain names. Only the members the app calls.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Told when the user pulls up at the end of the content to load more. */
public interface OnLoadMoreListener {

    void onLoadMore(RefreshLayout refreshLayout);
}
