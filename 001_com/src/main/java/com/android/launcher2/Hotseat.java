/*
 * Wraps one CellLayout. setup sizes it from the model's dock count and places an all-apps button
 * that opens the all-apps panel.
 */
package com.android.launcher2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torvorio.R;

/**
 * The dock: one row of as many cells as the dock setting, the all-apps button in the cell
 * R.integer.hotseat_all_apps_index names.
 */
public class Hotseat extends FrameLayout {
    private final CellLayout mContent;

    public Hotseat(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContent = new CellLayout(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void setup(final Launcher launcher) {
        // This clears the grid, so setup rebuilds the dock from scratch. getAllAppsIndex must come
        // after it to compare against the new width.
        mContent.setGridSize(LauncherModel.getHotseatCellCount(), 1);
        int index = getAllAppsIndex();
        if (index >= 0) {
            TextView allApps = (TextView) View.inflate(getContext(), R.layout.application, null);
            allApps.setId(R.id.hotseat_all_apps_button);
            allApps.setText(R.string.all_apps_button_label);
            allApps.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_allapps, 0, 0);
            allApps.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    launcher.showAllApps();
                }
            });
            // Marked as taken, so findCellForSpan never offers this cell to other items.
            mContent.addViewToCellLayout(allApps, new CellLayout.LayoutParams(index, 0, 1, 1), true);
        }
    }

    /** The all-apps cell, or -1 when the dock is too short for it. */
    int getAllAppsIndex() {
        int index = getResources().getInteger(R.integer.hotseat_all_apps_index);
        // Example: index 2 fits a 5-cell dock, while a 2-cell dock gives -1 and setup adds no
        // button.
        return index < mContent.getCountX() ? index : -1;
    }

    public CellLayout getLayout() {
        return mContent;
    }
}
