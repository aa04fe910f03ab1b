/*
 * Loads the clock card by reading a list of integer IDs from the card's JSON settings, handing
 * them to a ClockCardHelper and rendering the clock entries it returns, or the empty view when
 * there are none. loadData runs initializeSettingsIfNecessary before renderDataToTemplate, because
 * rendering dereferences mClockHelper and passes mIds. The helper is created once per loader and
 * then reused, while the ID array is rebuilt from the settings on every load.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;
import android.os.ResultReceiver;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.DashManager;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.ClockCardHelper;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClockCardDataLoader extends AbstractCardDataLoader {
	
	private static final String TAG = ClockCardDataLoader.class.getSimpleName();
	/**
	 * Used whole when the settings cannot be read, and its first element (247) replaces each
	 * individual bad entry.
	 */
	private static final int[] DEFAULT_IDS = {247, 201, 258};
	
	protected DashManager mDash;

	protected ResultReceiver mClockCard;
	private int[] mIds = null;
	ClockCardHelper mClockHelper = null;
	
	public ClockCardDataLoader(Context context, UserCardModel card) {
		super(context, card);
	}

	@Override
	protected void onLoadTaskCancelled() {
	}

	@Override
	public void loadData() {
		Log.d(TAG, "loadData() for Clock");
		
		initializeSettingsIfNecessary();

		renderDataToTemplate();
	}

	private void initializeSettingsIfNecessary() {
		if (null == mClockHelper) {
			Log.d(TAG, "Initializing ClockCardHelper");
			mClockHelper = new ClockCardHelper(getContext());
		}
		
		// Clearing the array makes the block below run on every call, so edited settings are
		// picked up on the next load.
		mIds = null;
		if (null == mIds) {
			//parse card settings json
			try {
					// For settings {"ids":["5","","x"]} the loop below yields {5, 247, 247}; a
					// non-string JSON number is read back through getString as its text, so 12
					// also parses.
					JSONObject settings = new JSONObject(mCard.getJsonSettings());
					JSONArray jids = settings.getJSONArray("ids");

					mIds = new int[jids.length()];
					
					for (int i = 0; i < jids.length(); i++) {						
						if (!StringUtils.isEmpty(jids.getString(i)) && StringUtils.isNumeric(jids.getString(i))) {
							mIds[i] = Integer.parseInt(jids.getString(i));
						} else {
							// empty or non-numeric entries fall back to the first default ID
							mIds[i] = DEFAULT_IDS[0];
						}
					}
				
			} catch (JSONException e) {
				Crashlytics.logException(e);
				Log.e(TAG, "Error in loading clock settings, will set default IDs " + DEFAULT_IDS, e);
				// The array is the shared constant itself, not a copy.
				mIds = DEFAULT_IDS;
			} catch (NullPointerException e){
				Crashlytics.logException(e);
				Log.e(TAG, "Error in loading clock settings, will set default IDs " + DEFAULT_IDS, e);
				mIds = DEFAULT_IDS;
			}
			
			Log.d(TAG, "Loaded clock setting IDs: " + mIds);
		}
	}

	@Override
	public void renderDataToTemplate() {
		final List<ClockCardHelper.ClockEntry> clocks = mClockHelper.getClockData(mIds);
		Log.d(TAG, "Size of clockdata is: " + clocks.size()  + ", clocks: " + clocks);
		if(clocks.size() > 0) {
			// The template sees the list through the field named clock; subList(0, size) is a view
			// over the whole list.
			renderTemplate(new Object() {
                Object clock = clocks.subList(0, clocks.size());
            });
		} else {
			//no content, show empty view
			setEmptyView();
		}
	}

}
