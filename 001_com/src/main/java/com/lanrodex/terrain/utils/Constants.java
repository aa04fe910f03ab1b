/*
 * Holds the backend environment the launcher uses, set to the DEV environment.
 */
package com.lanrodex.terrain.utils;

import com.lanrodex.dash.sdk.SDKConstants;

public class Constants {
    /**
     * The backend the launcher's DashManager talks to.
     */
    public static final SDKConstants.Env ENV = SDKConstants.Env.DEV;
}
