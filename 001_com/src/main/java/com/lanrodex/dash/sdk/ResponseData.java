/*
 * Holds one HTTP response's status, body, media type and encoding in public fields that the caller
 * fills; parseContentTypeFromServer normalises the Content-Type header.
 */
package com.lanrodex.dash.sdk;

/**
 * What HttpUtil got back: the status code (0 until a request sets it, 1 for a failed request),
 * the body, and its media type and encoding.
 */
public class ResponseData {
	public int _statusCode;
	public String _data;
	public String _contentType;
	public String _contentEncoding;

	public ResponseData() {
	}

	/**
	 * Keeps the bare media type of a Content-Type header, "application/json" of
	 * "application/json; charset=utf-8"; null leaves it unset.
	 */
	public void parseContentTypeFromServer(String contentType) {
		if (contentType == null)
			return;
		int semi = contentType.indexOf(';');
		// The result is trimmed and lowercased, so "Text/HTML ; charset=utf-8" becomes
		// "text/html".
		_contentType = (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase();
	}
}
