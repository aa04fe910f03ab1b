/*
 * Gets the end of a drag it began: the view it landed on, or null, and whether the drop was
 * accepted.
 */
package com.android.launcher2;

import android.view.View;

/**
 * Where a drag starts: told how its drop ended.
 */
public interface DragSource {
    boolean supportsFlingToDelete();

    void onFlingToDeleteCompleted();

    void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success);
}
