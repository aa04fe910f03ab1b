/*
 * Runs one HTTP request off the main thread and reports the outcome through a ResultReceiver.
 * doInBackground may answer a GET from CacheDal. Otherwise it calls the HttpUtil method chosen by
 * _httpMethod and caches a 200 response that has a non-empty body. onPostExecute turns the raw
 * HTTP status into a DashStatus code and sends it with a bundle carrying the body under "data". If
 * the task is cancelled, a cancel code is sent instead.
 */
package com.lanrodex.dash.sdk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;

public class HttpTask extends AsyncTask<RequestData, String, ResponseData> {

	/**
	 * The receiver gets one send for each task, from onPostExecute or from onCancelled.
	 */
	private ResultReceiver _receiver;

	private int _httpMethod;

	private static final String TAG = HttpTask.class.getSimpleName();

	/**
	 * _httpMethod stays 0 here, which dispatchRequest treats as GET. The cache read requires
	 * exactly 2, so tasks built this way never read the cache.
	 */
	public HttpTask(ResultReceiver receiver) {
		_receiver = receiver;
	}

	public HttpTask(ResultReceiver receiver, int httpMethod) {
		_httpMethod = httpMethod;
		_receiver = receiver;
	}

	public int getHttpMethod() {
		return _httpMethod;
	}

	/**
	 * This has an effect only if it is called before doInBackground reads _httpMethod on the
	 * background thread.
	 */
	public void setHttpMethod(int httpMethod) {
		_httpMethod = httpMethod;
	}

	/**
	 * decides which one is the appropriate method of communication to be called
	 * based on _httpMethod (1 = POST, 2 = GET, 3 = DELETE, 4 = PUT, anything
	 * else = GET)
	 * 
	 * @param data
	 *            RequestData object to be sent
	 * @return controller response in a ResponseData object
	 */
	private ResponseData dispatchRequest(RequestData data) {
		ResponseData result;

		switch (_httpMethod) {
		case 1:
			result = HttpUtil.postData(data);
			break;
		case 2:
			result = HttpUtil.getData(data);
			break;
		case 3:
			result = HttpUtil.deleteData(data);
			break;
		case 4:
			result = HttpUtil.putData(data);
			break;
		default:
			result = HttpUtil.getData(data);
			break;
		}

		return result;
	}

	@Override
	protected ResponseData doInBackground(RequestData... params) {
		ResponseData responseData = null;

		// Only the first request is used; any further arguments are ignored.
		RequestData requestData = params[0];

		// only GET requests are served from the cache
		if (requestData._useCache && _httpMethod == 2 && !requestData._forceRefresh) {
			String cacheData = CacheDal.get(requestData._context, requestData._url);
			if (cacheData != null) {
				ResponseData responseCacheData = new ResponseData();
				// A cache hit gets a synthetic 200 status, so onPostExecute maps it to SUCCESS
				// just like a network result.
				responseCacheData._statusCode = HttpURLConnection.HTTP_OK;
				responseCacheData._data = cacheData;
				
				android.util.Log.d(TAG, "HttpTask::doInBackground() -- returning cached data for url " + requestData._url);
				
				return responseCacheData;
			}
			else {
				android.util.Log.d(TAG, "HttpTask::doInBackground() -- there is nothing cached for " + requestData._url);
			}
		}

		android.util.Log.d(TAG, "HttpTask::doInBackground() -- calling dispatchRequest for " + requestData._url);
		
		responseData = dispatchRequest(requestData);

		// The cache write checks only _useCache, not the method or _forceRefresh, so a forced
		// refresh still replaces the entry stored under that URL.
		if (requestData._useCache) {
			if (responseData._statusCode == HttpURLConnection.HTTP_OK && !StringUtils.isEmpty(responseData._data)) {
				android.util.Log.d(TAG, "HttpTask::doInBackground() -- useCache is enabled, adding responseData to cache for " + requestData._url);
				CacheDal.put(requestData._context, requestData._url, responseData._data);
			}
			else {
				android.util.Log.d(TAG, "HttpTask::doInBackground() -- useCache is enabled but no valid responseData: status code: " + responseData._statusCode + " for " + requestData._url);
			}
		}

		return responseData;
	}

	@Override
	protected void onPostExecute(ResponseData responseData) {
		android.util.Log.d(TAG, "HttpTask::onPostExecute() -- START");

		if (responseData == null) {
			android.util.Log.e(TAG, "HttpTask::onPostExecute() -- ERROR: unable to get valid response from server");
			_receiver.send(DashStatus.ERROR, new Bundle());
			return;
		}

		Bundle bundle = new Bundle();

		if (responseData._statusCode != 2) {
			bundle.putSerializable("data", responseData._data);
		}
		
		android.util.Log.d(TAG, "HttpTask::onPostExecute() -- (raw) statusCode=" + responseData._statusCode);

		// translate the HTTP status code: 0 = success, 1 = general error,
		// 3 = client error, 4 = server error
		int normalizedStatusCode = DashStatus.SUCCESS;
		// Worked cases: 200 to 299 map to SUCCESS, 404 to ERROR_CLIENT_SIDE and 503 to
		// ERROR_SERVER_SIDE, while 0 or 304 fall through to ERROR.
		if (responseData._statusCode >= HttpURLConnection.HTTP_OK && responseData._statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
			normalizedStatusCode = DashStatus.SUCCESS; 
		} else
			if (responseData._statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseData._statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
				normalizedStatusCode = DashStatus.ERROR_CLIENT_SIDE;
			} else if (responseData._statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
				normalizedStatusCode = DashStatus.ERROR_SERVER_SIDE;
			} else {
				normalizedStatusCode = DashStatus.ERROR;
			}
		
		// The raw code is overwritten in the same object, so only the translated value reaches the
		// receiver.
		responseData._statusCode = normalizedStatusCode;

		android.util.Log.d(TAG, "HttpTask::onPostExecute() -- (translated) statusCode=" + responseData._statusCode);

		android.util.Log.d(TAG, "response:" + responseData._statusCode);
		android.util.Log.v(TAG, "bundle:" + bundle);
		android.util.Log.d(TAG, "_receiver:" + _receiver);
		_receiver.send(responseData._statusCode, bundle);
		android.util.Log.d(TAG, "HttpTask::onPostExecute() -- END");
	}

	@Override
	protected void onCancelled() {
		android.util.Log.d(TAG, "HttpTask::onCancelled() -- START");

		// The bundle is null here, unlike the other sends, so receivers must handle a null
		// resultData.
		_receiver.send(DashStatus.CANCELLED_CLIENT_SIDE, null);
	}

}
