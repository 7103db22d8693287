// Stand-in for the pull-to-refresh library (com.costum.android.widget): no registry serves it.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The pull-to-refresh list; the app sets no load-more listener, so no load-more state starts. */
public class PullAndLoadListView extends PullToRefreshListView {

    public PullAndLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty in this stub; the library's version ends its load-more state and hides its footer.
     */
    public void onLoadMoreComplete() {
    }
}
