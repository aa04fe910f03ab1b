/*
 * Connects touches to the DragController: each intercepted touch records its point, and while a
 * drag runs the layer takes the touches and passes them on. After FrameLayout's layout, children
 * whose LayoutParams set customPosition are placed by hand at their x, y; drag views are placed
 * this way. getLocationInDragLayer walks a view's parents to give layer coordinates, used for hit
 * rectangles, drag starts and the landing animation.
 */
package com.android.launcher2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The launcher's root view, over which dragged items move.
 */
public class DragLayer extends FrameLayout {
    private DragController mDragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(DragController controller) {
        mDragController = controller;
    }

    /** Every touch tells the drag controller where it is; while dragging, the layer takes them. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragController != null) {
            // Recorded even when no drag runs, so startDrag finds the point of the touch that
            // began it.
            mDragController.setLastTouch((int) ev.getX(), (int) ev.getY());
            if (mDragController.isDragging()) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When the controller handles the event, FrameLayout's own handling is skipped.
        return mDragController != null && mDragController.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    /** A child placed at x, y of the layer when customPosition is set. */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public int x;
        public int y;
        public boolean customPosition;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).customPosition) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // The measured size is kept, so the child has its own size wherever it's placed.
                child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
            }
        }
    }

    /**
     * The position of a descendant's top left corner in this layer: its parents' scroll moves it,
     * its own doesn't.
     */
    public void getLocationInDragLayer(View child, int[] loc) {
        loc[0] = 0;
        loc[1] = 0;
        View v = child;
        while (v != null && v != this) {
            View parent = (View) v.getParent();
            // Example: a view at left 20 in a parent scrolled by 300 adds -280, and the next step
            // adds that parent's own left less its parent's scroll. Translation counts too, cut to
            // an int.
            loc[0] += v.getLeft() - parent.getScrollX() + (int) v.getTranslationX();
            loc[1] += v.getTop() - parent.getScrollY() + (int) v.getTranslationY();
            v = parent;
        }
    }

    /** Where a descendant lies in this layer. */
    public void getDescendantRectRelativeToSelf(View child, Rect outRect) {
        int[] loc = new int[2];
        getLocationInDragLayer(child, loc);
        outRect.set(loc[0], loc[1], loc[0] + child.getWidth(), loc[1] + child.getHeight());
    }

    /**
     * Moves the drag view onto the child's place, then drops the drag view, shows the child and
     * runs onFinish. A negative duration picks one from the distance.
     */
    public void animateViewIntoPosition(final DragView dragView, final View child, int duration,
            final Runnable onFinish, View anchor) {
        int[] to = new int[2];
        getLocationInDragLayer(child, to);
        float dx = to[0] - dragView.getX();
        float dy = to[1] - dragView.getY();
        if (duration < 0) {
            // Example: 300 across and 400 down is 500 pixels, giving 150 + 125 = 275 ms; 1000
            // pixels or more reach the 400 ms cap.
            duration = (int) Math.min(400, 150 + Math.hypot(dx, dy) / 4);
        }
        // Hidden so only the drag view shows on the way; the end listener shows it again.
        child.setVisibility(View.INVISIBLE);
        dragView.animate().x(to[0]).y(to[1]).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(dragView);
                child.setVisibility(View.VISIBLE);
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        });
    }
}
