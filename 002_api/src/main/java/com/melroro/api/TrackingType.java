/*
 * Defines event-name constants for search and search-click, each with a leading underscore.
 */
package com.melroro.api;

/**
 * 
 * Event Type Constants
 */
public interface TrackingType {
    public static final String SEARCH = "_search";
    public static final String SEARCH_CLICK = "_searchclick";
}
