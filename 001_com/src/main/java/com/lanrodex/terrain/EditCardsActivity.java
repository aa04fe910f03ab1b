/*
 * Lets the user rearrange, delete and add cards in a drag-sort list. onResume loads the cards into
 * a fresh DragNDropAdapter, and onPause writes them back. Dropping a row or deleting one sets
 * mDirty. The adapter sets it and calls showUndoBar when a delete animation ends, and onUndo asks
 * the adapter to restore the card. save runs on every pause: it persists the cards only when
 * mDirty is set, and in every branch it navigates up to the parent activity. Adding cards is
 * requested by a local broadcast, which other receivers handle.
 */
package com.lanrodex.terrain;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Analytics;
import com.torvorio.R;

import java.util.ArrayList;
import java.util.List;

public class EditCardsActivity extends ListActivity implements UndoBarController.UndoListener {
	static final String TAG = EditCardsActivity.class.getSimpleName();

	public static final int REQUEST_CODE = 101;
	static final String KEY_SHOW_HINT_TIP_EDIT_CARDS = "KEY_SHOW_HINT_TIP_EDIT_CARDS";

	private UndoBarController mUndoBarController;
	private DragNDropAdapter mAdapter;

	ProgressDialog mProgressDialog;
	/**
	 * Set by a drop and by the adapter after a delete; save skips persisting while it is false.
	 */
	boolean mDirty;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_cards_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		// The add action opens the card store tagged "edit_header"; any other item is left to the
		// superclass, whose result is returned.
		switch (item.getItemId()) {
			case R.id.action_add: {
				openCardStore("edit_header");
			}
				break;
			default: {
				retValue = super.onOptionsItemSelected(item);
			}
		}
		return retValue;
	}

	private void openCardStore(String source) {
		// Ask for the card store to be opened
		Intent intent = new Intent("com.lanrodex.terrain.dash.TERRAIN_START_CARD_STORE_ACTIVITY_ACTION");
		intent.putExtra("source", source);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate() -- START");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_cards);

		mDirty = false;

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading...");
		// Because setCancelable(false) stops Back from cancelling the dialog, this finish() runs
		// only if cancel() is called on the dialog in code.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "onCancel() -- cancelled webview..");
				finish();
			}
		});

		// The "source" extra from the launching intent is reported with the edit event and may be
		// null.
		Analytics.trackEvent(EditCardsActivity.this, "sidebar", "edit", getIntent().getStringExtra("source"));

		mUndoBarController = new UndoBarController(findViewById(R.id.undobar),
				this);
		
		String title = "Edit Cards";
		PackageManager pm = getPackageManager();
		try {
			// Uses the activity's label from the manifest as the title and keeps "Edit Cards" if
			// the lookup throws.
			title = pm.getActivityInfo(getComponentName(), 0).loadLabel(pm).toString();
		} catch (Exception e) {
			Log.e(TAG ,"Couldn't find EditCardsActivity", e);
		}
		
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypefaceSpan(this, "AAUXNEXTRegular.otf", 24), 0, s.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(s);

		// The footer is added here, before onResume sets the adapter, so it is in place when the
		// list first binds.
		getListView().addFooterView(((LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.edit_cards_footer, null, false));

		// The add button lives in the footer just added, which is why it is found through the list
		// view; it sends the same request as the menu action, tagged "edit_footer".
		getListView().findViewById(R.id.add_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "clicked on add button!!");
						openCardStore("edit_footer");
					}
				});

		Log.d(TAG, "onCreate() -- END");
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Called on each resume and replaces the adapter, so the list reloads from storage and any
	 * pending undo held by the old adapter is dropped.
	 */
	private void getUserCards() {
		Log.d(TAG, "getUserCards() -- START");
		int count = UserCardDal.getUserCardCount(this);
		Log.d(TAG, "getUserCards() -- card count: " + count);
		List<UserCardModel> list = UserCardHelper
				.getUserCards(this);

		// instantiate our custom list adapter class
		mAdapter = new DragNDropAdapter(this, R.layout.dragitem,
				R.id.card_edit_drag_item, list);

		// get reference to project's DragListView
		DragSortListView listView = getListView();

		// set the drop listener so that when user drops, the drop method is called
		listView.setDropListener(mDropListener);

		setListAdapter(mAdapter);
	}

	public DragSortListView.DropListener mDropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Dropping a row where it started changes nothing and does not mark the list dirty.
			if (from == to) {
				// accidental drop
				return;
			}
			// For example, a drag from 3 to 0 removes the item at 3, shifts items 0 to 2 down by
			// one, then inserts the item at 0; moveCheckState keeps any checked rows in line with
			// that shift.
			UserCardModel item = mAdapter.getItem(from);
			DragSortListView list = getListView();
			// remove the item from its old location
			mAdapter.remove(item);
			// insert it into the correct location
			mAdapter.insert(item, to);
			// keep the checked state in step with the move
			list.moveCheckState(from, to);

			mDirty = true;
			Analytics.trackEvent(getApplicationContext(), "card", "rearrange",
					item.getType());
		}
	};

	private void dismissProgressDialog() {
		try {
			// Dismiss the messaging progress dialog
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			Log.w(TAG,
					"Ignoring exception while dismissing progress dialog in EditCardsActivity:"
							+ e.getMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause() -- START");
		// Save changes
		save();
		dismissProgressDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume() -- START");
		getUserCards();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() -- START");

	}

	@Override
	public DragSortListView getListView() {
		return (DragSortListView) super.getListView();
	}

	/**
	 * Copies the adapter's non-null cards in their current order, bumps each card's timestamp by
	 * one, and syncs the list to the device.
	 */
	private void save() {
		Log.d(TAG, "save() -- ======== START: LOADER_DEBUG ========");
		List<UserCardModel> cards = new ArrayList<UserCardModel>();
		if (mAdapter != null) {

			// With no changes nothing is persisted, but the screen still navigates up before
			// returning.
			if (!mDirty) {
				Log.w(TAG,
						"save() -- LOADER_DEBUG: NO CHANGES MADE, QUITTING WITHOUT SAVING");
				NavUtils.navigateUpFromSameTask(this);
				return;
			}

			for (int i = 0; i < mAdapter.getCount(); i++) {
				UserCardModel card = mAdapter.getItem(i);
				if (card != null) {
					card.setTimestamp(card.getTimestamp() + 1);
					Log.d(TAG, "save() -- LOADER_DEBUG: PERSIST CARD "
							+ card);
					cards.add(card);
				}
			}
			Log.d(TAG, "save() -- LOADER_DEBUG: PERSIST NEW CARDS COUNT="
					+ cards.size());
			UserCardHelper.syncUserCardsToDevice(this, cards, true);

			NavUtils.navigateUpFromSameTask(this);
		} else {
			Log.w(TAG,
					"save() -- LOADER_DEBUG: no adapter attached to EditCards ListView");
			NavUtils.navigateUpFromSameTask(this);
		}
		Log.d(TAG, "save() -- ======== END: LOADER_DEBUG ========");
	}

	@Override
	public void onUndo(Parcelable token) {
		Analytics.trackEvent(getApplicationContext(), "card", "undo_delete");
		// The token is not used; the adapter restores its last removed card.
		mAdapter.undoLastRemove();
	}

	public void showUndoBar(UserCardModel entry) {
		Log.d(TAG, "showUndoBar() -- START");

		Analytics.trackEvent(getApplicationContext(), "card", "delete",
				entry.getType());
		// No token is passed, so onUndo receives null.
		mUndoBarController.showUndoBar(true,
				getString(R.string.undobar_sample_message), null);
	}
}
