/*
 * A ListView that limits vertical overscroll to a few pixels, tracks whether the user is
 * scrolling, and drives a refresh header held in mProgressView. refreshListView runs a background
 * task that waits two seconds and then asks UserCardHelper to refresh card data; if that task is
 * cancelled, collapse shrinks the header, and expand grows it back. hideProgressView, collapse and
 * the collapse animation all share mCollapseFinished, so once any of them sets it, collapse only
 * pins the header at one pixel. setRefreshing has no effect until setRefreshLayout has supplied a
 * layout.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.utils.SwipeRefreshLayout;
import com.torvorio.R;

public class DashListView extends ListView implements AbsListView.OnScrollListener {

    private static final String TAG = DashListView.class.getSimpleName();
    /**
     * Largest vertical overscroll in pixels handed to the base class; horizontal overscroll is
     * always passed as zero.
     */
    private static final int MAX_OVERSCROLL = 5;
    private static final int TOUCH_THRESHOLD = 25;
    /**
     * Minimum gap in milliseconds between two accepted card refreshes, compared against
     * System.currentTimeMillis().
     */
    private static final long REFRESH_DELTA_THRESHOLD = 30;
    private static final boolean ENABLE_PROGRESS_SPINNER = false;

    /**
     * Header whose layout height the expand and collapse animations drive; hideProgressView checks
     * it for null, while expand and collapse need it already set.
     */
    private View mProgressView;

    private Context mContext;

    private int mCount = 0;
    private int mFirstVisibleItem = 0;
    private int mLastVisibleItem = 0;
    /**
     * Header height taken from the last measure when a collapse starts; the collapse animation
     * shrinks from this value.
     */
    private int mToolbarHeight;
    private boolean mIsScrollingDown = false;
    private Animation mCollapseAnim;
    /**
     * Once true, collapse no longer animates and only pins the header at one pixel;
     * hideProgressView and the end of the collapse animation set it.
     */
    private boolean mCollapseFinished = false;
    private boolean mIsScrolling = false;
    /**
     * Wall-clock time of the last accepted refresh, written from the refresh task's background
     * thread; it starts at 0, so the first refresh always passes the threshold.
     */
    private long mLastRefresh = 0;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    public DashListView(Context context) {
        super(context);
        mContext = context;
        this.setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    public DashListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.setOverScrollMode(OVER_SCROLL_ALWAYS);
        // Only this constructor registers the view as its own scroll listener, so a view built
        // with the one-argument constructor keeps isScrolling false.
        this.setOnScrollListener(this);
    }

    @Override
    protected boolean overScrollBy(int deltaX,
                                      int deltaY,
                                      int scrollX,
                                      int scrollY,
                                      int scrollRangeX,
                                      int scrollRangeY,
                                      int maxOverScrollX,
                                      int maxOverScrollY,
                                      boolean isTouchEvent) {
        Log.v(TAG, "overScrollBy() -- OVER_SCROLLER: scrollY=" + scrollY + ", scrollRangeY=" + scrollRangeY + ", maxOverScrollY=" + maxOverScrollY + ", isTouchEvent=" + isTouchEvent);
        // Zeroes every horizontal value so the list never overscrolls sideways, and replaces the
        // caller's vertical limit with MAX_OVERSCROLL, so pulling 80 px past the end leaves at
        // most 5 px of overscroll.
        return super.overScrollBy(0, deltaY, 0, scrollY, 0, scrollRangeY, 0, MAX_OVERSCROLL, isTouchEvent);
    }


    /**
     * Left empty, so the base class's handling of overscroll results is not run.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY,
                                     boolean clampedX, boolean clampedY) {
    }

    public void setHeaderView(View view) {
        this.addHeaderView(view);
    }


    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Every state other than idle, whether touch scrolling or a fling, counts as scrolling for
        // isScrolling.
        if (scrollState == SCROLL_STATE_IDLE) {
            Log.d(TAG, "SCROLLER: onScroll() -- idle");
            mIsScrolling = false;
        } else {
            Log.d(TAG, "SCROLLER: onScroll() -- isScrolling");
            mIsScrolling = true;
        }
    }


    /**
     * Snaps the header to header_collapsed_height without animation, hides it, and marks the
     * collapse finished so a later collapse skips its animation; it does nothing when no header is
     * set.
     */
    public void hideProgressView() {
        Log.d(TAG, "hideProgressView() -- START");
        if (mProgressView != null) {
            ViewGroup.LayoutParams params = mProgressView.getLayoutParams();
            if (params != null) {
                params.height = getResources().getDimensionPixelSize(R.dimen.header_collapsed_height);
                mProgressView.requestLayout();
            }
            mProgressView.setVisibility(GONE);
            mCollapseFinished = true;
        }
    }

    /**
     * Grows the header from zero to header_normal_height over 600 ms, and makes the header, its
     * spinner and its text visible only when the animation ends.
     */
    private void expand() {

        final int targetHeight = mContext.getResources().getDimensionPixelSize(R.dimen.header_normal_height);
        Log.d(TAG, "SCROLLER: ANIMATION: EXPAND: START: view height=" + mProgressView.getLayoutParams().height + ", visible=" + mProgressView.getVisibility() + " (" + (mProgressView.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE") + ")");

        // TODO: abstract out into animation class
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame writes the exact target so that truncation in the cast below
                // cannot leave the header short, as 200 * 0.999 would give 199.
                if (interpolatedTime == 1) {
                    mProgressView.getLayoutParams().height = targetHeight;
                    Log.d(TAG, "SCROLLER: ANIMATION: EXPAND: FINI: view height=" + mProgressView.getLayoutParams().height);
                } else {
                    // Height grows linearly with elapsed time: a 200 px target at interpolatedTime
                    // 0.25 gives 50 px, and the 0 at time 0 is raised to 1 px.
                    int newHeight = (int) (targetHeight * interpolatedTime);
                    if (newHeight <= 0) {
                        newHeight = 1;
                    }
                    mProgressView.getLayoutParams().height = newHeight;
                    Log.v(TAG, "SCROLLER: ANIMATION: EXPAND: interpolatedTime=" + interpolatedTime);
                }

                // Changes to the layout params take effect only after a new layout pass.
                mProgressView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "SCROLLER: ANIMATION: EXPAND: AnimationListener::onAnimationStart() -- ** START v.height=" + mProgressView.getLayoutParams().height + " **");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "SCROLLER: ANIMATION: EXPAND: AnimationListener::onAnimationEnd() -- ** END v.height=" + mProgressView.getLayoutParams().height + " **");
                mProgressView.setVisibility(VISIBLE);
                mProgressView.findViewById(R.id.dash_id_spinner).setVisibility(View.VISIBLE);
                mProgressView.findViewById(R.id.dash_id_text).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        a.setDuration(600);
        mProgressView.startAnimation(a);
    }

    /**
     * Returns at once after starting a task that sleeps two seconds and then refreshes card data,
     * unless the last accepted refresh was within REFRESH_DELTA_THRESHOLD ms; onPostExecute only
     * logs, and the header collapses only if the task is cancelled.
     */
    public void refreshListView() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // An interrupt ends the wait early, but the refresh check below still runs.
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
                // With mLastRefresh at 1000, a current time of 1020 is a no-op, while 1040
                // triggers a refresh; Math.abs lets a clock that moved back by more than 30 ms
                // also pass.
                if (Math.abs(System.currentTimeMillis() - mLastRefresh) > REFRESH_DELTA_THRESHOLD) {
                    Log.d("DASH_REFRESH", "onRefresh() -- triggering cards to refresh..");
                    mLastRefresh = System.currentTimeMillis();
                    UserCardHelper.updateCardData(mContext);
                } else {
                    Log.d("DASH_REFRESH", "onRefresh() -- NO-OP ");
                }
                return null;
            }

            @Override
            protected void onCancelled(Void aVoid) {
                collapse(mProgressView);
                Log.d("DASH_REFRESH", "onRefresh() -- CANCELLED");
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Log.d("DASH_REFRESH", "onRefresh() -- DONE..");
            }

        }.execute();

    }

    /**
     * Forwards to the SwipeRefreshLayout given to setRefreshLayout; without one it only logs.
     */
    public void setRefreshing(boolean refreshing) {
        Log.d(TAG, "setRefreshing() -- START");
        if (mSwipeRefreshLayout != null) {
            Log.v(TAG, "setRefreshing() -- mSwipeRefreshLayout not null, refreshing: " + refreshing);
            mSwipeRefreshLayout.setRefreshing(refreshing);

        } else {
            Log.v(TAG, "setRefreshing() -- mSwipeRefreshLayout null, returning");
        }
    }

    /**
     * Hides the view and animates its layout height from its measured height down to zero over 600
     * ms, keeping the last frame; if a collapse already finished, it only sets the height to 1 px.
     */
    private void collapse(final View v) {
        Log.d(TAG, "SCROLLER: ANIMATION: collapse() -- START");
        if (mCollapseFinished) {
            Log.d(TAG, "SCROLLER: ANIMATION: collapse() -- already collapsed, NO-OP");
            v.getLayoutParams().height = 1;
            v.requestLayout();
        } else {
            // Read before hiding because the animation shrinks from this measured height.
            mToolbarHeight = v.getMeasuredHeight();
            v.setVisibility(GONE);
            // The animation is built once and then reused, and it keeps the view passed on the
            // first call, so later calls animate that same view.
            if (mCollapseAnim == null) {
                Log.d(TAG, "SCROLLER: ANIMATION: collapse() -- creating a new collapse animation object...");
                mCollapseAnim = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (!mCollapseFinished) {
                            if (interpolatedTime == 1) {
                                // The final frame only sets the flag and writes no height, so the
                                // header keeps the previous frame's height, and any later frames
                                // do nothing.
                                mCollapseFinished = true;
                                Log.d(TAG, "SCROLLER: ANIMATION: @@ COLLAPSE @@: FINI: view height=" + v.getLayoutParams().height);
                            } else {
                                // Height shrinks linearly: with mToolbarHeight 120 and
                                // interpolatedTime 0.5, this gives 120 - 60 = 60 px.
                                v.getLayoutParams().height = mToolbarHeight - (int) (mToolbarHeight * interpolatedTime);
                                v.requestLayout();
                                Log.v(TAG, "SCROLLER: ANIMATION: @@ COLLAPSE @@: interpolatedTime=" + interpolatedTime + ", view height=" + v.getLayoutParams().height);
                            }
                        } else {
                            Log.v(TAG, "SCROLLER: ANIMATION: @@ COLLAPSE @@: NO-OP. view height=" + v.getLayoutParams().height);
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                mCollapseAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        Log.d(TAG, "SCROLLER: ANIMATION: COLLAPSE: AnimationListener::onAnimationStart() -- ** START **");
                        // The spinner and text inside mProgressView stay hidden while the header
                        // shrinks; expand shows them again.
                        mProgressView.findViewById(R.id.dash_id_spinner).setVisibility(View.INVISIBLE);
                        mProgressView.findViewById(R.id.dash_id_text).setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Setting the flag here as well makes every later collapse call take the
                        // one-pixel path, and clearAnimation detaches the finished animation from
                        // the view.
                        mCollapseFinished = true;
                        v.clearAnimation();
                        Log.d(TAG, "SCROLLER: ANIMATION: COLLAPSE: AnimationListener::onAnimationEnd() -- ** END (height=" + v.getLayoutParams().height + ") **");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mCollapseAnim.setDuration(600);
                // Keeps the last frame's transformation applied after the animation ends.
                mCollapseAnim.setFillAfter(true);
            }
            v.startAnimation(mCollapseAnim);
        }
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public void setRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        mSwipeRefreshLayout = swipeRefreshLayout;
    }

    /**
     * Reflects the last scroll state reported to onScrollStateChanged.
     */
    public boolean isScrolling() {
        return mIsScrolling;
    }
}
