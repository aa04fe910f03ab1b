/*
 * Supplies the cells and section headers for a sticky-header grid of app widget providers, and
 * acts as the drag source that lets a user place those widgets. Providers are grouped by the first
 * character of their label into a digit bucket, 26 letter buckets and one bucket for everything
 * else. init counts the buckets and packs the nonempty ones into the arrays that the header
 * methods and the fast-scroll index read. getView tags each cell with a pending-add record and
 * renders its preview on a worker thread through getWidgetPreview, which keeps bitmaps in a
 * memory-sized LRU cache. A press copies the tag into mCreateWidgetInfo and prepares a preload,
 * and a long press then starts a drag. setup must run before any press or drop reaches this
 * adapter.
 */
package com.android.launcher2;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.TypefaceSpan;
import com.torvorio.R;
import com.torvorio.TerrainLauncher;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One object serves as the grid adapter, the header source, the fast-scroll indexer, the drag
 * source and the input listener for each cell; getView registers this instance as the click,
 * long-click, touch and key listener of every widget cell it binds.
 */
public class StickyGridHeadersSimpleArrayAdapterWidget extends BaseAdapter implements StickyGridHeadersBaseAdapter, 
		PagedViewWidget.ShortPressListener, View.OnClickListener, View.OnKeyListener, DragSource, 
		View.OnLongClickListener, View.OnTouchListener, SectionIndexer {
	
	ArrayList<Bitmap> generatedImages;

    private LayoutInflater mInflater;
    private LayoutInflater mLayoutInflater;
    /**
     * This is the caller's list object, not a copy, so init reorders the caller's list in place
     * when it moves entries to the end.
     */
    private List<AppWidgetProviderInfo> mItems;
    private int mHeaderResId;
    private int mItemResId;
    /**
     * Holds the list size as it was when init ran; init uses it as its starting loop bound, while
     * getCount reads the live list size.
     */
    private int mCount;
    /**
     * Counts the nonempty buckets, so it also gives how many leading entries of mNumHeadersMap and
     * mHeadersTitleMap are valid; init sets it back to 0 before recounting.
     */
    private int mNumHeaders = 0;
    
    
    // mNumHeadersComplete[27] holds all the nonalphanumeric widgets. 
    //     index 0 = digits, 1 = A, 2 = B, 3 = C, etc.
	private int[] mNumHeadersComplete = new int[56];
	// Marks which buckets contain at least one widget
	private boolean[] isStickyHeader = new boolean[56];
	// Holds the number of widgets for a particular header
	private int[] mNumHeadersMap = new int[56];
	// Title of each displayed header
	// Example: letters of the alphabet
	private CharSequence[] mHeadersTitleMap = new CharSequence[56];
	//for fastscroll
	private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ* ";
	protected static final String TAG = StickyGridHeadersSimpleArrayAdapterWidget.class.getSimpleName();
	/**
	 * Is set only by preloadWidget, and only for providers without a configure activity; it does
	 * any work only after mBindWidgetRunnable has run and left mWidgetCleanupState at
	 * WIDGET_BOUND.
	 */
	private Runnable mInflateWidgetRunnable = null;
    /**
     * Allocates a host id and binds the provider to it, so it must run before
     * mInflateWidgetRunnable.
     */
    private Runnable mBindWidgetRunnable = null;
    /**
     * Set to true when a widget drag starts; the only reset shown is the abort taken when the
     * cell's preview has not loaded.
     */
    private boolean mDraggingWidget = false;
    /**
     * Holds a copy of the pressed cell's tag, taken by onLongClick or onShortPress;
     * beginDraggingWidget refuses widget drags while it is null, and cleanupWidgetPreloading
     * clears it.
     */
    PendingAddWidgetInfo mCreateWidgetInfo = null;
    /**
     * Takes one of the WIDGET_* values below and records how far a preload got, which tells
     * cleanupWidgetPreloading what to undo; it starts at WIDGET_NO_CLEANUP_REQUIRED.
     */
    int mWidgetCleanupState = -1;
    /**
     * Holds the host id allocated during a preload, or -1 when none is held; cleanup deletes the
     * id only when it is not -1.
     */
    int mWidgetLoadingId = -1;
    /**
     * Reused as the output rectangle for the size ranges in getDefaultOptionsForWidget, so no new
     * Rect is made per preload.
     */
    private Rect mTmpRect = new Rect();
    // Last visible item index, used to clamp fast scroll positions
    private int mIndexLastItemShown = 0;
    protected Workspace mWorkspace;
    /**
     * Assigned by setup; the press, drag and drop handlers use it without a null check.
     */
    private Launcher mLauncher;
    /**
     * Receives the startDrag call that is the last step of beginDraggingWidget.
     */
    private DragController mDragController;     // For launching in-place drags
    private PagedViewWidget mPressedIcon;
    ArrayList<AppsCustomizeAsyncTask> mRunningTasks;
    
    /**
     * Preload states, in the order they are reached: runnables built but nothing bound yet, then
     * an id allocated and bound, then a host view also added to the drag layer.
     */
    static final int WIDGET_PRELOAD_PENDING = 0;
    static final int WIDGET_BOUND = 1;
    static final int WIDGET_INFLATED = 2;
    /**
     * Means no preload is outstanding; cleanupWidgetPreloading ends in this state on every path.
     */
    static final int WIDGET_NO_CLEANUP_REQUIRED = -1;
    
    /**
     * Supplies full-resolution icons for shortcut drags and for the icon drawn on generated
     * previews.
     */
    private IconCache mIconCache;
    private int mAppIconSize;
    private Canvas mCanvas;
    /**
     * The tile that is repeated across generated previews; its intrinsic size is the size of one
     * cell's tile.
     */
    BitmapDrawable mDefaultPreviewDrawable;
    
    // Canvas used to draw generated widget previews
    CanvasCache mCachedAppWidgetPreviewCanvas = new CanvasCache();
    RectCache mCachedAppWidgetPreviewSrcRect = new RectCache();
    RectCache mCachedAppWidgetPreviewDestRect = new RectCache();
    PaintCache mCachedAppWidgetPreviewPaint = new PaintCache();
    
    /**
     * Gives the padding around the centred icon of a generated preview as a fraction of
     * mAppIconSize; with a 48 px icon that is 12 px on each side.
     */
    private final float sWidgetPreviewIconPaddingPercentage = 0.25f;
    
    /**
     * Loads preview drawables from provider packages and loads labels when lists are dumped.
     */
    private final PackageManager mPackageManager;
    
    /**
     * Holds provider previews under "component_spanX_spanY" keys and blank generated bitmaps under
     * "package_default_width_height" keys; initializeImageCache measures its size in kilobytes.
     */
    private LruCache<String, Bitmap> mImageCache;
    
    /**
     * The tap hint is kept in a field so that a later long press or short press can cancel it.
     */
    Toast mToast;
    
    /**
     * Returning false tells the list that some items may be disabled, so it asks isEnabled for
     * each position; BaseAdapter's default isEnabled still answers true for each one.
     */
    @Override
    public boolean areAllItemsEnabled() 
    { 
    	return false; 
    }
    
    /**
     * Reads the live list rather than mCount, so later removals show up here; a null list counts
     * as empty.
     */
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }
    
    /**
     * Worked budget: a 64 MB heap is 65536 KB, which gives an 8192 KB cache; a 200x150 ARGB_8888
     * preview takes 120000 bytes and counts as 117 KB, so about 70 such previews fit before the
     * least recently used one is evicted.
     */
    private void initializeImageCache() {
        // Maximum heap available to the app, in kilobytes
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        
        Log.d(TAG, "WIDGETDEBUG: >>>>>>>>> initializeImageCache() -- maxMemory=" + maxMemory + ", cacheSize=" + cacheSize);
        
        mImageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }
    
    /**
     * The first bitmap stored under a key is kept, and a later bitmap for the same key is not
     * stored, though the caller still holds it; both the worker-thread preview tasks and the UI
     * thread reach this method.
     */
    private synchronized void addImageToCache(String key, Bitmap bitmap) {
        if (getImageFromCache(key) == null) {
            mImageCache.put(key, bitmap);
        }
    }

    private Bitmap getImageFromCache(String key) {
        return mImageCache.get(key);
    }
    
    private synchronized void removeImageFromCache(String key) {
    	mImageCache.remove(key);
    }
    
   

	/**
	 * The id is the character code of the first non-whitespace character of the item's toString,
	 * so items whose strings start with the same character share a header id.
	 */
	public long getHeaderId(int position) {
		CharSequence title;
		AppWidgetProviderInfo item = getItem(position);
		if (item instanceof CharSequence) {
			title = (CharSequence) item;
		} else {
			title = item.toString();
		}
		
		int asciiHeader = (int) title.toString().replaceAll("\\s+", "").subSequence(0, 1).charAt(0);
        return asciiHeader;
	}

	/**
	 * Here position is a header index into the packed mHeadersTitleMap, not an item position. A
	 * recycled view that carries a HeaderViewHolder is reused; any other view causes a fresh
	 * header layout to be inflated, with its text1 view cached in a new holder.
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) 
	{
		HeaderViewHolder holder;
		CharSequence headerTitle = mHeadersTitleMap[position];
		Log.d(TAG, "getHeaderView -- Start " + position + " " + headerTitle);
		if (convertView == null || !(convertView.getTag() instanceof HeaderViewHolder)) {
			convertView = mInflater.inflate(mHeaderResId, parent, false);
			holder = new HeaderViewHolder();
			holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
			convertView.setTag(holder);
		}
		
		// Titles from init are "0-9", "*" or a single letter and contain no whitespace, so cutting
		// to the original length keeps the whole title.
		SpannableString s = new SpannableString(headerTitle.toString().replaceAll("\\s+", "").subSequence(0, headerTitle.length()));
		
		// A new span is created for each bind and covers the whole title.
		TypefaceSpan span = new TypefaceSpan(getContext(), "AAUXNEXTBold.otf", 12f);
		
		s.setSpan(span, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		holder.textView.setText(s);
		
		return convertView;
	}

	@Override
	public AppWidgetProviderInfo getItem(int position) 
	{
		// Throws for a position outside the list, whereas getView clamps such a position instead.
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are list positions, so they change whenever init moves entries to the end.
		return position;
	}
	
	/**
	 * Binds one widget cell. A recycled view keeps its contents when its holder already shows the
	 * same label. Otherwise the cell gets this adapter as its listener, a pending-add tag holding
	 * the launcher's default and minimum spans, its provider data, and a background task that
	 * delivers the preview image later.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Log.d(TAG, "WIDGETDEBUG: getView -- Start " + position + " " + mItemResId);
		Log.d(TAG, "WIDGETDEBUG: gta widget Number of widgets is: " + mItems.size());
		int mItemsIndex = position;
	    ViewHolder holder;
	    
	    if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) 
	    {
			Log.d(TAG, "WIDGETDEBUG: getView -- inflating new view");
			convertView = mInflater.inflate(mItemResId, parent, false);
			
		    holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
			holder.title = "";
			convertView.setTag(holder);
		} 
	  
	    else 
	    {
			Log.d(TAG, "WIDGETDEBUG: getView -- using convertview view");
			holder = (ViewHolder) convertView.getTag();
		}

	    // A position past the end reuses the last entry instead of throwing; for example, position
	    // 10 on a 10-item list binds item 9.
	    if (position >= mItems.size())
	    {
	    	mItemsIndex = mItems.size() - 1;
	    }
	    
	    
	    AppWidgetProviderInfo info = mItems.get(mItemsIndex);
	    
		Log.d(TAG, "WIDGETDEBUG: getView -- Start " + position + " " + mItemResId);
		
		// A null label never matches, so a cell for an unlabelled provider always takes the bind
		// path.
		if ((holder.title != null) && (info.label != null) && holder.title.equals(info.label.toString())) {
			Log.d(TAG, "WIDGETDEBUG: getView -- reusing view");
			// Same widget as before, nothing to update
		}
		
		else
		{
			Log.d(TAG, "WIDGETDEBUG: getView -- setting new view");
			holder.title = info.label != null ? info.label.toString() : "";
			
			PagedViewWidget view = (PagedViewWidget) convertView;
			
			// Get the span that we need
			int[] spanXY = Launcher.getSpanForWidget(mLauncher, info);
			
			for (int i = 0; i < spanXY.length; i++) 
			{
				Log.d(TAG, "gta testing spanXY " + i + ": " + spanXY[i]);
			}
			
			// Click shows the hint, long click starts the drag, and touch and key events are
			// declined.
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			view.setOnTouchListener(this);
			view.setOnKeyListener(this);
			
			new PendingAddWidgetInfo(info, null, null);
			// onLongClick and onShortPress copy this record, and beginDraggingWidget reads it as
			// the drag info.
			PendingAddItemInfo createItemInfo = new PendingAddWidgetInfo(info, null, null);
			createItemInfo.spanX = spanXY[0];
			createItemInfo.spanY = spanXY[1];
			int[] minSpanXY = Launcher.getMinSpanForWidget(mLauncher, info);
		    createItemInfo.minSpanX = minSpanXY[0];
		    createItemInfo.minSpanY = minSpanXY[1];
		    Holder imageHolder = new Holder();
		    imageHolder.view = view;
		    imageHolder.position= position;
		    // The preview is rendered off the UI thread with a 200 px width cap; getWidgetPreview
		    // scales by width only, so the 400 height value does not change the result. The holder
		    // passes the bound position to applyPreview along with the image.
		    new GetWidgetImageTask(imageHolder, createItemInfo.componentName, info.previewImage, info.icon,
		            spanXY[0], spanXY[1], 200, 400).execute();
		    view.applyFromAppWidgetProviderInfo(info, -1, spanXY);
		
		    Log.d(TAG, "WIDGETDEBUG: *** WIDGET SET TAG ***");
		    // From here on the tag is the pending-add record that the press and drag handlers
		    // read. The ViewHolder check at the start of this method does not match it, so a fresh
		    // cell is inflated when this view is offered for reuse.
		    view.setTag(createItemInfo);
		    Log.d(TAG, "WIDGETDEBUG: getView -- END");
		    
		    convertView = view;
		}
		
		return convertView;
	}

	/**
	 * Rebuilds the bucket counts and the packed header tables from the item list. Each label is
	 * trimmed, and a null or empty label becomes "1", which places it in the digit bucket. The
	 * first character then picks bucket 0 for digits, buckets 1 to 26 for A to Z in either case,
	 * or bucket 27 for anything else. Nonempty buckets are packed in ascending order, and the data
	 * set is invalidated at the end.
	 */
	private void init(Context context, List<AppWidgetProviderInfo> items, int headerResId, int itemResId) {
        String label;
        char checkChar;
        boolean isAthruZ, isDigit;
        
    	// Only these two arrays are cleared; mNumHeadersMap and mHeadersTitleMap are overwritten,
    	// and resetting mNumHeaders limits reads to the entries written fresh.
    	Arrays.fill(isStickyHeader, false);
    	Arrays.fill(mNumHeadersComplete, 0);
    	mNumHeaders = 0;
    	
    	mItems = items;
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        mCount = items.size();
    	mItems = items;
        mInflater = LayoutInflater.from(context);
        
        int numAlpha = 0;
        int numDigits = 0;
        int numOther = 0;
       
        int count = mCount;
        
        Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- @@@@@@@ START: TOTAL ITEMS count=" + mCount);

        for (int i = 0; i < count; i++) 
        {
        	AppWidgetProviderInfo info = mItems.get(i);	
        	
            Log.d(TAG, i + "gta widget title " + info.label);
            Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- #" + i + ": title=" + info.label);
            		
            label = info.label;
            if (label != null) {
                label = label.trim();
            }
                    
            if (TextUtils.isEmpty(label)) 
            {
                Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- #" + i + ": title is NULL, setting to default(1)..");
                label = "1";
            }
           
            
            // Character.getNumericValue maps A to Z and a to z onto 10 to 35, so subtracting the
            // value of 'A' and adding 1 gives 'A'→1, 'c'→3 and 'Z'→26; this index is used only in
            // the letter branch.
            int asciiToIndex = Character.getNumericValue(label.toString().replaceAll("\\s+", "").subSequence(0,1).charAt(0)) -( Character.getNumericValue('A')) +1;
            
            Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- #" + i + ": title=" + label + ", ascii index=" + asciiToIndex);
             
            Log.d(TAG, label + " gta testing index " + asciiToIndex);
            // Which bucket does this belong in?
            checkChar = Character.toUpperCase(label.toString().replaceAll("\\s+", "").subSequence(0,1).charAt(0));
            Log.d(TAG, "gta widget index checkChar" + checkChar);
            
            // Upper-casing before the range test lets lowercase initials count as letters; letters
            // outside A to Z, such as accented ones, fail the test and go to bucket 27 unless they
            // are digits.
            isAthruZ = checkChar >= 'A' && checkChar <= 'Z';
            isDigit = Character.isDigit(checkChar);
            if (isAthruZ)
            {
            	numAlpha++;
            	Log.d(TAG, label + " App isAthruZ " + asciiToIndex);
                Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- #" + i + ": title=" + label + ", ASCII_INDEX=" + asciiToIndex +" **ALPHABETIC**");
                isStickyHeader[asciiToIndex] = true;
                mNumHeadersComplete[asciiToIndex]++;
            } 
            else if (isDigit)
            {
            	numDigits++;
            	Log.d(TAG, label + " App isDigit" );
                Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- #" + i + ": title=" + label + ", ASCII_INDEX=" + asciiToIndex +" **DIGIT**");
                isStickyHeader[0] = true;
                mNumHeadersComplete[0]++;
            }
            else {
            	numOther++;
            	Log.d(TAG, label + " App is non digit/letter" );
                Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- #" + i + ": title=" + label + ", ASCII_INDEX=" + asciiToIndex +" **OTHER**");
            	
            	// Moving the entry and stepping i and count back still visits each item once. With
            	// [A, *x, B], index 1 moves *x to the end, giving [A, B, *x]; i returns to 1 to
            	// read B, and count drops to 2, so *x is not visited again.
            	if (mItems != null) {
            	    AppWidgetProviderInfo rearrangedInfo = mItems.remove(i);
                    // move non-alphanumeric entries to the end of the list
                    mItems.add(rearrangedInfo);
            	    
                    Log.d(TAG, "ALPHADEBUG: init() -- #" + i + ": label=" + label + ", **OTHER** : DECREMENTING LOOP VARS! i=" + (i-1) + 
                            ", count=" + (count-1));
                    
                    // decrement loop count and loop variable because you just moved "i" into the end of the list..
                    i--;
                    count--;
            	}
                isStickyHeader[27] = true;
                mNumHeadersComplete[27]++;
            }
            Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- #" + i + ": title=" + label + " =====================================");
        }
        
        Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- out of loop, isStickyHeader len=" + isStickyHeader.length + ", numAlpha=" + numAlpha +
                ", numDigits=" + numDigits + ", numOther=" + numOther + "\n");

        // Buckets are packed in ascending order, so headers appear as digits first, then A to Z,
        // then the "*" bucket.
        for (int j = 0; j < isStickyHeader.length; j++) {
            if (isStickyHeader[j] == true) { 
                Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- ---------------------------------------");
                Log.d(TAG, "ALPHADEBUG: StickyGrid::init() -- j=" + j + ", mNumHeaders=" 
                + mNumHeaders + ", mNumHeadersMap.len=" + mNumHeadersMap.length + ", mNumHeadersComplete.len=" 
                + mNumHeadersComplete.length);
                Log.d(TAG, "ALPHADEBUG: init() -- mNumHeadersMap[" + mNumHeaders + "] <= mNumHeadersComplete[" 
                + j + "]" + " = " + mNumHeadersComplete[j]);
                mNumHeadersMap[mNumHeaders] = mNumHeadersComplete[j];
                // j+64 chooses the title: j=0 gives 64, below 'A', and is titled "0-9"; j=1 to 26
                // give 65 to 90, the codes of 'A' to 'Z'; j=27 gives 91 and is titled "*".
                if (j+64 < 65){
                	mHeadersTitleMap[mNumHeaders] = "0-9";
                } else if (j+64 > 90) {
                    mHeadersTitleMap[mNumHeaders] = "*";
                }
                else {
                	mHeadersTitleMap[mNumHeaders] = String.valueOf(Character.toString((char) (j+64)));
                }
                Log.d(TAG, "WIDGET_ALPHADEBUG: init() -- mHeadersTitleMap[" + mNumHeaders + "] <= " + mHeadersTitleMap[mNumHeaders] + ", (j+64)=" + (j+64));
                mNumHeaders++; 
            }

        }
        
        Log.d(TAG, "gta widget is testing mNumHeaders " + mNumHeaders);
		notifyDataSetInvalidated(); //Tell it that data is invalid
	}
	
    /**
     * A tap only shows a hint; placing a widget takes a long press.
     */
    @Override
    public void onClick(View v) 
	{
    	mToast = Toast.makeText(getContext(), "Touch & hold to place widget", Toast.LENGTH_SHORT);
    	//This method displays a string of text in a little box
    	mToast.show();
    } 
	
	@Override
	public boolean supportsFlingToDelete() {
		return false;
	}

	@Override
	public void onFlingToDeleteCompleted() {
	}

	/**
	 * On a normal drop this ends the drag mode. When the drop fails on the workspace, it checks
	 * the current screen for a free area of the item's span, and shows the out-of-space message
	 * only if none is found. Fling-to-delete drops skip all of this.
	 */
	@Override
	public void onDropCompleted(View target, DropTarget.DragObject dragObject, boolean isFlingToDelete, boolean success) {
		Log.d(TAG, "onDragCompleted -- Start - gta widget is testing isFlingToDelete " + isFlingToDelete);
		if (!isFlingToDelete)
		{
			endDragging(target, false, success);
			
			if (!success) {
	            boolean showOutOfSpaceMessage = false;
	            if (target instanceof Workspace) {
	                int currentScreen = mLauncher.getCurrentWorkspaceScreen();
	                Workspace workspace = (Workspace) target;
	                CellLayout layout = (CellLayout) workspace.getChildAt(currentScreen);
	                ItemInfo itemInfo = (ItemInfo) dragObject.dragInfo;
	                if (layout != null) {
	                    layout.calculateSpans(itemInfo);
	                    showOutOfSpaceMessage =
	                            !layout.findCellForSpan(null, itemInfo.spanX, itemInfo.spanY);
	                }
	            }
	            if (showOutOfSpaceMessage) {
	            	mLauncher.showOutOfSpaceMessage(false);
	            }

	            dragObject.deferDragViewCleanupPostAnimation = false;
	        }
	    }
	}
	
	/**
	 * Spring-loaded mode is left in every case except a successful, non-fling drop on the
	 * workspace or on a delete target; the orientation lock taken in beginDraggingWidget is
	 * released in every case.
	 */
	private void endDragging(View target, boolean isFlingToDelete, boolean success) {
        if (isFlingToDelete || !success || (target != mLauncher.getWorkspace() &&
                !(target instanceof DeleteDropTarget))) {
            // Exit spring loaded drag mode if we have not successfully dropped or have not handled
            // the drop in Workspace
        	mLauncher.exitSpringLoadedDragMode();
        }
        mLauncher.unlockScreenOrientation(false);
    }

	/**
	 * Returning false here and in onTouch leaves key and touch events to the cell's own handling.
	 */
	@Override
    //An event was dispatched to a PagedViewWidget
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

	@Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
	
	// Long press = Preload widget, begin dragging
	@Override
	public boolean onLongClick(View v) 
	{
		((TerrainLauncher) mLauncher).closeSidebar();
		
        // The sidebar is closed before these guards, so it closes even when the long press is then
        // rejected. Each guard returns false and leaves the press unconsumed: the view is not in
        // touch mode, all-apps is hidden, the workspace is changing state, or dragging is
        // disabled.
        if (!v.isInTouchMode()) 
        {
            return false;
        }
      //disable drag when app's opening/closing and when workspace is transitioning to all apps
        if (!mLauncher.isAllAppsVisible() || mLauncher.getWorkspace().isSwitchingState()) 
        {
        	return false;
        }
        
        if (!mLauncher.isDraggingEnabled()) 
        {
        	return false;
        }
        
        if (mToast != null) {
        	mToast.cancel();
        }
        
        Log.d(TAG, "onLongClick() -- @@@ v is " + (v == null ? "NULL" : " NOT NULL"));
        if (v != null)
        {
        	Log.d(TAG, "onLongClick() -- v.getTag() is " + (v.getTag() == null ? "NULL" : " NOT NULL"));
        	// The copy is stored before beginDragging because beginDraggingWidget refuses widget
        	// drags while mCreateWidgetInfo is null; that same object then becomes the drag info.
        	if (v.getTag() != null)
        	{
        		// Create the temp widget info, and preload it
                mCreateWidgetInfo = new PendingAddWidgetInfo((PendingAddWidgetInfo) v.getTag());
                preloadWidget(mCreateWidgetInfo);
        	}
        }
        
        Log.d(TAG, "gta widgets -- onLongClick");
        // Begin dragging this PagedViewWidget
        return beginDragging(v);
	}
	
	/**
	 * Must be called before the grid handles presses or drops, since those paths use all three
	 * references directly.
	 */
	public void setup(Launcher launcher, Workspace workspace, DragController dragcontroller)
	{
		mLauncher = launcher;
		mWorkspace = workspace;
		mDragController = dragcontroller;
	}	

	/**
	 * Widget cells must pass beginDraggingWidget first; any other view goes straight to
	 * scheduling. After 150 ms the runnable enters spring-loaded mode only if the drag controller
	 * still reports a drag, so a drag that ends sooner leaves the mode unchanged. Returning true
	 * consumes the long press.
	 */
	protected boolean beginDragging(final View v) 
	{
        if (v instanceof PagedViewWidget) 
        {
            if (!beginDraggingWidget(v)) 
            {
            	Log.d(TAG, "gta widgets -- beginDragging returns false!");
                return false;
            }
        }
        
        // Enter spring loaded mode
        mWorkspace.postDelayed(new Runnable() {
        
        	public void run() {
        		if (mLauncher.getDragController().isDragging()) {
                    // Dismiss cling
                    mLauncher.dismissAllAppsCling(null);
                    // Reset the icon press state and switch back to spring-loaded mode
                    resetDrawableState();
                    mLauncher.enterSpringLoadedDragMode();
        		}
        	}
        }, 150);
        
	    return true;
    }
	
	/**
	 * Builds the drag bitmap and starts the drag, and aborts while the cell's preview is still
	 * loading. A widget bitmap is capped at 1.25 times the tray preview and at the workspace
	 * estimate; a 200x150 tray image with a 300x300 estimate gives caps of 250x187. The cache key
	 * ignores these caps, so a preview already cached by getView is returned unchanged. The scale
	 * maps the drag bitmap onto the tray image, so the drag starts at the size shown in the tray.
	 */
	private boolean beginDraggingWidget(View v) 
	{
		Log.d(TAG, "gta widgets beginDragging -- START");
		
        mDraggingWidget = true;
        // Get the widget preview as the drag representation
        ImageView image = (ImageView) v.findViewById(R.id.widget_preview);
        PendingAddItemInfo createItemInfo = (PendingAddItemInfo) v.getTag();

        // If the ImageView doesn't have a drawable yet, the widget preview hasn't been loaded and
        // we abort the drag.
        if (image.getDrawable() == null) 
        {
        	Log.d(TAG, "gta widgets image.getDrawable() == null");
        	mDraggingWidget = false;
            return false;
        }

        // Compose the drag image
        Bitmap preview;
        float scale = 1f;
        
        if (createItemInfo instanceof PendingAddWidgetInfo) 
        {
        	if (mCreateWidgetInfo == null){
        		Log.d(TAG, "gta widgets -- mCreateWidgetInfo == null");
        		return false;
        	}
        	//pending widget info is the create widget info we get from longclick
        	PendingAddWidgetInfo createWidgetInfo = mCreateWidgetInfo;
            createItemInfo = createWidgetInfo;
            int spanX = createItemInfo.spanX;
            int spanY = createItemInfo.spanY;
            int[] size = mLauncher.getWorkspace().estimateItemSize(spanX, spanY, createWidgetInfo, true);

            FastBitmapDrawable previewDrawable = (FastBitmapDrawable) image.getDrawable();
            float minScale = 1.25f;
            int maxWidth = Math.min((int) (previewDrawable.getIntrinsicWidth() * minScale), size[0]);
            int maxHeight = Math.min((int) (previewDrawable.getIntrinsicHeight() * minScale), size[1]);
            
            Log.d(TAG, "beginDraggingWidget() -- >>>>>>>> ready to call getWidgetPreview()..");
            
            //this is the actual preview image used while dragging the widget
            preview = getWidgetPreview(createWidgetInfo.componentName, createWidgetInfo.previewImage,
                    createWidgetInfo.icon, spanX, spanY, maxWidth, maxHeight);

            // Compare the size of the drag preview to the preview in the AppsCustomize tray
            float[] matrixValues = new float[9];
            Matrix matrix = new Matrix();
            // START keeps the aspect ratio and uses the smaller of the two axis ratios; a 250x187
            // drag bitmap mapped onto a 200x150 tray image gives 0.8 on both axes, which is read
            // back from MSCALE_X.
            matrix.setRectToRect(new RectF(0f, 0f, preview.getWidth(), preview.getHeight()),
                    new RectF(0f, 0f, previewDrawable.getIntrinsicWidth(), previewDrawable.getIntrinsicHeight()),
                    Matrix.ScaleToFit.START);

            matrix.getValues(matrixValues);
            scale = matrixValues[Matrix.MSCALE_X];
        } else 
        {
            // A tag that is not a widget record is treated as a shortcut: the activity's
            // full-resolution icon is drawn at its intrinsic size, and the item always takes one
            // cell.
            PendingAddShortcutInfo createShortcutInfo = (PendingAddShortcutInfo) v.getTag();
            Drawable icon = mIconCache.getFullResIcon(createShortcutInfo.shortcutActivityInfo);
            preview = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(preview);
            mCanvas.save();
            renderDrawableToBitmap(icon, preview, 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

            mCanvas.restore();
            mCanvas.setBitmap(null);
            createItemInfo.spanX = createItemInfo.spanY = 1;
        }

        boolean clipAlpha = true;
        
        if (createItemInfo instanceof PendingAddWidgetInfo) {
            // Widgets without their own preview image are not alpha-clipped
            if (((PendingAddWidgetInfo) createItemInfo).previewImage == 0) {
                clipAlpha = false;
            }
        }
        
        // The outline is a separate same-size copy, so recycling it below leaves the preview
        // intact, which may be the bitmap held in the image cache.
        Bitmap outline = Bitmap.createScaledBitmap(preview, preview.getWidth(), preview.getHeight(), false);
        // The orientation stays locked for the drag; endDragging releases the lock.
        mLauncher.lockScreenOrientation();
        mLauncher.getWorkspace().onDragStartedWithItem(createItemInfo, outline, clipAlpha);
        mDragController.startDrag(image, preview, this, createItemInfo, DragController.DRAG_ACTION_COPY, null, scale);

        outline.recycle();
        // The preview stays: the widget preview cache still shows it, and the drag keeps a copy.

        return true;
    }
	
	// Clears the pressed state of the last pressed icon
	public void resetDrawableState() {
        if (mPressedIcon != null) {
            mPressedIcon.refreshDrawableState();
            mPressedIcon = null;
        }
    }
	
	/**
	 * Here position is a header index from 0 to getNumHeaders()-1; with 3 digit widgets and 5 A
	 * widgets, header 0 has 3 items and header 1 has 5.
	 */
	@Override
	public int getCountForHeader(int position) {
		return mNumHeadersMap[position];
	}
	
	@Override
	public int getNumHeaders() {
		return mNumHeaders;
	}
	
  	public void addApps(ArrayList<AppWidgetProviderInfo> apps, int headerResId, int itemResId) {
    }
	
	public void removeApps(
	ArrayList<String> packageNames, int headerResId, int itemResId) {
    }
	
   private int findAppByPackage(List<AppWidgetProviderInfo> list, String packageName) {
       return -1;
   }
   
   public void updateApps(ArrayList<AppWidgetProviderInfo> list, int headerResId, int itemResId) {
   removeAppsWithoutInvalidate(list);
   addApps(list, headerResId, itemResId);
    }
   
   /**
    * Entries are removed by index without notifying observers, and a result of -1 from
    * findAppByComponent leaves the list as it is.
    */
   private void removeAppsWithoutInvalidate(ArrayList<AppWidgetProviderInfo> list) {
       // loop through all the apps and remove apps that have the same component
       int length = list.size();
       for (int i = 0; i < length; ++i) {
    	   AppWidgetProviderInfo info = (AppWidgetProviderInfo) list.get(i);
           int removeIndex = findAppByComponent(mItems, info);
           if (removeIndex > -1) {
               mItems.remove(removeIndex);
           }
       }
   }
   
   private int findAppByComponent(List<AppWidgetProviderInfo> list, AppWidgetProviderInfo item) {
       return -1;
   }
   
   /**
    * Builds one label per character of mSections, 29 in all: "#", "A" to "Z", "*" and " "; index s
    * matches bucket s in init for s up to 27.
    */
   @Override
   public Object[] getSections() {
	   Log.d(TAG, "getSections -- START -- gta scroll");
	   String[] sections = new String[mSections.length()];
	   for (int i = 0; i < mSections.length(); i++)
	   {
		   sections[i] = String.valueOf(mSections.charAt(i));
		   Log.d(TAG, "getSections -- gta scroll sections " + sections[i]);
	   }
	   return sections;
	}

	/**
	 * Adds up the grid space of every bucket below the section, walking down from section-1 to
	 * bucket 0. Each nonempty bucket adds 2 plus its count rounded up to even, and the final pass
	 * at bucket 0 adds another 2 once the total exceeds 2. Example: 3 digits, 5 under A, none
	 * under B, section 3 (C). A adds 8, digits add 6, and the final pass adds 2, giving 16 before
	 * the cap.
	 */
	@Override
	public int getPositionForSection(int section) 
	{
		 Log.d(TAG, "getPositionForSection -- START -- gta indexer section " + section);
		 
		 int j = section;
		 int position = 0;
		 
		 while (j >= 0) { // looping backwards over all "entities"
			 //"entities" include both numbers and letters of alphabet
			 if (j != 0) {
                 boolean stickyHeaderNonEmpty = false;
                 int iconsNonZeroIndex = 0;
                 
                 // Finds the nearest nonzero bucket below j and moves j just above it, so empty
                 // buckets are skipped and each nonempty bucket is counted once; if none is found,
                 // nothing is added and j simply steps down.
                 for (int i = j; i >= 1; i--){ // looping backwards from index j to 1 inclusive
                     if (mNumHeadersComplete[i-1] != 0) { // first time finding a valid nonzero count for a letter
                         stickyHeaderNonEmpty = isStickyHeader[i-1];
                         iconsNonZeroIndex = i-1;
                         j = i;
                         break;
                     }
                 }
                 
                 Log.d(TAG, "gta indexer mNumberHeadersComplete[" + j + "-1] = " + mNumHeadersComplete[j-1]);
                 
                 // add 2 for the header and its line, plus the icon count rounded up to an even number
                 position += (stickyHeaderNonEmpty ? 2 + 2.0 * Math.ceil(mNumHeadersComplete[iconsNonZeroIndex] / 2.0) : 0);


			} else {
			    // increment position by 2 to adjust for header and line, unless there are no icons under numbers section
			    position += (position <= 2) ? 0 : 2;
			}
			
			j--;
		}
		 
		Log.d(TAG, "getPositionForSection -- END -- gta indexer position " + position);

        if (mLauncher != null) {
            mIndexLastItemShown = mLauncher.getLastIndexAllApps();
        }
        
        // A position past the last shown item is replaced by that index plus 2; a last index of 0
        // turns the cap off.
        if (mIndexLastItemShown != 0 && position > mIndexLastItemShown) {
             Log.d(TAG, "getPositionForSection -- ENDa -- gta indexer position " + position);
             position = mIndexLastItemShown+2;
          } else {
              Log.d(TAG, "getPositionForSection -- ENDb -- gta indexer position " + position);
          }
		 return position;
	}

	@Override
	public int getSectionForPosition(int position) 
	{
		// Every position reports section 0.
		return 0;
	}
	
    /**
     * Rebuilds the buckets from the current items with new layout ids, and does nothing without a
     * context; init already invalidates, and the two calls here repeat that and also signal a
     * change.
     */
    public void invalidateAllAppsData(int headerResId, int itemResId) {
    	// don't refresh if we are no longer attached to a Context
    	if (mContext != null)
    	{
    	 	init(mContext, mItems, headerResId, itemResId);
            notifyDataSetInvalidated();
            notifyDataSetChanged();
    	} 
    }
    
    Context mContext;
	/**
	 * The context is stored first because the preview tile lookup reads mContext, and init runs
	 * last; mLauncher, mWorkspace and mDragController stay null until setup is called.
	 */
	public StickyGridHeadersSimpleArrayAdapterWidget(Context context, List<AppWidgetProviderInfo> items, int headerResId, int itemResId) {
		Log.d(TAG, "StickyGridHeadersSimpleArrayAdapter -- START");
		mContext = context;
		initializeImageCache();
		
		mPackageManager = context.getPackageManager();
		mIconCache = ((LauncherApplication) context.getApplicationContext()).getIconCache();
        mCanvas = new Canvas();
        mAppIconSize = context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        mDefaultPreviewDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.widget_preview_tile);
		init(context, items, headerResId, itemResId);
	}
	
	/*------------------------PreloadWidget Code-----------------------------*/
	 
	class ViewHolder {
		/**
		 * Holds the label last bound into this cell; getView compares it to skip rebinding, and it
		 * starts as "".
		 */
		public String title;
		public TextView textView;
	}
	
	class HeaderViewHolder {
		public TextView textView;
	}

	/**
	 * Any leftover preload is cleaned up first, so its id and host view are released before a new
	 * copy of the tag is preloaded; the tap hint is cancelled afterwards.
	 */
	@Override
	public void onShortPress(View v) {
		Log.d(TAG, "gta widgets -- onShortPress -- START");
        if (mCreateWidgetInfo != null) {
            // Just in case the cleanup process wasn't properly executed. This shouldn't happen.
            cleanupWidgetPreloading(false);
        }

        // Create and preload the widget
        mCreateWidgetInfo = new PendingAddWidgetInfo((PendingAddWidgetInfo) v.getTag());
        preloadWidget(mCreateWidgetInfo);
        
        if (mToast != null) {
        	mToast.cancel();
        }
    }

    @Override
    public void cleanUpShortPress(View v) 
    {
    }
    
    public void dumpState() {
    }

    /**
     * Logs the size and then one entry for each AppWidgetProviderInfo or ResolveInfo; elements of
     * other types are skipped.
     */
    private void dumpAppWidgetProviderInfoList(String tag, String label, ArrayList<Object> list) {
        Log.d(tag, label + " size=" + list.size());
        for (Object i: list) {
            if (i instanceof AppWidgetProviderInfo) {
                AppWidgetProviderInfo info = (AppWidgetProviderInfo) i;
                Log.d(tag, "   label=\"" + info.label + "\" previewImage=" + info.previewImage
                        + " resizeMode=" + info.resizeMode + " configure=" + info.configure
                        + " initialLayout=" + info.initialLayout
                        + " minWidth=" + info.minWidth + " minHeight=" + info.minHeight);
            } else if (i instanceof ResolveInfo) {
                ResolveInfo info = (ResolveInfo) i;
                Log.d(tag, "   label=\"" + info.loadLabel(mPackageManager) + "\" icon=" + info.icon);
            }
        }
    }

    /**
     * When the widget was not added, undoes the preload according to mWidgetCleanupState: nothing
     * while pending or already clear, delete the id when bound, and delete the id and remove the
     * host view from the drag layer when inflated. The pending info is captured before it is
     * cleared so the inflated branch can still reach its bound view. Every path then resets the
     * state, the id, the pending info and the short-press target.
     */
    private void cleanupWidgetPreloading(boolean widgetWasAdded) {
        if (!widgetWasAdded) {
            // If we did not add the widget to the workspace, then we just want to ditch the id
            final PendingAddWidgetInfo info = mCreateWidgetInfo;
            mCreateWidgetInfo = null;


            Runnable cleanUpWidget = new Runnable() {
                public void run() {
                    // Clean up widget if necessary
                    if (mWidgetCleanupState != WIDGET_PRELOAD_PENDING) {
                        if (mWidgetCleanupState == WIDGET_BOUND) {
                            // Delete the widget id which was allocated
                            if (mWidgetLoadingId != -1) {
                                mLauncher.getAppWidgetHost().deleteAppWidgetId(mWidgetLoadingId);
                            }

                        } else if (mWidgetCleanupState == WIDGET_INFLATED) {
                            // Delete the widget id which was allocated
                            if (mWidgetLoadingId != -1) {
                                mLauncher.getAppWidgetHost().deleteAppWidgetId(mWidgetLoadingId);
                            }

                            // We've already attached the AppWidgetHostView to the DragLayer, so
                            // we need to remove it here
                            final AppWidgetHostView widget = info.boundWidget;
                            Runnable removeViewRunnable = new Runnable() {
                                public void run() {
                                    mLauncher.getDragLayer().removeView(widget);
                                }
                            };
                                    removeViewRunnable.run();
                        }
                    }
                }
            };

                // Both runnables run at once on the calling thread; neither is posted.
                cleanUpWidget.run();
        }

        // Once we reach here, in all cases, we have cleaned up the widget
        mWidgetCleanupState = WIDGET_NO_CLEANUP_REQUIRED;
        mWidgetLoadingId = -1;
        mCreateWidgetInfo = null;
        PagedViewWidget.resetShortPressTarget();

    }

    /**
     * Returns a blank ARGB bitmap of the requested size with each side capped at 500 px, so
     * 1200x300 becomes 500x300. With the default cache on, repeated calls for the same package and
     * size get the same bitmap, so each caller draws over the earlier contents. A recycled cached
     * entry is dropped and replaced by a new bitmap that is not cached again.
     */
    private Bitmap getDefaultWidgetPreview(String packageName, int bitmapWidth, int bitmapHeight) {
        Log.d(TAG, "WidgetBugger getting bitmap for " + packageName + " bitmapHeight:" + bitmapHeight + " bitmapWidth:" + bitmapWidth);
        
        // Cap the size of the generated preview
        int maxWidgetDimension = 500;
        if (bitmapWidth > maxWidgetDimension) {
            bitmapWidth = maxWidgetDimension;
        }
        if (bitmapHeight > maxWidgetDimension) {
            bitmapHeight = maxWidgetDimension;
        }
        
        Bitmap bitmap;
        
        if (mEnableDefaultImageCache) {
            String defaultPreviewCacheKey = packageName + "_default_" + bitmapWidth + "_" + bitmapHeight;
            bitmap = getImageFromCache(defaultPreviewCacheKey);
            
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                addImageToCache(defaultPreviewCacheKey, bitmap);
                Log.d(TAG, "DEFAULT_____WIDGETDEBUG: getDefaultWidgetPreview() -- ** ADDED TO CACHE, KEY=" + defaultPreviewCacheKey + " **");
            } else if (bitmap.isRecycled()) {
                removeImageFromCache(defaultPreviewCacheKey);
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Log.d(TAG, "DEFAULT_____WIDGETDEBUG: getDefaultWidgetPreview() -- ** REMOVED FROM CACHE, KEY=" + defaultPreviewCacheKey + " **");
            } else {
                Log.d(TAG, "DEFAULT_____WIDGETDEBUG: getDefaultWidgetPreview() -- ** GOT EXISTING FROM CACHE, KEY=" + defaultPreviewCacheKey + " **");
            }
        } else {
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        }
        
        Log.d(TAG, "WidgetBugger succesful getBitmap " + packageName);
        return bitmap;
    }

    /**
     * Returns a live cached bitmap for the component and span when there is one. Otherwise it
     * renders the provider's preview resource scaled to fit maxWidth, with the height scaled by
     * the same factor, and caches the result. When the resource cannot be loaded it draws a tiled
     * preview with the icon centred instead. GetWidgetImageTask calls it on a worker thread and
     * beginDraggingWidget calls it on the UI thread.
     */
    private Bitmap getWidgetPreview(ComponentName provider, int previewImage, int iconId,
    		int cellHSpan, int cellVSpan, int maxWidth, int maxHeight) {    	
        
        String resource = provider.getPackageName();
    	
    	Log.d(TAG, "WIDGETDEBUG: getWidgetPreview() -- @@@@@@@@@@@@@ START: " + resource + 
    	        ": iconId=" + iconId + ", cellHSpan=" + cellHSpan + ", cellVSpan=" + cellVSpan + 
                ", maxWidth=" + maxWidth + ", maxHeight=" + maxHeight + " @@@@@@@@@@@@@");
        
        // The package lookup happens before the cache check, so it runs on cache hits as well.
        Drawable drawable = mPackageManager.getDrawable(provider.getPackageName(), previewImage, null);
        boolean widgetPreviewExists = true;
        if (drawable == null) {
            // ERROR, does not have a preview image
        	Log.w(TAG, "(WARN) Can't load widget preview drawable 0x" +
                    Integer.toHexString(previewImage) + " for provider: " + provider);
        	
        	widgetPreviewExists = false;
        }
        
        Log.d(TAG, "WIDGETDEBUG: getWidgetPreview() -- widgetPreviewExists=" + widgetPreviewExists);
        
    	// The key is the provider component plus the span, so each provider keeps its own cached
    	// preview.
    	String cacheKey = provider.flattenToString() + "_" + cellHSpan + "_" + cellVSpan;
        Bitmap preview;
        
        // A recycled bitmap under the key is evicted, and the preview is built again.
        if(mEnableImageCache) {
	        preview = getImageFromCache(cacheKey);
	        
	        if (preview != null) {
	        	if (!preview.isRecycled()) {
	        		Log.d(TAG, "WIDGETDEBUG: getWidgetPreview() -- @@@@@ ** GOT IMAGE FROM CACHE: " + cacheKey + " **");
	        		return preview;
	        	} else {
	        		Log.d(TAG, "WIDGETDEBUG: getWidgetPreview() -- @@@@@ ** REMOVING RECYCLED IMAGE FROM CACHE: " + cacheKey + " **");
	        		removeImageFromCache(cacheKey);
	        	}
	        }
        }
	        
        if (widgetPreviewExists) {
        	
        	int bitmapWidth = drawable.getIntrinsicWidth();
	        int bitmapHeight = drawable.getIntrinsicHeight();
	        
	        Log.d(TAG, "WIDGETDEBUG: getWidgetPreview() -- (INITIAL) existing preview: (" + bitmapWidth + "," + bitmapHeight + ")");
	        
	        float scale = 1.0f;
	        
	        // A negative maxWidth removes the width limit.
	        if (maxWidth < 0) maxWidth = Integer.MAX_VALUE;

	        // Scale the widget preview asset if it is oversized
	        if (bitmapWidth > maxWidth) {
	            // A 400x300 preview with maxWidth 200 gives a scale of 0.5 and a 200x150 bitmap;
	            // previews that are already narrow enough keep their size.
	            scale = maxWidth / (float) bitmapWidth;
	        }
	        
	        if (scale != 1.0f) {
		    	bitmapWidth = (int) (bitmapWidth * scale);
		    	bitmapHeight =(int) (bitmapHeight * scale);
		    	Log.d(TAG, "WIDGETDEBUG: getWidgetPreview() -- (ADJUSTED BY SCALE) existing preview: (" + bitmapWidth + "," + bitmapHeight + ")");
	        }
	        
	       
	        preview = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
	        Log.d(TAG, "WIDGETDEBUG: getWidgetPreview() -- preparing preview image..");
	        renderDrawableToBitmap(drawable, preview, 0, 0, bitmapWidth, bitmapHeight);
        
	        if(preview != null && !preview.isRecycled() && mEnableImageCache) {
		        addImageToCache(cacheKey, preview);
		        Log.d(TAG, "WIDGETDEBUG: getWidgetPreview() -- ** ADDED IMAGE TO CACHE: " + cacheKey + " (" + bitmapWidth + "," + bitmapHeight + ") **");
	        }
        
        } else {
	        // Generate a preview image if we couldn't load one
	        Log.d(TAG, "DEFAULT_____WIDGETDEBUG: getWidgetPreview() -- need to generate preview image..");
	        
	        // Calculate the size for the background and the default preview icon dimensions
	        int hSpan = ((cellHSpan < 1) ? 1 : cellHSpan);
	        // Spans below 1 are raised to 1, so the bitmap holds at least one tile.
	        int vSpan = ((cellVSpan < 1) ? 1 : cellVSpan);
	        int previewDrawableWidth = mDefaultPreviewDrawable.getIntrinsicWidth();
	        int previewDrawableHeight = mDefaultPreviewDrawable.getIntrinsicHeight();
       
	        // One tile per cell: a 100x100 tile with a 2x1 span gives 200x100 before the 500 px
	        // cap.
	        int bitmapWidth = previewDrawableWidth * hSpan;
	        int bitmapHeight = previewDrawableHeight * vSpan;
    	
	        Log.d(TAG, "DEFAULT_____WIDGETDEBUG: getWidgetPreview() -- (INITIAL) default preview: (" + bitmapWidth + "," + bitmapHeight + ")");   
	    	// The returned bitmap may be smaller than the size asked for because of the cap; the
	    	// tile is still laid out at the uncapped size, and the canvas clips it.
	    	preview = getDefaultWidgetPreview(resource, bitmapWidth, bitmapHeight);
        
	        Canvas c = mCachedAppWidgetPreviewCanvas.get();
	        c.setBitmap(preview);
        
	        mDefaultPreviewDrawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
	        mDefaultPreviewDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        mDefaultPreviewDrawable.draw(c);
	        
	        // Draw the scaled down version of the icon in the center
	        final int minOffset = (int) (mAppIconSize  * sWidgetPreviewIconPaddingPercentage);
	        int smallestSide = Math.min(bitmapWidth, bitmapHeight);
	        // The icon plus padding on both sides must fit the shorter side, and it is scaled down
	        // but never up: a 48 px icon needs 72 px, so a 100 px side keeps a scale of 1 and a 54
	        // px side gives 0.75.
	        float iconScale = Math.min((float) smallestSide / (mAppIconSize + 2 * minOffset), 1f);

	        // Get the bitmap for the app
	        Drawable icon = null;
	        int hoffset = 0;
	        int yoffset = 0;
	        
	        try {
	            // Scale the preview to a small square icon size
	        	hoffset = (int) ((previewDrawableWidth - mAppIconSize * iconScale) / 2);
	        	// The offsets centre the icon within the first tile, not the whole bitmap; a 100
	        	// px tile and a 48 px icon give 26 px on each axis.
	        	yoffset = (int) ((previewDrawableHeight - mAppIconSize * iconScale) / 2);

	            // An iconId of 0 or less means no icon is drawn, and the tiled background is left
	            // alone.
	            if (iconId > 0) {
	                icon = mIconCache.getFullResIcon(resource, iconId);
	            }
	            if (icon != null) {
	            	renderDrawableToBitmap(icon, preview, hoffset, yoffset,
	                    (int) (mAppIconSize * iconScale), (int) (mAppIconSize * iconScale));
	            }
	        } catch (Resources.NotFoundException e) {
	        	Log.e(TAG, "DEFAULT_____WIDGETDEBUG: getWidgetPreview() -- ERROR: " + e);
	        	// drawing preview will be skipped
	        }
        }
        
        Log.d(TAG, "WIDGETDEBUG: getWidgetPreview() -- @@@@@@@@@@@@@ END @@@@@@@@@@@@@");
        
        return preview;

    }

    private void renderDrawableToBitmap(Drawable d, Bitmap bitmap, int x, int y, int w, int h) {
        renderDrawableToBitmap(d, bitmap, x, y, w, h, 1f);
    }

    /**
     * Draws d into the w by h rectangle at (x, y) on a new canvas over the bitmap, with the canvas
     * scaled first. The drawable's previous bounds are restored afterwards so that shared
     * drawables keep their layout. A null or recycled bitmap is logged and left untouched.
     */
    private void renderDrawableToBitmap(Drawable d, Bitmap bitmap, int x, int y, int w, int h, float scale) {
        if (bitmap != null && bitmap.isRecycled() == false) {
            Canvas c = new Canvas(bitmap);
            c.scale(scale, scale);
            Rect oldBounds = d.copyBounds();
            d.setBounds(x, y, x + w, y + h);
            d.draw(c);
            d.setBounds(oldBounds); // Restore the bounds
            c.setBitmap(null);
        } else {
        	Log.d(TAG, "WIDGETDEBUG: renderDrawableToBitmap() -- bitmap is NULL or isRecycled..");
        	
        }
    }
    
	public Context getContext() {
		return mContext;
	}

    /**
     * Renders one cell's preview on a worker thread and hands it to that cell on the UI thread.
     */
    private class GetWidgetImageTask extends AsyncTask <String, Void, Bitmap> {  
    	private final String TAG = GetWidgetImageTask.class.getSimpleName();
    	
    	Holder holder;
        int previewImage;
        int iconId;
        int cellHSpan;
        int cellVSpan;
        int maxWidth;
        int maxHeight;
        ComponentName provider;
        /**
         * Holds the shared counter's value when this task was created; the counter drops as tasks
         * finish, so ids can repeat and only pair up the start and end logs.
         */
        int taskId;
        
        public GetWidgetImageTask(Holder h, ComponentName provider, int previewImage, int iconId, int cellHSpan, int cellVSpan, int maxWidth, int maxHeight) {
        	Log.d(TAG, "WIDGETDEBUG: GetWidgetImageTask CTOR -- called..");
        	this.holder = h;
        	this.provider = provider;
            this.previewImage = previewImage;
            this.iconId = iconId;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
            this.maxHeight = maxHeight;
            this.maxWidth = maxWidth;
            // sTaskCount rises here and falls in onPostExecute, so it counts tasks created but not
            // yet finished.
            sTaskCount++;
            taskId = sTaskCount;
        }
        
        protected Bitmap doInBackground(String... params) {
        	Log.d(TAG, "WIDGETDEBUG: GetWidgetImageTask::doInBackground() -- START: TASK #" + taskId);
	
            Log.d(TAG, "WIDGETDEBUG: GetWidgetImageTask::doInBackground() -- END: >>>>>>>> ready to call getWidgetPreview()..");
            // Uses the adapter's shared image cache and preview canvas from the worker thread.
            return getWidgetPreview(provider, previewImage, iconId, cellHSpan, cellVSpan, maxWidth, maxHeight);
        }

        protected void onPostExecute(Bitmap image) {
        	Log.d(TAG, "WIDGETDEBUG: GetWidgetImageTask::onPostExecute() -- DONE: TASK #" + taskId);
        	
        	// A null or recycled bitmap leaves the cell's current preview in place; any exception
        	// while applying the image is logged and reported through Crashlytics rather than
        	// thrown.
        	if (image != null) {
	            try {
	                if (!image.isRecycled()) {
	                	Log.d(TAG, "WIDGETDEBUG: GetWidgetImageTask::doInBackground() -- applying preview image..");
	                    ((PagedViewWidget) holder.view).applyPreview(new FastBitmapDrawable(image), holder.position);
	                }
	            } catch (Exception e) {
	            	Log.e(TAG, "WIDGETDEBUG: Exception in GetImageTask onPostExecute: " + e);
	            	Crashlytics.logException(e);
	            }
        	}
        	
        	sTaskCount--;
        }
        
    }

    
    /**
     * For a provider with a configure activity, only the size options are attached to the info and
     * nothing is bound. Otherwise the state becomes pending and two runnables are stored. The bind
     * runnable stores a new host id, binds it with options when there are any, and moves to
     * WIDGET_BOUND only if binding was permitted. The inflate runnable, which must run after it,
     * adds an invisible host view of unscaled cell size at the drag layer's origin and moves to
     * WIDGET_INFLATED.
     */
    @SuppressLint("NewApi")
	private void preloadWidget(final PendingAddWidgetInfo info) {
    	//This is where we first load the widget
    	final AppWidgetProviderInfo pInfo = info.info;
    	final Bundle options = getDefaultOptionsForWidget(mLauncher, info);
    	
        if (pInfo.configure != null) {
            info.bindOptions = options;
        } else {
            mWidgetCleanupState = WIDGET_PRELOAD_PENDING;
            mBindWidgetRunnable = new Runnable() {
                @Override
                public void run() {
                    mWidgetLoadingId = mLauncher.getAppWidgetHost().allocateAppWidgetId();
                    
                    if (options == null) {
                        if (AppWidgetManager.getInstance(mLauncher).bindAppWidgetIdIfAllowed(
                            mWidgetLoadingId, info.componentName)) {
                        	mWidgetCleanupState = WIDGET_BOUND;
                        }
                    } else {
                    	
                        if (AppWidgetManager.getInstance(mLauncher).bindAppWidgetIdIfAllowed(
                                mWidgetLoadingId, info.componentName, options)) {
                            mWidgetCleanupState = WIDGET_BOUND;
                        }
                    }
                }
            };
            mInflateWidgetRunnable = new Runnable() {
                @Override
                public void run() {
                	
                    // Without a bound id there is nothing to inflate, so the drag layer is left
                    // unchanged.
                    if (mWidgetCleanupState != WIDGET_BOUND) {
                        
                        return;
                    }
                    AppWidgetHostView hostView = mLauncher.getAppWidgetHost().createView(getContext(), mWidgetLoadingId, pInfo);
                    info.boundWidget = hostView;
                    mWidgetCleanupState = WIDGET_INFLATED;
                    hostView.setVisibility(View.INVISIBLE);
                    
                    int[] unScaledSize = mLauncher.getWorkspace().estimateItemSize(
							info.spanX, info.spanY, info, false);
					
					DragLayer.LayoutParams lp = new DragLayer.LayoutParams(
							unScaledSize[0], unScaledSize[1]);
					lp.y = 0;
					lp.x = 0;
					lp.customPosition = true;
					hostView.setLayoutParams(lp);
                    mLauncher.getDragLayer().addView(hostView);
                }
            };
        }
    }

    /**
     * Returns null below API 17, so binding then proceeds without options. Otherwise it reads the
     * span's size ranges as left/top for the minimum width/height and right/bottom for the maximum
     * width/height, minus the default padding converted to dips; 16+16 px of padding at density 2
     * removes 16 dips.
     */
    @SuppressLint("NewApi")
    Bundle getDefaultOptionsForWidget(Launcher launcher, PendingAddWidgetInfo info) {
        Bundle options = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AppWidgetResizeFrame.getWidgetSizeRanges(mLauncher, info.spanX, info.spanY, mTmpRect);
            Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(mLauncher, info.componentName, null);

            // Size ranges are in dips, so convert the padding before subtracting it
            float density = getContext().getResources().getDisplayMetrics().density;
            int xPaddingDips = (int) ((padding.left + padding.right) / density);
            int yPaddingDips = (int) ((padding.top + padding.bottom) / density);

            options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, mTmpRect.left - xPaddingDips);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, mTmpRect.top - yPaddingDips);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, mTmpRect.right - xPaddingDips);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, mTmpRect.bottom - yPaddingDips);
        }
        return options;
    }
    
    BitmapCache mCachedShortcutPreviewBitmap = new BitmapCache();
    
    PaintCache mCachedShortcutPreviewPaint = new PaintCache();
    
    CanvasCache mCachedShortcutPreviewCanvas = new CanvasCache();
    
    /**
     * Pairs a cell with the position it was bound for when its preview task started.
     */
    private static class Holder {
        int position;
        PagedViewWidget view;
    }
    
    /**
     * Static, so it is shared by every adapter and task in the process.
     */
    private static int sTaskCount = 0;
    /**
     * These flags control the provider-preview cache in getWidgetPreview and the blank-bitmap
     * cache in getDefaultWidgetPreview; with a flag off, the matching bitmaps are built fresh on
     * every call.
     */
    private boolean mEnableImageCache = true;
    private boolean mEnableDefaultImageCache = true;
	
}
