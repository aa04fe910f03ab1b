/*
 * Lays out one full-size CellLayout page per configured home screen, side by side, and scrolls
 * between them, snapping to a whole page after each swipe. It is also the drop target for the
 * pages and the dock: acceptDrop picks the layout and cell under the drag and stores them in
 * mDropToLayout and mTargetCell, and onDrop then uses them, so acceptDrop must run first for each
 * drop. A drag started on the home screen keeps its CellInfo in mDragInfo from startDrag until
 * onDrop, onDropCompleted or removeDraggedItem clears it; a null mDragInfo means the item comes
 * from the app panel. The folder helpers combine shortcuts dropped close onto a shortcut or a
 * folder.
 */
package com.android.launcher2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.torvorio.R;

/**
 * The home-screen pages, side by side: as many CellLayouts as GlobalPreferences.HOME_SCREENS_COUNT,
 * of the grid LauncherModel keeps, swiped between a page at a time.
 */
public abstract class Workspace extends ViewGroup implements DropTarget, DragSource {

    /**
     * Set only when the context is a Launcher; the dragging, dropping and adding code all reach
     * the launcher through it, so those paths need the workspace to live in a Launcher activity.
     */
    protected Launcher mLauncher;
    /**
     * Index of the page the scroll settles on; setupPages and snapToPage keep it between 0 and the
     * page count minus one.
     */
    protected int mCurrentPage;

    /** The item being dragged, while a drag from the home screen goes on. */
    protected CellLayout.CellInfo mDragInfo;
    /** The page or dock layout a dragged item is over. */
    protected CellLayout mDropToLayout;
    /**
     * Reused by acceptDrop as the buffer for getDragViewVisualCenter; it holds the centre in this
     * view's scrolled content coordinates.
     */
    protected float[] mDragViewVisualCenter = new float[2];
    /**
     * The cell acceptDrop picks and onDrop reads; for an item spanning several cells it is the
     * top-left cell.
     */
    protected int[] mTargetCell = new int[2];
    protected boolean mInScrollArea;
    protected boolean mAnimatingViewIntoPlace;

    /**
     * Drives the animated scroll that snapToPage starts; computeScroll reads it each frame, and
     * onLayout and updateChildrenLayersEnabled check whether it has finished.
     */
    private final Scroller mScroller;
    private final int mTouchSlop;
    /**
     * X of the last ACTION_DOWN. It is set in both onInterceptTouchEvent and onTouchEvent because
     * a gesture taken over from a child never delivers its down event to onTouchEvent.
     */
    private float mDownX;
    /**
     * True once the finger has moved sideways past the touch slop since the down event; from then
     * on the gesture is taken from the pages.
     */
    private boolean mSwiping;

    public Workspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (context instanceof Launcher) {
            mLauncher = (Launcher) context;
        }
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setupPages();
    }

    /** Builds the pages anew from the page count and the grid size, opening on the default page. */
    public void setupPages() {
        // The old pages and their item views are dropped, so callers must add the items back after
        // a rebuild.
        removeAllViews();
        GlobalPreferences.reloadPreferences();
        // At least one page is built even when the count is zero or negative, so
        // getPage(mCurrentPage) always finds a page.
        for (int i = 0; i < Math.max(1, GlobalPreferences.HOME_SCREENS_COUNT); i++) {
            CellLayout page = new CellLayout(getContext());
            page.setGridSize(LauncherModel.getCellCountX(), LauncherModel.getCellCountY());
            addView(page);
        }
        // The default index is clamped to the pages built: with 5 pages, 7 becomes 4 and -1
        // becomes 0.
        mCurrentPage = Math.max(0, Math.min(getChildCount() - 1, GlobalPreferences.HOME_SCREEN_DEFAULT_INDEX));
        requestLayout();
    }

    public CellLayout getPage(int index) {
        // Returns null for an index outside the pages, as getChildAt does; addInScreen checks the
        // range first.
        return (CellLayout) getChildAt(index);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Puts an item's view into its page or the dock, at its cell or, when that is taken or
     * outside the grid, at the first free one; false when there is no room.
     */
    public boolean addInScreen(View child, ItemInfo info) {
        // Dock items go to the dock layout whatever their screen value; desktop items need a
        // screen within the built pages, otherwise nothing is added.
        CellLayout layout = info.container == ItemInfo.CONTAINER_HOTSEAT ? mLauncher.getHotseat().getLayout()
                : info.screen >= 0 && info.screen < getChildCount() ? getPage(info.screen) : null;
        if (layout == null) {
            return false;
        }
        int[] cell = {info.cellX, info.cellY};
        // A negative cell, or one whose span overlaps a taken cell, sends the item to the first
        // free place; findCellForSpan writes that place into cell.
        if (cell[0] < 0 || cell[1] < 0 || !layout.isFree(cell[0], cell[1], info.spanX, info.spanY)) {
            if (!layout.findCellForSpan(cell, info.spanX, info.spanY)) {
                return false;
            }
            // The new position is written back into info here only, not to the database.
            info.cellX = cell[0];
            info.cellY = cell[1];
        }
        return layout.addViewToCellLayout(child, new CellLayout.LayoutParams(cell[0], cell[1], info.spanX, info.spanY), true);
    }

    // ===== Paging =====

    public void snapToPage(int page) {
        // An out-of-range page is clamped, so swiping past the first or last page snaps back to
        // it.
        page = Math.max(0, Math.min(getChildCount() - 1, page));
        mCurrentPage = page;
        // dx is the distance from the current scroll to the page's left edge; the duration grows
        // with it up to a cap: 200 px takes 300 ms, a full 1080 px page takes 400 ms.
        int dx = page * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(400, Math.abs(dx) + 100));
        // This runs after startScroll, so the scroller is busy and every page gets a hardware
        // layer for the move.
        updateChildrenLayersEnabled(false);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame scrolls to its position and asks for another frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        } else if (getScrollX() != mCurrentPage * getWidth()) {
            scrollTo(mCurrentPage * getWidth(), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only sideways movement counts: with a slop of 24 px, a 30 px horizontal move
                // starts a swipe, and vertical moves never do.
                mSwiping = Math.abs(ev.getX() - mDownX) > mTouchSlop;
                break;
        }
        // Returning true takes the rest of the gesture from the page under the finger.
        return mSwiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The view follows the finger from the current page's edge, clamped between the
                // first and last page: on page 1 of width 1080, dragging 200 px left scrolls to
                // 1280.
                scrollTo((int) Math.max(0, Math.min((getChildCount() - 1) * getWidth(),
                        mCurrentPage * getWidth() + mDownX - ev.getX())), 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dx = ev.getX() - mDownX;
                // A release past a quarter of the width changes page: with a width of 1080, a 300
                // px move left (dx = -300) goes to the next page and a 200 px move snaps back; a
                // cancel counts the same way.
                if (Math.abs(dx) > getWidth() / 4) {
                    snapToPage(mCurrentPage + (dx < 0 ? 1 : -1));
                } else {
                    snapToPage(mCurrentPage);
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Every page is measured at exactly the workspace's size, so one page fills the view.
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Page i sits at i times the width, so scrolling to that offset shows it.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // The scroll is corrected only when no animation runs, so a relayout in the middle of a
        // snap does not cut the snap short.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentPage * width, 0);
        }
    }

    /** Pages draw through hardware layers while they move. */
    protected void updateChildrenLayersEnabled(boolean force) {
        // Layers stay on while forced, while a view is animating into place or while a snap is
        // still scrolling; otherwise they are turned off.
        boolean enable = force || mAnimatingViewIntoPlace || !mScroller.isFinished();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setLayerType(enable ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
        }
    }

    // ===== Dragging =====

    /** No page change is animating the workspace into another state. */
    public boolean isSwitchingState() {
        // Always false, so callers never wait for a state change here.
        return false;
    }

    /** Long-pressing an item of the home screen drags it; its cells are free meanwhile. */
    public void startDrag(CellLayout.CellInfo cellInfo) {
        View child = cellInfo.cell;
        mDragInfo = cellInfo;
        // The item's CellLayout is two parents above the item view.
        CellLayout layout = (CellLayout) child.getParent().getParent();
        beginDragShared(child, this);
        // The original view stays hidden but in place for the whole drag; onDrop, onDropCompleted
        // or removeDraggedItem later shows it or removes it.
        child.setVisibility(View.INVISIBLE);
        // Its cells count as free during the drag, so the item can be dropped back on or over its
        // own cells; onDropCompleted marks them taken again after a failed drop.
        layout.markCellsAsUnoccupiedForView(child);
    }

    /** Drags the view's picture, with its tag as the dragged item. */
    public void beginDragShared(View child, DragSource source) {
        // Both sides are at least 1 px because Bitmap.createBitmap rejects a zero width or height,
        // as a view that is not yet laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, child.getWidth()), Math.max(1, child.getHeight()), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(bitmap));
        // The view's tag becomes the dragged item, which acceptDrop and onDrop later read as an
        // ItemInfo; the picture is dragged at scale 1.
        mLauncher.getDragController().startDrag(child, bitmap, source, child.getTag(), DragController.DRAG_ACTION_MOVE, null, 1f);
    }

    /** An item of the panel is about to be dragged over the pages. */
    public void onDragStartedWithItem(View v) {
        // Clearing mDragInfo marks the coming drag as one from the panel, so onDrop adds a new
        // item instead of moving one.
        mDragInfo = null;
    }

    public void onDragStartedWithItem(PendingAddItemInfo info, Bitmap b, boolean clipAlpha) {
        mDragInfo = null;
    }

    /** The size in pixels of an item of that span on a page. */
    public int[] estimateItemSize(int hSpan, int vSpan, ItemInfo itemInfo, boolean springLoaded) {
        CellLayout page = getPage(mCurrentPage);
        // Example: a 2 by 2 item on cells of 120 by 140 px gives 240 by 280; each side is at least
        // 1 px.
        return new int[] {Math.max(1, hSpan * page.getCellWidth()), Math.max(1, vSpan * page.getCellHeight())};
    }

    /** The dragged item was dropped on the delete target: it goes. */
    void removeDraggedItem() {
        // The view is removed only while a home-screen drag is in progress.
        if (mDragInfo != null) {
            ((CellLayout) mDragInfo.cell.getParent().getParent()).removeItemView(mDragInfo.cell);
            mDragInfo = null;
        }
    }

    @Override
    public void getHitRectRelativeToDragLayer(Rect outRect) {
        Rect dock = new Rect();
        mLauncher.getDragLayer().getDescendantRectRelativeToSelf(this, outRect);
        mLauncher.getDragLayer().getDescendantRectRelativeToSelf(mLauncher.getHotseat(), dock);
        // The dock's rectangle is joined in so that drops over the dock also reach this target.
        outRect.union(dock);
    }

    /** The page or the dock under the point, and the cell there (the first cell an item of several covers). */
    @Override
    public boolean acceptDrop(DragObject d) {
        int[] dock = new int[2];
        // A point at or below the dock's top edge, in DragLayer coordinates, targets the dock;
        // anything above goes to the current page.
        mLauncher.getDragLayer().getLocationInDragLayer(mLauncher.getHotseat(), dock);
        mDropToLayout = d.y >= dock[1] ? mLauncher.getHotseat().getLayout() : getPage(mCurrentPage);
        mDragViewVisualCenter = getDragViewVisualCenter(d.x, d.y, d.xOffset, d.yOffset, d.dragView, mDragViewVisualCenter);
        // The centre is copied so that mDragViewVisualCenter keeps workspace coordinates while xy
        // is mapped into the target layout.
        float[] xy = mDragViewVisualCenter.clone();
        if (mLauncher.isHotseatLayout(mDropToLayout)) {
            mapPointFromSelfToHotseatLayout(mLauncher.getHotseat(), xy);
        } else {
            mapPointFromSelfToChild(mDropToLayout, xy, null);
        }
        // An item of several cells takes those its picture covers: the first lies half the span back.
        ItemInfo info = (ItemInfo) d.dragInfo;
        // With cells 100 px wide, a 3-wide item centred at x 350 is moved back 100 px to 250, the
        // middle of its first cell.
        mDropToLayout.pointToCell((int) (xy[0] - (info.spanX - 1) * mDropToLayout.getCellWidth() / 2f),
                (int) (xy[1] - (info.spanY - 1) * mDropToLayout.getCellHeight() / 2f), mTargetCell);
        // A move from the home screen is always accepted; when its cell is taken, onDrop sends it
        // back or into a folder.
        if (mDragInfo != null) {
            return true;
        }
        // A panel item needs room: the cell under it if that is free, otherwise findCellForSpan
        // writes the first free place into mTargetCell for onDrop to use.
        return mDropToLayout.isFree(mTargetCell[0], mTargetCell[1], info.spanX, info.spanY)
                || mDropToLayout.findCellForSpan(mTargetCell, info.spanX, info.spanY);
    }

    /**
     * An item of the home screen moves to a free cell, or else joins or makes a folder or goes
     * back (replaceDragObject); an app or a widget from the panel is added at the cell.
     */
    @Override
    public void onDrop(DragObject d) {
        boolean intoHotseat = mLauncher.isHotseatLayout(mDropToLayout);
        long container = intoHotseat ? ItemInfo.CONTAINER_HOTSEAT : ItemInfo.CONTAINER_DESKTOP;
        // In the dock the screen field holds the cell's x index; on a page it holds the page
        // index.
        int screen = intoHotseat ? mTargetCell[0] : indexOfChild(mDropToLayout);
        if (mDragInfo != null) {
            View cell = mDragInfo.cell;
            ItemInfo info = (ItemInfo) cell.getTag();
            // Its old cells were freed in startDrag, so dropping it back where it was counts as
            // free.
            if (mDropToLayout.isFree(mTargetCell[0], mTargetCell[1], info.spanX, info.spanY)) {
                ((CellLayout) cell.getParent().getParent()).removeItemView(cell);
                info.container = container;
                info.screen = screen;
                info.cellX = mTargetCell[0];
                info.cellY = mTargetCell[1];
                mDropToLayout.addViewToCellLayout(cell, new CellLayout.LayoutParams(info.cellX, info.cellY, info.spanX, info.spanY), true);
                cell.setVisibility(View.VISIBLE);
                mLauncher.getModel().updateItemInDatabase(info);
                // No post-drop animation is deferred here, so the drag view is cleaned up without
                // waiting for one.
                d.deferDragViewCleanupPostAnimation = false;
            } else {
                replaceDragObject(d);
            }
            // Cleared after either branch, which ends the home-screen drag.
            mDragInfo = null;
            return;
        }
        // An app from the panel becomes a shortcut; anything else is taken as a widget and gets a
        // fresh id from the widget host before it is bound.
        ItemInfo item = d.dragInfo instanceof ApplicationInfo ? ((ApplicationInfo) d.dragInfo).makeShortcut()
                : new LauncherAppWidgetInfo(mLauncher.getAppWidgetHost().allocateAppWidgetId());
        item.container = container;
        item.screen = screen;
        item.cellX = mTargetCell[0];
        item.cellY = mTargetCell[1];
        // The item is added only when it is a shortcut or when its widget id could be bound to the
        // provider of the dragged PendingAddWidgetInfo.
        if (item instanceof ShortcutInfo || mLauncher.bindAppWidget((LauncherAppWidgetInfo) item, (PendingAddWidgetInfo) d.dragInfo)) {
            mLauncher.addItem(item);
        }
        d.deferDragViewCleanupPostAnimation = false;
    }

    /** Puts a dragged item of the home screen back in its cell, unless a folder takes it. */
    public abstract void replaceDragObject(DragObject d);

    @Override
    public boolean supportsFlingToDelete() {
        return false;
    }

    @Override
    public void onFlingToDeleteCompleted() {
    }

    /** An item of the home screen dropped nowhere goes back to its cell. */
    @Override
    public void onDropCompleted(View target, DragObject d, boolean isFlingToDelete, boolean success) {
        // onDrop has already handled a successful drop; only a failed home-screen drag needs its
        // cells marked taken again and its view shown.
        if (!success && mDragInfo != null) {
            View cell = mDragInfo.cell;
            ((CellLayout) cell.getParent().getParent()).markCellsAsOccupiedForView(cell);
            cell.setVisibility(View.VISIBLE);
            mDragInfo = null;
        }
    }

    // ===== Dropping =====

    /**
     * The centre of the drag view, from the touch point in the DragLayer and where the finger is
     * within the view, in this workspace's content coordinates.
     */
    protected float[] getDragViewVisualCenter(int x, int y, int xOffset, int yOffset, DragView dragView, float[] recycle) {
        float[] res = recycle == null ? new float[2] : recycle;
        int[] origin = new int[2];
        mLauncher.getDragLayer().getLocationInDragLayer(this, origin);
        // The touch x minus the finger's offset gives the drag view's left edge; half its width is
        // added, then the point is moved into this view and its scrolled content. Touch 500,
        // offset 40, width 160, origin 0 and scroll 1080 on page 1 give 1620.
        res[0] = x - xOffset + dragView.getWidth() / 2f - origin[0] + getScrollX();
        // y has no scroll term because the pages scroll only sideways.
        res[1] = y - yOffset + dragView.getHeight() / 2f - origin[1];
        return res;
    }

    /** Turns a point of this workspace's content into the child page's coordinates. */
    protected void mapPointFromSelfToChild(View child, float[] xy, Matrix cachedInverseMatrix) {
        // Pages sit at i times the width in content coordinates, so subtracting the page's left
        // edge gives its own coordinates: 1620 on page 1 of width 1080 becomes 540.
        xy[0] -= child.getLeft();
        xy[1] -= child.getTop();
        // The optional inverse matrix then undoes a transform on the page; acceptDrop passes none.
        if (cachedInverseMatrix != null) {
            cachedInverseMatrix.mapPoints(xy);
        }
    }

    /** Turns a point of this workspace's content into the dock layout's coordinates. */
    protected void mapPointFromSelfToHotseatLayout(Hotseat hotseat, float[] xy) {
        int[] self = new int[2];
        int[] dock = new int[2];
        mLauncher.getDragLayer().getLocationInDragLayer(this, self);
        mLauncher.getDragLayer().getLocationInDragLayer(hotseat.getLayout(), dock);
        // The scroll is removed to get back to on-screen coordinates, then the offset between the
        // workspace and the dock layout in the DragLayer is applied.
        xy[0] += self[0] - getScrollX() - dock[0];
        xy[1] += self[1] - dock[1];
    }

    /** How near a cell's centre a drop must land to combine with what is there. */
    private boolean isNearEnough(CellLayout target, float distance) {
        // The limit is 55% of the smaller cell side: cells of 100 by 120 px allow 55 px.
        return distance <= Math.min(target.getCellWidth(), target.getCellHeight()) * 0.55f;
    }

    /**
     * Dropping a shortcut close onto another makes a folder of the two in the other's place.
     */
    protected boolean createUserFolderIfNecessary(View newView, long container, CellLayout target,
            int[] targetCell, float distance, boolean external, DragView dragView, Runnable postAnimationRunnable) {
        View existing = target.getChildAt(targetCell[0], targetCell[1]);
        // A folder is made only from two different shortcuts, and only when the drop lands close
        // enough to the one already in the cell.
        if (!isNearEnough(target, distance) || existing == null || existing == newView
                || !(existing.getTag() instanceof ShortcutInfo) || !(newView.getTag() instanceof ShortcutInfo)) {
            return false;
        }
        ShortcutInfo under = (ShortcutInfo) existing.getTag();
        ShortcutInfo dropped = (ShortcutInfo) newView.getTag();
        LauncherModel model = mLauncher.getModel();

        FolderInfo folder = new FolderInfo();
        folder.title = getContext().getString(R.string.folder_name);
        folder.container = container;
        // The folder takes the lower shortcut's screen and cell, and is saved before the shortcuts
        // are moved into it.
        folder.screen = under.screen;
        folder.cellX = under.cellX;
        folder.cellY = under.cellY;
        model.addItemToDatabase(folder);

        // Both shortcut views leave their layouts before the folder icon takes the cell.
        target.removeItemView(existing);
        removeFromParentLayout(newView);
        // Each shortcut is added to the folder and then saved, so its database row follows it into
        // the folder.
        for (ShortcutInfo item : new ShortcutInfo[] {under, dropped}) {
            folder.add(item);
            model.updateItemInDatabase(item);
        }
        View icon = mLauncher.createItemView(folder);
        // The folder icon always takes a single cell.
        target.addViewToCellLayout(icon, new CellLayout.LayoutParams(folder.cellX, folder.cellY, 1, 1), true);
        // The drag view is taken off the screen here because no drop animation runs for it.
        if (dragView != null && dragView.getParent() != null) {
            ((ViewGroup) dragView.getParent()).removeView(dragView);
        }
        // The runnable runs at once, with no animation before it.
        if (postAnimationRunnable != null) {
            postAnimationRunnable.run();
        }
        return true;
    }

    /**
     * Dropping a shortcut close onto a folder adds it to the folder.
     */
    protected boolean addToExistingFolderIfNecessary(View newView, CellLayout target, int[] targetCell,
            float distance, DropTarget.DragObject d, boolean external) {
        View existing = target.getChildAt(targetCell[0], targetCell[1]);
        // The drag's own item comes first; the view's tag is used only when the drag carries none.
        Object dropped = d.dragInfo != null ? d.dragInfo : newView == null ? null : newView.getTag();
        // Only a shortcut dropped close to a folder icon joins that folder.
        if (!isNearEnough(target, distance) || !(existing instanceof FolderIcon) || !(dropped instanceof ShortcutInfo)) {
            return false;
        }
        ShortcutInfo item = (ShortcutInfo) dropped;
        ((FolderIcon) existing).addItem(item);
        mLauncher.getModel().updateItemInDatabase(item);
        removeFromParentLayout(newView);
        if (d.dragView != null && d.dragView.getParent() != null) {
            ((ViewGroup) d.dragView.getParent()).removeView(d.dragView);
        }
        return true;
    }

    private static void removeFromParentLayout(View view) {
        // Does nothing for a null view, a detached view, or a view whose grandparent is not a
        // CellLayout.
        if (view != null && view.getParent() != null && view.getParent().getParent() instanceof CellLayout) {
            ((CellLayout) view.getParent().getParent()).removeItemView(view);
        }
    }

    /** Moves the drag view onto a dropped widget's place; type 0 then drops it, 2 resizes first. */
    protected void animateWidgetDrop(ItemInfo info, CellLayout cellLayout, DragView dragView,
            Runnable onCompleteRunnable, int animationType, View finalView, boolean external) {
        // Type 2 passes 300 as the duration; every other type passes -1.
        mLauncher.getDragLayer().animateViewIntoPosition(dragView, finalView, animationType == 2 ? 300 : -1,
                onCompleteRunnable, this);
    }
}
