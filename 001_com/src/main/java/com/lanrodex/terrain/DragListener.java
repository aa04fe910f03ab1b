/*
 * Receives drag start, drag position within a ListView, and drag stop callbacks.
 */
package com.lanrodex.terrain;

import android.view.View;
import android.widget.ListView;

public interface DragListener {

    void onDrag(int x, int y, ListView listView);
    void onStartDrag(View view);
    void onStopDrag(View view);
}
