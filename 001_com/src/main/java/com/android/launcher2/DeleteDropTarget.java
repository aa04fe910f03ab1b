/*
 * Accepts a drop only of an item that has a database id. The item's view is removed through the
 * workspace and its record deleted through the model.
 */
package com.android.launcher2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shown while an item is dragged: an item of the home screen dropped on it is removed.
 */
public class DeleteDropTarget extends TextView implements DropTarget {
    private Launcher mLauncher;

    public DeleteDropTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(Launcher launcher) {
        mLauncher = launcher;
    }

    @Override
    public boolean acceptDrop(DragObject d) {
        // NO_ID marks an item never stored, so there is nothing here to delete.
        return d.dragInfo instanceof ItemInfo && ((ItemInfo) d.dragInfo).id != ItemInfo.NO_ID;
    }

    @Override
    public void onDrop(DragObject d) {
        mLauncher.getWorkspace().removeDraggedItem();
        mLauncher.getModel().deleteItemFromDatabase((ItemInfo) d.dragInfo);
        // Tells DragController to remove the drag view at once, since nothing animates it into
        // place.
        d.deferDragViewCleanupPostAnimation = false;
    }

    @Override
    public void getHitRectRelativeToDragLayer(Rect outRect) {
        mLauncher.getDragLayer().getDescendantRectRelativeToSelf(this, outRect);
    }
}
