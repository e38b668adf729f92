package com.brareto.calligraphy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list view; CalligrapherFragment declares a field of this type but never assigns or uses it,
 * so no header pinning is called for.
 */
public class PinnedHeaderListView extends ListView {

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
