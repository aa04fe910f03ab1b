/*
 * Callback that receives an ObservableScrollView's new and old scroll offsets.
 */
package com.lanrodex.terrain;

public interface OnScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
