/*
 * Integer status codes: 0 is success, 1 to 4 are error kinds, and 5 is a client-side cancel.
 */
package com.lanrodex.dash.sdk;

public class DashStatus {
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
    public static final int ERROR_FAILED_TO_REACH_SERVER = 2;
    public static final int ERROR_CLIENT_SIDE = 3;
    public static final int ERROR_SERVER_SIDE = 4;
    public static final int CANCELLED_CLIENT_SIDE = 5;
}
