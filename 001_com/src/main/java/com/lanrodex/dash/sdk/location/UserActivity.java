package com.lanrodex.dash.sdk.location;

/**
 * Simple data wrapper class to contain a recognised user activity.
 *
 */
public class UserActivity {
    public long mTimeStamp;
    public String mActivityName;
    public int mConfidence;

    /**
     * Constructor to create {@link UserActivity} object.
     *
     * @param name        - Name of the activity
     * @param timestamp  - timestamp at which activity is recognised
     * @param confidence - confidence level of the recognised activity
     */
    public UserActivity(String name, long timestamp, int confidence) {
        this.mActivityName = name;
        this.mTimeStamp = timestamp;
        this.mConfidence = confidence;
    }
}
