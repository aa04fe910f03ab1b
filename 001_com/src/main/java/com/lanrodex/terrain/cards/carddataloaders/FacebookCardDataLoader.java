/*
 * Base loader for Facebook cards. loadData looks for the active SDK session, restoring one from
 * cache through the shared activity when none is active. When no session is open it renders the
 * template with login-state flags; otherwise it calls loadFacebookData, which does nothing here
 * and is overridden by subclasses that fetch data.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.app.Activity;
import android.content.Context;

import com.facebook.Session;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.UserCardModel;

public class FacebookCardDataLoader extends AbstractCardDataLoader {
	
	private static final String TAG = FacebookCardDataLoader.class.getSimpleName();

	public FacebookCardDataLoader(Context context, UserCardModel card) {
		super(context, card);
		
		// The context must be an Activity or the cast throws ClassCastException; the field is
		// static, so every instance uses the activity from the most recent construction.
		sActivity = (Activity) context;
		
		
	}
	
	protected static Activity sActivity;
	
	public void loadData() {
		Log.d(TAG, "loadData() -- facebook -- for FacebookCard");
		
		Session session = Session.getActiveSession();
		Log.d(TAG, "facebook Session " + session);
		
		if (session == null) {
			Log.d(TAG, "loadData() -- facebook -- Session is null, trying to restore from cache");
			session = Session.openActiveSessionFromCache(sActivity);
		}
	
		if (session == null || !session.isOpened()) {
			Log.d(TAG, "loadData() -- facebook -- Session is null or not opened. " + session);
			
			// load dynamic template
			final Session sess = session;
			
			// These fields become the template's flags; firstTime is true only when no session
			// could be found or restored.
			Object obj = new Object() {
				Object loggedIn = false;
				Object appVersionOkay = true;
				Object firstTime = sess == null;
			};
			renderTemplate(obj);
		} else {
			
			Log.d(TAG, "loadData() -- facebook -- Session is not null, show the facebook data");
			
			loadFacebookData();
		}
	}

	/**
	 * Only logs; subclasses override it to fetch and render their own data.
	 */
	public void loadFacebookData() {
		Log.d(TAG, "loadFacebookData() -- facebook -- for FacebookCard");
	}

	@Override
	protected void onLoadTaskCancelled() {
	}

}
