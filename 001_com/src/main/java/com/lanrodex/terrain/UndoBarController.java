/*
 * Shows a message bar with an undo button that fades itself out after five seconds, and hands the
 * listener the token given at show time if the button is pressed first. Work is posted to the main
 * looper; the token lives only while the bar is up, since every hide clears it.
 */
package com.lanrodex.terrain;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.torvorio.R;

/**
 * The bar that offers to undo the last change for a few seconds: its message and its undo
 * button, which hands the change's token back to the listener.
 */
public class UndoBarController {

    public interface UndoListener {
        void onUndo(Parcelable token);
    }

    /**
     * Milliseconds before the bar hides itself.
     */
    private static final int HIDE_DELAY = 5000;

    private final View mBarView;
    private final TextView mMessageView;
    private final UndoListener mUndoListener;
    private final Handler mHideHandler = new Handler(Looper.getMainLooper());
    private Parcelable mUndoToken;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideUndoBar(false);
        }
    };

    public UndoBarController(View undoBarView, UndoListener undoListener) {
        mBarView = undoBarView;
        mUndoListener = undoListener;
        mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);
        mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before hiding, because hideUndoBar sets mUndoToken to null.
                Parcelable token = mUndoToken;
                hideUndoBar(false);
                mUndoListener.onUndo(token);
            }
        });
        // The bar starts hidden, with no fade.
        hideUndoBar(true);
    }

    public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {
        mUndoToken = undoToken;
        mMessageView.setText(message);
        // Dropping a pending hide first means a second show restarts the five-second countdown
        // instead of letting the earlier one cut it short.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, HIDE_DELAY);
        mBarView.setVisibility(View.VISIBLE);
        // A non-immediate show starts fully transparent and fades in.
        mBarView.setAlpha(immediate ? 1 : 0);
        if (!immediate) {
            mBarView.animate().alpha(1);
        }
    }

    public void hideUndoBar(boolean immediate) {
        mHideHandler.removeCallbacks(mHideRunnable);
        if (immediate) {
            mBarView.setVisibility(View.GONE);
        } else {
            // The view stays laid out until the fade ends, then is removed from layout.
            mBarView.animate().alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mBarView.setVisibility(View.GONE);
                }
            });
        }
        mUndoToken = null;
    }
}
