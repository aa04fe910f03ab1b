/*
 * String names for analytics categories and events; Analytics uses CARD as the card-click category
 * and ERROR as the Mixpanel event name for errors.
 */
package com.lanrodex.terrain.utils;

public class AnalyticsEvents {
    public static final String SEARCH = "search";
    public static final String STORE = "store";
    public static final String ONBOARDING = "onboarding";
    public static final String CARD = "card";
    public static final String FEEDBACK = "feedback";
    public static final String SIDEBAR = "sidebar";
    public static final String APP = "app";

    public static final String INSTALL = "install";
    public static final String DEBUG = "debug";
    public static final String ERROR = "error";
}
