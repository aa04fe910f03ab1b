/*
 * Per-thread holders for drawing objects. CanvasCache and RectCache make a new Canvas or Rect the
 * first time a thread asks, while BitmapCache and PaintCache give null until a thread sets one.
 */
package com.android.launcher2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The drawing objects a preview is made with, one per thread.
 */
class CanvasCache extends ThreadLocal<Canvas> {
    @Override
    protected Canvas initialValue() {
        return new Canvas();
    }
}

class BitmapCache extends ThreadLocal<Bitmap> {
}

class PaintCache extends ThreadLocal<Paint> {
}

class RectCache extends ThreadLocal<Rect> {
    @Override
    protected Rect initialValue() {
        return new Rect();
    }
}
