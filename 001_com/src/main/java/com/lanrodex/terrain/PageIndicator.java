/*
 * Draws a row of pagination dots, one inflated from the paginator layout for each home screen
 * counted in the reloaded GlobalPreferences. updateViews reads the count again and rebuilds every
 * dot; a count of zero or less shows none.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.torvorio.R;

public class PageIndicator extends LinearLayout {

	/* Global Variables */
	static final String TAG = PageIndicator.class.getSimpleName();
	private int mPages;

	/*
	 * Constructors
	 */
	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public PageIndicator(Context context) {
		super(context);
		initialize(context);
	}
	
	private void initialize(Context context) {
		setupPageCount();
		setupViews(context);
	}
	
	public void setupPageCount() {
		GlobalPreferences.reloadPreferences();
		mPages = GlobalPreferences.HOME_SCREENS_COUNT;
	}
	
	/**
	 * Generate the appropriate number of dots based on the preferences pagecount.
	 */
	private void setupViews(Context context) {
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < mPages; i++) {
			ImageView paginationDot = (ImageView) inflator.inflate(
					R.layout.paginator, null);
			addView(paginationDot);
		}
	}
	
	
	public void updateViews(Context context) {
		setupPageCount();
		// The old dots are removed first, so rebuilding does not add new dots after the existing
		// ones.
		removeAllViews();
		setupViews(context);
	}
}
