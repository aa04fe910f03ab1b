package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the YouTube player API, a player that can't be had here: initialize succeeds with
 * a player that keeps the video cued, its flags and its fullscreen state, and plays nothing.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /** The player this view made; it shows nothing. */
    public static class Player implements YouTubePlayer {
        public String cuedVideo;
        private int mFlags;
        private OnFullscreenListener mListener;

        @Override
        public void cueVideo(String videoId) {
            cuedVideo = videoId;
        }

        /**
         * Does nothing, where the library's player plays the cued video.
         */
        @Override
        public void play() {
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (mListener != null) {
                mListener.onFullscreen(fullscreen);
            }
        }

        @Override
        public void addFullscreenControlFlag(int flag) {
            mFlags |= flag;
        }

        @Override
        public int getFullscreenControlFlags() {
            return mFlags;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            mFlags = flags;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            mListener = listener;
        }
    }

    private final Player mPlayer = new Player();

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Like the player service, answers later, on the UI thread. */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                // Always succeeds, with wasRestored false, where the library can fail, such as
                // without the YouTube app.
                listener.onInitializationSuccess(YouTubePlayerView.this, mPlayer, false);
            }
        });
    }
}
