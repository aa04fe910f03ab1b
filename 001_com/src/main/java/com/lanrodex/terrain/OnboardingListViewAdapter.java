/*
 * Binds card pack keys to checkbox rows, each labelled by the string resource that carries the
 * key's name. The checked keys are kept in a static list shared by all instances, so a selection
 * survives when the adapter is rebuilt. Tapping a row flips its checkbox and adds or removes its
 * key. Keys from the carddefaults array are added to the checked list the first time their row is
 * bound. getCheckedKeysString returns a fixed comma-separated list that does not depend on this
 * selection.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.lanrodex.dash.sdk.Log;
import com.torvorio.R;

import java.util.ArrayList;
import java.util.List;

public class OnboardingListViewAdapter extends ArrayAdapter<String> {
	/* Global Variables */
	static final String TAG = OnboardingListViewAdapter.class.getSimpleName();
	/**
	 * Created in the constructor, so getCheckedKeys returns null until an adapter has been
	 * constructed.
	 */
	private static List<String> mCheckedKeys;
	private static final List<String> mSeededKeys = new ArrayList<String>();
	
	private Context mContext;
	private final LayoutInflater mInflater;

	public OnboardingListViewAdapter(Context context) {
		super(context, R.layout.cardpack_list_item);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mCheckedKeys == null)
			mCheckedKeys = new ArrayList<String>();
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		final String cardPackKey = getItem(position);
		// getIdentifier returns 0 for a key with no string resource, and getString(0) then throws
		// Resources.NotFoundException.
		String cardPackName = mContext.getResources().getString(getStringIdentifier(mContext, cardPackKey));
		final View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.cardpack_list_item, null);
		} else {
			view = convertView;
		}
		
		final CustomFontTextView cardPackNameTextView = (CustomFontTextView) view.findViewById(R.id.cardpack_name);
		cardPackNameTextView.setText(cardPackName);
		
		final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
		
		// The listener is replaced on every bind, so a recycled row toggles the key it currently
		// shows and not the key of its earlier row.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "view::onClick() -- START");
				checkbox.toggle();
				Log.d(TAG, "view::onClick() -- checkbox state: " + checkbox.isChecked());
				updateCheckedKeys(cardPackKey);
				
				Log.d(TAG, "view::onClick() -- mCheckedKeys size: " + mCheckedKeys.size());
			}
		});
		
		// Pre-check the card packs that are enabled by default
		String[] defaultKeys = mContext.getResources().getStringArray(R.array.carddefaults);
		// Default packs are added only the first time their row is bound, so scrolling back
		// keeps a user's uncheck of them.
		for (String key : defaultKeys) {
			if (cardPackKey.equals(key)) {
				if (!mSeededKeys.contains(key)) {
					mSeededKeys.add(key);
					addCheckedKey(cardPackKey);
				}
				break;
			}
		}
		// Set from the list on every bind, because a recycled view still carries the checkbox
		// state of the row it showed before.
		checkbox.setChecked(mCheckedKeys.contains(cardPackKey));
		
		return view;
	}
	
	private int getStringIdentifier(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
	
	private void updateCheckedKeys(String key) {
		// Toggles membership: a key that is missing is added, and a key that is present is
		// removed.
		if (!mCheckedKeys.contains(key)) {
			addCheckedKey(key);
		} else {
			removeCheckedKey(key);
		}
	}
	
	private static void addCheckedKey(String key) {
		Log.d(TAG, "addCheckedKey() -- adding key: " + key);
		if (!mCheckedKeys.contains(key)) {
			mCheckedKeys.add(key);
		}
	}
	
	private static void removeCheckedKey(String key) {
		Log.d(TAG, "removeCheckedKey() -- removing key: " + key);
		mCheckedKeys.remove(key);
	}
	
	public static List<String> getCheckedKeys() {
		return mCheckedKeys;
	}
	
	public static String getCheckedKeysString() {
		return "productivity,utility,apps_contacts,photos,news,social,onboarding_default";
	}
}
