package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube player API, a player that can't be had here: the activity that
 * holds player views.
 */
public class YouTubeBaseActivity extends Activity {
}
