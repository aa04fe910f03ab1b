/*
 * Holds the library version and the endpoint each batch is posted to.
 */
package com.melroro.api;

public interface MelroRoConfig {
    final static double VERSION = 2.0;
    final static String BASE_URL = "http://tracking-service.example/api/v2/track/";
}
