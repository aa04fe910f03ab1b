/*
 * Static helpers for Facebook cards. They label numeric stream types, check whether a package is
 * installed, send Graph path and FQL requests through the Facebook SDK, and turn timestamps into
 * relative text. Both request helpers end in makeGraphPathRequest, which starts the request from
 * the UI thread and returns before any response arrives.
 */
package com.lanrodex.terrain.cards;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.lanrodex.dash.sdk.Log;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class FacebookHelper 
{
   static final String TAG = FacebookHelper.class.getSimpleName();

   public static String translateStreamType(int type) 
   {
      String t = "";
      // Codes with no case return the empty string, and 161, 283 and 347 share one label; for
      // example, 46 yields "Updated status".
      switch (type) 
      {
         case 11:
            t = "Created a group";
            break;
         case 12:
            t = "Created an event";
            break;
         case 46:
            t = "Updated status";
            break;
         case 56:
            t = "Posted on wall from another user";
            break;
         case 60:
            t = "Changed profile picture";
            break;
         case 65:
            t = "Tagged a photo";
            break;
         case 66:
            t = "Created a note";
            break;
         case 80:
            t = "Posted a link";
            break;
         case 128:
            t = "Posted a video";
            break;
         case 161:
         case 283:
         case 347:
            t = "Liked a link";
            break;
         case 237:
            t = "Shared an app/games story";
            break;
         case 245:
            t = "Liked a photo/link";
            break;
         case 247:
            t = "Posted photos";
            break;
         case 257:
            t = "Commented on a post";
            break;
         case 272:
            t = "Created an app story";
            break;
         case 285:
            t = "Checked in to a place";
            break;
         case 295:
            t = "Posted on friend's timeline";
            break;
         case 308:
            t = "Posted in a group";
            break;
         case 374:
            t = "Updated cover photo";
            break;
      }
      return t;
   }


   /**
    * Checks if the Facebook app is installed.
    *
    * @return True or False.
    */
   public static boolean isFacebookAppInstalled(Context context) 
   {
      // Starts true and becomes false when the lookup throws NameNotFoundException or returns
      // null.
      boolean isInstalled = true;
      PackageManager pm = context.getPackageManager();
      try 
      {
         ApplicationInfo info = pm.getApplicationInfo("com.facebook.katana", 0);
         if (info == null) 
         {
            isInstalled = false;
         }
      } catch (PackageManager.NameNotFoundException e) 
      {
         isInstalled = false;
      }

      return isInstalled;
   }
   
   public static void makeGraphPathRequest(final Activity activity, Session session, final String graphPath, final Bundle params, final Request.Callback callback)
	{
		Log.d(TAG, "makeGraphPathRequest: START --- "+session);
		
		// The callback runs only once the response arrives, not when this method returns.
		final Request request = new Request(
			session,
	        graphPath, 
	        params, 
	        HttpMethod.GET, 
	        callback
		);
		// executeBatchAsync returns immediately; posting it through runOnUiThread starts it from
		// the UI thread whatever thread calls this helper.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// run this in a background thread
				Request.executeBatchAsync(request);
			}
		});
	}
	
	public static void makeFQLRequest(final Activity activity, Session session, final Bundle params, JSONObject multiquery, final Request.Callback callback)
	{
		Log.d(TAG, "makeFQLRequest: START --- "+session);
		
		// Writes the multiquery JSON into the caller's bundle under "q", so params must be
		// non-null and is changed in place. The request then goes to the "fql" graph path.
		params.putString("q", multiquery.toString());
		makeGraphPathRequest(activity, session, "fql", params, callback);
	}

	public static String getTimeAgoFromISOTime(String timeString) 
    {
        String relative = "";
		if(timeString != null)
        {
	        // Expects ISO-8601 with no milliseconds; text in any other form makes the parser throw
	        // IllegalArgumentException. A null input returns "".
	        DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
	        long time = parser.parseMillis(timeString);
	        // Minute resolution: the text counts in minutes or larger units, never seconds.
	        relative += DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        }
        
        return relative;
    }

    public static String getTimeAgoFromMillis(String timeString) 
    {
        String relative = "";
        if(timeString != null)
        {
	        // The string holds seconds since the epoch, e.g. "90" becomes 90000 ms after the
	        // multiplication. Non-numeric text throws NumberFormatException, and null returns "".
	        long time = Long.parseLong(timeString);
	        time *= 1000;
	        relative += DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        }

        return relative;
    }
}
