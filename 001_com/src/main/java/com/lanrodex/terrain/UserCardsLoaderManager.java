/*
 * Keeps a caller supplied with fresh user-card cursors by watching the card content URI. The
 * constructor registers an observer and immediately runs a first load, so onLoaderUpdated is
 * called once before the constructor returns. Each later change notification at that URI or below
 * it runs another query and delivers the new cursor. destroy removes the observer, after which it
 * sends no further callbacks.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.CardContentProvider;
import com.lanrodex.terrain.data.card.UserCardDal;

public class UserCardsLoaderManager {
	
	private static final String TAG = UserCardsLoaderManager.class.getSimpleName();
	private Context mContext;
	private ContentObserver mObserver;
    
    /**
     * Receives each newly queried cursor; nothing here closes cursors, so the receiver manages
     * each one it gets.
     */
    public static interface Callbacks {
        public void onLoaderUpdated(Cursor data);
    }
    
    public UserCardsLoaderManager(Context context, Callbacks callbacks) {
    	Log.d(TAG, "UserCardsLoaderManager() -- START");
    	
    	mContext = context;
    	
    	setupContentObserver(callbacks);
    }
    
    
    private void setupContentObserver(Callbacks callbacks) {
    	Log.d(TAG, "setupContentObserver() -- START");
    	
    	// Registered with notifyForDescendants true, so changes to any URI under the card URI also
    	// trigger a reload.
    	final UserCardsContentObserver observer = new UserCardsContentObserver(mContext, callbacks);
    	final Uri uri = CardContentProvider.USER_CARD_URI;
    	// Stays registered until destroy() is called, so the observer and its context live
    	// until then.
    	mContext.getContentResolver().registerContentObserver(uri, true, observer);
    	// Stored so destroy can unregister this exact observer.
    	mObserver = observer;
    	
    	// The first load runs synchronously on the constructor's thread, so the callbacks must be
    	// ready before the manager is constructed.
    	observer.loadCursor();
    }
    
    
    /**
     * Unregisters the content observer; call when the owning screen is destroyed.
     */
    public void destroy() {
    	// Clearing the field makes a repeated call do nothing.
    	if (mObserver != null) {
    		mContext.getContentResolver().unregisterContentObserver(mObserver);
    		mObserver = null;
    	}
    }
    
    
    private static class UserCardsContentObserver extends ContentObserver {
    	
    	private static final String TAG = UserCardsContentObserver.class.getSimpleName();
    	
    	private Context mContext;
    	private Callbacks mCallbacks;
     
        public UserCardsContentObserver(Context context, Callbacks callbacks) {
            // A null handler means onChange is not posted to any thread's queue and runs on
            // whatever thread delivers the notification, so callbacks may arrive off the main
            // thread.
            super(null);
            
            Log.d(TAG, "UserCardsContentObserver() -- START");
            
            mContext = context;
            mCallbacks = callbacks;
        }
     
        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "onChange(boolean selfChange) -- START");
            
            // Routes the one-argument form into the two-argument one, so both dispatch paths reach
            // the same reload; the URI is ignored.
            onChange(selfChange, null);
        }
     
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange(boolean selfChange, Uri uri) -- START");
 
            loadCursor();
        }
        
        protected void loadCursor() {
        	// Each call runs a new query and hands a different cursor to the callback.
        	final Cursor cursor = UserCardDal.getAllUserCardsCursor(mContext);
        	mCallbacks.onLoaderUpdated(cursor);
        }
    } 
}
