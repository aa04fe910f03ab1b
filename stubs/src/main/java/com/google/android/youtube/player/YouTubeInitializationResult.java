package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube player API: why a player could not be made.
 */
public enum YouTubeInitializationResult {
    /**
     * The library defines more failure results than these two.
     */
    SUCCESS, SERVICE_MISSING
}
