/*
 * Frame layout that turns a downward pull on its list into a refresh request. A touch-down records
 * its Y only when the list shows its first row at the top. Moves past eight touch slops then
 * intercept the gesture, and releasing beyond that distance shows an indeterminate bar and calls
 * the listener. A recorded Y of -1 means no pull is being tracked, and that value also decides
 * whether the list may block interception.
 */
package com.lanrodex.terrain.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps a list: pulling the list down past its top asks the listener to refresh, and a bar at the
 * top shows while refreshing.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar mProgress;
    private final int mPullDistance;
    private OnRefreshListener mListener;
    /**
     * Y of the touch-down that started a possible pull, or -1 when the list was not at its top, or
     * when the pull has already fired a refresh.
     */
    private float mDownY = -1;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
        addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Eight touch slops: with a slop of 24 pixels the pull must exceed 192 pixels before it is
        // taken or counts on release.
        mPullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 8;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** May be called from any thread: the bar changes on the view's own. */
    public void setRefreshing(final boolean refreshing) {
        post(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
                // Children inflated from XML are added after the constructor has added the bar, so
                // they would draw over it. Bringing the bar to the front keeps it visible above
                // the list.
                mProgress.bringToFront();
            }
        });
    }

    /**
     * Only the first AbsListView child is checked. An empty list, or no list at all, counts as
     * being at the top.
     */
    private boolean listAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AbsListView) {
                AbsListView list = (AbsListView) child;
                return list.getChildCount() == 0
                        || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch-down arms the pull only at the top. A drag that starts mid-list scrolls
                // the list and can never trigger a refresh.
                mDownY = listAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once intercepted, the rest of the gesture arrives in onTouchEvent instead of the
                // list.
                return mDownY >= 0 && ev.getY() - mDownY > mPullDistance;
        }
        return false;
    }

    /** The list claims every drag; a pull from its top stays this layout's to take. */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // While a pull is armed, a request from the list is passed to the parent only. This layout
        // can still intercept, and ancestors still stop theirs.
        if (mDownY < 0) {
            super.requestDisallowInterceptTouchEvent(disallow);
        } else if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The distance is measured again at release, so pulling back up before lifting cancels the
        // refresh.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDownY >= 0 && ev.getY() - mDownY > mPullDistance) {
            // Cleared before the listener runs, so a second release in the same gesture cannot
            // fire a second refresh.
            mDownY = -1;
            setRefreshing(true);
            if (mListener != null) {
                mListener.onRefresh();
            }
        }
        // Always consuming keeps the stream of moves and the final up coming to this layout once
        // it has intercepted.
        return true;
    }
}
