/*
 * Static helpers a card app uses to talk to Terrain over broadcasts. The dispatch methods target a
 * named receiver class in another package with ACTION_EXT_CARD_DISPATCH and a request type. The
 * sendHTMLResponse variants render Mustache templates into HTML and broadcast it under
 * ACTION_EXT_CARD_CALLBACK. A response needs a card id and type, which come either from the caller
 * or from shared preferences. saveCardMeta stores them there (TerrainBroadcastReceiver does this
 * for each valid broadcast) and getCardMeta reads them back, so the overloads without meta only
 * send after a save.
 */
package com.torvorio.nativesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.lanrodex.dash.sdk.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Provides the bases utilities for interfacing with Samsung Dash/Terrain ecosystem
 */
public class TerrainBase {
	private static final String TAG = TerrainBase.class.getName();

	/**
	 * Plain mutable pair with no checks of its own; sendHTMLResponse(Context,String) tests both
	 * fields before using them.
	 */
	public static class CardMeta {
		public String cardId;
		public String cardType;
	}

	/**
	 * For the case of processing data from a card/view and replying
	 * @param packageName should be the package of the other app/card
	 * @param handlerName is the class name of the receiver the request is dispatched to
	 * @param eventData should be the EventData that was received from the handler
	 */
	public static void sendHTMLRequest(Context context, String packageName, String handlerName, TerrainEventData eventData) {
		// Empty package or handler names, or null event data, are logged and rejected with
		// IllegalArgumentException before any intent is built.
		if( TextUtils.isEmpty(packageName) || TextUtils.isEmpty(handlerName) || eventData == null ) {
			String errorMsg = "invalid params supplied";
			Log.e(TAG, "NATIVE: sendHTMLRequest() -- ERROR: " + errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}

		Intent intent = new Intent(Constants.ACTION_EXT_CARD_DISPATCH);
		// setClassName makes the intent explicit, so only that receiver class in that package gets
		// it, whatever other receivers listen for the action.
		intent.setClassName(packageName, handlerName);
		// Lets the broadcast reach a card app that is in the stopped state, which a plain
		// broadcast would skip.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// REQUEST_TYPE_HTML (1) makes TerrainBroadcastReceiver.onReceive in the target call
		// onLoadData.
		intent.putExtra(Constants.REQUEST_TYPE, TerrainBroadcastReceiver.REQUEST_TYPE_HTML);
		intent.putExtra(Constants.EXT_CARD_KEY_EVENT_DATA, eventData);
		intent.setType("text/plain");
		Log.d(TAG, "NATIVE: sendHTMLRequest() -- " + packageName +  " FOUND in device, sending msg to " + handlerName);
		context.sendBroadcast(intent);
	}

	/**
	 * Same explicit dispatch as sendHTMLRequest, differing only in the request type:
	 * REQUEST_TYPE_EVENT_HANDLED (2) routes to onClick in the target receiver.
	 */
	public static void sendEvent(Context context, String packageName, String handlerName, TerrainEventData eventData) {
		Log.d(TAG, "NATIVE: sendEvent() -- START: packageName=" + packageName + ", handlerName=" + handlerName);
		if( TextUtils.isEmpty(packageName) || TextUtils.isEmpty(handlerName) || eventData == null ) {
			String errorMsg = "invalid params supplied";
			Log.e(TAG, "NATIVE: sendEvent() -- ERROR: " + errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}

		Intent intent = new Intent(Constants.ACTION_EXT_CARD_DISPATCH);
		intent.setClassName(packageName, handlerName);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.putExtra(Constants.REQUEST_TYPE, TerrainBroadcastReceiver.REQUEST_TYPE_EVENT_HANDLED);
		intent.putExtra(Constants.EXT_CARD_KEY_EVENT_DATA, eventData);
		intent.setType("text/plain");
		Log.d(TAG, "NATIVE: sendEvent() -- " + packageName + " FOUND in device, sending msg to " + handlerName);
		context.sendBroadcast(intent);
	}

	/**
	 * Renders the template using the provided data and sends it back to Terrain as a response
	 * @param context is the context of the caller.
	 * @param cardId should come from the intent sent to the card
	 * @param cardType should come type from the intent sent to the card
	 * @param tmpl is the mustache-syntax template to apply the data to
	 * @param dataObject is the data object used to render the template
	 */
	public static void sendHTMLResponse(Context context, String cardId, String cardType, String tmpl, Object dataObject) {
		// Rendering comes first, so an empty render result fails the checks in the four-argument
		// overload with IllegalArgumentException.
		final String renderData = renderData(tmpl, dataObject);
		sendHTMLResponse(context, cardId, cardType, renderData);
	}

	/**
	 * Convenience method for returning html directly to Terrain. Will attempt to use your
	 * card packages shared preferences to load the necessary cardId and cardType properties
	 * @param context the caller context
	 */
	public static void sendHTMLResponse(Context context, String renderData) {
		// Reads whatever saveCardMeta last stored; with nothing saved both fields are null.
		final CardMeta cardMeta = getCardMeta(context);
		// Unlike the explicit overload, missing meta or empty HTML makes this a silent no-op
		// rather than an exception.
		if( !TextUtils.isEmpty(cardMeta.cardId) && !TextUtils.isEmpty(cardMeta.cardType) && !TextUtils.isEmpty(renderData) ) {
			sendHTMLResponse(context, cardMeta.cardId, cardMeta.cardType, renderData);
		}
	}

	/**
	 * Renders the template resource with the given data and returns it to Terrain using
	 * the card meta saved in shared preferences
	 * @param context the caller context
	 * @param templateParams the data used to render the template
	 * @param templateId the resource ID of the template
	 */
	public static void sendHTMLResponse(Context context, Map<String,Object> templateParams, int templateId) {
		// The rendered resource goes through the shared-prefs overload, so it is silently dropped
		// if no card meta was saved.
		final String renderData = getRenderData(context, templateParams, templateId);
		sendHTMLResponse(context, renderData);
	}

	/**
	 * Terrain only accept the html model (raw string blob) when returing data to the drawer, therefore
	 * one must render their data or html model into a string blob and broadcast the event to Terrain.
	 * @param context is the context of the caller.
	 * @param cardId should come from the intent sent to the card
	 * @param cardType should come type from the intent sent to the card
	 * @param renderData is the rendered (ready to consume) html block
	 */
	public static void sendHTMLResponse(Context context, String cardId, String cardType, String renderData) {
		// All three values must be non-empty; callers that pass receiver fields get this exception
		// if onReceive never stored them.
		if( TextUtils.isEmpty(cardId) || TextUtils.isEmpty(cardType) || TextUtils.isEmpty(renderData) ) {
			String errorMsg = "invalid params supplied";
			Log.e(TAG, "NATIVE: sendHTMLResponse() -- ERROR: " + errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}

		Log.vlongStr(TAG, "NATIVE: sendHTMLResponse() -- renderData() -- " + renderData);
		// No component or package is set, so any receiver registered for ACTION_EXT_CARD_CALLBACK
		// gets the card id, type and HTML.
		Intent responseIntent = new Intent(Constants.ACTION_EXT_CARD_CALLBACK);
		// The card id travels under Intent.EXTRA_TEXT rather than EXT_CARD_KEY_CARD_ID, while type
		// and HTML use the SDK keys, so the receiving side reads the id from EXTRA_TEXT.
		responseIntent.putExtra(Intent.EXTRA_TEXT, cardId);
		responseIntent.putExtra(Constants.EXT_CARD_KEY_CARD_TYPE, cardType);
		responseIntent.putExtra(Constants.EXT_CARD_KEY_HTML, renderData);
		Log.d(TAG, "NATIVE: sendHTMLResponse() -- cardId=" + cardId + ", cardType=" + cardType);
		context.sendBroadcast(responseIntent);
	}

	/**
	 * Reads a raw resource template and returns it's data as a String. This is a
	 * convenience method for obtaining the template string to be used by {@link TerrainBase#sendHTMLResponse(Context,String,String,String,Object)},
	 * {@link #renderData(String, Object)} and/or {@link #sendHTMLResponse(Context,String)}
	 * @param context the context of the caller
	 * @param tplResourceId the resource ID of the template (e.g. R.raw.PlaceHolderData)
	 * @return the string blob of the template (<i>****NOT RENDERED DATA****</i>)
	 */
	public static String readTemplate(Context context, int tplResourceId) {
		// Only negative IDs are rejected here; a non-negative ID with no matching resource makes
		// openRawResource throw Resources.NotFoundException.
		if( tplResourceId < 0 ) {
			throw new IllegalArgumentException("invalid resource ID");
		}

		final InputStream tmplBlobStream = context.getResources().openRawResource(tplResourceId);
		// With no charset given, InputStreamReader decodes with the platform default charset.
		final BufferedReader br = new BufferedReader(new InputStreamReader(tmplBlobStream));
		String str = null;
		StringBuilder tmplBlobSB = new StringBuilder();
		try {
			while( (str = br.readLine()) != null ) {
				// readLine strips line endings, so each line gets '\n' back; "a\r\nb" thus becomes
				// "a\nb\n", always ending in a newline.
				tmplBlobSB.append(str).append('\n');
			}
		}
		catch(Exception ex) {
			// A read failure is only logged; the method still returns the lines read before it,
			// which may be an empty string.
			Log.e(TAG, "readTemplate() -- ERROR: " + ex);
		}
		finally {
			try {
				tmplBlobStream.close();
				br.close();
			}
			catch(IOException ex) { /* no-op */ }
		}
		return tmplBlobSB.toString();
	}

	/**
	 * Provides a programmatic interface for saving the card meta. This is automatically done
	 * for the caller by {@link TerrainBroadcastReceiver#onReceive(Context, Intent)}. It can
	 * also be used if the drawer is pushing data outside of a {@link TerrainBroadcastReceiver}.
	 *
	 * @param context the context of the caller
	 * @param cardId the cardId to save in shared prefs
	 * @param cardType the cardType to save in shared prefs
	 */
	public static void saveCardMeta(Context context, String cardId, String cardType) {
		// Both values must be non-empty, so this method never stores a half-filled pair.
		if( TextUtils.isEmpty(cardId) || TextUtils.isEmpty(cardType) ) {
			throw new IllegalArgumentException("invalud cardId and/or cardType specified");
		}

		final SharedPreferences.Editor prefsEditor = context.getSharedPreferences(Constants.SHARED_PREFS,
				Context.MODE_PRIVATE).edit();
		prefsEditor.putString(Constants.EXT_CARD_KEY_CARD_ID, cardId);
		prefsEditor.putString(Constants.EXT_CARD_KEY_CARD_TYPE, cardType);
		// commit() saves synchronously before returning, so the meta is stored before onReceive
		// goes on to dispatch onLoadData or onClick.
		prefsEditor.commit();
	}

	/**
	 * Provides a programmatic interface for retrieving the card meta previously
	 * saved in shared prefs via {@link #saveCardMeta(Context, String, String)}
	 * @param context the context of the caller
	 * @return the {@link com.torvorio.nativesdk.TerrainBase.CardMeta} object containing
	 *         {@link com.torvorio.nativesdk.TerrainBase.CardMeta#cardId}
	 *         and {@link com.torvorio.nativesdk.TerrainBase.CardMeta#cardType} respectfully,
	 *         either of which is null if it was never saved.
	 */
	public static CardMeta getCardMeta(Context context) {
		// Same prefs file and keys as saveCardMeta; a fresh CardMeta is built on every call.
		final SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);
		CardMeta cardMeta = new CardMeta();
		cardMeta.cardId = prefs.getString(Constants.EXT_CARD_KEY_CARD_ID, null);
		cardMeta.cardType = prefs.getString(Constants.EXT_CARD_KEY_CARD_TYPE, null);
		return cardMeta;
	}

	/**
	 * For common case convenience providing a programmatic interface for rendering a template from a resource ID and a Map of data
	 * @param context the context of the caller
	 * @param data is the Map&lt;String,Object> of data to render the template with
	 * @param tplResourceId is the resource ID of the template to render
	 * @return the rendered template as a string
	 */
	public static String getRenderData(Context context, Map<String,Object> data, int tplResourceId) {
		final String template = TerrainBase.readTemplate(context, tplResourceId);
		// A new compiler with default settings compiles the template on every call, and nothing is
		// cached; under those defaults a variable that cannot be resolved raises
		// MustacheException.
		final Template tmpl = Mustache.compiler().compile(template);
 		final String renderData = tmpl.execute(data);
		return renderData;
	}

	/**
	 * Same compile-and-execute as getRenderData, but on a template string and any context object,
	 * e.g. a Map or an object whose fields the template names.
	 */
	public static String renderData(String tmpl, Object dataObject) {
		final Template t = Mustache.compiler().compile(tmpl);
		return t.execute(dataObject);
	}
}
