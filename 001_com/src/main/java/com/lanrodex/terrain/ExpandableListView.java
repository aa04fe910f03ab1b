/*
 * Lets a ListView measure itself to its full content height on request, so it can sit inside
 * another scrolling container without scrolling on its own.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that, once expanded, is as tall as all its rows, for a list inside a scroll view.
 */
public class ExpandableListView extends ListView {

	private boolean mExpanded;

	public ExpandableListView(Context context) {
		super(context);
	}

	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Changing the mode needs a fresh layout pass, since the height is only decided in onMeasure.
	 */
	public void setExpanded(boolean expanded) {
		mExpanded = expanded;
		requestLayout();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mExpanded) {
			// MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest
			// size that fits; AT_MOST with it lets ListView measure every row.
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
