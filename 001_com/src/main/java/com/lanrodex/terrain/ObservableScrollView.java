/*
 * Forwards every scroll-position change of a ScrollView to one optional listener, passing itself
 * with the new and old offsets.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling to an OnScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {

	/**
	 * One listener at most; setting another replaces it, and null stops the reports.
	 */
	private OnScrollViewListener mListener;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollViewListener(OnScrollViewListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The superclass's own handling runs before the listener is told; with no listener the
		// change goes unreported.
		super.onScrollChanged(x, y, oldx, oldy);
		if (mListener != null) {
			mListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
