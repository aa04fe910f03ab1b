/*
 * Builds and sends the SDK's HTTP requests to a backend whose base URL SDKHelper derives from the
 * configured environment. One lazily created instance holds a Config (environment, app
 * credentials, device id, user agent, device email) and the Context, and every request method
 * reads both. Each method checks its inputs, then assembles a URL, query parameters or a JSON
 * body, gets headers from SDKHelper.generateRequestHeader, packs it all into a RequestData and
 * starts a new HttpTask that reports to the caller's ResultReceiver. getInstance must succeed
 * before any instance method can run, and close drops the shared reference so the next getInstance
 * builds a new one.
 */
package com.lanrodex.dash.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.dash.sdk.location.LocationUtils;
import com.lanrodex.dash.sdk.location.SavedLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the top-level manager class for dash-sdk. All logic should be handled
 * using APIs provided by this class. The class is a singleton
 * class and is used to manage all SDK activities.
 * 
 */
public class DashManager {
	/**
	 * Built once in the constructor and read by every request method for the environment passed to
	 * getBaseUrl and for header generation.
	 */
	private Config _config;
	/**
	 * Shared instance handed out by getInstance. It is null until the first successful
	 * construction and again after close.
	 */
	private static DashManager _Instance;
	/**
	 * Context given to the constructor. It feeds each RequestData and is used for device id, app
	 * version and saved-location lookups.
	 */
	private Context _context;
	private final static String TAG = DashManager.class.getSimpleName();

	/**
	 * Creates configuration object used to communicate to SDK server APIs. The
	 * method needs {@link Context} object which
	 * uses {@link Device} to retrieve relevant device information. The
	 * {@link SDKConstants.Env} determines which environment the
	 * communication is intended for; DEV is used when none is given.
	 * 
	 * @param context
	 * @param env
	 * @param appId
	 * @param appSecret
	 * @throws DashException
	 */
	private DashManager(Context context, SDKConstants.Env env, String appId, String appSecret) throws DashException
	{
		// The checks run in order, null context first and then the credentials.
		// StringUtils.isEmpty rejects both null and "", so a failed check throws before any field
		// is set.
		if (context == null)
			throw new DashException("Context cannot be null");
		if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(appSecret))
			throw new DashException("invalid appId and/or appSecret");
		
		if (env == null) {
			env = SDKConstants.Env.DEV;
			// The fallback is logged as a warning so a missing environment shows up in logs
			// instead of passing silently.
			Log.w(TAG, "no target env specified, defaulting to " + SDKConstants.Env.DEV.toString());
		}
		
		_context = context;
			
		// The device values are read once here and fixed in Config. A later change on the device
		// only takes effect after close followed by a new getInstance.
		final String deviceId = Device.getDeviceId(context);
		final String deviceEmail = Device.getDeviceEmailAddress(context);	
		final String userAgent = Device.getUserAgent(context);

		_config = new Config(env, appId, appSecret, deviceId, userAgent,
				deviceEmail);
		
		Log.d(TAG, "Ctor OK -- config: " + _config);
	}

	/**
	 * The method is used to obtain instance of the manager, singleton style.
	 * For details of individual parameters please see
	 * {@link #DashManager(Context, SDKConstants.Env, String, String)}
	 * 
	 * @param context
	 * @param env
	 * @param appId
	 * @param appSecret
	 * @return the instance of DashManager
	 * @throws DashException
	 */
	public static DashManager getInstance(Context context, SDKConstants.Env env,
			String appId, String appSecret) throws DashException {
		// Null context is rejected on every call, even when an instance already exists and the
		// context would not be used.
		if (context == null)
			throw new DashException("Context cannot be null");
		// Only the first successful call constructs the instance. Later calls return it and ignore
		// their env, appId and appSecret. If the constructor throws, _Instance stays null and the
		// next call tries again.
		if (_Instance == null) {
			_Instance = new DashManager(context, env, appId, appSecret);
		}
		return _Instance;
	}

	public void close() {
		// Only the static reference is cleared. Code still holding this object can keep using it
		// with its old Config and Context.
		_Instance = null;
	}

	/**
	 * Send new user registration notification to the server
	 * 
	 * @param deviceId
	 * @param payload
	 * @param receiver
	 *            for tracking success or failure of the API call
	 * @throws DashException
	 */
	public void registerNewUser(String deviceId, String payload, ResultReceiver receiver)
			throws DashException {
		// Every request here reports its outcome through the receiver, so a missing one is
		// rejected before any work starts.
		if (receiver == null) 
			throw new DashException("must provide a valid receiver object");
		if (StringUtils.isEmpty(deviceId)) {
			Device.getDeviceId(_context);
		}
		// The payload string is sent unchanged as the body. Headers are generated from that same
		// string and the current time, and Content-Type is then added on top, replacing any entry
		// of that name.
		String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v1/api/device";
		Map<String, String> headers = SDKHelper.generateRequestHeader(payload, _config, new Date());
		headers.put("Content-Type", "application/json");
        RequestData data = new RequestData(_context, url);
        data.setHeaders(headers);
        data.setPayload(payload);
        (new HttpTask(receiver, 1)).execute(data);
	}
	
    /**
     * Only builds a URL and sends nothing. With app version 42 and the beta flag on, the result
     * ends in "/store/cards?appversion=42&debug=1".
     */
    public String getCardStoreEndPoint(){
        String url = SDKHelper.getBaseUrl(_config._env, 1) + "/store/cards";
        url += "?appversion=" + SDKHelper.getAppVersionInt(_context);
        if (GlobalPreferences.BETA_CARDS_ENABLED)
            url += "&debug=1";
        return url;
    }
    
    /**
     * The returned endpoint ends in a slash, and callers supply whatever follows it.
     */
    public String getConfigureCardEndPoint(){
        return SDKHelper.getBaseUrl(_config._env, 1)  + "/v1/api/usercards/readsettings/";
    }
    
	/**
	 * Send add User Card notification to the server
	 * 
	 * @param payload
	 * @param receiver
	 *            for tracking success or failure of the API call
	 * @throws DashException
	 */
	public void addUserCard(JSONObject payload, ResultReceiver receiver)
			throws DashException {
		if (receiver == null)
			throw new DashException("must provide a valid receiver object");

		String url = SDKHelper.getBaseUrl(_config._env, 1)
				+ "/v1/api/usercards/add";
		// Headers are generated from the payload as passed in, before the location fields below
		// are added to it.
		final Map<String, String> headers = SDKHelper.generateRequestHeader(payload.toString(),
				_config, new Date());
		headers.put("Content-Type", "application/json");
		RequestData data = new RequestData(_context, url);
		data.setHeaders(headers);
		
		// When the last saved location is valid, its fields are put straight into the caller's
		// JSONObject, so the caller sees the added keys after this returns.
		SavedLocation savedLoc = LocationUtils.getLastSavedLocation(_context);
		if (savedLoc.isValid()) {
		    Log.d(TAG, "LOCATIONDETECT: addUserCard() -- lat=" + savedLoc.getLatitude() + ", lon=" + savedLoc.getLongitude());
		    // If a put throws JSONException, the remaining puts are skipped, the keys already
		    // added stay, and the request is still sent.
		    try {
			    payload.put("udid", Device.getDeviceId(_context));
			    payload.put("action", "addCard");
			    payload.put("timestamp", savedLoc.getTimestamp());
			    payload.put("lat", savedLoc.getLatitude());
			    payload.put("lon", savedLoc.getLongitude());
		    } catch (JSONException e) {
                Log.d(TAG, "JSONException while fetching location data for tracking addCard()");
            }
		}
        
		Log.v(TAG, "addUserCard() -- payload: " + payload);
		// The body is serialized after the location step, so it includes any fields added above.
		data.setPayload(payload.toString());

		new HttpTask(receiver, 1).execute(data);
	}
	

    /**
	 * Send delete User Card notification to the server
	 * 
	 * @param payload
	 * @param receiver
	 *            for tracking success or failure of the API call
	 * @throws DashException
	 */
    public void removeCard(JSONObject payload, ResultReceiver receiver) throws DashException {
        if (receiver == null)
            throw new DashException("must provide a valid receiver object");

        // Unlike updateCards, the device id does not appear in this path, which ends in a slash.
        final String url = SDKHelper.getBaseUrl(_config._env, 1)
                + "/v1/api/usercards/delete/";
        final Map<String, String> headers = SDKHelper.generateRequestHeader(payload.toString(),
                _config, new Date());
        headers.put("Content-Type", "application/json");
        final RequestData data = new RequestData(_context, url);
        data.setHeaders(headers);

        // Unlike addUserCard, the location goes into a nested "transaction" object whose "data"
        // holds the payload's own "cards" array.
        SavedLocation savedLoc = LocationUtils.getLastSavedLocation(_context);
        if (savedLoc.isValid()) {
            Log.d(TAG, "LOCATIONDETECT: removeCard() -- lat=" + savedLoc.getLatitude() + ", lon=" + savedLoc.getLongitude());
            try {
                JSONObject transaction = new JSONObject();
                transaction.put("udid", Device.getDeviceId(_context));
                transaction.put("action", "removeCard");
                transaction.put("timestamp", savedLoc.getTimestamp());
                transaction.put("lat", savedLoc.getLatitude());
                transaction.put("lon", savedLoc.getLongitude());
                JSONObject jdata = new JSONObject();
                // getJSONArray throws JSONException when "cards" is missing or not an array. The
                // catch below then drops the whole transaction, and the payload is sent without
                // it.
                jdata.put("cards", payload.getJSONArray("cards"));
                transaction.put("data", jdata);

                // This mutates the caller's payload, which gains a "transaction" key.
                payload.put("transaction", transaction);
            } catch (JSONException e) {
                Log.d(TAG, "JSONException while fetching location data for tracking addCard()");
            }
        }
        
        data.setPayload(payload.toString());

        new HttpTask(receiver, 1).execute(data);
    }

    public void updateCards(JSONObject payload, ResultReceiver receiver) throws DashException {
        if (receiver == null)
            throw new DashException("must provide a valid receiver object");
        
        Log.d(TAG, "updateCards() -- START");
        
        // The device id is appended to the path, giving a URL of the form
        // ".../v1/api/usercards/<deviceId>".
        final String url = SDKHelper.getBaseUrl(_config._env, 1)
                + "/v1/api/usercards/" + Device.getDeviceId(_context);
      
        final Map<String, String> headers = SDKHelper.generateRequestHeader(payload.toString(),
                _config, new Date());
        headers.put("Content-Type", "application/json");
        final RequestData data = new RequestData(_context, url);
        data.setHeaders(headers);
        
        SavedLocation savedLoc = LocationUtils.getLastSavedLocation(_context);
        if (savedLoc.isValid()) {
            Log.d(TAG, "LOCATIONDETECT: updateCards() -- lat=" + savedLoc.getLatitude() + ", lon=" + savedLoc.getLongitude());
            try {
                JSONObject transaction = new JSONObject();
                transaction.put("udid", Device.getDeviceId(_context));
                transaction.put("action", "updateCards");
                transaction.put("timestamp", savedLoc.getTimestamp());
                transaction.put("lat", savedLoc.getLatitude());
                transaction.put("lon", savedLoc.getLongitude());
                JSONObject jdata = new JSONObject();
                // As in removeCard, a missing or non-array "cards" key makes the transaction be
                // left out while the request still goes ahead.
                jdata.put("cards", payload.getJSONArray("cards"));
                transaction.put("data", jdata);

                payload.put("transaction", transaction);
            } catch (JSONException e) {
                Log.d(TAG, "JSONException while fetching location data for tracking addCard()");
            }
        }

        data.setPayload(payload.toString());

        // The task is created with 4, where addUserCard and removeCard pass 1.
        new HttpTask(receiver, 4).execute(data);
        
        // execute only starts the task, so this END log is written before the request completes.
        Log.d(TAG, "updateCards() -- END");
    }
    
    
    /**
     * Returns the started HttpTask so the caller can keep a handle to it, for example to cancel
     * it.
     */
    public HttpTask getCardData(ResultReceiver receiver, String cardType, String cardID, double multiplier, Double latitude, Double longitude)
            throws DashException {
        if (receiver == null)
            throw new DashException("must provide a valid receiver object");
        
        Log.d(TAG, "getCardData() -- START");
        
        // A zero or negative multiplier is replaced, so -2 or 0 is sent as "1.0".
        if (multiplier <= 0.0)
            multiplier = 1.0;
        String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v1/api/cards/search";

        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        BasicNameValuePair qparamsQ = new BasicNameValuePair("q", cardType);
        BasicNameValuePair qparamsMultiplier = new BasicNameValuePair("multiplier",
                Double.toString(multiplier));
        // Latitude and longitude are converted to strings here, before the unknown-location check,
        // so neither may be null even when the location is unknown.
        BasicNameValuePair qparamsLatitude = new BasicNameValuePair("lat", latitude.toString());
        BasicNameValuePair qparamsLongitude = new BasicNameValuePair("lon", longitude.toString());
        BasicNameValuePair qparamsCardId = new BasicNameValuePair("card_id", cardID);
        BasicNameValuePair qpramsTheme = new BasicNameValuePair("theme", GlobalPreferences.getHexColor(GlobalPreferences.KEY_DEFAULT_THEME,
                GlobalPreferences.DEFAULT_THEME));
        BasicNameValuePair qpramsStyle = new BasicNameValuePair("style", GlobalPreferences.getString(GlobalPreferences.KEY_DEFAULT_STYLE, GlobalPreferences.STYLE));

        // When the preference is on, the debug pair is put first in the query list, ahead of the
        // card parameters.
        if (GlobalPreferences.HTTP_DEBUG_PARAM) {
            qparams.add(new BasicNameValuePair("debug", "1"));
        }

        qparams.add(qparamsQ);
        qparams.add(qparamsMultiplier);
        qparams.add(qparamsCardId);
        qparams.add(qpramsTheme);
        qparams.add(qpramsStyle);

    	    // -1000 marks an unknown location
    	    if (latitude != -1000 && longitude != -1000) {
    	        // The pair is added only when neither unboxed value equals the marker. With
    	        // lat=40.7 and lon=-1000, neither "lat" nor "lon" is sent.
    	        qparams.add(qparamsLatitude);
    	        qparams.add(qparamsLongitude);
    	    }
    	    
        // Headers are generated from the encoding of an empty parameter list, not from qparams.
        // The card parameters are not part of that header input.
        final Map<String, String> headers = SDKHelper.generateRequestHeader(
        		URLEncodedUtils.format(new ArrayList<NameValuePair>(), "utf-8"),
        		_config, new Date());
        
        final RequestData data = new RequestData(_context, url);
        data.setQueryParams(qparams);    
        data.setHeaders(headers);
        // Cache is off, so each call goes to the network, unlike getCardTemplate, which builds the
        // same query with caching on.
        data.setUseCache(false);

        Log.d(TAG,"getCardData() - url: " + data._url);

        HttpTask task = new HttpTask(receiver, 2);
        task.execute(data);
        
        return task;
    }
    
    public void getCardSettings(ResultReceiver receiver, String cardType, String cardID)
            throws DashException {
        if (receiver == null)
            throw new DashException("must provide a valid receiver object");
        
        Log.d(TAG, "getCardSettings() -- START");
        
        String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v1/api/usercards/readsettingsonly/";

        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        BasicNameValuePair qparamsCardType = new BasicNameValuePair("card_type", cardType);
        BasicNameValuePair qparamsCardId = new BasicNameValuePair("card_id", cardID);
        BasicNameValuePair qpramsTheme = new BasicNameValuePair("theme", GlobalPreferences.getHexColor(GlobalPreferences.KEY_DEFAULT_THEME,
                GlobalPreferences.DEFAULT_THEME));
        BasicNameValuePair qpramsStyle = new BasicNameValuePair("style", GlobalPreferences.getString(GlobalPreferences.KEY_DEFAULT_STYLE, GlobalPreferences.STYLE));
        
        // Here debug=1 is added on every call, without the HTTP_DEBUG_PARAM check used by the
        // other read methods.
        qparams.add(new BasicNameValuePair("debug", "1"));

        qparams.add(qparamsCardType);
        qparams.add(qparamsCardId);
        qparams.add(qpramsTheme);
        qparams.add(qpramsStyle);
        
        final Map<String, String> headers = SDKHelper.generateRequestHeader(
                URLEncodedUtils.format(new ArrayList<NameValuePair>(), "utf-8"),
                _config, new Date());

        final RequestData data = new RequestData(_context, url);
        data.setQueryParams(qparams);    
        data.setHeaders(headers);
        data.setUseCache(false);

        Log.d(TAG,"getCardSettings() - url: " + data._url);

        // The task is started but not returned, so the caller cannot hold a handle to it.
        HttpTask task = new HttpTask(receiver, 2);
        task.execute(data);
    }

    public void getFeaturedStoreCards(ResultReceiver receiver)
            throws DashException {
        if (receiver == null)
            throw new DashException("must provide a valid receiver object");
        
        Log.d(TAG, "getFeaturedStoreCards() -- START");
        
        // The featured, popular, new, search and category lookups all hit this one endpoint and
        // differ only in their query parameters and cache setting.
        String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v2/api/storecards";

        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        BasicNameValuePair qparamQ = new BasicNameValuePair("featured", "1");
        BasicNameValuePair qparamLimit = new BasicNameValuePair("limit", "5");

        if (GlobalPreferences.HTTP_DEBUG_PARAM) {
            qparams.add(new BasicNameValuePair("debug", "1"));
        }
        
        qparams.add(qparamQ);
        qparams.add(qparamLimit);
        
        
        final Map<String, String> headers = SDKHelper.generateRequestHeader(
                URLEncodedUtils.format(new ArrayList<NameValuePair>(), "utf-8"),
                _config, new Date());

        final RequestData data = new RequestData(_context, url);
        data.setQueryParams(qparams);    
        data.setHeaders(headers);
        // Caching is allowed for this list, as for popular, new and category results. Search and
        // card data turn it off.
        data.setUseCache(true);

        Log.d(TAG,"getFeaturedStoreCards() - url: " + data._url);

        HttpTask task = new HttpTask(receiver, 2);
        // executeOnExecutor with the thread pool lets several store-list requests run at once
        // instead of queuing on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }
    
    public void getPopularStoreCards(ResultReceiver receiver)
            throws DashException {
        if (receiver == null)
            throw new DashException("must provide a valid receiver object");
        
        Log.d(TAG, "getPopularStoreCards() -- START");
        
        String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v2/api/storecards";

        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        // Popular cards are the first 12 results sorted by installs.
        BasicNameValuePair qparamQ = new BasicNameValuePair("sort", "installs");
        BasicNameValuePair qparamLimit = new BasicNameValuePair("limit", "12");

        if (GlobalPreferences.HTTP_DEBUG_PARAM) {
            qparams.add(new BasicNameValuePair("debug", "1"));
        }
        
        qparams.add(qparamQ);
        qparams.add(qparamLimit);
        
        
        final Map<String, String> headers = SDKHelper.generateRequestHeader(
                URLEncodedUtils.format(new ArrayList<NameValuePair>(), "utf-8"),
                _config, new Date());

        final RequestData data = new RequestData(_context, url);
        data.setQueryParams(qparams);    
        data.setHeaders(headers);
        data.setUseCache(true);

        Log.d(TAG,"getPopularStoreCards() - url: " + data._url);

        HttpTask task = new HttpTask(receiver, 2);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }

	public void getNewStoreCards(ResultReceiver receiver)
            throws DashException {
        if (receiver == null)
            throw new DashException("must provide a valid receiver object");
        
	    Log.d(TAG, "getNewStoreCards() -- START");

	    String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v2/api/storecards";

	    List<NameValuePair> qparams = new ArrayList<NameValuePair>();
	    // New cards are the first 12 results sorted by date.
	    BasicNameValuePair qparamQ = new BasicNameValuePair("sort", "date");
	    BasicNameValuePair qparamLimit = new BasicNameValuePair("limit", "12");

	    if (GlobalPreferences.HTTP_DEBUG_PARAM) {
	        qparams.add(new BasicNameValuePair("debug", "1"));
	    }
	    
	    qparams.add(qparamQ);
	    qparams.add(qparamLimit);


	    final Map<String, String> headers = SDKHelper.generateRequestHeader(
	            URLEncodedUtils.format(new ArrayList<NameValuePair>(), "utf-8"),
	            _config, new Date());

	    final RequestData data = new RequestData(_context, url);
	    data.setQueryParams(qparams);    
	    data.setHeaders(headers);
	    data.setUseCache(true);

	    Log.d(TAG,"getNewStoreCards() - url: " + data._url);

	    HttpTask task = new HttpTask(receiver, 2);
	    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

	}

    public void searchStoreCards(ResultReceiver receiver, String searchTerm, int verbose)
            throws DashException {
        if (receiver == null)
            throw new DashException("must provide a valid receiver object");
        // TextUtils.isEmpty rejects both null and "" before any parsing. A term of exactly "@@"
        // passes this check and becomes empty after the prefix is removed.
        if (TextUtils.isEmpty(searchTerm))
            throw new DashException("must provide a valid query");
        
        Log.d(TAG, "searchStoreCards() -- START");
        
        String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v2/api/storecards";

        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        BasicNameValuePair qparamLimit = new BasicNameValuePair("limit", "15");

        // a leading "@@" in the search term turns on the debug parameter
        boolean DEBUG = GlobalPreferences.HTTP_DEBUG_PARAM || searchTerm.startsWith("@@");
       	// For "@@weather", DEBUG is true, the term sent is "weather" and debug=1 is added. With
       	// the preference on and a plain term, only debug=1 is added.
       	if(DEBUG) {
       		if(searchTerm.startsWith("@@")) {
       			searchTerm = searchTerm.substring(2);
       		}
       		qparams.add(new BasicNameValuePair("debug", "1"));
       	}

       	// verbose is passed through as the caller's integer, unchecked, and goes ahead of the
       	// search term in the query list.
       	qparams.add(new BasicNameValuePair("verbose", Integer.toString(verbose)));
        BasicNameValuePair qparamQ = new BasicNameValuePair("search", searchTerm);
        
        qparams.add(qparamQ);
        qparams.add(qparamLimit);
        
        
        final Map<String, String> headers = SDKHelper.generateRequestHeader(
                URLEncodedUtils.format(new ArrayList<NameValuePair>(), "utf-8"),
                _config, new Date());

        final RequestData data = new RequestData(_context, url);
        data.setQueryParams(qparams);    
        data.setHeaders(headers);
        // Search results are never served from cache, so each query goes to the network.
        data.setUseCache(false);

        Log.d(TAG,"searchStoreCards() - url: " + data._url);

        HttpTask task = new HttpTask(receiver, 2);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        
    }

    public void getCategoryStoreCards(ResultReceiver receiver, String category)
            throws DashException {
        if (receiver == null)
            throw new DashException("must provide a valid receiver object");
        
        Log.d(TAG, "getCategoryStoreCards() -- START");
        
        // Locale.US keeps the lowering independent of the device locale. For example, "NEWS"
        // always becomes "news". category must be non-null, or this line throws before any request
        // is built.
        category = category.toLowerCase(Locale.US);
        String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v2/api/storecards";

        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        BasicNameValuePair qparamCategory = new BasicNameValuePair("category", category);

        if (GlobalPreferences.HTTP_DEBUG_PARAM) {
            qparams.add(new BasicNameValuePair("debug", "1"));
        }
        
        qparams.add(qparamCategory);
        
        
        final Map<String, String> headers = SDKHelper.generateRequestHeader(
                URLEncodedUtils.format(new ArrayList<NameValuePair>(), "utf-8"),
                _config, new Date());

        final RequestData data = new RequestData(_context, url);
        data.setQueryParams(qparams);    
        data.setHeaders(headers);
        data.setUseCache(true);

        Log.d(TAG,"getCategoryStoreCards() - url: " + data._url);

        HttpTask task = new HttpTask(receiver, 2);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }
    
    /**
     * Builds the same query as getCardData but lets the cache be used, honors forceRefresh and
     * returns nothing.
     */
    public void getCardTemplate(ResultReceiver receiver, boolean forceRefresh, String cardType, String cardID, double multiplier, Double latitude, Double longitude)
            throws DashException {
        if (receiver == null)
            throw new DashException("must provide a valid receiver object");
        
        Log.d(TAG, "getCardTemplate() for cardType " + cardType);

        if (multiplier <= 0.0)
            multiplier = 1.0;
        String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v1/api/cards/search";

        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        BasicNameValuePair qparamsQ = new BasicNameValuePair("q", cardType);
        BasicNameValuePair qparamsMultiplier = new BasicNameValuePair("multiplier",
                Double.toString(multiplier));
        BasicNameValuePair qparamsLatitude = new BasicNameValuePair("lat", latitude.toString());
        BasicNameValuePair qparamsLongitude = new BasicNameValuePair("lon", longitude.toString());
        BasicNameValuePair qparamsCardId = new BasicNameValuePair("card_id", cardID);
        BasicNameValuePair qpramsTheme = new BasicNameValuePair("theme", GlobalPreferences.getHexColor(GlobalPreferences.KEY_DEFAULT_THEME,
                GlobalPreferences.DEFAULT_THEME));
        BasicNameValuePair qpramsStyle = new BasicNameValuePair("style", GlobalPreferences.getString(GlobalPreferences.KEY_DEFAULT_STYLE, GlobalPreferences.STYLE));

        if (GlobalPreferences.HTTP_DEBUG_PARAM) {
            qparams.add(new BasicNameValuePair("debug", "1"));
        }

        qparams.add(qparamsQ);
        qparams.add(qparamsMultiplier);
        qparams.add(qparamsCardId);
        qparams.add(qpramsTheme);
        qparams.add(qpramsStyle);

    	    // As in getCardData, both coordinates are left out when either one equals the unknown
    	    // marker.
    	    if (latitude != -1000 && longitude != -1000) {
    	        qparams.add(qparamsLatitude);
    	        qparams.add(qparamsLongitude);
    	    }
    	    
        final Map<String, String> headers = SDKHelper.generateRequestHeader(
        		URLEncodedUtils.format(new ArrayList<NameValuePair>(), "utf-8"),
        		_config, new Date());
        final RequestData data = new RequestData(_context, url);
        data.setQueryParams(qparams);    
        data.setHeaders(headers);
        // forceRefresh is set before caching is enabled. RequestData then gets both flags, so a
        // refresh can bypass a cached template.
        data.setForceRefresh(forceRefresh);
        data.setUseCache(true);

        Log.d(TAG,"getCardTemplate() - url: " + data._url);

        HttpTask task = new HttpTask(receiver, 2);
        task.execute(data);
    }

	public void getUserCards(ResultReceiver receiver, boolean forceRefresh, String onboardingCategories) throws DashException {
	        
	    Log.d(TAG, "USERCARDS: getUserCards() - START");
		    
	    // Unlike the other methods, the START log is written before the receiver check, so it also
	    // appears for calls that are rejected.
	    if (receiver == null)
	        throw new DashException("invalid receiver specified");
        String targetUrl = SDKHelper.getBaseUrl(_config._env, 1)
                + "/v2/api/usercards";
        Log.d(TAG, "USERCARDS: getUserCards: Fetching list from url: " + targetUrl);
    
        // Headers are generated from an empty payload string, since this request has no body.
        final Map<String, String> headers = SDKHelper.generateRequestHeader("", _config,
                new Date());
        final RequestData data = new RequestData(_context, targetUrl);
        data.setHeaders(headers);
        data.setForceRefresh(forceRefresh);
        data.setUseCache(true);
    
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        BasicNameValuePair qparamVerbose = new BasicNameValuePair("verbose", "2");
        qparams.add(qparamVerbose);
        // A non-empty list adds onboarding_categories with the caller's string unchanged, plus
        // reset=1. With "news,sports", the query holds verbose=2, onboarding_categories and
        // reset=1. Null or "" sends verbose=2 alone.
        if (!TextUtils.isEmpty(onboardingCategories)) {
            Log.d(TAG, "getUserCards() -- resetting to onboarding selections " + onboardingCategories);
            BasicNameValuePair qparamOnboardingCategories = new BasicNameValuePair("onboarding_categories", onboardingCategories);
            BasicNameValuePair qparamReset = new BasicNameValuePair("reset", "1");
            qparams.add(qparamOnboardingCategories);
            qparams.add(qparamReset);
        } else {
			Log.d(TAG, "getUserCards() -- onboarding categoryKeys are empty, no need to reset. ");
		}
        // The query parameters are attached after the headers were generated, so they play no part
        // in the header input.
        data.setQueryParams(qparams);
    
        Log.d(TAG, "USERCARDS: getUserCards() - END: targetUrl=" + data._url);
    
        HttpTask task = new HttpTask(receiver, 2);
        task.execute(data);
	}

	public void getUserCards(ResultReceiver receiver, boolean forceRefresh) throws DashException {
		// Passing null means the onboarding and reset parameters are never added.
		getUserCards(receiver, forceRefresh, null);
	}
	
	public void submitLogEvents(String eventData, ResultReceiver receiver) throws DashException {

        String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v2/api/analytics/appdata";
        Log.d(TAG, "target url:"+url);
        
        // Unlike the other requests, the headers here are only Content-Type and are not built by
        // SDKHelper.generateRequestHeader.
        final Map<String, String> headers = new HashMap<String, String>();

        headers.put("Content-Type", "application/json");
        
        final RequestData data = new RequestData(_context, url);
        data.setHeaders(headers);
        // eventData is sent unchanged as the JSON body.
        data.setPayload(eventData);

        (new HttpTask(receiver, 1)).execute(data);
		
    }
	
	public void getPSATemplate(String pkgInfo, String template, boolean forceRefresh, ResultReceiver receiver) throws DashException {

        if (receiver == null)
            throw new DashException("must provide a valid receiver object");
        
        // The template name is appended to the path as given, so "foo" yields
        // ".../v1/api/psa/foo".
        String url = SDKHelper.getBaseUrl(_config._env, 1) + "/v1/api/psa/" + template;
        
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        BasicNameValuePair qparamQ = new BasicNameValuePair("q", "update");
        BasicNameValuePair qpramsTheme = new BasicNameValuePair("theme", GlobalPreferences.getHexColor(GlobalPreferences.KEY_DEFAULT_THEME,
                GlobalPreferences.DEFAULT_THEME));
        BasicNameValuePair qpramsStyle = new BasicNameValuePair("style", GlobalPreferences.getString(GlobalPreferences.KEY_DEFAULT_STYLE, GlobalPreferences.STYLE));

        if (GlobalPreferences.HTTP_DEBUG_PARAM) {
            qparams.add(new BasicNameValuePair("debug", "1"));
        }

        qparams.add(qparamQ);
        qparams.add(qpramsTheme);
        qparams.add(qpramsStyle);
        
        final Map<String, String> headers = SDKHelper.generateRequestHeader(
                URLEncodedUtils.format(new ArrayList<NameValuePair>(), "utf-8"),
                _config, new Date());
        // The caller's package info goes in a curr_version header, added after the generated
        // headers so it overrides any entry of that name.
        headers.put("curr_version", pkgInfo);
        
        final RequestData data = new RequestData(_context, url);
        data.setQueryParams(qparams);    
        data.setHeaders(headers);
        data.setForceRefresh(forceRefresh);
        // Caching is off, and forceRefresh is still passed to RequestData along with it.
        data.setUseCache(false);

        Log.d(TAG,pkgInfo+" getPSATemplate() - url: " + data._url);

        HttpTask task = new HttpTask(receiver, 2);
        task.execute(data);
    }

}
