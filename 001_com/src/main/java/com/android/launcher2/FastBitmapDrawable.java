/*
 * Wraps a bitmap as a BitmapDrawable, giving the superclass no Resources.
 */
package com.android.launcher2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A widget preview's bitmap, drawn at its own size.
 */
public class FastBitmapDrawable extends BitmapDrawable {
    public FastBitmapDrawable(Bitmap bitmap) {
        super(null, bitmap);
    }
}
