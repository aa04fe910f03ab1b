/*
 * Gives card content providers a shared URI matcher and projection map, and delegates projection
 * checks to TerrainContentProvider's rule.
 */
package com.lanrodex.terrain.data.card;

import android.content.ContentProvider;
import android.content.UriMatcher;

import com.lanrodex.terrain.data.TerrainContentProvider;

import java.util.HashMap;

/**
 * The base of the card providers: their URI matcher and the projection map that queries are
 * checked against.
 */
public abstract class AbstractCardContentProvider extends ContentProvider {

    /**
     * Static in the base, so every subclass registers into and matches against this one matcher.
     */
    protected static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Also static and shared; whichever subclass assigns it last sets it for all.
     */
    protected static HashMap<String, String> sProjectionMap;

    /**
     * A null projection asks for every column; an empty one, or one naming a column the map
     * lacks, is refused.
     */
    protected static boolean isValidProjection(String[] projection, HashMap<String, String> projectionMap) {
        return TerrainContentProvider.isValidProjection(projection, projectionMap);
    }
}
