/*
 * Checked exception that carries only a message.
 */
package com.lanrodex.dash.sdk;

public class DashException extends Exception {
    private static final long serialVersionUID = 3559886893760461764L;

    public DashException(String message) {
        super(message);
    }

}
