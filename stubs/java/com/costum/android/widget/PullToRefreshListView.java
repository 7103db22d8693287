// Stand-in for the pull-to-refresh library (com.costum.android.widget): no registry serves it.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView that, pulled down from its top far enough, shows a spinner in its first header and
 * calls the refresh listener; onRefreshComplete hides the spinner. Touches still reach the list,
 * so its scroll listener gets every event.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final FrameLayout mHeader;
    private final ProgressBar mSpinner;
    private final float mThreshold;
    private OnRefreshListener mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mDownY;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThreshold = 60 * getResources().getDisplayMetrics().density;
        mHeader = new FrameLayout(context);
        mSpinner = new ProgressBar(context);
        mSpinner.setVisibility(GONE);
        mHeader.addView(mSpinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        // The header holds only a spinner, whereas the library's header also shows pull and
        // release text and an arrow.
        addHeaderView(mHeader, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mSpinner.setVisibility(GONE);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float pull = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = !mRefreshing && atTop();
                break;
            case MotionEvent.ACTION_MOVE:
                // The header stretches with half the pull.
                if (mPulling)
                    mHeader.setPadding(0, (int) Math.max(0, pull / 2), 0, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mHeader.setPadding(0, 0, 0, 0);
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull > mThreshold) {
                        mRefreshing = true;
                        mSpinner.setVisibility(VISIBLE);
                        if (mOnRefreshListener != null)
                            mOnRefreshListener.onRefresh();
                    }
                }
                mPulling = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
