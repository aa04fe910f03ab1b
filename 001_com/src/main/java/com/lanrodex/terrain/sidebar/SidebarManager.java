/*
 * Drives the sidebar's card list from a CursorLoader over CardContentProvider.USER_CARD_URI,
 * through one static instance that initialize fills with the sidebar, adapter and list view.
 * Callers use the static startLoader to init or restart the loader on the UI thread, and
 * pauseLoader to raise a flag under which delivered cursors are closed and cancels and resets are
 * ignored. Each startLoader arms a timer that, if no load finishes within two seconds, calls
 * startLoader again, alternating restart and init, until the retry budget runs out. onLoadFinished
 * stops the timer, clears the retry count and swaps the cursor into the current adapter or builds
 * a new one.
 */
package com.lanrodex.terrain.sidebar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.DashListView;
import com.lanrodex.terrain.cards.DashDrawerCursorAdapter;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.card.CardContentProvider;
import com.lanrodex.terrain.utils.Analytics;

import java.util.Timer;
import java.util.TimerTask;

public class SidebarManager implements LoaderManager.LoaderCallbacks<Cursor> {

	static final String TAG = SidebarManager.class.getSimpleName();

	public static final int LOADER_ID = 0;

	//
	// constants
	//
	static final String[] USER_CARD_PROJECTION = new String[]{
			"_id",
			"card_id",
			"title",
			"type",
			"card_data",
			"template",
			"native",
			"external_native",
			"datasource_type",
			"datasource_package_name",
			"datasource_handler_name",
			"hexcolor",
			"settings",
			"status",
			"timestamp"
	};


	/**
	 * Both the initial delay and the period of the retry timer, in milliseconds.
	 */
	private final static int TIMEOUT_TIME = 2000;  // 2 sec.
	/**
	 * The timer compares retries before incrementing it, so counts 0 through 5 all pass: six
	 * retries run, numbered 1 to 6, and the seventh expiry logs the failure and resets the count
	 * to zero.
	 */
	private final static int MAX_RETRIES = 5;

	private static SidebarManager sInstance = null;

	private Sidebar mSidebar;
	private DashDrawerCursorAdapter mAdapter;
	private DashListView mListView;

	/**
	 * Set by pauseLoader and cleared by startLoader; while true the loader's callbacks drop
	 * results and onLoadFinished leaves the adapter untouched.
	 */
	private boolean mLoading;

	private Timer mTimeoutTimer;

	/**
	 * Timer expiries since the last finished load; odd values mean the last retry restarted the
	 * loader and even values that it re-initialised it, which onLoadFinished reports before
	 * clearing the count.
	 */
	private int retries = 0;

	private SidebarManager() {
		// private constructor to create single reference
	}

	//
	// public methods
	//
	public static void initialize(Sidebar sidebar, DashDrawerCursorAdapter adapter, DashListView listView) {
		// Each call builds a fresh instance, so mLoading starts false and retries at zero; the
		// static methods skip their work until this has run.
		Log.d(TAG, "initialize() -- START");
		sInstance = new SidebarManager();
		sInstance.mSidebar = sidebar;
		sInstance.mAdapter = adapter;
		sInstance.mListView = listView;
		Log.d(TAG, "initialize() -- END");
	}

	public static synchronized void setConnectionProblem() {
		if (sInstance != null && sInstance.mSidebar != null) {
			sInstance.mSidebar.showConnectionProblem();
		}
	}

	public static synchronized void setZeroCards() {
		if (sInstance != null && sInstance.mSidebar != null) {
			sInstance.mSidebar.showZeroCards();
		}
	}

	/**
	 * Only changes the list view's refreshing state; a missing instance or list view is just
	 * logged.
	 */
	public static synchronized void setRefreshingAnimation(boolean refreshing) {

		Log.d(TAG, "setRefreshingAnimation() -- request for refreshing animation: " + refreshing);

		if (sInstance != null && sInstance.mListView != null) {

			Log.v(TAG, "setRefreshingAnimation() -- sListView not null, refreshing: " + refreshing);
			// update UI
			sInstance.mListView.setRefreshing(refreshing);

		} else {

			Log.v(TAG, "setRefreshingAnimation() -- sListView null, not refreshing");
		}
	}

	/**
	 * Synchronized with startTimeoutTimer so mTimeoutTimer is not replaced while it is being
	 * cancelled; does nothing when no timer exists.
	 */
	private synchronized void stopTimeoutTimer() {

		Log.d(TAG, "stopTimeoutTimer() -- cancelling timer");

		if (mTimeoutTimer != null) {
			mTimeoutTimer.cancel();
			mTimeoutTimer = null;
		}
	}

	/**
	 * Cancels any earlier timer first, so mTimeoutTimer holds at most one timer; startLoader calls
	 * this from the UI thread.
	 */
	private synchronized void startTimeoutTimer(final int loaderId) {
		Log.d(TAG, "startTimeoutTimer() -- START");

		stopTimeoutTimer();

		Log.d(TAG, "startTimeoutTimer() -- starting new timer");

		try {
			final Timer timer = new Timer();
			mTimeoutTimer = timer;
			mTimeoutTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					// Runs on the timer's own thread. Example: the first expiry sees retries 0,
					// passes, sets it to 1 and restarts the loader; the second sees 1, sets it to
					// 2 and re-initialises it.
					Log.d(TAG, "startTimeoutTimer() -- timer expired");
					// try initing the loader
					if (retries++ <= MAX_RETRIES) {
						Log.d(TAG, "startTimeoutTimer() -- retry #" + retries);
						// Odd retry numbers force restartLoader; even ones leave startLoader to
						// choose between restart and init as usual.
						boolean isRestart = retries % 2 == 1 ? true : false;
						// force is false, so a retry is skipped while UserCardHelper reports
						// pending transactions, and then no new timer is armed.
						SidebarManager.startLoader(loaderId, false, isRestart);
					} else {
						Log.e(TAG, "startTimeoutTimer() -- exhausted retries, loader never finished");
						Crashlytics.logException(new Exception("startTimeoutTimer() -- exhausted retries, loader never finished"));
						// Cleared so a later startLoader begins a new retry cycle from zero.
						retries = 0;
					}

					// guard against failures while cancelling the timer
					try {
						// Cancelling here ends this timer after its first run; a retry that calls
						// startLoader schedules a fresh timer on the UI thread, which may already
						// have replaced mTimeoutTimer, so only this timer is cancelled.
						timer.cancel();
					} catch (Exception e) {
						Log.e(TAG, "Sidebar timer null pointer catch when cancelling", e);
						Crashlytics.log("Sidebar timer null pointer catch when cancelling");
						Crashlytics.logException(e);
					}

				}
			}, TIMEOUT_TIME, TIMEOUT_TIME);
		} catch (Exception e) {
			Crashlytics.log("Exception when starting sidebar manager retry timer");
			Crashlytics.logException(e);
			Log.e("Exception when starting sidebar manager retry timer", e);
		}
		Log.d(TAG, "startTimeoutTimer() -- END");

	}

	/**
	 * Stops the retry timer and raises mLoading; the loader keeps running, and its results are
	 * discarded until startLoader clears the flag.
	 */
	public static synchronized void pauseLoader(final int loaderId) {

		Log.d(TAG, "pauseLoader() -- START");
		if (sInstance == null) {

			Log.d(TAG, "pauseLoader() -- terrain not running, no loader to pause");

		} else {

			sInstance.stopTimeoutTimer();

			// set loading flag
			sInstance.mLoading = true;

			Log.d(TAG, "pauseLoader() -- END");
		}
	}

	/**
	 * Passes restart false, so restartLoader is used only when the existing loader has been reset.
	 */
	public static synchronized void startLoader(final int loaderId, final boolean force) {
		startLoader(loaderId, force, false);
	}

	public static synchronized void startLoader(final int loaderId, final boolean force, final boolean restart) {

		Log.d(TAG, "================= LOADER_DEBUG: startLoader() -- START: loaderId=" + loaderId + ", force=" + force + ", restart=" + restart);
		if (sInstance == null || sInstance.mSidebar == null) {

			Log.w(TAG, "================= LOADER_DEBUG: startLoader() -- END: sLauncher is null");

		} else {

			// Pending UserCardHelper transactions postpone the load unless force is set; returning
			// here leaves mLoading and the timer as they were.
			int updates = UserCardHelper.getTransactionCount();

			if (updates > 0) {
				Log.d(TAG, "LOADER_DEBUG: startLoader() -- other updates still occuring: " + updates);
				if (force) {
					Log.d(TAG, "LOADER_DEBUG: startLoader() -- other updates occuring, but force called");
				} else {
					Log.d(TAG, "================= LOADER_DEBUG: startLoader() -- END: other updates still occurring, updates=" + updates);
					return;
				}
			} else {
				Log.d(TAG, "LOADER_DEBUG: startLoader() -- starting loader");
			}

			Log.d(TAG, "LOADER_DEBUG: startLoader() -- restart parameter: " + restart);

			// reset flag
			sInstance.mLoading = false;

			// Loader operations, the animation change and the timeout timer are set up on the UI
			// thread; the flag reset above happens on the calling thread first.
			sInstance.mSidebar.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// update UI
					SidebarManager.setRefreshingAnimation(false);

					// Fetched before initLoader so the code can tell an existing loader from a
					// brand-new one, which appears as null.
					Loader<Cursor> loader = sInstance.mSidebar.getSupportLoaderManager().getLoader(loaderId);

					// Armed before the loader call so a load that never finishes triggers a retry
					// after TIMEOUT_TIME.
					sInstance.startTimeoutTimer(loaderId);

					// Example: with restart true, or a loader already reset, restartLoader
					// discards it and builds a new one through onCreateLoader; a null loader goes
					// to initLoader, which creates it.
					if (loader != null && (loader.isReset() || restart)) {
						Log.d(TAG, "LOADER_DEBUG: startLoader() -- **Runnable: restarting loader");
						sInstance.mSidebar.getSupportLoaderManager().restartLoader(loaderId, null, sInstance);
					} else {
						Log.d(TAG, "LOADER_DEBUG: startLoader() -- **Runnable: init new loader");
						sInstance.mSidebar.getSupportLoaderManager().initLoader(loaderId, null, sInstance);
						// A loader that was paused dropped what it loaded meanwhile: it loads again.
						if (loader != null) {
							loader.forceLoad();
						}
					}
				}
			});

			Log.d(TAG, "================= LOADER_DEBUG: startLoader() -- END: loaderId=" + loaderId + ", force=" + force + ", restart=" + restart);
		}
	}

	//
	// LoaderManager.LoaderCallbacks implementation
	//
	@Override
	public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
		Log.d(TAG, "onCreateLoader() -- called..");

		Uri uri = CardContentProvider.USER_CARD_URI;
		// The sidebar is cast to Context. No selection or sort order is given, so every row the
		// provider returns for this URI is loaded with USER_CARD_PROJECTION.
		CursorLoader loader = new CursorLoader((Context) mSidebar, uri, USER_CARD_PROJECTION, null, null, null) {

			// The last cursor passed on to the callbacks, kept so a paused loader does not close
			// the cursor it delivered earlier.
			private Cursor mDeliveredCursor;

			@Override
			public void deliverResult(Cursor cursor) {

				// While paused, a fresh cursor is closed instead of delivered; the previously
				// delivered cursor and already closed ones are left alone.
				if (mLoading) {
					if (cursor != null && cursor != mDeliveredCursor && !cursor.isClosed()) {
						cursor.close();
					}
				} else {
					Log.v(TAG, "deliverResult() -- delivering");
					mDeliveredCursor = cursor;
					super.deliverResult(cursor);
				}
			}

			@Override
			public void onCanceled(Cursor cursor) {

				if (mLoading) {
					// ignore
				} else {

					Log.v(TAG, "onCanceled() -- cancelling");

					// A cancel while the spinner is displayed starts the load again, non-forced,
					// before the base handling runs.
					if (mSidebar.isSpinnerDisplayed()) {
						SidebarManager.startLoader(id, false);
					}
					super.onCanceled(cursor);
				}
			}

			@Override
			protected void onReset() {

				// Skipping super.onReset while paused keeps the loader from being reset.
				if (mLoading) {
					// ignore
				} else {
					Log.v(TAG, "onReset() -- resetting");
					super.onReset();
				}
			}
		};

		return loader;
	}


	@Override
	public void onLoadFinished(final Loader<Cursor> loader, Cursor cursor) {

		Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ LOADER_DEBUG: onLoadFinished() -- START");

		// The cursor must be non-null, since getCount is called on it before any check.
		Log.v(TAG, "LOADER_DEBUG: onLoadFinished() -- size: " + cursor.getCount() + ", hash: " + cursor.hashCode());

		Log.d(TAG, "LOADER_DEBUG: stopTimeoutTimer() -- loader finished");
		// Reports which kind of retry succeeded, only when this load came after at least one
		// retry.
		if (retries > 0 && sInstance != null && sInstance.mSidebar != null) {
			// log that our retries worked
			// odd retries restarted the loader, even ones re-initialised it
			if (retries % 2 == 1) {
				Log.d(TAG, "LOADER_DEBUG: onLoadFinished() -- loader finished while retrying -- restart");
				Analytics.trackEvent((Context) sInstance.mSidebar, "debug", "restartCursorLoader", "retry successful");
			} else {
				Log.d(TAG, "LOADER_DEBUG: onLoadFinished() -- loader finished while retrying -- init");
				Analytics.trackEvent((Context) sInstance.mSidebar, "debug", "initCursorLoader", "retry successful");
			}
		}
		// Any finished load ends the retry cycle, even one that the branches below then ignore.
		stopTimeoutTimer();
		retries = 0;


		// Branches in order: no sidebar, paused, the adapter already holds this cursor (compared
		// by hashCode), otherwise swap it in.
		if (mSidebar == null) {

			// we aren't even running...need to start
			Log.w(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ LOADER_DEBUG: onLoadFinished() -- END: sLauncher is null");

		} else if (mLoading) {

			// yuck, we can't switch cursor's while we are loading
			// need to wait until done loading

			Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ LOADER_DEBUG: onLoadFinished() -- END: loading card data, returning");

		} else if (mAdapter != null && mAdapter.getCursor() != null && mAdapter.getCursor().hashCode() == cursor.hashCode()) {

			Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ LOADER_DEBUG: onLoadFinished() -- END: adapter already has same cursor, returning");

		} else {

			loader.getId();

			// A new adapter is built when none exists or the new cursor has more rows; example: an
			// adapter showing 3 rows and a cursor of 5 give a new adapter set on both sidebar and
			// list view, while a cursor of 2 is swapped into the current adapter after hiding the
			// spinner.
			Log.d(TAG, "LOADER_DEBUG: onLoadFinished() -- swapping cursor");

			// swap in cursor
			if (mAdapter == null || mAdapter.getCount() < cursor.getCount()) {

				Log.v(TAG, "LOADER_DEBUG: onLoadFinished() -- creating new adapter");
				mAdapter = new DashDrawerCursorAdapter((Context) mSidebar, 0, cursor, DashDrawerCursorAdapter.USER_CARD_LIST_PROJECTION, null);
				mSidebar.setAdapter(mAdapter);
				mListView.setAdapter(mAdapter);

			} else {

				Log.v(TAG, "LOADER_DEBUG: onLoadFinished() -- using current adapter");
				// hide any error messages on the UI if we are actively updating the view
				mSidebar.hideSpinner();
				mAdapter.swapCursor(cursor);
			}

			// The footer is shown for four or fewer cards; nothing here hides it again for longer
			// lists.
			if (cursor.getCount() <= 4) {
				mSidebar.setFooterVisibile(true);
			}

			Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ LOADER_DEBUG: onLoadFinished() -- END");
		}
	}

	/**
	 * Empty, so the adapter keeps its cursor when the loader resets.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
