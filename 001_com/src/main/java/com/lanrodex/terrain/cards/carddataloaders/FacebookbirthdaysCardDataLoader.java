/*
 * Shows the friends whose birthday is today. loadFacebookData builds an FQL query that matches
 * today's month and day in the default time zone and sends it through
 * FacebookHelper.makeFQLRequest with mBirthdaysReceivedCallback. The callback moves to the UI
 * thread, maps each result row to a BirthdayEntry with Gson, stores the list in mListBirthdayItems
 * and calls renderDataToTemplate, which reads that list together with the current session state.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.gson.Gson;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.FacebookHelper;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookbirthdaysCardDataLoader extends FacebookCardDataLoader {
	private List<BirthdayEntry> mListBirthdayItems;

	
	private static final String TAG = FacebookbirthdaysCardDataLoader.class.getSimpleName();
	/**
	 * Name under which the query is put into the JSON passed to makeFQLRequest.
	 */
	public static final String BIRTHDAYS_FQL_QUERY_NAME = "user_birthdays";
	/**
	 * Applied twice: as the request's limit parameter and as the LIMIT clause of the query.
	 */
	public static final int BIRTHDAYS_ITEM_COUNT = 5;

	public FacebookbirthdaysCardDataLoader(Context context, UserCardModel card) {
		super(context, card);
	}

	@Override
	public void loadFacebookData() {
		super.loadFacebookData();
		
		Log.d(TAG, "facebook loadFacebookData() for FacebookNewsCard");
		
		// Reached from the parent's loadData only after it found an open session.
		Session session = Session.getActiveSession();
		Log.d(TAG, "facebook Session is not null, show the news feed");
		
		Bundle params = new Bundle();
		
		params.putInt("limit", BIRTHDAYS_ITEM_COUNT);
		
		JSONObject jq = new JSONObject(); 
		
		// birthday_date starts with mm/dd, so match today's month and day by substring
		
		try {
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			
			String beginMonth;
			// In March get returns 2, so month is 3 and beginMonth becomes "03".
			int month = cal.get(Calendar.MONTH) + 1; // this field is zero-indexed (January --> 0, December --> 11)
			if (month < 10) {
				beginMonth = "0" + month;
			} else {
				beginMonth = "" + month;
			}
			
			String beginDay;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			if (day < 10) {
				beginDay = "0" + day;
			} else {
				beginDay = "" + day;
			}
			
			// On 5 March the query compares the two characters at position 0 with '03' and the two
			// at position 3 with '05'; rows with an empty birthday_date are excluded first.
			String fql = "SELECT uid, name, birthday_date, pic_big FROM user WHERE uid IN ("
					+ "SELECT uid2 FROM friend WHERE uid1 = me()) "
					+ "AND strlen(birthday_date) != 0 "
					+ "AND ((substr(birthday_date, 0, 2) = '" + beginMonth + "' "
					+ "AND substr(birthday_date, 3, 2) = '" + beginDay + "')) "
					+ "ORDER BY birthday_date LIMIT " + BIRTHDAYS_ITEM_COUNT;
			
			jq.put(BIRTHDAYS_FQL_QUERY_NAME, fql);
		} catch (Exception e) {
			Log.e(TAG, "Exception while building FQL query: " + e.getMessage());
		}
	 
		Log.d(TAG, "facebook FQL query '" + jq.toString() + "'");

		FacebookHelper.makeFQLRequest(sActivity, session, params, jq, mBirthdaysReceivedCallback);
	}
	
	/**
	 * Field names match the query's columns so Gson fills them by name; link is not in the
	 * response and is set afterwards.
	 */
	private class BirthdayEntry {
		private String link;
		
		private String uid;
		private String name;
		private String pic_big;
		private String birthday_date;
		
		public String getName() {
			return name;
		}
		
		public String getPicture() {
			return pic_big;
		}
		
		public String getId() {
			return uid;
		}
		
		/**
		 * Profile deep link built from the user id, used only when the native app is installed.
		 */
		public String getNativeLink() {
			return "fb://profile/" + uid;
		}
		
		public void setLink(String lnk) {
			link = lnk;
		}
		
		public String getLink() {
			return link;
		}
	}
	
	private Request.Callback mBirthdaysReceivedCallback = new Request.Callback() {
		public void onCompleted(final Response response) {
			
			// Runs the parsing on the activity's UI thread, so the list assignment and rendering
			// happen there.
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Log.d(TAG, "mBirthdaysReceivedCallback::onCompleted() -- response = " + String.valueOf(response));
						
						GraphObject go = response.getGraphObject();
						if (go != null) {
							JSONObject jo = go.getInnerJSONObject();
							Log.d(TAG, "facebook Completed FB request: jo = " + jo);
							
							// Expects data to hold one element per named query, each carrying its
							// rows in fql_result_set.
							JSONArray data = jo.getJSONArray("data");
							
							Gson gson = new Gson();
							
							if (data != null && data.length() > 0) {
								// The list is replaced only when data is non-empty; an empty
								// response keeps the previous list and triggers no render.
								mListBirthdayItems = new ArrayList<BirthdayEntry>();
								
								boolean appInstalled = FacebookHelper.isFacebookAppInstalled(mContext);
								
								for (int i = 0; i < data.length(); i++) {
									Log.d(TAG, "FACEBOOK FQL RESULT SET:" + data.get(i));
									JSONArray fqlResultSet = data.getJSONObject(i).getJSONArray("fql_result_set");
									
									for (int z = 0; z < fqlResultSet.length(); z++) {
										JSONObject jsonObj = (JSONObject) fqlResultSet.get(z);
										
										BirthdayEntry birthdayEntry = gson.fromJson(jsonObj.toString(), BirthdayEntry.class);
										// Without the native app, link stays null.
										if (appInstalled) {
											birthdayEntry.setLink(birthdayEntry.getNativeLink());
										}
										mListBirthdayItems.add(birthdayEntry);
									}
								}
								
								renderDataToTemplate();
							}
						}
					} catch (JSONException je) {
						// On a parse error the new list may be partly filled, and no render
						// happens.
						Log.d(TAG, "facebook Exception while parsing JSON " + je.getMessage());
					}
				}
			});
		}
	};
	
	
	@Override
	public void renderDataToTemplate() {
		final Session session = Session.getActiveSession();
		
		// birthdays is null until a response with rows has been parsed; loggedIn and firstTime
		// come from the session at render time.
		renderTemplate(new Object() {
			Object loggedIn = session != null && session.isOpened();
			Object firstTime = session == null;
			Object birthdays = mListBirthdayItems;
			Object appVersionOkay = true;
		});
	}
}
