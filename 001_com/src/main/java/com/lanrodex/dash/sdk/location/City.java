/*
 * Holds a city name with its latitude, longitude and an epoch-millisecond timestamp, all set once
 * in the constructor and read back through getters.
 */
package com.lanrodex.dash.sdk.location;

public class City {

    private static final long MAX_TIMESTAMP_THRESHOLD = 5*60*1000; // 5 mins before expiry

    protected String mCityName;
    protected long   mTimeStamp; // The epoch time in milliseconds
    protected double mLatitude;
    protected double mLongitude;

    public City(String cityName, long tstamp, double latitude, double longitude) {
        this.mCityName = cityName;
        this.mTimeStamp = tstamp;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    public String getCityName() {
        return mCityName;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public boolean isValid() {
        // Taking the absolute difference treats future and past stamps alike: a stamp four minutes
        // ahead gives 240000 and is valid, one six minutes old gives 360000 and is not.
        long timeDiff = Math.abs(this.mTimeStamp - System.currentTimeMillis());
        return (timeDiff <= MAX_TIMESTAMP_THRESHOLD);
    }
}
