/*
 * Performs blocking HTTP GET, POST, PUT and DELETE calls described by a RequestData and returns
 * the outcome as a ResponseData. GET goes through HttpURLConnection with fixed timeouts. POST, PUT
 * and DELETE each build a fresh Apache DefaultHttpClient. All four public methods are static
 * synchronized, so they share the class lock and at most one request runs at a time across the
 * whole class. Each reads the body as UTF-8 text through readContent; getData also fills in
 * content type and encoding, and may turn a 2xx into 400 through adjustResponse. getData and
 * deleteData report any caught exception as status code 1 with the exception text as data, while
 * postData and putData do so only for exceptions raised while reading the response.
 */
package com.lanrodex.dash.sdk;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Internal Http utilities for handling http requests and responses.
 *
 */
public class HttpUtil {

    private final static String TAG = HttpUtil.class.getSimpleName();

    /**
     * The literal string itself is sent as the User-Agent value in getData; it is not looked up as
     * a system property anywhere here.
     */
    private static final String USER_AGENT = "http.useragent";

    /**
     * Connect timeout in milliseconds (8 seconds). Only getData applies it; the Apache-client
     * methods keep the client's own defaults.
     */
    private final static int DEFAULT_HTTP_CONNECT_TIMEOUT = 8000;

    /**
     * Read timeout in milliseconds (20 seconds) for waiting on response data, used only by
     * getData.
     */
    private final static int DEFAULT_HTTP_SOCKET_TIMEOUT = 20000;

    /**
     * Issues a GET to requestData._url with its headers and returns status, body, content type and
     * encoding; requestData._headers must not be null. Network and parse failures are caught and
     * returned as status 1 rather than thrown.
     */
    public synchronized static ResponseData getData(RequestData requestData) {

        Log.d(TAG, "getData() -- START: url=" + requestData._url);

        HttpURLConnection conn = null;
        // Created before the try so the catch block can report the status reached before a
        // failure, for example a real 200 when reading the body failed afterwards.
        final ResponseData responseData = new ResponseData();

        try {
            Log.d(TAG, "getData() -- initiating http connection..");

            URL url = new URL(requestData._url);
            // openConnection does not connect yet. Request properties and timeouts must all be set
            // before getResponseCode connects, because HttpURLConnection rejects them once
            // connected.
            conn = (HttpURLConnection) url.openConnection();

            // set request headers
            for (final Map.Entry<String, String> entry : requestData._headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // UTF-8 encoding
            conn.setRequestProperty("Accept-Charset", "utf-8");
            // Set after the caller's headers, so Accept-Charset and User-Agent replace any
            // same-named entries from requestData._headers.
            conn.setRequestProperty("User-Agent", USER_AGENT);

            conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_HTTP_SOCKET_TIMEOUT);

            // This call makes the connection and sends the request; a refused or stalled
            // connection surfaces here as an exception handled by the catch below.
            responseData._statusCode = conn.getResponseCode();

            Log.d(TAG, "getData() -- response code = " + responseData._statusCode
                    + " for url " + requestData._url);

            // check reponse code
            // if code is between 2xx range its normal
            // if code is above 2xx should be an error so use the errorStream
            if (responseData._statusCode / 100 != 2) {
                // Any code whose hundreds digit isn't 2 lands here: 404/100 = 4 and 304/100 = 3
                // do, 204/100 = 2 does not.
                Log.d(TAG, "getData() -- got error stream..");
                // get error content response stream
                InputStream errorStream = conn.getErrorStream();
                // getErrorStream yields null when the server sent no error body, and _data then
                // keeps its initial value.
                if (errorStream != null) {
                    InputStream errorResponse = new BufferedInputStream(errorStream);
                    responseData._data = readContent(errorResponse);
                }

                Log.d(TAG, "::getData() -- error response data: " + responseData._data);

            } else {
                Log.d(TAG, "getData() -- got normal stream..");
                // get normal content response stream
                InputStream response = new BufferedInputStream(conn.getInputStream());
                // readContent closes this stream once it has been read.
                responseData._data = readContent(response);
                responseData.parseContentTypeFromServer(conn.getContentType());
                // Falls back to guessing the type from the URL's file name only when the header
                // gave nothing usable. This must come before adjustResponse, which inspects only
                // JSON responses.
                if (StringUtils.isEmpty(responseData._contentType)) {
                    responseData
                            .parseContentTypeFromServer(
                                    HttpURLConnection.guessContentTypeFromName(requestData._url));
                }
                // When no error code is sent by the server, but we have an
                // error present in the data we should adjust the status code
                // reporting to be an error.
                adjustResponse(responseData);
                responseData._contentEncoding = conn.getContentEncoding();
                Log.d(TAG, "getData() -- OK: got data back, contentType="
                        + responseData._contentType + ", contentEncoding="
                        + responseData._contentEncoding);

                Log.v(TAG, "getData() -- serverResponse=" + responseData._data);
            }

            // Reached only when no exception was thrown; logs every response header at verbose
            // level.
            debugHeaders(conn);

        } catch (final Exception e) {
            // The code in the message is whatever _statusCode held when the exception was thrown,
            // so a failure after the response code was read still shows the server's code.
            final String errorMsg = e.toString() + ", url=" + requestData._url
                    + ",  HTTP Code: " + responseData._statusCode;

            Log.e(TAG, "getData() -- ERROR: " + errorMsg);

            // print request headers for further debugging
            for (final Map.Entry<String, String> header : requestData._headers
                    .entrySet()) {
                Log.e(TAG, "getData() -- HEADER: " + header.getKey() + ": "
                        + header.getValue());
            }

            responseData._data = errorMsg;
            // 1 is not a valid HTTP status, so callers can tell a local failure apart from any
            // server response by this value.
            responseData._statusCode = 1;

            Log.e(TAG, Log.getStackTraceString(e));

        } finally {
            if (conn != null) {
                // Releases the connection on every path, including after exceptions.
                conn.disconnect();
            }
        }

        Log.d(TAG, "getData() -- DONE: statusCode=" + responseData._statusCode);

        return responseData;
    }

    /**
     * Adjust response status code when we get a server error potentially even
     * thought no error was returned with the http response.
     * 
     * @param responseData
     */
    private static void adjustResponse(final ResponseData responseData) {
        // Only an exact "application/json" content type with a non-empty body is inspected. For
        // example, a 200 with body {"error":"denied"} becomes 400, while {"ok":true} or a body
        // that won't parse keeps 200.
        if (!StringUtils.isEmpty(responseData._contentType)
                && "application/json".equals(responseData._contentType)
                && !StringUtils.isEmpty(responseData._data)) {
            boolean isNormal = true;
            try {
                // Throws on any body that is not a JSON object, such as a top-level array, which
                // leaves isNormal true.
                final JSONObject obj = new JSONObject(responseData._data);
                isNormal = !obj.has("error");
            } catch (final Exception e) {
                // Swallow exception. If we cannot deserialize the response as
                // json then we will treat the response as a normal response.
            }
            if (!isNormal) {
                responseData._statusCode = HttpStatus.SC_BAD_REQUEST;
            }
        }
    }

    /**
     * Sends requestData._payload as a POST body, either as one url-encoded form field or as a
     * UTF-8 string. Exceptions while building or executing the request are only printed. The
     * returned ResponseData then keeps its constructor's defaults instead of status 1.
     */
    public synchronized static ResponseData postData(RequestData requestData) {

          Log.d(TAG, "postData() -- START: target url=" + requestData._url);

          HttpResponse httpResp = null;

          // //////////////////////////////////////
          // PREPARE CALLER
          //
          HttpPost httpPost = new HttpPost(requestData._url);

          // //////////////////////////////////////
          // COMMUNICATE
          //

          // setup headers
          try {
                // A new client per call, so no connections or cookies carry over between calls.
                HttpClient httpClient = new DefaultHttpClient();

                for (final Map.Entry<String, String> pair : requestData._headers.entrySet()) {
                      httpPost.setHeader(pair.getKey(), pair.getValue());
                }

                Log.v(TAG, "postData() -- payload=" + requestData._payload);

            	// a single form value when a form key is set
            	if(requestData._formBaseKey != null)
            	{
                	// With _formBaseKey "data" and payload "a b", the body is the single pair
                	// data=a+b, sent as application/x-www-form-urlencoded.
                	final List<NameValuePair> nvPair = new ArrayList<NameValuePair>(1);
                	nvPair.add(new BasicNameValuePair(requestData._formBaseKey, requestData._payload));
                	httpPost.setEntity(new UrlEncodedFormEntity(nvPair));
            	}  
            	else
            	{
            		// use string content type
            		StringEntity strEntity = new StringEntity(requestData._payload, "UTF-8");
            		// The entity's content type is taken from the header map by the exact key
            		// "Content-Type".
            		strEntity.setContentType(requestData._headers.get("Content-Type"));
            		httpPost.setEntity(strEntity);
            	}

                // Blocks until the status line and headers arrive; the body is read further down.
                httpResp = httpClient.execute(httpPost);
                
          } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
          } catch (final ClientProtocolException e) {
                e.printStackTrace();
          } catch (final IOException e) {
                e.printStackTrace();
          }

          // //////////////////////////////////////
          // PROCESS RESPONSE
          //

          final ResponseData responseData = new ResponseData();

          // httpResp stays null only when one of the catches above ran.
          if (httpResp != null) {
                try {
                      final HttpEntity entity = httpResp.getEntity();
                      // The server's status is kept as is; unlike getData, there is no JSON error
                      // check here.
                      responseData._statusCode = httpResp.getStatusLine().getStatusCode();

                      if (entity != null) {
                            // read from content for the response
                            responseData._data = readContent(entity.getContent());
                            // readContent has already closed the content stream; consumeContent
                            // makes sure the entity's remaining resources are released.
                            entity.consumeContent();
                      }

                      Log.d(TAG, "postData() -- **OK: got data back, serverResponse="
                    		  + responseData._data);
                } catch (final Exception e) {
                      final String errorMsg = e.toString() + ", url="
                                  + requestData._url;

                      responseData._data = errorMsg;
                      // Same in-band failure marker as getData.
                      responseData._statusCode = 1;

                      Log.e(TAG, "postData() -- ERROR: " + errorMsg);
                }
          }

          Log.d(TAG, "postData() -- DONE: statusCode=" + responseData._statusCode);

          return responseData;
    }

    /**
     * Same flow as postData but with PUT, including the same body choice and the same handling of
     * failures before and after execute.
     */
    public synchronized static ResponseData putData(final RequestData requestData) {

        Log.d(TAG, "putData() -- START: target url=" + requestData._url);

        HttpResponse httpResp = null;

        // //////////////////////////////////////
        // PREPARE CALLER
        //
        final HttpPut httpPut = new HttpPut(requestData._url);

        // //////////////////////////////////////
        // COMMUNICATE
        //

        // setup headers
        try {
            final HttpClient httpClient = new DefaultHttpClient();

            for (final Map.Entry<String, String> pair : requestData._headers.entrySet()) {
                httpPut.setHeader(pair.getKey(), pair.getValue());
            }

            Log.v(TAG, "postData() -- payload=" + requestData._payload);

            // a single form value when a form key is set
            if(requestData._formBaseKey != null)
            {
                final List<NameValuePair> nvPair = new ArrayList<NameValuePair>(1);
                nvPair.add(new BasicNameValuePair(requestData._formBaseKey, requestData._payload));
                httpPut.setEntity(new UrlEncodedFormEntity(nvPair));
            }
            else
            {
                // use string content type
                StringEntity strEntity = new StringEntity(requestData._payload, "UTF-8");
                strEntity.setContentType(requestData._headers.get("Content-Type"));
                httpPut.setEntity(strEntity);
            }

            // If this throws, only the stack trace is printed and the response below carries no
            // status from the server.
            httpResp = httpClient.execute(httpPut);

        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (final ClientProtocolException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // //////////////////////////////////////
        // PROCESS RESPONSE
        //

        final ResponseData responseData = new ResponseData();

        if (httpResp != null) {
            try {
                final HttpEntity entity = httpResp.getEntity();
                responseData._statusCode = httpResp.getStatusLine().getStatusCode();

                if (entity != null) {
                    // read from content for the response
                    responseData._data = readContent(entity.getContent());
                    entity.consumeContent();
                }

                Log.d(TAG, "postData() -- **OK: got data back");
                Log.v(TAG, "postData() -- **OK: got data back, serverResponse=" + responseData._data);

            } catch (final Exception e) {
                final String errorMsg = e.toString() + ", url=" + requestData._url;

                responseData._data = errorMsg;
                responseData._statusCode = 1;

                Log.e(TAG, "postData() -- ERROR: " + errorMsg);
            }
        }

        Log.d(TAG, "postData() -- DONE: statusCode=" + responseData._statusCode);

        return responseData;
    }

    /**
     * Sends a DELETE with headers only and no body. Unlike postData and putData, execute is inside
     * the single try, so any exception, including a connection failure, is returned as status 1.
     */
    public synchronized static ResponseData deleteData(RequestData requestData) {

        Log.d(TAG, "deleteData() -- START: target url=" + requestData._url);

        // //////////////////////////////////////
        // PREPARE CALLER
        //
        final HttpDelete httpDelete = new HttpDelete(requestData._url);

        // //////////////////////////////////////
        // COMMUNICATE
        //

        final ResponseData responseData = new ResponseData();
        try {
            final HttpClient httpClient = new DefaultHttpClient();

            // setup headers
            for (final Map.Entry<String, String> pair : requestData._headers.entrySet()) {
                httpDelete.setHeader(pair.getKey(), pair.getValue());
            }

            HttpResponse httpResp = httpClient.execute(httpDelete);
            if (httpResp != null) {

                // A response without a body keeps its HTTP status and leaves the data unset.
                final HttpEntity entity = httpResp.getEntity();
                // The server's status is recorded even when the body is empty.
                responseData._statusCode = httpResp.getStatusLine().getStatusCode();

                if (entity != null) {
                    // read from content for the response
                    responseData._data = readContent(entity.getContent());
                    entity.consumeContent();
                }
            }

            Log.d(TAG, "deleteData() -- **OK: got data back for deleteData");
            Log.v(TAG, "deleteData() -- **OK: got data back for deleteData, serverResponse="
                    + responseData._data);
        } catch (final Exception e) {
            final String errorMsg = e.toString() + ", url=" + requestData._url;

            responseData._data = errorMsg;
            responseData._statusCode = 1;

            Log.e(TAG, "postData() -- ERROR: " + errorMsg);
        }

        Log.d(TAG, "deleteData() -- DONE: statusCode=" + responseData._statusCode);

        return responseData;
    }

    /**
     * Reads from inputstream and returns a string of the content.
     * 
     * @param inputStream
     * @return
     * @throws IOException
     */
    private static String readContent(final InputStream inputStream) throws IOException {

        // Always decodes as UTF-8, whatever charset the server declares.
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream,
                "utf-8"));
        final StringBuffer content = new StringBuffer();

        try {
            String line;
            // readLine strips line terminators, so a body "a\nb\r\nc" comes back as "abc"; callers
            // never see line breaks. An empty body yields "".
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }

        } finally {
            // Closing the reader also closes the wrapped stream, so callers don't close it
            // themselves.
            bufferedReader.close();
        }

        return content.toString();
    }

    /**
     * Print headers for debugging purposes
     * 
     * @param conn
     */
    private static void debugHeaders(HttpURLConnection conn) {

        // Each key maps to every value the server sent for that header.
        final Map<String, List<String>> headerFields = conn.getHeaderFields();

        Log.v(TAG, "debugHeaders() -- ======================");

        for (final Map.Entry<String, List<String>> pair : headerFields.entrySet()) {

            Log.v(TAG, "debugHeaders() -- HEADER: key=" + pair.getKey());

            List<String> vals = pair.getValue();

            // Repeated headers log one line per value, under the key line above.
            for (final String val : vals) {
                Log.v(TAG, "debugHeaders() --          ==> val=" + val);
            }

            Log.v(TAG, "debugHeaders() -- ======================");
        }
    }

}
