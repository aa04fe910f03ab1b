/*
 * Feeds an alphabetical app grid with sticky section headers and lets its icons launch apps or be
 * dragged onto the launcher workspace. init walks the app list once and files each title into a
 * slot by its first non-space character: digits, A to Z, or anything else, which is moved to the
 * list's end. It then packs the non-empty slots into the header counts and titles that
 * getNumHeaders, getCountForHeader and getHeaderView read. addApps, removeApps, updateApps and
 * invalidateAllAppsData edit the shared list and rerun init, so the header tables are rebuilt from
 * the latest list. setup must supply the launcher and workspace before the handlers run: clicks
 * launch activities, long clicks start a drag with this adapter as drag source, and
 * getPositionForSection turns a fast-scroll section into a grid position from the per-slot counts.
 */
package com.android.launcher2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.TypefaceSpan;
import com.lanrodex.terrain.search.AppListHelper;
import com.lanrodex.terrain.search.AppListLoader;
import com.lanrodex.terrain.utils.Analytics;
import com.torvorio.TerrainLauncher;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts both as the grid's data source and as the DragSource for icons dragged out of it, so drop
 * results come back to this same object.
 */
public class StickyGridHeadersSimpleArrayAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter,
PagedViewIcon.PressedCallback, View.OnClickListener, View.OnKeyListener,
DragSource, View.OnLongClickListener, View.OnTouchListener, SectionIndexer  {

    private LayoutInflater mInflater;
    /**
     * Size of the list at the last init; getCount reads the live list size instead.
     */
    private int mCount;
    /**
     * Number of non-empty slots found by the last init, which is also how many entries of the two
     * packed header arrays are valid.
     */
    private int mNumHeaders = 0;
    /**
     * Per-slot app counts: slot 0 holds titles starting with a digit, slots 1 to 26 hold A to Z,
     * and slot 27 holds any other first character; titles "Maps" and "mail" both add to slot 13.
     */
    private int[] mNumHeadersComplete = new int[56];
    /**
     * True for each slot that received at least one app in the last init.
     */
    private boolean[] isStickyHeader = new boolean[56];
    /**
     * Item counts of the non-empty slots packed in slot order and indexed by header position; if
     * only slots 0 and 13 are used, entries 0 and 1 hold their counts.
     */
    private int[] mNumHeadersMap =  new int[56];
    /**
     * Header labels in the same packed order: "0-9" for slot 0, the letter for slots 1 to 26, "*"
     * above that.
     */
    private CharSequence[] mHeadersTitleMap = new CharSequence[56];
    /**
     * Labels returned by getSections; position k lines up with slot k, so "#" is the digit slot
     * and "*" the catch-all slot.
     */
    private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ* ";
    /**
     * Same list object passed to init, reordered in place, so the caller's list sees the same
     * edits.
     */
    private ArrayList<ApplicationInfo> mItems;
    private ArrayList<ApplicationInfo> mRecentApps;
    private int mHeaderResId;
    private int mItemResId;
    private PagedViewIcon mPressedIcon;
    private Launcher mLauncher;
    protected Workspace mWorkspace;
    protected static final String TAG = StickyGridHeadersSimpleArrayAdapter.class.getSimpleName();

    PendingAddWidgetInfo mCreateWidgetInfo = null;
    CanvasCache mCachedAppWidgetPreviewCanvas = new CanvasCache();
    RectCache mCachedAppWidgetPreviewSrcRect = new RectCache();
    RectCache mCachedAppWidgetPreviewDestRect = new RectCache();
    PaintCache mCachedAppWidgetPreviewPaint = new PaintCache();
    /**
     * Grid position cap for getPositionForSection, refreshed from the launcher on each call; zero
     * disables the cap.
     */
    private int mIndexLastItemShown = 0;


    Context mContext;

    /**
     * Builds the header tables right away; setup must still be called before any click or drag
     * handler runs, because they use mLauncher without a null check.
     */
    public StickyGridHeadersSimpleArrayAdapter(Context context, ArrayList<ApplicationInfo> items, int headerResId, int itemResId) {
        Log.d(TAG, "StickyGridHeadersSimpleArrayAdapter -- START");
        mContext = context;
        init(context, items, headerResId, itemResId);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // Uses the live list size rather than mCount.
        return mItems.size();
    }

    public long getHeaderId(int position) {
        CharSequence header = null;
        ApplicationInfo item;
        item = getItem(position);
        if (item instanceof CharSequence) {
            header = (CharSequence)item;
        }
        else {
            header =  item.toString();
        }
        return  header.toString().replaceAll("\\s+", "").subSequence(0, 1).charAt(0);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        CharSequence header = mHeadersTitleMap[position];

        Log.d(TAG, "getHeaderView -- Start " + position + " " + header);

        // Reuses convertView only when it was built as a header; an item view handed in here
        // carries a ViewHolder tag and is replaced by a fresh inflation.
        if (convertView == null || !(convertView.getTag() instanceof HeaderViewHolder)) {
            convertView = mInflater.inflate(mHeaderResId, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        }
        else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Skips the restyle only for header 0 when its text already equals the title; every other
        // header goes on to the next check.
        if (header == null || !(holder.textView.getText().equals(header)) || position != 0) {
            // Rebuilds the label unless the shown text equals the title's first character.
            if (!holder.textView.getText().equals(header.subSequence(0, 1))) {
                // Strips whitespace and spans the whole title with the named bold font file at
                // size 12.
                SpannableString s = new SpannableString(header.toString().replaceAll("\\s+", "").subSequence(0, header.length()));
                s.setSpan(new TypefaceSpan(getContext(), "AAUXNEXTBold.otf", 12), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textView.setText(s);
            }
        }

        return convertView;
    }

    @Override
    public ApplicationInfo getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever init moves items or apps are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        int mItemsIndex = position;

        // Inflates a new item view when none is recycled or the recycled one was a header view.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = mInflater.inflate(mItemResId, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        Log.d(TAG, "getView -- Start "+ position + " " + mItemResId);
        // A position past the end falls back one index; for a 10-item list, position 10 shows item
        // 9.
        if (position >= mItems.size()) {
            mItemsIndex--;
        }
        ApplicationInfo info = mItems.get(mItemsIndex);
        // Rebinding, including listener setup, happens only when the title differs from the one
        // this holder last showed.
        if (holder.title == null || !(holder.title.equals(info.title.toString()))) {
            holder.title = info.title.toString();
            // The item layout's root must be a PagedViewIcon for this cast to succeed.
            PagedViewIcon view = (PagedViewIcon) convertView;
            // Routes click, long-click, touch and key events for the icon to this adapter.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setOnTouchListener(this);
            view.setOnKeyListener(this);

            // Passes this adapter as the press callback, so iconPressed tracks which icon is held.
            view.applyFromApplicationInfo(info, true, this);
            view.getPaint().setAntiAlias(true);
            if (info != null) Log.d(TAG, "gta testing tag " + info.title);
            convertView = view;
        }

        return convertView;
    }

    /**
     * Rebuilds every header table from items and is rerun after each list edit. The packed tables
     * list slots in digit, A to Z, other order, so they match the grid only if items already
     * follow that order; init itself only moves titles with other first characters to the end.
     */
    private void init(Context context, ArrayList<ApplicationInfo> items, int headerResId, int itemResId) {
        // Clears per-slot state from an earlier run; the packed arrays are overwritten from index
        // 0 up to the new mNumHeaders.
        Arrays.fill(isStickyHeader, Boolean.FALSE.booleanValue());
        Arrays.fill(mNumHeadersComplete, 0);
        mNumHeaders = 0;
        mItems = items;
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        mCount = items.size();
        mItems = items;
        mInflater = LayoutInflater.from(context);

        // Local bound that shrinks when an item is moved to the end, so moved items are not
        // visited again.
        int count = mCount;

        Log.d(TAG, "ALPHADEBUG: init() -- @@@@@@@ START: TOTAL ITEMS count=" + mCount);
        for (int i=0; i < count; i++) {
            final ApplicationInfo info = items.get(i);

            Log.d(TAG, i+ " gta testing title " + info.title);

            Log.d(TAG, "ALPHADEBUG: init() -- #" + i + ": title=" + info.title);
            String title = null;
            if (info.title != null) {
                title = info.title.toString().trim();
            }

            // Missing or blank titles are treated as "1" and so counted in the digit slot.
            if (TextUtils.isEmpty(title)) {
                Log.d(TAG, "ALPHADEBUG: init() -- #" + i + ": title is NULL, setting to default(1)..");
                title = "1";
            }
            // Character.getNumericValue gives 10 for 'A' or 'a' through 35 for 'Z' or 'z', so
            // letters map to 1 to 26; "Email" gives 14 - 10 + 1 = 5. The value is only used as a
            // slot for letters.
            int index = Character.getNumericValue(title.toString().replaceAll("\\s+", "").subSequence(0, 1).charAt(0)) -
                    Character.getNumericValue('A') + 1;

            Log.d(TAG, "ALPHADEBUG: init() -- #" + i + ": title=" + title + ", ascii index=" + index);

            Log.d(TAG, title + " gta testing index " + index);

            // Uppercased first non-whitespace character, so lower-case titles land in the same
            // slot as upper-case ones.
            final char character = Character.toUpperCase(title.toString().replaceAll("\\s+", "").subSequence(0, 1).charAt(0));
            // Only ASCII A to Z count as letters here; letters of other alphabets fall to the
            // catch-all slot.
            boolean isAthruZ = character >= 'A' && character <= 'Z' ? true : false;
            boolean isDigit = Character.isDigit(character) ?  true : false;

            if (isAthruZ)
            {
                Log.d(TAG, title + " gta testing title - App isAthruZ " + index);
                Log.d(TAG, "ALPHADEBUG: init() -- #" + i + ": title=" + title + ", **ALPHABETIC**");
                isStickyHeader[index] = true;
                mNumHeadersComplete[index]++;
            }
            else if (isDigit) {
                Log.d(TAG, title + " gta testing title - App isDigit");
                Log.d(TAG, "ALPHADEBUG: init() -- #" + i + ": title=" + title + ", **DIGIT**");
                isStickyHeader[0] = true;
                mNumHeadersComplete[0]++;
            }
            else {
                Log.d(TAG, title + " gta testing title - App is non digit/letter, adding to the end of the mItems list");
                Log.d(TAG, "ALPHADEBUG: init() -- #" + i + ": title=" + title + ", **OTHER**");
                if (mItems != null) {
                    // Moves the item to the end; since mItems and items are the same list, the
                    // next item shifts into index i.
                    ApplicationInfo info1 = mItems.remove(i);
                    mItems.add(info1);
                    //decrement loop counter/var in order to get the correct count
                    Log.d(TAG, "ALPHADEBUG: init() -- #" + i + ": title=" + title + ", **OTHER** : DECREMENTING LOOP VARS! i=" + (i-1) + ", count=" + (count-1));
                    // Revisits index i, which now holds the shifted item, and stops one earlier so
                    // moved items at the tail are not classified again. For ["#x", "a"] with count
                    // 2: "#x" moves to the end, i returns to 0, "a" is read, count is 1 and the
                    // loop ends, so "#x" is counted once.
                    i--;
                    count--;
                }
                // Catch-all slot for titles starting with neither a digit nor a letter.
                isStickyHeader[27] = true;
                mNumHeadersComplete[27]++;
            }
            Log.d(TAG, "ALPHADEBUG: init() -- #" + i + ": title=" + title + " =====================================");
        }

        Log.d(TAG, "ALPHADEBUG: init() -- out of loop, isStickyHeader len=" + isStickyHeader.length + "\n");
        // Walks slots in ascending order, packing each non-empty slot into the next header
        // position.
        for (int j=0; j < isStickyHeader.length; j++) {
            if (isStickyHeader[j] == true) {
                Log.d(TAG, "ALPHADEBUG: init() -- ---------------------------------------");
                Log.d(TAG, "ALPHADEBUG: StickyGrid::init() -- j=" + j + ", mNumHeaders=" + mNumHeaders + ", mNumHeadersMap.len=" + mNumHeadersMap.length +
                        ", mNumHeadersComplete.len=" + mNumHeadersComplete.length);
                Log.d(TAG, "ALPHADEBUG: init() -- mNumHeadersMap[" + mNumHeaders + "] <= mNumHeadersComplete[" + j + "] = " + mNumHeadersComplete[j]);
                mNumHeadersMap[mNumHeaders] = mNumHeadersComplete[j];
                // j + 64 maps slot 1 to 'A' (65) and slot 26 to 'Z' (90); slot 0 falls below and
                // gets the digit label.
                if (j+64 < 65) {
                    mHeadersTitleMap[mNumHeaders] = "0-9";
                }
                else if (j+64 > 90) {
                    mHeadersTitleMap[mNumHeaders] = "*";
                }
                else {
                    mHeadersTitleMap[mNumHeaders] = String.valueOf(Character.toString((char) (j + 64)));
                }
                Log.d(TAG, "ALPHADEBUG: init() -- mHeadersTitleMap[" + mNumHeaders + "] <= " + mHeadersTitleMap[mNumHeaders] + ", (j+64)=" + (j + 64));
                mNumHeaders++;
            }
        }
        Log.d(TAG, "ALPHADEBUG: init() -- @@@@@@@ END: TOTAL ITEMS count=" + mCount + ", mNumHeaders=" + mNumHeaders + "\n\n");
        // Tells attached views the old data is gone so they rebuild from the new tables.
        notifyDataSetInvalidated();
    }


    @Override
    public void iconPressed(PagedViewIcon icon) {
        // Only one icon is held pressed at a time: the previous one is reset before the new one is
        // stored.
        if (mPressedIcon != null) {
            // Reset the previously pressed icon and clear the icon press state
            mPressedIcon.resetDrawableState();
        }
        mPressedIcon = icon;
    }

    @Override
    public void onClick(View v) {
        // When we have exited all apps or are in transition, disregard clicks
        if (!mLauncher.isAllAppsVisible() ||
                mLauncher.getWorkspace().isSwitchingState()) return;

        if (v instanceof PagedViewIcon) {
            // The icon's tag is expected to carry its ApplicationInfo.
            final ApplicationInfo appInfo = (ApplicationInfo) v.getTag();

            Context context = mContext;
            String appTitle = appInfo.title.toString();
            PackageManager manager = context.getPackageManager();
            ComponentName ri = appInfo.intent.resolveActivity(manager);
            // Null when no activity resolves the intent; the analytics call still runs.
            String activityName = ri != null ? ri.getClassName() : null;
            String packageName = appInfo.getPackageName();
            Analytics.sendAppLaunchToService(context, appTitle, "All Apps", activityName, packageName);


            // Keeps the tapped icon drawn as pressed while the launch runs; resetDrawableState
            // releases it later.
            if (mPressedIcon != null) {
                mPressedIcon.lockDrawableState();
            }

            mLauncher.startActivitySafely(v, appInfo.intent, appInfo);
        } else if (v instanceof PagedViewWidget) {
        }
    }

    @Override
    public boolean supportsFlingToDelete() {
        // Dragged apps cannot be flung to delete from this grid.
        return false;
    }

    @Override
    public void onFlingToDeleteCompleted() {
    }

    @Override
    public void onDropCompleted(View target, DropTarget.DragObject d, boolean isFlingToDelete,
                                boolean success) {
        Log.d(TAG, "onDragCompleted -- Start - gta is testing isFlingToDelete " + isFlingToDelete);

        // A fling-to-delete drop skips all cleanup here; otherwise the drag is ended first and a
        // failure is then examined.
        if (!isFlingToDelete) {
             endDragging(target, false, success);
            if (!success) {
                boolean showOutOfSpaceMessage = false;
                // On a failed drop onto the workspace, the out-of-space message is shown only if
                // the current screen has no free area of the item's span.
                if (target instanceof Workspace) {
                    int currentScreen = mLauncher.getCurrentWorkspaceScreen();
                    Workspace workspace = (Workspace) target;
                    CellLayout layout = (CellLayout) workspace.getChildAt(currentScreen);
                    ItemInfo itemInfo = (ItemInfo) d.dragInfo;
                    if (layout != null) {
                        // Fills spanX and spanY for the item before findCellForSpan uses them.
                        layout.calculateSpans(itemInfo);
                        showOutOfSpaceMessage =
                                !layout.findCellForSpan(null, itemInfo.spanX, itemInfo.spanY);
                    }
                }
                if (showOutOfSpaceMessage) {
                    mLauncher.showOutOfSpaceMessage(false);
                }

                // Lets the drag view be cleaned up at once rather than after the drop animation,
                // since the drop did not land.
                d.deferDragViewCleanupPostAnimation = false;
            }
        }
    }

    private void endDragging(View target, boolean isFlingToDelete, boolean success) {
        Log.d(TAG, "APPINFODEBUG: StickyGrid::endDragging() -- **** START");

        // Spring-loaded mode is kept only when a non-fling drop succeeded onto the workspace or a
        // delete target; every other outcome leaves it.
        if (isFlingToDelete || !success ||
                (target != mLauncher.getWorkspace() && !(target instanceof DeleteDropTarget))) {
            mLauncher.exitSpringLoadedDragMode();
            Log.d(TAG, "APPINFODEBUG: StickyGrid::endDragging() -- Launcher::exitSpringLoadedDragMode() called..");
        }
        // Screen orientation is unlocked in every case.
        mLauncher.unlockScreenOrientation(false);
        Log.d(TAG, "APPINFODEBUG: StickyGrid::endDragging() -- **** END");
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Key events are not consumed, so default handling continues.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touch events are never consumed, leaving click and long-click detection to the view.
        boolean result = false;

        return result;
    }

    @Override
    public boolean onLongClick(View v) {
        ((TerrainLauncher)mLauncher).closeSidebar();
        Log.d(TAG, "APPINFODEBUG: StickyGrid::onLongClick() -- called..");

        // Return early if this is not initiated from a touch
        if (!v.isInTouchMode()) return false;

        // When we have exited all apps or are in transition, disregard long clicks
        if (!mLauncher.isAllAppsVisible() ||
                mLauncher.getWorkspace().isSwitchingState()) return false;

        // Return if global dragging is not enabled
        if (!mLauncher.isDraggingEnabled()) return false;

        return beginDragging(v);
    }

    /**
     * Must be called before clicks, long clicks or drags; the handlers use both references without
     * null checks.
     */
    public void setup(Launcher launcher, Workspace workspace) {
        mLauncher = launcher;
        mWorkspace = workspace;
    }

    /**
     * Starts a drag operation for the given dragView
     */
    protected boolean beginDragging(final View v) {
        if (v instanceof PagedViewIcon) {
            Log.d(TAG, "APPINFODEBUG: StickyGrid::beginDragging() -- PagedViewIcon.....");
            beginDraggingApplication(v);
        }

        // Enter spring-loaded mode after a short delay
        mWorkspace.postDelayed(new Runnable() {
            @Override
            public void run() {
                // We don't enter spring-loaded mode if the drag has been cancelled
                if (mLauncher.getDragController().isDragging()) {
                    // Dismiss the cling
                    Log.d(TAG, "APPINFODEBUG: StickyGrid::beginDragging() -- isDragging().....");
                    mLauncher.dismissAllAppsCling(null);
                    Log.d(TAG, "APPINFODEBUG: StickyGrid::beginDragging() -- dismissAllAppsCling().....");

                    // Reset the pressed state of icons that were locked in the press state while activating
                    // the drag and dismissing the all apps.
                    resetDrawableState();
                    Log.d(TAG, "APPINFODEBUG: StickyGrid::beginDragging() -- resetDrawableState().....");

                    // Go into spring loaded mode (must happen after we initiate the drag)
                    mLauncher.enterSpringLoadedDragMode();
                    Log.d(TAG, "APPINFODEBUG: StickyGrid::beginDragging() -- Launcher::enterSpringLoadedDragMode().....");
                }
            }
        }, 150);

        return true;
    }

    private void beginDraggingApplication(View v) {
        Log.d(TAG, "APPINFODEBUG: StickyGrid::beginDraggingApplication() -- called..");

        // Lets the workspace prepare for the dragged icon before the shared drag starts with this
        // adapter as DragSource, which is how onDropCompleted gets called back here.
        mLauncher.getWorkspace().onDragStartedWithItem(v);
        mLauncher.getWorkspace().beginDragShared(v, this);
    }

    /**
     * Releases the icon locked by onClick or held via iconPressed; does nothing when no icon is
     * held.
     */
    public void resetDrawableState() {
        Log.d(TAG, "APPINFODEBUG: StickyGrid::resetDrawableState() -- called..");

        if (mPressedIcon != null) {
            mPressedIcon.resetDrawableState();
            mPressedIcon = null;
        }
    }

    @Override
    public int getCountForHeader(int header) {
        // header is a packed header position from 0 to getNumHeaders() - 1, not a letter slot.
        return mNumHeadersMap[header];
    }

    @Override
    public int getNumHeaders() {
        return mNumHeaders;
    }

    public void addApps(ArrayList<ApplicationInfo> items, int headerResId, int itemResId) {
        Log.d(TAG, "gta testing addApps");

        // Sorts first because binarySearch needs the list ordered by the same comparator.
        Collections.sort(mItems, LauncherModel.getAppNameComparator());
        for (int i = 0; i < items.size(); i++) {
            ApplicationInfo item = items.get(i);
            Log.d(TAG, "gta testing addApps item.title "+item.title.toString().replaceAll("\\s+", ""));
            // A negative result encodes the insertion point as -(point + 1), so -3 means insert at
            // index 2. A non-negative result means an app the comparator finds equal is present,
            // and the new item is skipped.
            int index = Collections.binarySearch(mItems, item, LauncherModel.getAppNameComparator());
            Log.d(TAG, "gta testing addApps index" + index);
            if (index < 0) {
                mItems.add(-(index + 1), item);
            }
        }

        // Rebuilds headers; init then moves titles with neither a digit nor a letter first back to
        // the end.
        init(mContext, mItems, headerResId, itemResId);
    }

    public void removeApps(ArrayList<String> packageNames, int headerResId, int itemResId) {
        for(String pn : packageNames) {
            // Removes every app of the package, searching again from the start after each removal
            // because indices shift.
            int removeIndex = findAppByPackage(mItems, pn);
            while (removeIndex > -1) {
                mItems.remove(removeIndex);
                removeIndex = findAppByPackage(mItems, pn);
            }
        }

        init(mContext, mItems, headerResId, itemResId);
    }

    /**
     * Returns the first index whose intent's package equals packageName, or -1.
     */
    private int findAppByPackage(List<ApplicationInfo> apps, String packageName) {
        int count = apps.size();
        for (int i = 0; i < count; i++) {
            ApplicationInfo info = apps.get(i);
            if (ItemInfo.getPackageName(info.intent).equals(packageName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes entries with the same components, then re-inserts the given objects, so refreshed
     * apps replace their old entries; addApps runs init once for both steps.
     */
    public void updateApps(ArrayList<ApplicationInfo> list, int headerResId, int itemResId) {
        removeAppsWithoutInvalidate(list);
        addApps(list, headerResId, itemResId);
    }

    /**
     * Removes at most one entry per listed app, the first with a matching component, and leaves
     * header rebuilding to the caller.
     */
    private void removeAppsWithoutInvalidate(ArrayList<ApplicationInfo> list) {
        int length = list.size();
        for (int i = 0; i < length; i++) {
            ApplicationInfo info = list.get(i);
            int removeIndex = findAppByComponent(mItems, info);
            if (removeIndex > -1) {
                mItems.remove(removeIndex);
            }
        }
    }

    /**
     * Compares the intents' component names; returns -1 when none matches.
     */
    private int findAppByComponent(List<ApplicationInfo> apps, ApplicationInfo item) {
        ComponentName removeComponent = item.intent.getComponent();
        int length = apps.size();
        for (int i = 0; i < length; i++) {
            ApplicationInfo info = apps.get(i);
            if (info.intent.getComponent().equals(removeComponent)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public Object[] getSections() {
        Log.d(TAG, "getSections -- START -- gta scroll");

        // One single-character string per label, giving 29 sections: "#", A to Z, "*" and a blank.
        String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++)
        {
            sections[i] = String.valueOf(mSections.charAt(i));
            Log.d(TAG, "getSections -- gta scroll sections " + sections[i]);
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        Log.d(TAG, "getPositionForSection -- START -- gta indexer section " + sectionIndex);
        int count = 0;
        // For each non-empty slot below sectionIndex, adds 4 plus that slot's app count rounded up
        // to a multiple of 4; the final i == 0 step adds 4 more once the sum exceeds 4. With 2
        // digit apps and 5 'A' apps, section 2 ('B') gets 12 from 'A', 8 from digits, then 4,
        // giving 24.
        for (int i =  sectionIndex; i >= 0; i--) {
            int numIconsNonZeroIndex = 0;
            if (i != 0) {
                // Find the nearest preceding section that has icons
                for (int j = i; j >= 1; j--) {
                    if (mNumHeadersComplete[j - 1] != 0) {
                        numIconsNonZeroIndex = j - 1;
                        // Setting i to j makes the outer loop continue from slot j - 1, so each
                        // non-empty slot is counted once.
                        i = j;
                        break;
                    }
                }
                Log.d(TAG, "gta indexer mNumberHeadersComplete[numIconsNonZeroIndex] = " + mNumHeadersComplete[numIconsNonZeroIndex]);
                // The compound assignment narrows the double sum back to int.
                count += isStickyHeader[numIconsNonZeroIndex] ? 4 + ((Math.ceil((mNumHeadersComplete[numIconsNonZeroIndex] / 4.0)) * 4) * 1) : 0;
            }
            else {
                count += count <= 4 ? 0 : 4;
            }
        }

        if (mLauncher != null) {
            mIndexLastItemShown = mLauncher.getLastIndexAllApps();
        }

        // When the launcher reports a last shown index and the position passes it, returns that
        // index plus 4 instead.
        if (mIndexLastItemShown != 0 && count > mIndexLastItemShown) {
            Log.d(TAG, "getPositionForSection -- ENDa -- gta indexer position " + count);
            count = mIndexLastItemShown + 4;
        }
        else {
            Log.d(TAG, "getPositionForSection -- ENDb -- gta indexer position " + count);
        }
        return count;
    }


    @Override
    public int getSectionForPosition(int position) {
        // Always reports section 0, whatever the position.
        return 0;
    }


    /**
     * Does nothing until a context exists; otherwise rebuilds headers and sends both invalidation
     * and change notices.
     */
    public void invalidateAllAppsData(int headerResId, int itemResId) {
        if (mContext != null) {
            init(mContext, mItems, headerResId, itemResId);
            notifyDataSetInvalidated();
            notifyDataSetChanged();

        }
    }


    public void setRecentApps() {

        List<AppListLoader.AppEntry> recentApps =  AppListHelper.getRecentAppsFromSystem(getContext());

        ArrayList<ApplicationInfo> returnRecentApps = new ArrayList<ApplicationInfo>(recentApps.size());
        IconCache iconcache = ((LauncherApplication) getContext().getApplicationContext()).getIconCache();
        // One label cache is shared by every ApplicationInfo built in this call.
        HashMap<Object, CharSequence> labelCache = new HashMap<Object, CharSequence>();
        for (int i = 0; i < recentApps.size(); i++) {
            Intent intent = null;
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, which skips that entry.
                getContext().getPackageManager().getApplicationInfo(recentApps.get(i).getActivityPackageName(), 0);
                intent = new Intent();
                // Targets the exact recent activity by package and class name before resolving it.
                intent.setComponent(new ComponentName(recentApps.get(i).getActivityPackageName(),
                        recentApps.get(i).getActivityName()));
                ResolveInfo resInfo = getContext().getPackageManager().resolveActivity(intent, 0);
                ApplicationInfo recentApp = new ApplicationInfo(getContext().getPackageManager(), resInfo, iconcache, labelCache);
                Log.d(TAG, "gta recentapps -- " + recentApps.get(i).getActivityPackageName());
                returnRecentApps.add(recentApp);
                Log.d(TAG, "gta recentapps -- " + recentApp.title);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Replaces any earlier recent list with a new copy.
        mRecentApps = new ArrayList<ApplicationInfo>(returnRecentApps);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Remembers the title last bound so getView can skip rebinding a recycled view.
     */
    class ViewHolder {
        public TextView textView;
        public String title;
    }

    /**
     * Its tag type lets getView and getHeaderView tell header views from item views when
     * recycling.
     */
    class HeaderViewHolder {
        public TextView textView;
    }
}
