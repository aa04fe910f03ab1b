package com.lanrodex.terrain.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.torvorio.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/*
 * This class contains methods, local constants & objects related to Launcher favorites
 */
public class FavoritesHelper {
	private static final String TAG = FavoritesHelper.class.getSimpleName();

	private static FavoritesHelper mInstance;
	
	public static final int ITEM_TYPE_APPLICATION = 0;
	public static final int ITEM_TYPE_SHORTCUT = 1;
	public static final int ITEM_TYPE_FOLDER = 2;
	
	/**
	 * Container value marking hot seat rows. For these rows the screen column is used as the hot
	 * seat slot index.
	 */
	public static final int CONTAINER_HOTSEAT = -101;
	
	public static final String TOUCHWIZ_LAUNCHER = "com.android.launcher2.LauncherProvider";
	
	// Launcher Setting
	private FavoritesHelper() {
	}

	/**
	 * The helper keeps no state between calls, so the lazy single instance only avoids repeated
	 * construction.
	 */
	public static FavoritesHelper getInstance() {
		if (mInstance == null) {
			mInstance = new FavoritesHelper();
		}
		return mInstance;
	}
	
	/**
	 * Returns a list of objects that represent all current launcher providers on the phone/tablet, 
	 * the favorites from those providers, and info about the app from the favorites
	 * 
	 * NOTE: iterates over all installed packages
	 */
	public List<ProviderFavorites> getAllProvidersFavorites(Context context){
		// determine all launcher providers
        final String AUTHORITY_WITH_PERMISSIONS = "com.android.launcher.permission.READ_SETTINGS";

        final PackageManager pm = context.getPackageManager();
        List<ProviderFavorites> allProvidersFavorites = new ArrayList<ProviderFavorites>();

        for (PackageInfo pack : pm.getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            if (pack.providers == null) {
                continue;
            }
            
            for (ProviderInfo provider : pack.providers) {
                // A launcher is recognised only by this read permission. The constant holds a
                // permission name, and the authority itself is not checked.
                if (AUTHORITY_WITH_PERMISSIONS.equals(provider.readPermission)) {
                	// get favorites for our provider
                	ProviderFavorites providerFavorites = FavoritesHelper.getInstance().getProviderFavorites(context, provider);
                	// A provider with no rows, a null cursor or unknown column names adds a null
                	// entry, so callers must skip nulls.
                	allProvidersFavorites.add(providerFavorites); // might be null for providers
                }
            }
        }
        
		return allProvidersFavorites;
	}
	
	/**
	 * Returns a list of all ProviderInfo objects associated with the predetermined permission
	 */
	public List<ProviderInfo> getProviders(Context context){
		// determine all launcher providers
        final String AUTHORITY_WITH_PERMISSIONS = "com.android.launcher.permission.READ_SETTINGS";

        final PackageManager pm = context.getPackageManager();
        List<ProviderInfo> allProviders = new ArrayList<ProviderInfo>();

        for (PackageInfo pack : pm.getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            if (pack.providers == null) {
                continue;
            }
            
            for (ProviderInfo provider : pack.providers) {
                if (AUTHORITY_WITH_PERMISSIONS.equals(provider.readPermission)) {
                	allProviders.add(provider);
                }
            }
        }
        
		return allProviders;
	}
	
	/**
	 * Get provider info for a specific provider
	 * 
	 * @param context
	 * @param providerName
	 * @return the matching provider, or null
	 */
	public ProviderInfo getProvider(Context context, String providerName) {
		// determine all launcher providers
        final String AUTHORITY_WITH_PERMISSIONS = "com.android.launcher.permission.READ_SETTINGS";

        // Matches on provider.name, the provider class name, not its authority.
        for (PackageInfo pack : context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            if (pack.providers == null) {
                continue;
            }
            
            for (ProviderInfo provider : pack.providers) {
                if (AUTHORITY_WITH_PERMISSIONS.equals(provider.readPermission) && 
                	provider.name.equals(providerName)) {
                	return provider;
                }
            }
        }
        
		return null;
	}
	
	/**
	 * This returns all the favorites from a given launcher provider (applications, shortcuts and folders)
	 * 
	 * @param context
	 * @param provider -- the launcher provider whose favorites table is queried
	 * @return the favorites, or null if there are none or the columns are unknown
	 */
	public ProviderFavorites getProviderFavorites(Context context, ProviderInfo provider) {
		Log.d(TAG, "getFavoritesFromProvider() -- START");
		
		ProviderFavorites providerFavorites = null;
		
		PackageManager packageManager = context.getPackageManager();
    	ContentResolver contentResolver = context.getContentResolver();
    	
		// Rows come back ordered by cellX. A null cursor or zero rows returns null.
		Cursor favoritesCursor = contentResolver.query(Uri.parse("content://" + provider.authority + "/favorites?notify=true"), null, null, null, "cellX");
		int cursorCount = (favoritesCursor != null)?favoritesCursor.getCount():0;
		
		if(favoritesCursor != null && cursorCount != 0) { // non-empty set
			providerFavorites = new ProviderFavorites(provider, context);
			
			ApplicationInfo appInfo = null;
			Intent tempIntent = null;
			
			// static column names
			int intentIndex, typeIndex = -1;
			try {
				intentIndex = favoritesCursor.getColumnIndexOrThrow("intent");
				typeIndex =  favoritesCursor.getColumnIndexOrThrow("itemType");
			} catch(IllegalArgumentException ex) {
				// unknown column name -- report to Crashlytics
				Log.w(TAG, "getFavoritesFromProvider() -- error with column name");
				Crashlytics.logException(ex);
				
				// A provider lacking the "intent" or "itemType" column yields null for the whole
				// provider.
				return null; // don't bother
			}
							
			while (favoritesCursor.moveToNext()) {
				int itemType = favoritesCursor.getInt(typeIndex);
				String intentDescription = favoritesCursor.getString(intentIndex);

				Log.v(TAG, "getFavoritesFromProvider() -- item type:"+itemType+",intentDescription:"+intentDescription);
				
				switch(itemType) {
					case ITEM_TYPE_APPLICATION:						
					case ITEM_TYPE_SHORTCUT:		
						tempIntent = null;
						if (intentDescription != null) {
							try {
								tempIntent = Intent.parseUri(intentDescription, 0);
								if (tempIntent == null) {
									// continue inside the switch moves on to the next cursor row.
									continue;
								}
								
								// get package info for favorite
								List<ResolveInfo> appQueryResolveInfo = packageManager.queryIntentActivities(tempIntent, 0);
								
								// One favorite is added per matching activity. An intent matching
								// several activities adds several entries for the same row, and
								// one matching none adds nothing.
								for(ResolveInfo appResolveInfo : appQueryResolveInfo) {
									appInfo = appResolveInfo.activityInfo.applicationInfo;
									ProviderFavorite providerFavorite = new ProviderFavorite(favoritesCursor, provider, appInfo, tempIntent);
									providerFavorites.add(providerFavorite);
								}
							} catch (URISyntaxException e) {
								Crashlytics.logException(e);
							}
						}
						break;
					case ITEM_TYPE_FOLDER:
						// Folders carry no ApplicationInfo or Intent.
						ProviderFavorite providerFavorite = new ProviderFavorite(favoritesCursor, provider, null, null);
						providerFavorites.add(providerFavorite);
						break;
				}
			}
			
			// exceptions while adjusting the hot seat are logged and ignored
			try {
				// This must run after every row is added. It sets mHotSeatFavorites to null, so a
				// later add() of a hot seat favorite would throw.
				providerFavorites.adjustHotSeatIndices();
			} catch(Exception ex) {
				Log.w(TAG, "Ignoring exception while adjusting hot seat icons: "+ex.getMessage());
			}

			favoritesCursor.close();
		} else {
			// Item types other than 0, 1 or 2 are skipped by the switch without an entry.
			Log.d(TAG, "getFavoritesFromProvider() -- no cursor or zero cursor");
		}
		
		return providerFavorites;
	}
	
	/**
	 * This returns the # of screens that a given provider is currently using
	 * 
	 * @param context
	 * @param provider
	 * @return highest screen index + 1, or GlobalPreferences.HOME_SCREENS_COUNT if there is no row
	 */
	public static int getScreenCount(Context context, ProviderInfo provider) {
		Log.d(TAG, "getScreenCount() -- START");
		ContentResolver contentResolver = context.getContentResolver();
    	
		// get the max screen index of the home screen (the dock's rows hold its slot) -- if it's 0 there is 1 screen
		String[] columns = new String[]{"MAX(screen) AS screen"}; // alias it as "screen" because the result will not have the original column name
		
		Cursor favoritesCursor = contentResolver.query(Uri.parse("content://" + provider.authority + "/favorites?notify=true"), columns,
				"container = ?", new String[] {"-100"}, null);
		
		Log.d(TAG, "getScreenCount() -- column count: "+favoritesCursor.getColumnCount());
		for(int i = 0; i < favoritesCursor.getColumnCount(); i++) { // log the column names
			Log.d(TAG, "getScreenCount() -- column name: "+favoritesCursor.getColumnName(i));
		}
		
		int screenCount = GlobalPreferences.HOME_SCREENS_COUNT;
		try {
			// Throws IllegalArgumentException if the provider does not return the "screen" alias.
			int screenIndex = favoritesCursor.getColumnIndexOrThrow("screen");
			
			if(favoritesCursor.moveToFirst()) { // screen indices start from 0
				// The index is 0-based: a highest screen of 2 gives 3. HOME_SCREENS_COUNT is used only
				// when the cursor has no row.
				screenCount = favoritesCursor.getInt(screenIndex) + 1; // add one to index to get count
			}
		} finally {
			favoritesCursor.close();
		}
		
		Log.d(TAG, "getScreenCount() -- screenCount: "+screenCount);
		
		return screenCount;	
	}
	
	/**
	 * A single favorite (application, shortcut or folder) read from a launcher provider's favorites table
	 */
	public class ProviderFavorite {			
		private int mId;
		private ProviderInfo mProviderInfo;
		private ApplicationInfo mAppInfo;
		private int mCellX;
		private int mCellY;
		private int mScreen;
		private int mContainer;
		private String mTitle;
		private int mItemType;
		private Intent mIntent;
		
		ProviderFavorite(int id, ProviderInfo providerInfo, ApplicationInfo appInfo, int cellX, int cellY, 
				int screen, int container, int itemType, String title, Intent intent){
			mId = id;
			mProviderInfo = providerInfo;
			mAppInfo = appInfo;
			mCellX = cellX;
			mCellY = cellY;
			mScreen = screen;
			mContainer = container;
			mTitle = title;
			mItemType = itemType;
			mIntent = intent;
		}
		
		ProviderFavorite(Cursor c, ProviderInfo providerInfo, ApplicationInfo appInfo, Intent intent){
			int idIndex, typeIndex, cellXIndex, 
				cellYIndex, screenIndex, containerIndex, titleIndex = -1;
			
			// On a missing column the constructor returns early, leaving every field at 0 or null.
			// The caller still adds the object.
			try {
				idIndex = c.getColumnIndexOrThrow("_id");
				typeIndex =  c.getColumnIndexOrThrow("itemType");
				cellXIndex = c.getColumnIndexOrThrow("cellX");
				cellYIndex = c.getColumnIndexOrThrow("cellY");
				screenIndex =  c.getColumnIndexOrThrow("screen");
				containerIndex = c.getColumnIndexOrThrow("container");
				titleIndex =  c.getColumnIndexOrThrow("title");
			} catch(IllegalArgumentException ex) {
				// unknown column name -- report to Crashlytics
				Log.w(TAG, "ProviderFavorite() -- error with column name");
				Crashlytics.logException(ex);
				
				return; // break out early
			}
			
			mProviderInfo = providerInfo;
			mAppInfo = appInfo;
			mId = c.getInt(idIndex);
			mItemType = c.getInt(typeIndex);
			mCellX = c.getInt(cellXIndex);
			mCellY = c.getInt(cellYIndex);
			mScreen = c.getInt(screenIndex);
			mContainer = c.getInt(containerIndex);
			mTitle = c.getString(titleIndex);
			mIntent = intent;
		}
		
		/**
		 * ID from the provider's favorites table
		 * @return
		 */
		public int getId() {
			return mId;
		}
		
		/**
		 * Provider this item came from
		 * @return
		 */
		public ProviderInfo getProviderInfo() {
			return mProviderInfo;
		}
		
		/**
		 * Info about application tied to this favorite icon
		 * @return
		 */
		public ApplicationInfo getApplicationInfo() {
			return mAppInfo;
		}
		
		public int getCellX() {
			return mCellX;
		}
		
		public int getCellY() {
			return mCellY;
		}
		
		public void setCellX(int cellX) {
			mCellX = cellX;
		}
		
		public void setCellY(int cellY) {
			mCellY = cellY;
		}
		
		public int getScreen() {
			return mScreen;
		}
		
		public void setScreen(int screen) {
			mScreen = screen;
		}
		
		public int getContainer() {
			return mContainer;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		public int getItemType() {
			return mItemType;
		}

		/**
		 * The intent explains how to launch the favorite -- null for folders
		 * 
		 * @return
		 */
		public Intent getIntent() {
			return mIntent;
		}
	}
	
	/**
	 * This will contain a list of favorites from a provider and the ability to select favorites by container
	 */
	public class ProviderFavorites {	
		private ProviderInfo mProviderInfo;
		private List<ProviderFavorite> mFavorites;
		ProviderFavorite[] mHotSeatFavorites; // used during adjustment then cleaned up
		private int mAllAppsIndex;

		ProviderFavorites(ProviderInfo providerInfo, List<ProviderFavorite> favorites, Context context){
			mProviderInfo = providerInfo;
			mFavorites = favorites;			
			mAllAppsIndex = context.getResources().getInteger(R.integer.hotseat_all_apps_index);
		}
		
		ProviderFavorites(ProviderInfo providerInfo, Context context){
			mProviderInfo = providerInfo;
			mFavorites = new ArrayList<ProviderFavorite>();
			// Only this constructor allocates the hot seat array. With the other constructor,
			// add() of a hot seat favorite throws NullPointerException.
			mHotSeatFavorites = new ProviderFavorite[context.getResources().getInteger(R.integer.hotseat_cell_count)];
			mAllAppsIndex = context.getResources().getInteger(R.integer.hotseat_all_apps_index);
		}
		
		public void add(ProviderFavorite providerFavorite) {
			// The list is null only after construction or setProviderFavorites with a null list.
			if(mFavorites == null) { // in case initial constructor was lazy
				mFavorites = new ArrayList<ProviderFavorite>();
			}
			
			mFavorites.add(providerFavorite);
			
			if(providerFavorite.getContainer() == CONTAINER_HOTSEAT && providerFavorite.getScreen() >= 0
					&& providerFavorite.getScreen() < mHotSeatFavorites.length) { // keep track of the favs in this container
				// The hot seat row's screen must be 0 to hotseat_cell_count - 1. A second favorite
				// with the same screen replaces the first in the array, though both stay in
				// mFavorites.
				mHotSeatFavorites[providerFavorite.getScreen()] = providerFavorite;
			}
		}
		
		public void setProviderFavorites(List<ProviderFavorite> providerFavorites) {
			mFavorites = providerFavorites;
		}
		
		public ProviderInfo getProviderInfo() {
			return mProviderInfo;
		}
		
		/**
		 * This is ALL the favorites for an entire provider, including all the containers within the provider
		 * 
		 * @return
		 */
		public List<ProviderFavorite> getFavorites() {
			return mFavorites;
		}
		
		/**
		 * Get all the favorites within a given container
		 * 
		 * @param container
		 * @return
		 */
		public List<ProviderFavorite> getContainerFavorites(int container){
			List<ProviderFavorite> favs = new ArrayList<ProviderFavorite>();
			
			// loop & populate
			for(ProviderFavorite fav:mFavorites) {
				if(fav.getContainer() == container) {
					favs.add(fav);
				}
			}
			
			// return
			return favs;
		}
		
		/**
		 * Moves the first empty hot seat slot to the all apps index by shifting the favorites in between,
		 * then renumbers each hot seat favorite's screen to its new slot.
		 * Does nothing if the all apps index is negative.
		 */
		public void adjustHotSeatIndices() {
			Log.d(TAG, "adjustHotSeatIndices() -- START");
			
			int start = 0, end = 0, nullIndex = 0;
			ProviderFavorite tempFav = null;
			
	        // make sure a value is set from config.xml
			if (mAllAppsIndex >= 0) { 				
				// look for the first null spot in the container (stays 0 if there is none)
				for(int i = 0; i < mHotSeatFavorites.length; i++){
					if (mHotSeatFavorites[i] == null){
						// With no empty slot nullIndex stays 0. Any all apps index above 0 then
						// still moves the favorite in slot 0.
						nullIndex = i;
						break;
					}
				}
					     
				if(nullIndex > mAllAppsIndex) { // null is after the all apps index
					start = mAllAppsIndex;
					end = nullIndex;
				} else if (nullIndex < mAllAppsIndex) { // null is before the all apps index
					start = nullIndex;
					end = mAllAppsIndex;
				} // and finally no shift is needed if it's the same as the all apps index
		        
				Log.d(TAG, "adjustHotSeatIndices() -- start:"+start+", end:"+end);
		        
		        // swap neighbours in sequence, moving the slot at start to end
				for(int i = start; i < end; i++) {
					tempFav = mHotSeatFavorites[i+1];
					mHotSeatFavorites[i+1] = mHotSeatFavorites[i];
					mHotSeatFavorites[i] = tempFav; // swap
				}
		        
		        // now correct position inside hub fav array reference
		        for(int i = 0; i < mHotSeatFavorites.length; i++) {
		        	if(mHotSeatFavorites[i] != null) {
		        		// These are the same objects held in mFavorites, so the renumbered screen
		        		// is what getFavorites() callers see. In the example above, B gets screen
		        		// 0 and C gets screen 1.
		        		mHotSeatFavorites[i].setScreen(i);
		        	}
		        }
		        
		        // release the array, it's only needed during adjustment
		        mHotSeatFavorites = null;
		        
		        Log.d(TAG, "adjustHotSeatIndices() -- END"); 
			} else { // hot seat index was explicitly set to -1
				Log.d(TAG, "Explicitly set to -1, no need to adjust hot seat indices");
			}
		}		
	}	
	
	/**
	 * Debug helper listing each launcher provider and the labels of its favorites' apps
	 */
	public String getAllFavoritesString(Context context) {
		PackageManager packageManager = context.getPackageManager();
		
    	String favsString = "";
    	
    	// steps:
    	// -- get listing of providers:
    	List<ProviderInfo> providers = FavoritesHelper.getInstance().getProviders(context);
    	
    	// -- get all favorites for that provider and loop
    	for(ProviderInfo provider:providers) {
    		favsString = favsString + "Provider: "+provider.name+"\n";
    		ProviderFavorites favs = FavoritesHelper.getInstance().getProviderFavorites(context, provider);
    		if(favs == null) { // provider has no favorites
    			continue;
    		}
    		
    		// -- loop through
    		for(ProviderFavorite fav:favs.getFavorites()) {
    			// Folders have no ApplicationInfo and are left out of the listing.
    			if(fav.getApplicationInfo() != null) { // make sure not null
	    			favsString = favsString + "Fav: "+fav.getApplicationInfo().loadLabel(packageManager)+"\n";
    			}
    		}
    	}
    
    	return favsString;
	}
}
