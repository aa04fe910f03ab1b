/*
 * Extends the launcher workspace with two behaviours. A dragged item can be put back into its own
 * cell with an animation, unless a folder step takes it. Changes to the shared preferences are
 * also handled. Both constructors register the view as a listener on the global shared
 * preferences. When the grid or dock key changes, the new counts are read and pushed into
 * LauncherModel, and then a local exit broadcast asks the launcher to restart with the new layout.
 */
package com.torvorio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

import com.android.launcher2.CellLayout;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.Workspace;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;

public class TerrainWorkspace extends Workspace implements SharedPreferences.OnSharedPreferenceChangeListener {
	final static String TAG = TerrainWorkspace.class.getSimpleName();
	/**
	 * Kept only so resetApp can look up the LocalBroadcastManager for this context.
	 */
	private Context mContext;

	public TerrainWorkspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG, "DOCKDEBUG: TerrainWorkspace CTOR1() -- called..");

		mContext = context;
		// Both constructors call this, so the preference listener is registered whichever one is
		// used to inflate the view.
		initialize();
	}
	
	public TerrainWorkspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.d(TAG, "DOCKDEBUG: TerrainWorkspace CTOR2() -- called..");

		mContext = context;
		initialize();
	}
	
	private void initialize() {
    	final SharedPreferences prefs = GlobalPreferences.getSharedPreferencesInstance();
    	// The listener receives every key change on the shared instance; onSharedPreferenceChanged
    	// filters by key.
    	prefs.registerOnSharedPreferenceChangeListener(this);
		Log.d(TAG, "DOCKDEBUG: initialize() -- called..");
	}
	
	/**
	 * Animates the dragged view back into its cell, unless it was dropped onto or into a folder.
	 */
	public void replaceDragObject(DropTarget.DragObject d) {
	    Log.d(TAG, "replaceDragObject() -- START");
        // Reads the drop layout from workspace state; when it is null the method does nothing
        // beyond computing the drag center.
        CellLayout dropTargetLayout = mDropToLayout;

        // Derives the visual center from the touch point, the drag offsets and the drag view, and
        // reuses the existing array.
        mDragViewVisualCenter = getDragViewVisualCenter(d.x, d.y, d.xOffset, d.yOffset, d.dragView,
                mDragViewVisualCenter);

        if (dropTargetLayout != null) {
        	// Map the drag center into the coordinates of the target layout.
        	if (mLauncher.isHotseatLayout(dropTargetLayout)) {
        	    // Hotseat layouts need their own mapping because they are not children of the
        	    // workspace.
        	    mapPointFromSelfToHotseatLayout(mLauncher.getHotseat(), mDragViewVisualCenter);
        	} else {
        	    mapPointFromSelfToChild(dropTargetLayout, mDragViewVisualCenter, null);
        	}
        }

        boolean intoHotseat = false;
        
        int snapScreen = -1;
        boolean resizeOnDrop = false;

        if (mDragInfo != null) {
            final View cell = mDragInfo.cell;
            Runnable resizeRunnable = null;
            if (dropTargetLayout != null) {
            	intoHotseat = mLauncher.isHotseatLayout(dropTargetLayout);

                // -101: hotseat container, -100: desktop container
                final long container =
                    intoHotseat ? -101L : -100L;
                // A negative target x means no target cell was found, so the item's original
                // screen is used instead of the drop layout's index.
                int screen = (mTargetCell[0] < 0) ?
                        mDragInfo.screen : indexOfChild(dropTargetLayout);

                float distance = dropTargetLayout.getDistanceFromCell(mDragViewVisualCenter[0],
                        mDragViewVisualCenter[1], mTargetCell);
                // When mInScrollArea is true, folder creation is skipped and only adding to an
                // existing folder is tried. Otherwise the existing folder is tried only if
                // creating a folder returned false. The item is animated back only when neither
                // call took the drop.
                if ((mInScrollArea ||
                        !createUserFolderIfNecessary(cell, container, dropTargetLayout, mTargetCell,
                                distance, false, d.dragView, null)) &&
                                !addToExistingFolderIfNecessary(cell, dropTargetLayout, mTargetCell,
                                        distance, d, false)
                ) {
                    // Snap to the new target screen
                    if (mCurrentPage != screen && !intoHotseat) {
                        // Only workspace pages are snapped to, since the hotseat has no page;
                        // snapScreen then selects the longer animation below.
                        snapScreen = screen;
                        snapToPage(screen);
                    }

                    CellLayout.LayoutParams lp = (CellLayout.LayoutParams) cell.getLayoutParams();
                    // The target is reset to the view's current cell, so the item returns to where
                    // it was rather than moving.
                    mTargetCell[0] = lp.cellX;
                    mTargetCell[1] = lp.cellY;

                    // The cast assumes the view's parent sits inside a CellLayout; that layout
                    // marks the view's cells occupied again.
                    CellLayout layout = (CellLayout) cell.getParent().getParent();
                    layout.markCellsAsOccupiedForView(cell);

                    CellLayout parentLayout = (CellLayout) cell.getParent().getParent();

                    final Runnable addResizeFrame = resizeRunnable;
                    // Runs when the animation ends, clearing the animating flag and child layers
                    // and then running the resize frame if one is set.
                    final Runnable onCompleteRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mAnimatingViewIntoPlace = false;
                            updateChildrenLayersEnabled(false);
                            if (addResizeFrame != null) {
                                addResizeFrame.run();
                            }
                        }
                    };

                    // Set before the animation starts and cleared only by onCompleteRunnable.
                    mAnimatingViewIntoPlace = true;
                    // An undrawn drag view is not animated; the cell is simply shown again and
                    // drag view cleanup is not deferred.
                    if (d.dragView.hasDrawn()) {
                        final ItemInfo info = (ItemInfo) cell.getTag();
                        // 4: app widget item
                        if (info.itemType == 4) {
                            // 2: animate into position and resize, 0: animate into position and disappear
                            int animationType = resizeOnDrop ? 2 : 0;
                            animateWidgetDrop(info, parentLayout, d.dragView,
                                    onCompleteRunnable, animationType, cell, false);
                        } else {
                            // The animation will scale the object to the new size
                            int duration = snapScreen < 0 ? -1 : 300;
                            mLauncher.getDragLayer().animateViewIntoPosition(d.dragView, cell, duration,
                                    onCompleteRunnable, this);
                        }
                    } else {
                        d.deferDragViewCleanupPostAnimation = false;
                        cell.setVisibility(View.VISIBLE);
                    }
                    // Called in both branches, after the animation has started or the view has
                    // been shown.
                    parentLayout.onDropChild(cell);
                }
            }
        }
	 }
	
	/**********************************************
	 * 
	 *         OnSharedPreferenceChangeListener
	 *
	 ***********************************************/
    
    /**
     * Reacts to changes of the base grid size or the dock icon count.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	Log.d(TAG, "onSharedPreferenceChanged() -- START");

    	Log.d(TAG, "onSharedPreferenceChanged() -- key=" + key);
    	
        // Keys are resolved from resources on each callback and compared with the changed key.
        final String gridChangedKey = getResources().getString(R.string.prefs_key_base_grid);
        final String dockChangedKey = getResources().getString(R.string.prefs_key_dock);

    	if(key.equals(gridChangedKey)) {
            // The value is expected as "rows|cols", with "4|4" when unset; the pipe is escaped
            // because split takes a regex. Example: "5|6" gives rows 5 and cols 6.
            final String[] values = GlobalPreferences.getSharedPreferencesInstance()
            		.getString(gridChangedKey, "4|4")
            		.split("\\|");
    		// Base grid size changed
    		
    		try {
    			int rowsCellCount = Integer.parseInt(values[0]);
    			int colsCellCount = Integer.parseInt(values[1]);

    			Log.d(TAG, "DOCKDEBUG: onSharedPreferenceChanged() -- rowsCellCount=" + rowsCellCount + ", colsCellCount=" + colsCellCount);
			    // The model takes columns first, then rows.
			    LauncherModel.updateWorkspaceLayoutCells(colsCellCount, rowsCellCount);

			    // Need to tell the launcher to restart after updating the model...
			    resetApp();
			    
    		} catch (NumberFormatException e) {
    			// A non-numeric part is only logged; no model update or restart happens.
    			Log.e(TAG, "ERROR: " + e);
    		}
    		
    	} else if(key.equals(dockChangedKey)) {
    		// Dock icon count changed.
    		
    	    final SharedPreferences globalSharedPreferences = GlobalPreferences.getSharedPreferencesInstance();
            // Falls back to 5 dock icons when the key has no value.
            final int dockIconsCount = globalSharedPreferences.getInt(getResources().getString(R.string.prefs_key_dock), 5);
            Log.d(TAG, "DOCKDEBUG: *** onSharedPreferenceChanged() -- from GlobalSharedPreferences: dockIconsCount=" + dockIconsCount );
			LauncherModel.updateHotseatLayoutCells(dockIconsCount);
		    resetApp();
    	}
    	
    	Log.d(TAG, "onSharedPreferenceChanged() -- END");
    }
    
    
    // Asks the launcher to exit so it restarts with the new layout.
    private void resetApp() {
		final Intent appResetIntent = new Intent("ACTION_EXIT_LAUNCHER");
		final LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(mContext);
		// The broadcast is local, so only receivers registered with this app's
		// LocalBroadcastManager get it.
		localBroadcast.sendBroadcast(appResetIntent);
    }
}
