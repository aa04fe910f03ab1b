/*
 * Plays one YouTube video whose id comes from the launching intent. onCreate starts asynchronous
 * player setup. On success the video is cued and a delayed runnable starts playback. doLayout
 * sizes the player from the fullscreen state and the screen orientation and reruns on fullscreen
 * and configuration callbacks. Any fling closes the activity, and the exit animation depends on
 * the fling direction.
 */
package com.torvorio;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.lanrodex.dash.sdk.Log;

public class TerrainYouTubeAPIActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener, View.OnClickListener, YouTubePlayer.OnFullscreenListener {

	private String TAG = "TerrainYoutTubeAPIActivity";
	
	/**
	 * Sensor portrait is used from API level 9 on; older devices get fixed portrait.
	 */
	private static final int PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	private static final String YoutubeDeveloperKey = "YOUR_YOUTUBE_API_KEY";
	private LinearLayout baseLayout;
	private YouTubePlayerView playerView;

	/**
	 * Mirrors the player's fullscreen state as reported through onFullscreen.
	 */
	private boolean fullscreen;
	
	/**
	 * Null until onInitializationSuccess; onClick and mRunnable both dereference it.
	 */
	private YouTubePlayer player;
	private String mVideoId = "";
	private Handler mHandler;
	private Runnable mRunnable;
	
	/**
	 * Starts true, so a finish without a fling uses the slide-down transition.
	 */
	private boolean mFlingedDown = true;
	
    /** Gesture detection */
    private GestureDetector gestureScanner;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_you_tube_api);
	    
	    baseLayout = (LinearLayout) findViewById(R.id.layout);
	    playerView = (YouTubePlayerView)findViewById(R.id.player);
	    // Initialization is asynchronous and reports back through onInitializationSuccess or
	    // onInitializationFailure.
	    playerView.initialize(YoutubeDeveloperKey, this);

	    // Gesture detection
	    gestureScanner = new GestureDetector(this, simpleOnGestureListener);
	    
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // "url" is only logged; playback uses the "videoid" extra.
        Log.d(TAG, "extras " + extras.getString("url"));
        mVideoId = extras.getString("videoid");
        
        mRunnable = new Runnable() {

			@Override
			public void run() {
		        // Posted by onInitializationSuccess, so player is set by the time this runs.
		        player.play();
			}
		};

	    // Lays out the player once before any player callback arrives.
	    doLayout();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "TerrainYouTubeView onDestroy()");
		// Drops a pending delayed play if the activity is destroyed within the delay.
		if (mHandler != null) mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}
	
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		this.player = player;
		player.addFullscreenControlFlag(8);
		player.setOnFullscreenListener(this);
		
	    // Created here, on the callback thread, and used both for posting and for removal in
	    // onDestroy.
	    mHandler = new Handler();
		// A restored player keeps its state, so the video is neither cued nor started again.
		if(!wasRestored) {	    
			player.cueVideo(mVideoId);
			// Playback starts 1250 ms after cueing.
			mHandler.postDelayed(mRunnable, 1250);			
		} 
		int ff = player.getFullscreenControlFlags();
		setRequestedOrientation(PORTRAIT_ORIENTATION);
		// Go fullscreen when the device is in landscape
		ff |= 4;
		player.setFullscreenControlFlags(ff);
		
	}
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider arg0, YouTubeInitializationResult arg1) {

	}
	
	@Override
	public void onClick(View v) {
		// Toggles relative to the last state reported through onFullscreen.
		player.setFullscreen(!fullscreen);
	}

	private void doLayout() {
		LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams) playerView.getLayoutParams();
		if(fullscreen) {
			// In fullscreen the player fills the whole screen.
			playerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			playerParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			
		} else {

			// Stack horizontally in landscape, vertically in portrait.
		    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Width 0 with weight 1 lets the player take the free width of the horizontal row.
				playerParams.width = 0;
				playerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				playerParams.weight = 1;
				baseLayout.setOrientation(LinearLayout.HORIZONTAL);
		    } else {
				playerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
				playerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				playerParams.weight = 0;
				baseLayout.setOrientation(LinearLayout.VERTICAL);
		    }
		}
	}
	
	@Override
	public void onFullscreen(boolean isFullscreen) {
		fullscreen = isFullscreen;
		doLayout();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		doLayout();
	}
	
	@Override
	public void finish() {
		Log.d(TAG, "finishing TerrainYouTube");
		super.finish();
		if (mFlingedDown) {
			// The transition is set right after super.finish so it applies to this exit.
			overridePendingTransition(R.anim.fade_in_fast, R.anim.slide_down);	
		} else {
			overridePendingTransition(R.anim.fade_in_fast, R.anim.slide_up);
		}
		
	}

	/****************************************************************/
	
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Don't do anything here.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Any fling closes the activity; an upward fling slides it out upwards, otherwise downwards.
			if(e1.getY() > e2.getY()) {
				// e1 below e2 on screen means the finger moved upward.
				mFlingedDown = false;
				finish();
			} else {
				mFlingedDown = true;
				finish();
            }
			return true;
		}
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes through the detector; onDown returning true keeps the detector
		// receiving the rest of the gesture.
		return gestureScanner.onTouchEvent(event);
	}
}
