/*
 * Declares how callers fetch a best last known location, attach a listener for a refreshed fix,
 * and cancel pending refreshes.
 */
package com.lanrodex.dash.sdk.location;

import android.location.Location;
import android.location.LocationListener;

public interface ILastLocationFinder {

    public Location getLastBestLocation(int minDistance, long minTime, boolean getFirstAvail);

    public void setChangedLocationListener(LocationListener loc);

    public void cancel();
}
