package com.android.launcher2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrodex.dash.sdk.Log;
import com.torvorio.R;

import java.util.List;

/**
 * The home screen's base Activity: the home-screen pages, the dock and the all-apps panel, with
 * the items LauncherModel keeps.
 */
public class Launcher extends FragmentActivity {
    private static final String TAG = Launcher.class.getSimpleName();

    private LauncherModel mModel;
    private DragLayer mDragLayer;
    private Workspace mWorkspace;
    private Hotseat mHotseat;
    private View mAllApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModel = new LauncherModel(this);
    }

    /** Finds the window's parts once the layout is set, and puts the kept items in them. */
    protected void setupViews() {
        mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
        mWorkspace = (Workspace) findViewById(R.id.workspace);
        mHotseat = (Hotseat) findViewById(R.id.hotseat);
        mAllApps = findViewById(R.id.right_drawer);
        bindItems();
    }

    /**
     * Builds the pages and the dock anew and puts each kept item into its page, the dock or its
     * folder.
     */
    protected void bindItems() {
        List<ItemInfo> items = mModel.loadWorkspace();
        mWorkspace.setupPages();
        mHotseat.setup(this);
        for (ItemInfo item : items) {
            View view;
            if (item instanceof FolderInfo) {
                view = new FolderIcon(this, (FolderInfo) item);
            } else {
                view = createShortcut((ShortcutInfo) item);
            }
            if (!mWorkspace.addInScreen(view, item)) {
                Log.w(TAG, "bindItems() -- no room for " + item);
            }
        }
    }

    /** A shortcut's view: its app's icon over its title, starting the app on a tap. */
    View createShortcut(final ShortcutInfo info) {
        TextView view = (TextView) View.inflate(this, R.layout.application, null);
        view.setText(info.title);
        view.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), info.icon), null, null);
        view.setTag(info);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivitySafely(v, info.intent, info);
            }
        });
        return view;
    }

    /** Starts the app, or says it can't; false when it could not be started. */
    public boolean startActivitySafely(View v, Intent intent, Object tag) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Unable to launch tag=" + tag + " intent=" + intent, e);
            return false;
        }
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public Hotseat getHotseat() {
        return mHotseat;
    }

    public boolean isHotseatLayout(View layout) {
        return mHotseat != null && layout != null && layout == mHotseat.getLayout();
    }

    public void showAllApps() {
        mAllApps.setVisibility(View.VISIBLE);
    }

    protected void hideAllApps() {
        mAllApps.setVisibility(View.GONE);
    }

    public boolean isAllAppsVisible() {
        return mAllApps != null && mAllApps.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDestroy() {
        mModel.close();
        super.onDestroy();
    }
}
