/*
 * A Jackson-mapped model of one user card, built empty, from a title and type, or from the current
 * row of a database Cursor. The cursor constructor copies named columns into fields, fills a
 * Datasource and a ColorScheme, and parses the "settings" column text into a Settings object.
 * mSettings and mJsonSettings form a cached pair: setSettings clears the text so that
 * getJsonSettings serializes it again on demand. getJson writes the whole bean through its
 * non-ignored getters, dropping null values, and reparses the result as an org.json JSONObject.
 */
package com.lanrodex.terrain.data.card;

import android.database.Cursor;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrodex.dash.sdk.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unknown JSON properties are skipped during deserialization, so a payload with extra keys still
 * maps onto this model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserCardModel {

	private static final String TAG = UserCardModel.class.getSimpleName();
	
	public static final String TYPE_RECENT_APPS = "recentapps";

	/**
	 * Jackson deserialization needs this no-arg constructor. ColorScheme and Datasource start
	 * non-null, and every other field keeps its Java default.
	 */
	public UserCardModel() {
		mColorScheme = new ColorScheme();
		mDatasource = new Datasource();
	}

	/**
	 * Reads the row at the cursor's current position, so the caller must move the cursor onto a
	 * row first. Every named column must exist, because getColumnIndex returns -1 for an unknown
	 * name.
	 */
	public UserCardModel(Cursor c) {
		if (c == null) {
			throw new IllegalArgumentException("supplied cursor cannot be null");
		}

		Log.d(TAG, "UserCardModel(cursor) -- START");
		mId = c.getInt(c.getColumnIndex("_id"));
		mCardId = c.getString(c.getColumnIndex("card_id"));
		mCardTitle = c.getString(c.getColumnIndex("title"));
		mCardType = c.getString(c.getColumnIndex("type"));
		// The column holds text. parseBoolean gives true only for "true" in any letter case, so
		// null, "1" and "yes" all give false.
		mNative = Boolean.parseBoolean( c.getString(c.getColumnIndex("native")));
		Log.d(TAG, "UserCardModel() -- native: " + Boolean.parseBoolean(c.getString(c.getColumnIndex("native"))));
		mExternalNative = c.getString(c.getColumnIndex("external_native"));
		mData = c.getString(c.getColumnIndex("card_data"));
		mTemplate = c.getString(c.getColumnIndex("template"));
		mDatasource = new Datasource();
		mDatasource.type = c.getString(c.getColumnIndex("datasource_type"));
		mDatasource.packageName = c.getString(c.getColumnIndex("datasource_package_name"));
		mDatasource.handler = c.getString(c.getColumnIndex("datasource_handler_name"));

		// This check only logs. Both handler and package name must be non-empty for the message to
		// appear.
		if (!TextUtils.isEmpty(mDatasource.handler) && !TextUtils.isEmpty(mDatasource.packageName)) {
			Log.d(TAG, "UserCardModel(cursor) -- NATIVE: packageName=" + mDatasource.packageName + ", handler=" + mDatasource.handler);
		}

		mColorScheme = new ColorScheme();
		// A null or empty hexcolor column is still read back as "#000000" through getHexColor.
		mColorScheme.setHexColor(c.getString(c.getColumnIndex("hexcolor")));
		mTimestamp = c.getLong(c.getColumnIndex("timestamp"));
		mJsonSettings = c.getString(c.getColumnIndex("settings"));
		// Any failure, including a runtime exception, is caught and logged. In that case mSettings
		// stays null while mJsonSettings keeps the raw column text, so getJsonSettings returns
		// that text unchanged.
		try {
			ObjectMapper om = new ObjectMapper();
			om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			// The anonymous TypeReference subclass carries the Settings type to readValue.
			TypeReference<Settings> tr = new TypeReference<Settings>() {
			};
			mSettings = om.readValue(mJsonSettings, tr);
		}
		catch (JsonParseException e) {
			Log.w(TAG, "UserCardModel(cursor) -- error parsing settings json");
		}
		catch (JsonMappingException e) {
			Log.w(TAG, "UserCardModel(cursor) -- error parsing settings json");
		}
		catch (IOException e) {
			Log.w(TAG, "UserCardModel(cursor) -- error parsing settings json");
		}
		catch (Exception e) {
			Log.w(TAG, "UserCardModel(cursor) -- error parsing settings json");
		}
		// Logging through toString calls getColorScheme and getDatasource, which create those
		// objects if they are null.
		Log.v(TAG, "UserCardModel(cursor) -- usercard: " + this);
		Log.d(TAG, "UserCardModel(cursor) -- END");
	}

	/**
	 * Both arguments must be non-empty, or IllegalArgumentException is thrown. Id, card id, data
	 * and settings stay unset.
	 */
	public UserCardModel(String cardTitle, String cardType) {
		if (TextUtils.isEmpty(cardTitle) || TextUtils.isEmpty(cardType)) {
			throw new IllegalArgumentException("missing parameters");
		}

		Log.d(TAG, "UserCardModel() -- START");
		mColorScheme = new ColorScheme();
		mDatasource = new Datasource();
		mCardTitle = cardTitle;
		mCardType = cardType;
		Log.d(TAG, "UserCardModel() -- END");
	}

	@JsonIgnore
	public int getId() {
		return mId;
	}

	@JsonIgnore
	public void setId(int id) {
		mId = id;
	}

	/**
	 * The underscored accessor names give the JSON property "card_id", which matches the database
	 * column name.
	 */
	public String getCard_id() {
		return mCardId;
	}

	public void setCard_id(String cardid) {
		mCardId = cardid;
	}

	public String getTitle() {
		return mCardTitle;
	}

	public void setTitle(String title) {
		mCardTitle = title;
	}

	public String getType() {
		return mCardType;
	}

	public void setType(String type) {
		mCardType = type;
	}

	// the "native" field in jsonmodel conflicts with "native" keyword in java
	public void setNative(boolean _native) {
		Log.d(TAG, "setNative() -- _native: " + _native);
		mNative = _native;
	}

	public boolean isNative() {
		Log.d(TAG, "isNative() -- (" + getType() + ") " + mNative);
		return mNative;
	}

	public String getExternalNative() {
		return mExternalNative;
	}

	@JsonIgnore
	public void setExternalNative(String externalNative) {
		mExternalNative = externalNative;
	}

	/**
	 * The result depends only on the datasource type, not on mExternalNative. It is true only for
	 * an exact, case-sensitive "android", so "Android" gives false.
	 */
	@JsonIgnore
	public boolean isExternalNative() {
		Log.d(TAG, "isExternalNative() -- START: title=" + mCardTitle + ", type=" + mCardType);

		boolean isExternalNative = false;
		if (mDatasource != null && mDatasource.type != null && mDatasource.type.equals("android")) {
			isExternalNative = true;
		}
		Log.v(TAG, "isExternalNative() -- isExternalNative=" + isExternalNative);
		return isExternalNative;
	}

	/**
	 * Recreated on demand after setColorScheme(null), so callers and toString never receive null.
	 */
	public ColorScheme getColorScheme() {
		if (mColorScheme == null) {
			mColorScheme = new ColorScheme();
		}
		return mColorScheme;
	}

	public void setColorScheme(ColorScheme colorScheme) {
		mColorScheme = colorScheme;
	}

	public Settings getSettings() {
		return mSettings;
	}

	/**
	 * Clearing the cached text makes the next getJsonSettings call serialize the new Settings.
	 */
	public void setSettings(Settings settings) {
		mSettings = settings;
		mJsonSettings = null;
	}

	public String getData() {
		return mData;
	}

	/**
	 * Stores the string as given, so both verbose logs print the same value.
	 */
	public void setData(String data) {
		Log.d(TAG, "setData() -- START");
		Log.v(TAG, "setData() -- data: " + data);
		mData = data;
		Log.v(TAG, "setData() -- compressed data: " + mData);
	}

	/**
	 * Same on-demand creation as getColorScheme, so a null Datasource is never returned.
	 */
	public Datasource getDatasource() {
		if (mDatasource == null) {
			mDatasource = new Datasource();
		}
		return mDatasource;
	}

	public void setDatasource(Datasource datasource) {
		mDatasource = datasource;
	}

	/**
	 * Template text comes from the "template" column and is kept out of JSON in both directions.
	 */
	@JsonIgnore
	public String getTemplate() {
		return mTemplate;
	}

	@JsonIgnore
	public void setTemplate(String template) {
		mTemplate = template;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long ts) {
		mTimestamp = ts;
	}

	/**
	 * Returns null if either the Jackson write or the org.json parse fails. colorScheme and
	 * datasource always appear because their getters never return null. jsonSettings also appears,
	 * because getJsonSettings is an unannotated public getter.
	 */
	@JsonIgnore
	public JSONObject getJson() {
		Log.d(TAG, "getJson() -- START");
		ObjectMapper om = new ObjectMapper();
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		JSONObject ucjson = null;
		try {
			ucjson = new JSONObject(om.writeValueAsString(this));
			Log.v(TAG, "getJson() -- user card json: " + ucjson);
		}
		catch (JsonProcessingException e) {
			Log.w(TAG, "getJson() -- error getting json from object", e);
		}
		catch (JSONException e) {
			Log.w(TAG, "getJson() -- error getting json from object", e);
		}

		return ucjson;
	}

	@JsonIgnore
	@Override
	public String toString() {
		// data shows only true or false for whether content exists, never the content itself.
		return "mId=" + mId
				+ ", mCardId=" + mCardId
				+ ", mCardTitle=" + mCardTitle
				+ ", mCardType=" + mCardType
				+ ", mSettings=" + mSettings
				+ ", mHexColor=" + getColorScheme().getHexColor()
				+ ", timestamp=" + mTimestamp
				+ ", native=" + mNative
				+ ", externalNative=" + mExternalNative
				+ ", packageName=" + getDatasource().packageName
				+ ", handler=" + getDatasource().handler
				+ ", datasource.type=" + getDatasource().type
				+ ", data=" + !TextUtils.isEmpty(mData);
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ColorScheme {
		private String mHexColor;

		public String getHexColor() {
			// An unset or empty colour reads, and is serialized, as "#000000". For example, a new
			// ColorScheme writes hexColor "#000000".
			return TextUtils.isEmpty(mHexColor) ? "#000000" : mHexColor;
		}

		public void setHexColor(String hexColor) {
			mHexColor = hexColor;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Settings {
		/**
		 * Stays null until the first key arrives, and every reader treats null as empty.
		 */
		private Map<String, Object> mSettings;

		@JsonIgnore
		public Object getSetting(String key) {
			return mSettings == null ? null : mSettings.get(key);
		}

		@JsonAnyGetter
		public Map<String, Object> getSettings() {
			return mSettings;
		}

		@JsonAnySetter
		public void setSettings(String key, Object value) {
			// Null keys are dropped. A repeated key replaces the earlier value, and null values
			// are stored as entries.
			if (key == null) {
				Log.e(TAG, "setSettings() -- null key");
				return;
			}
			Log.d(TAG, "setSettings() -- key: " + key);
			if (value != null) {
				Log.d(TAG, "setSettings() -- value class: " + value.getClass().getName() + " value: " + value.toString());
			}
			else {
				Log.d(TAG, "setSettings() -- null value");
			}

			if (mSettings == null) {
				mSettings = new HashMap<String, Object>();
			}
			mSettings.put(key, value);
		}

		@JsonIgnore
		public int getCount() {
			return mSettings == null ? 0 : mSettings.size();
		}

		@Override
		public String toString() {
			// Builds text such as "settings: ,a:1,b:2". Entry order follows HashMap iteration and
			// is not fixed.
			String s = mSettings == null ? "no settings" : "settings: ";
			if (mSettings != null) {
				Set<String> keys = mSettings.keySet();
				for (String key : keys) {
					Object setting = mSettings.get(key);
					s += "," + key + ":" + setting;
				}
			}
			return s;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Datasource {
		/**
		 * Mapped to the JSON name "package" because package is a Java keyword.
		 */
		@JsonProperty("package")
		public String packageName;
		public String handler;
		public String type;
	}

	private int mId;
	private String mCardId;
	private String mCardTitle;
	private String mCardType;
	private boolean mNative;
	private String mExternalNative;
	/**
	 * Parsed settings. This is null when the column was empty or failed to parse.
	 */
	private Settings mSettings;
	/**
	 * Cached JSON text for mSettings, or the unparsed column text. Null means it must be
	 * regenerated.
	 */
	private String mJsonSettings;
	private ColorScheme mColorScheme;
	private String mData;
	private Datasource mDatasource;
	private String mTemplate;
	private long mTimestamp;

	/**
	 * Serializes on first use and caches the result. If mSettings is null, Jackson writes the text
	 * "null". After a write failure the cache stays null, so the next call tries again.
	 */
	public String getJsonSettings() {
		if (mJsonSettings == null) {
			ObjectMapper om = new ObjectMapper();
			om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			try {
				mJsonSettings = om.writeValueAsString(mSettings);
			}
			catch (JsonProcessingException e) {
				Log.w(TAG, "getJsonSettings() -- error parsing settings json");
			}
		}
		return mJsonSettings;
	}
}
