/*
 * Builds what each Dash backend request needs: the base URL from a system property, and signed
 * headers that name the app, the device and the date from a Config.
 */
package com.lanrodex.dash.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SDKHelper {

	/**
	 * The setting that names the Dash backend, such as http://127.0.0.1:8080.
	 */
	public static final String BASE_URL_PROPERTY = "dash.base.url";

	public static final String HEADER_APP_ID = "X-Dash-AppId";
	public static final String HEADER_DEVICE_ID = "X-Dash-DeviceId";
	public static final String HEADER_DATE = "X-Dash-Date";
	public static final String HEADER_SIGNATURE = "X-Dash-Signature";

	/**
	 * The backend's base URL, without a trailing slash; the paths the callers add name the API
	 * version themselves.
	 */
	public static String getBaseUrl(SDKConstants.Env env, int version) {
		// Read from the JVM system properties, with a local default when the property is unset.
		String url = System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1:8080");
		// Only one trailing slash is removed, so a value ending in two slashes keeps one.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * Headers naming the app, the device and the date, with an HMAC-SHA256 of the date and the
	 * content under the app secret. The map is new and mutable, for the caller's own headers.
	 */
	public static Map<String, String> generateRequestHeader(String content, Config config, Date date) {
		// A new formatter is made on each call because SimpleDateFormat keeps mutable state;
		// Locale.US keeps English day and month names whatever the device language, and the zone
		// is set to GMT to match the literal suffix.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String when = format.format(date);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(HEADER_APP_ID, config._appId);
		headers.put(HEADER_DEVICE_ID, config._deviceId);
		headers.put(HEADER_DATE, when);
		// The signed text is the formatted date, a newline, then the body, with a null body signed
		// as empty; the signature is written as hex.
		headers.put(HEADER_SIGNATURE, new HmacUtils(HmacAlgorithms.HMAC_SHA_256, config._appSecret)
				.hmacHex(when + "\n" + (content == null ? "" : content)));
		return headers;
	}

	public static int getAppVersionInt(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("SDKHelper", "no package info: " + e);
			// A package that cannot be found gives version 0 after the error is logged.
			return 0;
		}
	}
}
