/*
 * Draws a bitmap at its own size from the view's origin, and measures itself to that bitmap
 * whatever the specs say.
 */
package com.android.launcher2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The picture of a dragged item that follows the finger over the DragLayer.
 */
public class DragView extends View {
    private final Bitmap mBitmap;
    private boolean mHasDrawn;

    public DragView(Context context, Bitmap bitmap) {
        super(context);
        mBitmap = bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Set on the first draw, so hasDrawn tells whether onDraw has run yet.
        mHasDrawn = true;
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    public boolean hasDrawn() {
        return mHasDrawn;
    }
}
