package com.lanrodex.dash.sdk;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fetches the most used apps from the remote service.
 *  
 *  {@link #getMostUsedApps(ResultReceiver, String)} 
 *  runs on a background thread and the results for the fetching are returned
 *  into the calling object's {@link ResultReceiver#onReceiveResult(int, android.os.Bundle)} method
 *  
 */
public class MelroRoManager {

	private static final String TAG = MelroRoManager.class.getSimpleName();

	private static MelroRoManager _Instance;

	private Context _context;

	private static final String BASE_URL = System.getProperty("melroro.usage.url", "http://apps-usage.example/");
	private static final String VID = "vid";

	/**
	 * Constructor
	 * 
	 * @param context
	 * @throws DashException
	 */
	private MelroRoManager(final Context context) throws DashException {

        //validate context data
        if(context == null) {
            throw new DashException("Context cannot be null");
        }

		this._context = context;
	}

	/**
	 * Returns the shared instance, creating it on the first call.
	 * 
	 * @return
	 * @throws DashException 
	 */
	public static MelroRoManager getInstance(final Context context) throws DashException {
	    //validate context data
	    if(context == null) {
	        throw new DashException("Context cannot be null");
	    }

		// The first caller's context is kept for the life of the instance; later contexts are
		// ignored until close() clears it.
		if (_Instance == null) {
			_Instance = new MelroRoManager(context);
		}
		return _Instance;
	}

	public void close() {
		// Clearing the instance lets the next getInstance build a new one with a fresh context.
		_Instance = null;
	}
	
	/**
	 * SHOULD BE NON-BLOCKING
	 * Make call on a background task and when done return via the receiver
	 * passed in.
	 * 
	 * @param resultReceiver
	 * @param vid
	 * @return
	 * @throws DashException
	 */
	public HttpTask getMostUsedApps(final ResultReceiver resultReceiver, final String vid) throws DashException {

        //validate result receiver
        if(resultReceiver == null) {
            throw new DashException("must provide a valid receiver object");
        }

        Log.d(TAG, "getMostUsedApps() -- START");

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		String url = BASE_URL;
		
		// VID
		final NameValuePair vidParam = new BasicNameValuePair(VID, Device.getDeviceId(_context));
		params.add(vidParam);
		
		// URL to fetch
		final RequestData requestData = new RequestData(_context, url);
		
		// query params
		requestData.setQueryParams(params);
		
		// headers
		final Map<String, String> headers = new HashMap<String, String>();
		
		// set headers
		requestData.setHeaders(headers);
        requestData.setUseCache(false);

		Log.d(TAG, "getMostUsedApps() - url: " + requestData._url);

        // The value 2 is passed unchanged to HttpTask; its meaning is defined there.
        final HttpTask httpTask = new HttpTask(resultReceiver, 2);
        httpTask.execute(requestData);

        return httpTask;
	}

}
