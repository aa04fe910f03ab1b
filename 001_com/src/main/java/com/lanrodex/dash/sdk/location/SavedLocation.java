package com.lanrodex.dash.sdk.location;

/**
 * Object used to hold information about the
 * Last location determined, lat, lon, and time its determined.
 *
 */
public class SavedLocation {
    private double mLat, mLon;
    private long mTimestamp;

    /**
     * Constructor to create {@link SavedLocation} object.
     *
     * @param lat   - latitude
     * @param lon   - longitude
     * @param tstamp - timestamp of location
     */
    public SavedLocation(double lat, double lon, long tstamp) {
        this.mLat = lat;
        this.mLon = lon;
        this.mTimestamp = tstamp;
    }

    /**
     * Tells whether the location represented by the object is valid,
     * i.e. lat/lon are not the unset marker and the timestamp is positive
     *
     * @return true - valid, false - invalid
     */
    public boolean isValid() {
        // A timestamp of -1 or 0 counts as invalid, even when the coordinates are real.
        return (mLat != -1000.0 && mLon != -1000.0 &&
                mTimestamp > 0);

    }

    /**
     * Gets the latitude of last saved location.
     */
    public double getLatitude() {
        return mLat;
    }

    /**
     * Gets the longitude of last saved location.
     */
    public double getLongitude() {
        return mLon;
    }

    /**
     * Gets the time at which last location was saved or determined by the app.
     */
    public long getTimestamp() {
        return mTimestamp;
    }
}
