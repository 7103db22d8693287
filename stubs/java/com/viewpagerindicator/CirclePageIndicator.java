// Stand-in for ViewPagerIndicator's CirclePageIndicator: the served one is built on the old support ViewPager, not androidx.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of the pager, the current page's dot filled; the pager's page changes are
 * handed on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private boolean mSnap;
    private int mPage;
    private float mOffset;

    /**
     * XML attributes are ignored here: the radius is fixed at 4dp and the colours are preset,
     * while the library reads radius, colours, stroke, snap and orientation from the attributes
     * and theme.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPagePaint.setColor(Color.GRAY);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(Color.DKGRAY);
        mFillPaint.setColor(Color.WHITE);
    }

    /**
     * Unlike the library, which throws IllegalStateException for a pager without an adapter, such
     * a pager is accepted here and counts as zero pages.
     */
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        mPage = view.getCurrentItem();
        view.addOnPageChangeListener(this);
        requestLayout();
    }

    public void setSnap(boolean snap) {
        mSnap = snap;
    }

    public void setFillColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    public void setPageColor(int color) {
        mPagePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        mStrokePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int count() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (getPaddingLeft() + getPaddingRight() + Math.max(0, 3 * count() - 1) * mRadius + 1);
        int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    /**
     * Always draws one horizontal, centred row, whereas the library also offers vertical and
     * uncentred layouts.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        // Dots are 3 radii apart, centred in the view.
        float step = 3 * mRadius;
        float x0 = (getWidth() - (count - 1) * step) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x0 + i * step, y, mRadius, mPagePaint);
            if (mStrokePaint.getStrokeWidth() > 0)
                canvas.drawCircle(x0 + i * step, y, mRadius, mStrokePaint);
        }
        if (count > 0)
            canvas.drawCircle(x0 + (mPage + (mSnap ? 0 : mOffset)) * step, y, mRadius, mFillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!mSnap) {
            mPage = position;
            mOffset = positionOffset;
            invalidate();
        }
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        if (mSnap) {
            mPage = position;
            invalidate();
        }
        if (mListener != null)
            mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }
}
