package com.lanrodex.dash.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Internal http Request Details
 *
 */
public class RequestData {

    protected Context _context;

    protected String _url;

    protected String _payload;

    protected Map<String,String> _headers;

    /**
     * when passing data to server, use form-basedkey
     *
     */
    protected String _formBaseKey;

    /**
     * forces get raw data, not from cache
     *
     */
    protected boolean _forceRefresh;

    /**
     * use cache and store response in the cache if not existing yet
     *
     */
    protected boolean _useCache;

    /**
     * A null headers map causes a NullPointerException in every HttpUtil request method, which
     * iterate over it.
     */
    protected RequestData( Context context, String url, String payload, Map<String,String> headers ) {

        _context = context;
        _url = url;
        _payload = payload;
        _headers = headers;
        _formBaseKey = null;
        _forceRefresh = false;
        _useCache = false;
    }
    
    public RequestData( Context context, String url ) {

        _context = context;
        _url = url;
        _payload = null;
        // Headers start null, so setHeaders must be called before this request reaches HttpUtil.
        _headers = null;
        _formBaseKey = null;
        _forceRefresh = false;
        _useCache = false;
    }

    protected void setForceRefresh(boolean forceRefresh) {
        _forceRefresh = forceRefresh;
    }

    protected void setUseCache(boolean useCache) {
        _useCache = useCache;
    }

    protected void setPayload( String payload ) {

        // Clearing the form key switches HttpUtil to sending the payload as a raw string body.
        _payload = payload;
        _formBaseKey = null;
    }

    public void setHeaders( Map<String,String> headers ) {

        _headers = headers;
    }

    /**
     * payload sent as a single form value under the given key
     *
     * @param formBaseKey
     * @param payload
     */
    protected void setPayload( String formBaseKey, String payload ) {

        _formBaseKey = formBaseKey;
        _payload = payload;
    }

    /**
     * Append query params to url
     * @param queryParams
     */
    public void setQueryParams( List<NameValuePair> queryParams ) {

        // Each call appends another "?"; calling twice gives "url?a=1?b=2", so call it only once
        // and only on URLs without a query.
        String queryParamsStr = URLEncodedUtils.format(queryParams, "utf-8");

        // append to url
        _url += "?" + queryParamsStr;
    }

}
