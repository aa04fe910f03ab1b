/*
 * Makes a GridView whose height cap is set by a chosen format. EXPANDED gives a very large AT_MOST
 * limit, so the grid measures tall enough for all its rows. LIMITED caps it at two item rows plus
 * the top margin. When no format has been set, onMeasure switches it to EXPANDED the first time it
 * runs.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lanrodex.dash.sdk.Log;
import com.torvorio.R;

public class ExpandableGridView extends GridView {
	
	private static final String TAG = ExpandableGridView.class.getSimpleName();

	public static enum GridHeightFormat {LIMITED, EXPANDED};
	/**
	 * Null until setHeightFormat is called; onMeasure sets it to EXPANDED the first time it finds
	 * it null.
	 */
	private GridHeightFormat mHeightFormat;
	
	public ExpandableGridView(Context context) {
	    super(context);
	}
	
	public ExpandableGridView(Context context, AttributeSet attrs) {
	     super(context, attrs);
	}
	
	public ExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
	     super(context, attrs, defStyle);
	}
	
	/**
	 * Configure this GridView so that it will take on the dimensions requested by heightFormat.
	 * 
	 * @param heightFormat how you want this GridView to be measured
	 */
	public void setHeightFormat(GridHeightFormat heightFormat) {
		Log.d(TAG, "setHeightFormat() -- setting heightFormat to " + heightFormat);
		mHeightFormat = heightFormat;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure() -- START");

		int maxViewHeight = 0; 
		
		if (mHeightFormat == null) {
			Log.d(TAG, "mHeightFormat == null");
			mHeightFormat = GridHeightFormat.EXPANDED;
		}
		
		switch (mHeightFormat) {
			case EXPANDED:
				// Shifting MAX_VALUE right by two keeps the size within the bits that MeasureSpec
				// leaves after its two mode bits.
				maxViewHeight = Integer.MAX_VALUE >> 2;
			break;
			default:
				Log.d(TAG, "mHeightFormat default case");
				maxViewHeight = getLimitedGridViewHeight();
			break;
		}

		Log.d(TAG, "onMeasure() -- Max view height: " + maxViewHeight);
		// AT_MOST lets GridView pick its own height up to this cap, rather than being forced to
		// exactly this size.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(maxViewHeight, View.MeasureSpec.AT_MOST);
		
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = getMeasuredHeight();

	    super.onMeasure(widthMeasureSpec, expandSpec);
	}
	
	private int getLimitedGridViewHeight() {
		Log.d(TAG, "getLimitedGridViewHeight() -- START");

		int itemCount = 8;
		// The item count is fixed at 8 with 4 per row, so ceil(8 / 4.0) gives 2 rows of
		// app_grid_item_height.
		int rowCount = (int)Math.ceil(itemCount/4.0);
		
		int height = rowCount * (int)getContext().getResources().getDimension(R.dimen.app_grid_item_height);
		Log.d(TAG, "getLimitedGridViewHeight() -- checkpoint1");

		// The top margin dimension is added once to the row total, after both values are truncated
		// to whole pixels.
		height += (int)getContext().getResources().getDimension(R.dimen.app_grid_margin_top);
		Log.d(TAG, "getLimitedGridViewHeight() -- checkpoint2");

		return height;
	}
	
}
