/*
 * Base receiver a card app subclasses to answer Terrain broadcasts. onReceive pulls
 * TerrainEventData from the intent and stores its card id and type both in fields and in shared
 * preferences. It then calls onLoadData or onClick according to the request type. Subclasses reply
 * through sendHTMLResponse or setData, which use the stored fields. They can fetch remote content
 * with fetchData, whose default listeners forward to onFetchDataSuccess and onFetchDataError.
 */
package com.torvorio.nativesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.lanrodex.dash.sdk.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for dynamically loading data on a Terrain card
 */
public abstract class TerrainBroadcastReceiver extends BroadcastReceiver implements TerrainListener {
	/**
	 * Same string as Constants.REQUEST_TYPE, and onReceive reads the literal "request_type", so
	 * all three must stay equal.
	 */
	public static final String REQUEST_TYPE                          = "request_type";
	/**
	 * 1 and 2 coincide with Constants.REQUEST_TYPE_LOAD_DATA and REQUEST_TYPE_ON_CLICK;
	 * TerrainBase's dispatch methods send these two.
	 */
	public static final int REQUEST_TYPE_HTML                        = 1;	// Terrain requesting card to dynamically load data for card
	public static final int REQUEST_TYPE_EVENT_HANDLED               = 2;	// forwarding of an event to enable handling in the handling package
	/**
	 * Set in onReceive and read by the send and setData helpers, which throw
	 * IllegalArgumentException via TerrainBase unless onReceive has accepted a broadcast on this
	 * instance.
	 */
	protected String mCardId                                         = null;
	protected String mCardType                                       = null;
	private static final String TAG                                  = TerrainBroadcastReceiver.class.getName();
	/**
	 * Static, so one Volley queue serves every receiver instance and broadcast; fetchData builds
	 * it lazily.
	 */
	private static RequestQueue sRequestQueue                        = null;

	/**
	 * final so subclasses cannot skip the meta saving and dispatch; they implement onLoadData and
	 * onClick instead.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.d(TAG, "NATIVE: TerrainBroadcastReceiver::onReceive() -- START");

		final TerrainEventData eventData = (TerrainEventData)intent.getParcelableExtra(Constants.EXT_CARD_KEY_EVENT_DATA);
		mCardId = eventData.getCardId();
		mCardType = eventData.getCardType();
		// Broadcasts missing a card id or type are logged and dropped before anything is saved or
		// dispatched.
		if( TextUtils.isEmpty(mCardId) || TextUtils.isEmpty(mCardType) ) {
			Log.e(TAG, "NATIVE: TerrainBroadcastReceiver::onReceive() -- ERROR: invalid cardId and/or cardType, no-op.");
			return;
		}

		// save the card meta for use by TerrainBase.sendHTMLResponse(Context, String)
		TerrainBase.saveCardMeta(context, mCardId, mCardType);

		// getInt yields 0 when the key is missing; 0 and any other unknown value fall to default,
		// and no callback runs.
		int requestType = intent.getExtras().getInt("request_type");
		switch(requestType) {
		case REQUEST_TYPE_HTML:
			Log.d(TAG, "NATIVE: TerrainBroadcastReceiver::onReceive() -- REQUEST_TYPE_HTML");
			onLoadData(context, eventData);
			break;
		case REQUEST_TYPE_EVENT_HANDLED:
			Log.d(TAG, "NATIVE: TerrainBroadcastReceiver::onReceive() -- REQUEST_TYPE_EVENT_HANDLED");
			onClick(context, eventData);
			break;
		default:break;
		}

		Log.d(TAG, "NATIVE: TerrainBroadcastReceiver::onReceive() -- END");
	}

	/**
	 * Renders the template using the provided data and sends it back to Terrain as a response
	 * @param context is the context of the caller.
	 * @param tmpl is the mustache-syntax template to apply the data to
	 * @param dataObject is the data object used to render the template
	 */
	public void sendHTMLResponse(Context context, String tmpl, Map<String, Object> dataObject) {
		TerrainBase.sendHTMLResponse(context, mCardId, mCardType, tmpl, dataObject);
	}

	/**
	 * Sends the rendered data to terrain.
	 * The basic use case is via. raw strings (e.g. via fetchData GET response) or
	 * the use of a {@link com.samskivert.mustache.Template} instance to handle both
	 * raw strings and {@link com.samskivert.mustache.Template#execute(Object)} responses
	 *
	 * @param context the callers context
	 * @param renderData the fully rendered string blob of data (usually a rendered html block)
	 */
	public void sendHTMLResponse(Context context, String renderData) {
		TerrainBase.sendHTMLResponse(context, mCardId, mCardType, renderData);
	}

	/**
	 * Sets the dynamic data of a card by rendering the template resource with the
	 * given data and sending the result to Terrain
	 * @param context the callers context
	 * @param tplResId the resource id of the template (e.g. R.raw.Template)
	 * @param data the map of data meant to render the template
	 */
	public final void setData(Context context, int tplResId, Map<String, Object> data) {
		// Only this overload turns a null map into an empty one; the String overload hands its map
		// straight to execute.
		if( data == null ) {
			data = new HashMap<String,Object>();
		}
		final String template = TerrainBase.readTemplate(context, tplResId);
		setData(context, template, data);
	}

	/**
	 * Sets the dynamic data of a card by rendering the template string with the
	 * given data and sending the result to Terrain
	 * @param context the callers context
	 * @param tplBlob the template string blob
	 * @param data the map of data meant to render the template
	 */
	public final void setData(Context context, String tplBlob, Map<String, Object> data) {
		// Renders on the caller's thread and sends with the card meta that onReceive stored in the
		// fields.
		final Template tmpl = Mustache.compiler().compile(tplBlob);
		final String renderData = tmpl.execute(data);
		Log.vlongStr(TAG, "NATIVE: TerrainBroadcastReceiver::setData() -- renderData: " + renderData);
		TerrainBase.sendHTMLResponse(context, mCardId, mCardType, renderData);
	}

	/**
	 * Fetches remote data and uses a default implementation
	 * of the Volley response handlers: {@link Response.Listener} and {@link Response.ErrorListener}
	 * @param context The {@link android.content.Context} to use.
	 * @param url The URL of the request to make
	 */
	public void fetchData(final Context context, String url) {
		Log.d(TAG, "NATIVE: TerrainBroadcastReceiver::fetchData() -- url=" + url);
		// Both listeners capture the context of this call and run when Volley delivers the result
		// on the main thread, typically after onReceive has returned.
		fetchData(context, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "NATIVE: TerrainBroadcastReceiver::fetchData() -- SUCCESS");
				onFetchDataSuccess(context, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "NATIVE: TerrainBroadcastReceiver::fetchData() -- ERROR: " + error.getMessage());
				onFetchDataError(context, error);
			}
		});
	}

	/**
	 * Fetches remote data and passes the response and errors to the caller
	 * @param context the context of the caller
	 * @param url the url of the request
	 * @param responseListener The listener for the Volley {@link com.android.volley.Request}
	 * @param errorListener The listener for errors
	 */
	public void fetchData(Context context, String url, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
		// The queue is built from the first caller's context and reused for every later request,
		// whatever context those pass.
		if (sRequestQueue == null) {
			Log.d(TAG, "NATIVE: TerrainBroadcastReceiver::fetchData() -- creating new Volley Request Queue..");
			sRequestQueue = Volley.newRequestQueue(context);
		}
		// Plain GET with Volley's default retry policy; the body arrives as a String in
		// responseListener.
		StringRequest request = new StringRequest(Method.GET, url, responseListener, errorListener);
		sRequestQueue.add(request);
		Log.d(TAG, "NATIVE: TerrainBroadcastReceiver::fetchData() -- *** request dispatched..");
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// default implementations of TerrainListener interface as we are an abstract class
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override public void onFetchDataSuccess(Context context, String response) { }

	/**
	 * Empty defaults, so subclasses override only what they use; onLoadData and onClick stay
	 * abstract.
	 */
	@Override public void onFetchDataError(Context context, Exception error) { }
}
