/*
 * The contract DragController calls at a drop. A target whose hit rectangle holds the touch is
 * asked acceptDrop, and only on true gets onDrop.
 */
package com.android.launcher2;

import android.graphics.Rect;

/**
 * What can take a dragged item.
 */
public interface DropTarget {

    /**
     * A drag in progress: the touch point, where it is within the dragged view, the view that
     * follows the finger and what is dragged.
     */
    class DragObject {
        /**
         * -1 until a drag fills them in.
         */
        public int x = -1;
        public int y = -1;
        public int xOffset = -1;
        public int yOffset = -1;
        public DragView dragView;
        public Object dragInfo;
        public DragSource dragSource;
        /** Set false when the drag view is to go at once rather than after an animation. */
        public boolean deferDragViewCleanupPostAnimation = true;
    }

    /** Whether the item can be dropped at the drag's point. */
    boolean acceptDrop(DragObject d);

    /**
     * Called only after acceptDrop returned true for the same DragObject.
     */
    void onDrop(DragObject d);

    /** Where this target takes drops, in the DragLayer. */
    void getHitRectRelativeToDragLayer(Rect outRect);
}
