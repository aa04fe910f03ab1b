/*
 * Picks the best cached location among all providers of the system location service and, when a
 * listener is set and that pick is too old or too coarse, asks for one fresh fix delivered by
 * broadcast. getLastBestLocation returns the cached pick at once, and the fresh fix reaches the
 * listener later through mSingleUpdateReceiver. A static pending intent marks the outstanding
 * request, and setChangedLocationListener, cancel and the receiver each remove it from the
 * location manager.
 */
package com.lanrodex.dash.sdk.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

public class LastLocationFinder implements ILastLocationFinder {
    private final static String TAG = LastLocationFinder.class.getSimpleName();

    private LocationManager mLocationManager;
    private Criteria mCriteria;
    private Context mContext;
    /**
     * Stays null until setChangedLocationListener is called; while it is null, no fresh fix is
     * requested.
     */
    private LocationListener mLocationListener;
    /**
     * Static, so a single-update request made by one instance is removed by any other instance
     * before that one makes its own; null when no request is pending or it was cleared.
     */
    private static PendingIntent sSingleUpatePendingIntent;

    public LastLocationFinder(Context context) {
        Log.d(TAG, "CTOR: START");
        this.mContext = context;
        mLocationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        mCriteria = new Criteria();
        mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        mLocationListener = null;
        Log.d(TAG, "CTOR: END");
    }

    /**
     * Get the most reasonably resilient location
     */
    @Override
    public Location getLastBestLocation(int minDistance, long minTime, boolean getFirstAvail) {
        Log.d(TAG, "LOCATIONDETECT: getLastBestLocation() -- START: minDistance=" + minDistance
                + ", minTime=" + minTime);
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;
        String bestProvider = "";

        // Iterate through all the providers on the system, keeping
        // note of the most accurate result within the acceptable time limit.
        // If no result is found after minTime, return the newest Location.
        List<String> matchingProviders = mLocationManager.getAllProviders();
        for (String provider : matchingProviders) {
            Log.d(TAG, "LOCATIONDETECT: getLastBestLocation() -- checking provider=" + provider);
            Location location = null;
            try {
                location = mLocationManager.getLastKnownLocation(provider);
                if (location == null) {
                    // Skip the current provider if no location can be obtained from it
                    continue;
                }
                Log.d(TAG, "LOCATIONDETECT: getLastBestLocation() -- provider=" + provider
                        + ", lat=" + location.getLatitude() + ", lon=" + location.getLongitude());
                // With getFirstAvail, the first provider that has any cached fix is returned as
                // is, and no refresh is requested.
                if (!getFirstAvail) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();

                    // minTime is compared with Location.getTime(), so it acts as an
                    // epoch-millisecond cutoff. A fix newer than the cutoff wins when it is more
                    // accurate than the current best. An older fix is kept only while no newer one
                    // has been taken, and then only if it is the newest so far. A fix stamped
                    // exactly minTime matches neither case. Example with cutoff T: A at T-1000
                    // with accuracy 5 is taken first, then B at T+2000 with accuracy 20 replaces
                    // it, since 20 is below Float.MAX_VALUE.
                    if (time > minTime && accuracy < bestAccuracy) {
                        bestResult = location;
                        bestAccuracy = accuracy;
                        bestTime = time;
                        bestProvider = provider;
                    } else if (time < minTime && bestAccuracy == Float.MAX_VALUE
                            && time > bestTime) {
                        bestResult = location;
                        bestTime = time;
                        bestProvider = provider;
                    }
                } else {
                    return location;
                }
            } catch (SecurityException e) {
                // A provider the app lacks permission for is skipped instead of ending the search.
                Log.w(TAG,
                        "LOCATIONDETECT: getLastBestLocation() -- ERROR: skipping provider="
                                + provider + ", " + e);
                // Skip the current provider
                continue;
            }
        }
        // If the best result is beyond the specified thresholds, try to get a fresh (single) update
        if (this.mLocationListener != null
                && (bestTime < minTime || bestAccuracy > minDistance)) {
            Log.d(TAG,
                    "LOCATIONDETECT: getLastBestLocation() -- beyond time and/or distance threshold, re-calculating..");
            Intent updateIntent = new Intent(LocationConstants.SINGLE_LOCATION_UPDATE_ACTION);
            // Dropping the earlier request before creating the pending intent keeps the location
            // manager from holding an old single-update registration alongside the new one.
            if (sSingleUpatePendingIntent != null) {
                Log.d("DEBUG", "getLastBestLocation() -- removing previous intent..");
                mLocationManager.removeUpdates(sSingleUpatePendingIntent);
                sSingleUpatePendingIntent = null;
            }
            // Request code 0 with the same action yields the same broadcast PendingIntent each
            // time, and FLAG_UPDATE_CURRENT refreshes its extras.
            sSingleUpatePendingIntent = PendingIntent.getBroadcast(mContext, 0,
                    updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            IntentFilter locIntentFilter = new IntentFilter(
                    LocationConstants.SINGLE_LOCATION_UPDATE_ACTION);
            // The receiver is registered before the request so that the broadcast cannot arrive
            // while nothing listens for it.
            mContext.registerReceiver(mSingleUpdateReceiver, locIntentFilter);
            try {
                if (mCriteria == null) {
                    Log.e(TAG, "getLastBestLocation() -- mCriteria is NULL!!!");
                }
                mLocationManager.requestSingleUpdate(mCriteria,
                        sSingleUpatePendingIntent);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "LOCATIONDETECT: getLastBestLocation() -- ERROR: GPS turned off? " + e);
                // On failure the receiver is unregistered again, since no broadcast will come to
                // unregister it.
                mContext.unregisterReceiver(mSingleUpdateReceiver);
            } catch (SecurityException e) {
                Log.e(TAG,
                        "LOCATIONDETECT: getLastBestLocation() -- ERROR: failed to get any location provider: "
                                + e);
                mContext.unregisterReceiver(mSingleUpdateReceiver);
            }
        }
        Log.d(TAG, "LOCATIONDETECT: getLastBestLocation() -- END: minDistance=" + minDistance
                + ", minTime=" + minTime + ", bestProvider=" + bestProvider + ", bestTime="
                + bestTime + ", bestAccuracy=" + bestAccuracy
                + (bestResult != null ? ", bestLat=" + bestResult.getLatitude() + ", bestLon="
                        + bestResult.getLongitude() : ", bestResult=unavail"));
        // The cached pick is returned even when a refresh was requested; it is null when no fix
        // was chosen.
        return bestResult;
    }

    @Override
    public void setChangedLocationListener(LocationListener loc) {
        Log.d(TAG, "setChangedLocationListener() -- called");
        // Stopping the outstanding request first means a pending fix is not produced for a
        // listener that is being replaced.
        if (sSingleUpatePendingIntent != null) {
            Log.d("DEBUG", "setChangedLocationListener() -- removing previous intent..");
            mLocationManager.removeUpdates(sSingleUpatePendingIntent);
            sSingleUpatePendingIntent = null;
        }
        this.mLocationListener = loc;
    }

    /**
     * Cleanup any other registered receiver
     */
    @Override
    public void cancel() {
        Log.d(TAG, "cancel() -- called");
        if (sSingleUpatePendingIntent != null) {
            Log.d("DEBUG", "cancel() -- removing previous intent..");
            mLocationManager.removeUpdates(sSingleUpatePendingIntent);
            sSingleUpatePendingIntent = null;
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which happens when no refresh was requested or the broadcast already arrived; catching
        // it lets cancel be called at any time.
        try {
            mContext.unregisterReceiver(mSingleUpdateReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered.
        }
    }

    /**
     * Dynamic registration of single update broadcast receiver
     */
    protected BroadcastReceiver mSingleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "singleUpdateReceiver::onReceive() -- START");
            // Unregister the receiver as soon as it receives the result (any provider...)
            context.unregisterReceiver(mSingleUpdateReceiver);

            String loc_key = LocationManager.KEY_LOCATION_CHANGED;
            // The location manager puts the new fix in the broadcast extras under
            // KEY_LOCATION_CHANGED; it reaches the listener only when both the fix and the
            // listener are non-null.
            Location loc = (Location) intent.getExtras().get(loc_key);
            if (mLocationListener != null && loc != null) {
                mLocationListener.onLocationChanged(loc);
            }
            // This clears the location manager's registration after delivery, but the static field
            // stays set and is removed again by the next request, setChangedLocationListener or
            // cancel.
            mLocationManager.removeUpdates(sSingleUpatePendingIntent);

            Log.d(TAG, "singleUpdateReceiver::onReceive() -- END");
        }
    };
}
