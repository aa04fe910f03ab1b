/*
 * Styles text with a font loaded from the app's assets and a fixed size, and keeps a process-wide
 * cache of loaded fonts that CustomFontTextView also uses. The constructor resolves the font and
 * converts the size once; the paint hooks only copy them onto each TextPaint, so measuring and
 * drawing agree.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

import java.util.HashMap;

/**
 * Sets text in the asset font assets/fonts/&lt;name&gt; at a size in scaled pixels.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Keyed by font file name; entries are never removed, so each font is created from assets at
     * most once per process.
     */
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    private final Typeface mTypeface;
    private final float mSize;

    public TypefaceSpan(Context context, String fontName, float size) {
        mTypeface = getTypeface(context, fontName);
        // Scaled pixels follow the user's font scale: 14sp at a scaled density of 2.0 becomes 28
        // pixels.
        mSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Synchronized because the map is shared and HashMap is not thread-safe; a name "a.ttf" is
     * looked up as assets/fonts/a.ttf.
     */
    public static synchronized Typeface getTypeface(Context context, String fontName) {
        Typeface typeface = sTypefaces.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontName);
            sTypefaces.put(fontName, typeface);
        }
        return typeface;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(TextPaint p) {
        p.setTypeface(mTypeface);
        p.setTextSize(mSize);
        // The OR keeps whatever flags the paint already had.
        p.setFlags(p.getFlags() | android.graphics.Paint.SUBPIXEL_TEXT_FLAG);
    }
}
