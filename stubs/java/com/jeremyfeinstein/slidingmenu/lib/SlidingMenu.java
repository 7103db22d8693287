// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): no registry serves it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A menu under the left side of the content: the content slides right to show it, on toggle() or
 * on a rightward swipe that the touch mode allows; a leftward swipe or a tap on the content closes it.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final Paint mFadePaint = new Paint();
    private final int mMargin;
    private final int mSlop;
    private int mTouchMode = TOUCHMODE_MARGIN;
    private int mOffset;
    private int mShadowWidth;
    private Drawable mShadow;
    private float mFade;
    private boolean mShowing;
    private boolean mDragging;
    private float mDownX, mDownY, mDownTx;
    private OnOpenedListener mOpenedListener;
    private OnClosedListener mClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(INVISIBLE);
        mAbove = new FrameLayout(context);
        // The content is opaque, like the window, so the menu only shows where it slid away.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        mAbove.setBackground(a.getDrawable(0));
        a.recycle();
        addView(mBehind);
        addView(mAbove);
        mMargin = (int) (48 * getResources().getDisplayMetrics().density);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenu(int layout) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layout, mBehind, true);
    }

    public void setContent(int layout) {
        mAbove.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layout, mAbove, true);
    }

    /** Only LEFT is laid out. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
        mTouchMode = mode;
    }

    public void setBehindOffsetRes(int res) {
        mOffset = getResources().getDimensionPixelSize(res);
        ((LayoutParams) mBehind.getLayoutParams()).rightMargin = mOffset;
        mBehind.requestLayout();
    }

    public void setShadowWidthRes(int res) {
        mShadowWidth = getResources().getDimensionPixelSize(res);
    }

    public void setShadowDrawable(int res) {
        mShadow = getContext().getDrawable(res);
    }

    public void setFadeDegree(float degree) {
        mFade = degree;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return mShowing;
    }

    public void toggle() {
        slide(!mShowing);
    }

    private int openX() {
        return Math.max(0, getWidth() - mOffset);
    }

    private void slide(final boolean show) {
        final boolean changed = show != mShowing;
        mShowing = show;
        mBehind.setVisibility(VISIBLE);
        // Only the content moves, and the menu stays fixed; by default the library also scrolls
        // the menu at a fraction of the content's speed.
        mAbove.animate().translationX(show ? openX() : 0).setDuration(250)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        invalidate();
                    }
                }).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!show)
                            mBehind.setVisibility(INVISIBLE);
                        if (changed && show && mOpenedListener != null)
                            mOpenedListener.onOpened();
                        if (changed && !show && mClosedListener != null)
                            mClosedListener.onClosed();
                    }
                });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mShowing)
            mAbove.setTranslationX(openX());
    }

    /** Starts a drag once the finger has gone past the slop towards the other state. */
    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        boolean allowed = mShowing || mTouchMode == TOUCHMODE_FULLSCREEN
                || (mTouchMode == TOUCHMODE_MARGIN && mDownX < mMargin);
        if (!mDragging && allowed && (mShowing ? -dx : dx) > mSlop
                && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            mBehind.setVisibility(VISIBLE);
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownTx = mAbove.getTranslationX();
                mDragging = false;
                // While open, the strip of content left showing takes the touches.
                return mShowing && mDownX >= mDownTx;
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev)) {
                    float x = mDownTx + ev.getX() - mDownX;
                    mAbove.setTranslationX(Math.max(0, Math.min(openX(), x)));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging)
                    slide(mAbove.getTranslationX() > openX() / 2f);
                else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mShowing && mDownX >= mDownTx)
                    slide(false);
                mDragging = false;
                break;
        }
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == mBehind && mBehind.getVisibility() == VISIBLE) {
            int x = (int) mAbove.getTranslationX();
            float closed = openX() > 0 ? 1 - (float) x / openX() : 0;
            mFadePaint.setAlpha((int) (255 * mFade * closed));
            canvas.drawRect(0, 0, x, getHeight(), mFadePaint);
            if (mShadow != null) {
                mShadow.setBounds(x - mShadowWidth, 0, x, getHeight());
                mShadow.draw(canvas);
            }
        }
        return more;
    }
}
