package com.torvorio.nativesdk;

import android.content.Context;

/**
 * Defines the Terrain lifecycle callbacks
 */
public interface TerrainListener {

	/**
	 * This method is invoked when a card needs new data.<br>
	 * The user registers custom intent filters for this event to be received on.
	 * @param context the {@link Context}
	 * @param eventData the {@link TerrainEventData} object
	 */
	public void onLoadData(Context context, TerrainEventData eventData);

	/**
	 * This method is invoked with the response of a GET
	 * @param response the data of the response
	 */
	public void onFetchDataSuccess(Context context, String response);

	/**
	 * This method is invoked when an error occurs
	 * @param error the exception from the failed request
	 */
	public void onFetchDataError(Context context, Exception error);

	/**
	 * This method is called when a card gets a click event for a view that was registered
	 * for click listeners and it was dispatched from its associated handler.
	 * @param context the {@link Context}
	 * @param eventData the {@link TerrainEventData} object
	 */
	public void onClick(Context context, TerrainEventData eventData);

}
