/*
 * Applies a font named in XML to a TextView, loading it through TypefaceSpan's shared cache so
 * each font file is read once per process.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torvorio.R;

/**
 * A TextView set in the asset font its fontFace attribute names, from TypefaceSpan's fonts.
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        String fontFace = a.getString(R.styleable.CustomFontTextView_fontFace);
        // The array is recycled as soon as the name is read; without the attribute the view keeps
        // its default typeface.
        a.recycle();
        if (fontFace != null) {
            setTypeface(TypefaceSpan.getTypeface(context, fontFace));
        }
    }
}
