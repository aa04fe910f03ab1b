/*
 * Holds the reported library version and the tracking URL, which the melroro.track.url system
 * property can override.
 */
package com.melroro.api;

public interface MelroRoConfig {
    double VERSION = 2.0;
    String BASE_URL = System.getProperty("melroro.track.url", "https://melroro.com/api/v2/track/");
}
