/*
 * Extends the expandable grid view with touch handling that turns a finger movement on the last
 * touched item into a drag. init() builds a Scroller with an ease-out interpolator and reads the
 * platform touch slop and velocity limits, scaling the fling thresholds by screen density.
 * determineDraggingStart compares the active pointer with the last recorded motion position and,
 * once both the vertical slop and the slope ratio are exceeded, calls beginDragging and turns off
 * long press. setDragSlopeThreshold sets the slope ratio used in that test, and
 * setOnLongClickListener keeps the listener in a field.
 */
package com.lanrodex.terrain;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.torvorio.TerrainLauncher;

import java.util.ArrayList;

public class ExpandableGridViewWithDraggableItems extends ExpandableGridView {
	/* Global Variables */
	public interface PageSwitchListener {
		void onPageSwitch(View newPage, int newPageIndex);
	}
	
	private String TAG = "ExpandableGridViewWithDraggableItems";
	private static final boolean DEBUG = false;
	/**
	 * Divisor that converts System.nanoTime() values into seconds (1e9 ns per second).
	 */
	protected static final float NANOTIME_DIV = 1000000000.0f;
    
    protected static final float ALPHA_QUANTIZE_LEVEL = 0.0001f;
    protected static final int PAGE_SNAP_ANIMATION_DURATION = 550;
    protected static final int SLOW_PAGE_SNAP_ANIMATION_DURATION = 950;
    protected static final int MAX_PAGE_SNAP_DURATION = 750;

    private static final int MIN_LENGTH_FOR_FLING = 25;
    private static final int FLING_THRESHOLD_VELOCITY = 500;
    private static final int MIN_FLING_VELOCITY = 250;
    private static final int MIN_SNAP_VELOCITY = 1500;
    private static final float SIGNIFICANT_MOVE_THRESHOLD = 0.4f;

	private static final float OVERSCROLL_DAMP_FACTOR = 0.14f;    
	private static final float OVERSCROLL_ACCELERATE_FACTOR = 2.0f;
    private static final float RETURN_TO_ORIGINAL_PAGE_THRESHOLD = 0.33f;
    protected static final int INVALID_PAGE = -1;
	protected static final int DIRECTION_NONE = -1;
	protected static final int DIRECTION_LEFT = 0;
	protected static final int DIRECTION_RIGHT = 1;
    protected static final int INVALID_POINTER = -1;
	private View mLastTouchedItem;
    protected int mScrollDirection;
    protected float mSmoothingTime;
    protected float mTouchX;
    protected boolean mForceDrawAllChildrenNextFrame;
    private int[] mChildOffsets;
    private int[] mChildRelativeOffsets;
    private int[] mChildOffsetsWithLayoutScale;

    protected Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    protected float mLastMotionXRemainder;
    protected float mTotalMotionX;
    private int mLastScreenCenter = -1;
    protected int mTouchState = TOUCH_STATE_REST;
    private float mDownMotionX;
    protected float mLastMotionX;
    protected float mLastMotionY;

    protected int mTouchSlop;
    private int mPagingTouchSlop;
    private int mMaximumVelocity;
    protected int mFlingThresholdVelocity;
    protected int mFlingThresholdVelocityForSearch;
    protected int mMinFlingVelocity;
    protected int mMinSnapVelocity;
    
    protected float mDensity;


    private float mDragSlopeThreshold;
    private boolean mIsDragEnabled;
    private boolean mIsDragging;
    
    protected static final int sScrollIndicatorFadeInDuration = 150;
    protected static final int sScrollIndicatorFadeOutDuration = 650;
    protected static final int sScrollIndicatorFlashDuration = 650;
	private boolean mHasScrollIndicator = true;
	private boolean mShouldShowScrollIndicator = true;
	private boolean mShouldShowScrollIndicatorImmediately = true;
    private View mScrollIndicator;
    private View mScrollIndicatorBackground;
    private int mScrollIndicatorPaddingLeft;
    private int mScrollIndicatorPaddingRight;
    private ValueAnimator mScrollIndicatorAnimator;
    private boolean mScrollingPaused = false;
	
	protected static final int TOUCH_STATE_REST = 0;
	protected static final int TOUCH_STATE_SCROLLING = 1;
	protected static final int TOUCH_STATE_PREV_PAGE = 2;
	protected static final int TOUCH_STATE_NEXT_PAGE = 3;
	
	protected boolean mIsPageMoving = false;
	protected boolean mFirstLayout = true;
	protected int mCurrentPage;
    protected int mNextPage = INVALID_PAGE;
	protected int mOverScrollX;
    protected boolean mForceScreenScrolled = false;
    private int mMinimumWidth;
	protected boolean mAllowLongPress = true;
    protected boolean mIsDataReady = false;
    protected int mCellCountX = 0;

    protected int mCellCountY = 0;
    protected int mPageSpacing;
    protected int mPageLayoutPaddingTop;
    protected int mPageLayoutPaddingBottom;
    protected int mPageLayoutPaddingLeft;
    protected int mPageLayoutPaddingRight;
    protected int mPageLayoutWidthGap;
    protected int mPageLayoutHeightGap;

    protected boolean mCenterPagesVertically;
    protected int mMaxScrollX;
    protected int mUnboundedScrollX;
    protected boolean mAllowOverScroll = true;
	protected int[] mTempVisiblePagesRange = new int[2];
    protected ArrayList<Boolean> mDirtyPageContent;
    protected float mLayoutScale = 1.0f;
    protected int mActivePointerId = INVALID_POINTER;
    protected boolean mContentIsRefreshable = true;
    protected boolean mFadeInAdjacentScreens = true;
    protected boolean mUsePagingTouchSlop = true;
    protected boolean mDeferScrollUpdate = false;
    private boolean mDeferLoadAssociatedPagesUntilScrollCompletes;
    private PageSwitchListener mPageSwitchListener;
    protected OnLongClickListener mLongClickListener;
    /**
     * The cast runs during field initialization, so building this view with a context that is not
     * a TerrainLauncher throws ClassCastException at construction.
     */
    protected TerrainLauncher mLauncher = (TerrainLauncher) getContext();
    
    
    public ExpandableGridViewWithDraggableItems(Context context) {
		super(context);
	}
	
	public ExpandableGridViewWithDraggableItems(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The constructors shown do not call this; until it runs, mScroller is null and every slop and
	 * velocity field stays 0.
	 */
	protected void init() {
        mDirtyPageContent = new ArrayList<Boolean>();
        mDirtyPageContent.ensureCapacity(32);
        mScroller = new Scroller(getContext(), new ScrollInterpolator());
        mCurrentPage = 0;
        
        mCenterPagesVertically = true;
        
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mPagingTouchSlop = configuration.getScaledPagingTouchSlop();        
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        mDensity = getResources().getDisplayMetrics().density;
        // Converts dp-based speeds to pixels per second; at density 2.0 this gives 1000 for
        // flings, 200 for search, 500 minimum fling and 3000 minimum snap.
        mFlingThresholdVelocity = (int) (500 * mDensity);
        mFlingThresholdVelocityForSearch = (int) (100 * mDensity);
        mMinFlingVelocity = (int) (250 * mDensity);
        mMinSnapVelocity = (int) (1500 * mDensity);
    }
	
	/**
	 * A ratio of vertical to horizontal movement; while it is left at 0, any move whose vertical
	 * distance passes the slop counts as steep enough.
	 */
	public void setDragSlopeThreshold(float dragSlopeThreshold) {
		mDragSlopeThreshold = dragSlopeThreshold;
	}
	
	protected boolean isDataReady() {
		return mIsDataReady;
	}
	
	protected void setDataIsReady() {
		mIsDataReady = true;
	}
	
	protected void determineDraggingStart(MotionEvent ev) {		
	    // Assumes mActivePointerId names a pointer that is present in ev.
	    int index = ev.findPointerIndex(mActivePointerId);
	    
	    final float x = ev.getX(index);
	    final float y = ev.getY(index);
	    int xDiff = (int) Math.abs(x - mLastMotionX);
	    int yDiff = (int) Math.abs(y - mLastMotionY);
	    
	    int touchSlop = mTouchSlop;
	    boolean yMoved = yDiff > touchSlop;
	    
	    // A mostly vertical move past the slop threshold starts a drag
	    boolean xMovedOverY = false;
	    // With xDiff 0 the float division gives Infinity, which always passes the test, or NaN
	    // when yDiff is also 0, which never does; for example yDiff 30 and xDiff 10 give 3.0,
	    // which passes a threshold of 1.0.
	    float yDivX = yDiff / (float) xDiff;
	    if (yDivX > mDragSlopeThreshold) {
	        xMovedOverY = true;
	    }
	    
	    if (xMovedOverY && yMoved) {
	        // A qualifying move starts nothing unless an item was recorded as touched.
	        if (mLastTouchedItem != null) {
	            beginDragging(mLastTouchedItem);
	            // Once a drag starts, long press is turned off so that holding the finger still
	            // does not also trigger a long click.
	            if (mAllowLongPress) {
	                mAllowLongPress = false;
	            }
	        }
	    }

    }
    
	/**
	 * Marks the view as dragging; returns true if it was not dragging before.
	 */
	protected boolean beginDragging(View v) {
		boolean wasDragging = mIsDragging;
		mIsDragging = true;
		return !wasDragging;
	}
	
    /**
     * Quintic ease-out, f(t) = (t-1)^5 + 1: f(0)=0 and f(1)=1, and f(0.5)=0.96875, so the scroll
     * covers most of its distance early and then slows to a stop.
     */
    private static class ScrollInterpolator implements Interpolator {
        public ScrollInterpolator() {
        }
      
        public float getInterpolation(float t) {
          t -= 1.0f;
          return t*t*t*t*t + 1;
        }
    }
	
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
    	mLongClickListener = l;
    }
}
