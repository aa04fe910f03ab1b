/*
 * Fills a widget list cell from an AppWidgetProviderInfo: the label, the size in cells formatted
 * from a two-entry span, and a preview drawable that applyPreview sets later.
 */
package com.android.launcher2;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvorio.R;

/**
 * A widget provider's cell in the widgets list: its preview, its name and its size in cells.
 */
public class PagedViewWidget extends LinearLayout {

    /** Told of a press held long enough to get the widget ready before it is dragged. */
    public interface ShortPressListener {
        void onShortPress(View v);

        void cleanUpShortPress(View v);
    }

    public PagedViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No press is waiting to become a drag any more. */
    public static void resetShortPressTarget() {
    }

    /**
     * cellSpan holds the width in cells at index 0 and the height at index 1; both go into the
     * widget_dims_format string, so the array needs at least two entries.
     */
    public void applyFromAppWidgetProviderInfo(AppWidgetProviderInfo info, int maxWidth, int[] cellSpan) {
        ((TextView) findViewById(R.id.widget_name)).setText(info.label);
        ((TextView) findViewById(R.id.widget_dims)).setText(getContext().getString(R.string.widget_dims_format, cellSpan[0], cellSpan[1]));
    }

    /**
     * The preview replaces whatever drawable widget_preview held, so a reused cell shows only the
     * latest one.
     */
    public void applyPreview(FastBitmapDrawable preview, int index) {
        ((ImageView) findViewById(R.id.widget_preview)).setImageDrawable(preview);
    }
}
