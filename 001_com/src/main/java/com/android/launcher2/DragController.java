/*
 * Holds one drag at a time in mDragObject. startDrag builds it from the touch point DragLayer last
 * reported and puts a copy of the bitmap in the layer, and onTouchEvent moves that copy on each
 * move. A lift or cancel ends the drag through drop. A lift picks the first visible target whose
 * hit rectangle holds the point; drop lets it accept, tells the source either way, and removes the
 * drag view unless the target keeps it for an animation.
 */
package com.android.launcher2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Runs a drag: a copy of the item's picture follows the touch over the DragLayer, and where the
 * touch ends the drop target under it gets the item and the source hears how it went.
 */
public class DragController {
    public static final int DRAG_ACTION_MOVE = 0;
    public static final int DRAG_ACTION_COPY = 1;

    private final Launcher mLauncher;
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    /**
     * Null when no drag runs; isDragging and onTouchEvent rely on that.
     */
    private DropTarget.DragObject mDragObject;
    private int mLastX;
    private int mLastY;

    public DragController(Launcher launcher) {
        mLauncher = launcher;
    }

    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    public boolean isDragging() {
        return mDragObject != null;
    }

    /** Where the touch is, in the DragLayer; the drag view starts under it. */
    void setLastTouch(int x, int y) {
        mLastX = x;
        mLastY = y;
    }

    public void startDrag(View v, Bitmap bitmap, DragSource source, Object dragInfo, int dragAction,
            Rect dragRegion, float initialDragViewScale) {
        DragLayer layer = mLauncher.getDragLayer();
        int[] loc = new int[2];
        layer.getLocationInDragLayer(v, loc);
        DropTarget.DragObject d = new DropTarget.DragObject();
        d.dragInfo = dragInfo;
        d.dragSource = source;
        d.x = mLastX;
        d.y = mLastY;
        // The offsets keep the touch at the same spot of the picture. A touch at 130, 260 over a
        // view at 100, 200 gives 30, 60, and a move to 150, 300 then puts the view at 120, 240.
        d.xOffset = mLastX - loc[0];
        d.yOffset = mLastY - loc[1];
        // A copy, so the drag view doesn't depend on the caller's bitmap.
        d.dragView = new DragView(mLauncher, bitmap.copy(Bitmap.Config.ARGB_8888, false));
        DragLayer.LayoutParams lp = new DragLayer.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        lp.customPosition = true;
        d.dragView.setX(loc[0]);
        d.dragView.setY(loc[1]);
        layer.addView(d.dragView, lp);
        // lp.x and lp.y stay 0, so DragLayer lays the view at its origin, and setX and setY move
        // it by translation. Laying it out now gives it bounds before the next layout pass.
        d.dragView.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mDragObject = d;
        mLauncher.onDragStarted();
    }

    /** The DragLayer's touches while a drag goes on: the view follows, and the lift drops it. */
    boolean onTouchEvent(MotionEvent ev) {
        DropTarget.DragObject d = mDragObject;
        if (d == null) {
            return false;
        }
        d.x = (int) ev.getX();
        d.y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                d.dragView.setX(d.x - d.xOffset);
                d.dragView.setY(d.y - d.yOffset);
                break;
            case MotionEvent.ACTION_UP:
                drop(d, findDropTarget(d.x, d.y));
                break;
            case MotionEvent.ACTION_CANCEL:
                drop(d, null);
                break;
        }
        return true;
    }

    private DropTarget findDropTarget(int x, int y) {
        Rect hit = new Rect();
        for (DropTarget target : mDropTargets) {
            if (((View) target).isShown()) {
                target.getHitRectRelativeToDragLayer(hit);
                if (hit.contains(x, y)) {
                    return target;
                }
            }
        }
        return null;
    }

    private void drop(DropTarget.DragObject d, DropTarget target) {
        // Cleared first, so the drag is already over during the callbacks and later touches go
        // back to the layer's children.
        mDragObject = null;
        boolean accepted = target != null && target.acceptDrop(d);
        if (accepted) {
            target.onDrop(d);
        }
        d.dragSource.onDropCompleted((View) target, d, false, accepted);
        if ((!accepted || !d.deferDragViewCleanupPostAnimation) && d.dragView.getParent() != null) {
            mLauncher.getDragLayer().removeView(d.dragView);
        }
        mLauncher.onDragEnded();
    }
}
