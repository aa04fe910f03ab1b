/*
 * Holds constants the Dash SDK classes share, here the choice of backend environment.
 */
package com.lanrodex.dash.sdk;

public class SDKConstants {

	/**
	 * The backend a DashManager talks to.
	 */
	public enum Env {
		DEV, PROD
	}
}
