/*
 * Binds a cursor of phone-number rows to contact search rows, each showing a name, a formatted
 * number, a one-letter type prefix, a quick contact badge, a thumbnail, and call and message
 * buttons. getView reads the cursor's first six columns by position, so either projection constant
 * works as long as that column order holds. Thumbnails load on the thread pool through
 * GetImageTask, which falls back to one shared default bitmap. A tap hides the keyboard and
 * records the contact as a search result, either at once or queued in mClickedResults for a later
 * createSearchResults call. It then broadcasts the click and opens the contact, the dialer or a
 * messaging app.
 */
package com.lanrodex.terrain.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.ContactSearchResultModel;
import com.lanrodex.terrain.data.SearchResultDal;
import com.lanrodex.terrain.utils.ActivityHelper;
import com.lanrodex.terrain.utils.Analytics;
import com.torvorio.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactListCursorAdapter extends SimpleCursorAdapter {
    private static final String TAG = ContactListCursorAdapter.class.getSimpleName();

    public final static int MAX_CONTACT_RESULTS = 15;
    /**
     * Column order matters: getView reads indexes 0 to 5 as id, lookup key, name, number, type and
     * thumbnail, which these first six entries match; MIMETYPE at index 6 is not read there.
     */
    public final static String[] CONTACTS_LIST_PROJECTION = {
            Phone._ID,
            Phone.LOOKUP_KEY,
            Phone.DISPLAY_NAME_PRIMARY,
            Phone.NUMBER,
            Phone.TYPE,
            Phone.PHOTO_THUMBNAIL_URI,
            Phone.MIMETYPE
    };

    /**
     * Holds the same six positions as the first six of CONTACTS_LIST_PROJECTION, using raw column
     * names, so getView reads either cursor the same way.
     */
    public static final String[] RECENT_CONTACTS_LIST_PROJECTION = new String[]{
        Phone._ID,
        "lookup_key",
        Phone.DISPLAY_NAME_PRIMARY,
        "display_number",
        "display_number_type",
        "thumb_uri"};

    private final LayoutInflater mInflater;
    /**
     * Shared by every adapter instance; getDefaultUserBitmap decodes it on first need and keeps it
     * while the class stays loaded.
     */
    private static Bitmap default_user_bitmap = null;
    private String mLastSearchFilter;
    /**
     * Holds contacts tapped while mDelayContactsAdd is true. Each is stored once and moved to the
     * end when tapped again; createSearchResults writes them out and clears the list.
     */
    private List<ContactSearchResultModel> mClickedResults;
    /**
     * When false, each tap stores its search result immediately through SearchResultDal.
     */
    private boolean mDelayContactsAdd = false;
    private Context mContext;
    /**
     * Shared by every button that mOnTouchListener handles; fill-after keeps the grown size until
     * the shrink animation replaces it.
     */
    Animation mGrowAnimation;
    Animation mShrinkAnimation;

    public ContactListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mClickedResults = new ArrayList<ContactSearchResultModel>();
        mGrowAnimation = AnimationUtils.loadAnimation(mContext, R.anim.icon_grow);
        mShrinkAnimation = AnimationUtils.loadAnimation(mContext, R.anim.icon_shrink);
        
        mGrowAnimation.setFillAfter(true);
        mShrinkAnimation.setFillAfter(true);
        
        Log.d(TAG, "ConvertView: New ContactListCursorAdapter created " + this.hashCode());
    }

    /**
     * The flag is read at click time, so changing it only affects later taps and does not move
     * results already queued.
     */
    public void setDelayedContactsAdd(boolean delayed) {
        mDelayContactsAdd = delayed;
    }

    public void setLastSearchFilter(String filter) {
        mLastSearchFilter = filter;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so the list only hands back a recycled view last
        // used for the same position; together with the contactId check in getView, an unchanged
        // row can be returned without rebinding.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Declares 20 types, one for each position 0 through 19 that getItemViewType returns.
        return 20;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        View view;

        // Reuse an old view if we can, otherwise create a new one.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.contact_list_item, viewGroup, false);

            holder = new ViewHolder();
            holder.displayNameTextView = (TextView) view.findViewById(R.id.contact_name);
            holder.phoneNumberTextView = (TextView) view.findViewById(R.id.contact_number);
            holder.phoneNumberTypeTextView = (TextView) view.findViewById(R.id.contact_number_type);
            holder.callButton = (ImageButton) view.findViewById(R.id.call_button);
            holder.messageButton = (ImageButton) view.findViewById(R.id.message_button);
            holder.quickcontact = (QuickContactBadge) view.findViewById(R.id.quickcontact);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            holder.separator = view.findViewById(R.id.separator);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Moves the shared cursor to this row; the six index-based reads below depend on the
        // projection's column order.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        final long id = cursor.getLong(0); // contactId
        final String lookupKey = cursor.getString(1); // lookupKey
        final String displayName = cursor.getString(2); // display_name
        final String displayNumber = cursor.getString(3); // display_number
        final int displayNumberType = cursor.getInt(4); // display_number_type
        final String thumbUri = cursor.getString(5); // thumb_uri

        // A holder created just above has a null contactId, so it always falls through to full
        // binding.
        if (holder.contactId != null) {
            // A reused view that already shows this contact is returned unchanged
            if (Long.valueOf(id).equals(holder.contactId)) {
                Log.d(TAG, "getView() -- ConvertView correct for position " + position + " returning view: " + displayName + "/" + this.hashCode());
                return view;
            }
            Log.d(TAG, "getView() -- ConvertView mismatch for position " + position + ": " + ", Old name: " + holder.displayNameTextView.getText() + ", New Name: " + displayName + "/" + this.hashCode());
        } else {
            Log.d(TAG, "getView() -- ConvertView null, for position " + position + " for " + displayName + "/" + this.hashCode());
        }
        
        // Recorded before binding, so the next getView for this position can detect that the row
        // is unchanged.
        holder.contactId = id;

        Animation mGrowAnimation = AnimationUtils.loadAnimation(mContext, R.anim.icon_grow);
        mGrowAnimation.setFillAfter(true);
        Animation mShrinkAnimation = AnimationUtils.loadAnimation(mContext, R.anim.icon_shrink);
        mShrinkAnimation.setFillAfter(true);

        holder.displayNameTextView.setText(displayName);
        holder.phoneNumberTextView.setText(formatPhoneNumber(displayNumber));

        String phoneTypeString = "";
        // Only the four common types get a letter prefix, for example TYPE_WORK shows "W: "; every
        // other type shows an empty prefix.
        switch (displayNumberType) {
        case Phone.TYPE_MOBILE:
            phoneTypeString = "M: ";
            break;
        case Phone.TYPE_WORK:
            phoneTypeString = "W: ";
            break;
        case Phone.TYPE_HOME:
            phoneTypeString = "H: ";
            break;
        case Phone.TYPE_OTHER:
            phoneTypeString = "O: ";
            break;
        default:
            phoneTypeString = "";
            break;
        }
        holder.phoneNumberTypeTextView.setText(phoneTypeString);

        // Points the badge at the contact's lookup URI, so the click handler can forward clicks to
        // it to open this contact.
        holder.quickcontact.assignContactUri(Contacts.getLookupUri(id, lookupKey));

        // Only the last row hides its separator, for example position 4 when getCount() is 5.
        if (position == getCount() - 1) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        // Load the contact image in the background
        new GetImageTask(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thumbUri);

        // Captured as final so the click listener, which outlives this call, can reach this row's
        // badge.
        final QuickContactBadge quickcontact = holder.quickcontact;
        // One listener serves the row and both buttons and dispatches on the clicked view's id. It
        // captures this row's values, so a new listener is set on every bind.
        View.OnClickListener clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before any action starts.
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                switch(v.getId()) {
                    // The row and its child views share one path: record the result, announce the
                    // click in-process, then let the badge open the contact.
                    case R.id.contact_list_item:
                    case R.id.quickcontact:
                    case R.id.contact_image:
                    case R.id.contact_name:
                    case R.id.contact_number_type:
                    case R.id.contact_number:
                        ContactSearchResultModel searchResult = new ContactSearchResultModel(id, displayName, displayNumber,
                                displayNumberType, thumbUri, lookupKey);
                        // Removing an equal entry before adding moves a repeated tap to the end
                        // instead of storing the contact twice; equality is whatever
                        // ContactSearchResultModel defines.
                        if (mDelayContactsAdd) {
                            if (mClickedResults.contains(searchResult)) {
                                mClickedResults.remove(searchResult);
                            }
                            mClickedResults.add(searchResult);
                        } else {
                            SearchResultDal.createSearchResult(mContext, searchResult);
                        }

                        Intent itemClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_RESULT_ITEM_CLICKED_ACTION");
                        itemClickedIntent.putExtra("result_type", "contact_result_recent");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(itemClickedIntent);
                        // Forwarding the click makes the badge open the contact URI assigned at
                        // bind time.
                        quickcontact.onClick(v);
                        Analytics.trackEvent(mContext, "search", "click", "contact_info", "results");
                        break;

                    case R.id.call_button:
                        // With no number, nothing is recorded or dialed, but the hide broadcast
                        // below is still sent.
                        if (displayNumber != null) {
                        	ContactSearchResultModel searchResult1 = new ContactSearchResultModel(id, displayName, displayNumber, displayNumberType,
                                    thumbUri, lookupKey);
                            if (mDelayContactsAdd) {
                                if (mClickedResults.contains(searchResult1)) {
                                    mClickedResults.remove(searchResult1);
                                }
                                mClickedResults.add(searchResult1);
                            } else {
                                SearchResultDal.createSearchResult(mContext, searchResult1);
                            }

                            Intent callClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_RESULT_ITEM_CLICKED_ACTION");
                            callClickedIntent.putExtra("result_type", "contact_result_recent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(callClickedIntent);
                            // Every character except digits and the plus sign is stripped before
                            // building the tel: URI. For example, "+1 (555) 010-9999" becomes
                            // "+15550109999".
                            String phone = displayNumber.replaceAll("[^\\d+]", "");
                            // ACTION_CALL places the call directly instead of opening the dialer
                            // with the number filled in.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + phone));
                            ActivityHelper.startActivity(mContext, intent);
                            Analytics.trackEvent(mContext, "search", "click", "contact_phone", "results");
                        }
                        // Sent as a global broadcast through the Context, unlike the item-click
                        // broadcast, which stays in-process through LocalBroadcastManager.
                        Intent callClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_VIEW_HIDE_ACTION");
                        mContext.sendBroadcast(callClickedIntent);
                        break;

                    case R.id.message_button:
                        // Unlike the call path, this path sends the hide broadcast only when a
                        // number exists.
                        if (displayNumber != null) {
                            ContactSearchResultModel searchResult2 = new ContactSearchResultModel(id, displayName, displayNumber, displayNumberType,
                                    thumbUri, lookupKey);
                            if (mDelayContactsAdd) {
                                if (mClickedResults.contains(searchResult2)) {
                                    mClickedResults.remove(searchResult2);
                                }
                                mClickedResults.add(searchResult2);
                            } else {
                                SearchResultDal.createSearchResult(mContext, searchResult2);
                            }

                            Intent messageClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_RESULT_ITEM_CLICKED_ACTION");
                            messageClickedIntent.putExtra("result_type", "contact_result_recent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageClickedIntent);
                            // Same stripping as the call path, used as the sms
                            // scheme-specific part.
                            String message = displayNumber.replaceAll("[^\\d+]", "");
                            Intent hideClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_VIEW_HIDE_ACTION");
                            mContext.sendBroadcast(hideClickedIntent);
                            // Uri.fromParts encodes the digits as the sms scheme-specific part, so
                            // ACTION_VIEW opens a messaging app addressed to that number.
                            ActivityHelper.startActivity(mContext,  new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", message, null)));
                            Analytics.trackEvent(mContext, "search", "click", "contact_message", "results");
                        }
                        break;
                }
            }
        };

        // The touch listener only animates and returns false, so the click listener still fires.
        holder.callButton.setOnTouchListener(mOnTouchListener);
        holder.callButton.setOnClickListener(clickHandler);

        holder.messageButton.setOnTouchListener(mOnTouchListener);
        holder.messageButton.setOnClickListener(clickHandler);

        view.setOnClickListener(clickHandler);

        return view;
    }

    /**
     * Runs on a background thread for GetImageTask. A null uri returns the default bitmap
     * directly; a blank uri, a thrown load or a null decode also falls back to the default after
     * logging. The result is null only if decoding the default resource itself fails.
     */
    private Bitmap fetchImage(String uri) {
        Bitmap bm = null;
        if (uri == null) {
            Log.d(TAG, "ConvertView: fetchImage default for uri " + uri);
            bm = getDefaultUserBitmap();
        } else  {
            if (StringUtils.isNotBlank(uri)) {
                Uri photo_uri = Uri.parse(uri);
                try {
                    // Reads and decodes the full image through the content resolver; any exception
                    // is logged and leaves bm null.
                    bm = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), photo_uri);
                } catch (Exception e) {
                    Log.w(TAG, "problem getting contact image", e);
                }
                Log.d(TAG, "ConvertView: fetchImage photo for uri " + uri);
            }
            if (bm == null) {
                Crashlytics.log("Null bitmap from fetchImage, will return default.");
                Log.wtf(TAG, "Null bitmap from fetchImage, will return default");
                bm = getDefaultUserBitmap();
            }
        }
        return bm;
    }

    /**
     * Decodes R.drawable.default_user on the first call, then returns that same static Bitmap to
     * every adapter.
     */
    private Bitmap getDefaultUserBitmap() {
        if (default_user_bitmap == null) {
            Log.d(TAG, "ConvertView: getDefaultUserBitmap creating new bitmap");
            default_user_bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_user);
        }
        return default_user_bitmap;
    }

    /**
     * Loads one thumbnail off the UI thread and sets it on the row's ImageView when done. It keeps
     * the row view and looks up the holder from the view's tag only at completion.
     */
    private class GetImageTask extends AsyncTask<String, Void, Bitmap> {
        private final String TAG = GetImageTask.class.getSimpleName();
        View view;

        public GetImageTask(View view) {
            this.view = view;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return fetchImage(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // Any exception here is logged and reported instead of escaping on the UI thread; a
            // null image leaves the current picture in place.
            try {
                ViewHolder holder = (ViewHolder) view.getTag();
                ImageView imageView = holder.contactImage;
                if (image != null) {
                	imageView.setImageBitmap(image);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Exception in GetImageTask onPostExecute: " + e);
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Keeps only the digits, then adds dots for three lengths. "5550199" becomes "555.0199",
     * "(555) 010-9999" becomes "555.010.9999", and "1-555-010-9999" also becomes "555.010.9999".
     * Any other length comes back as bare digits, so "+44 20" becomes "4420", and null is returned
     * as null.
     */
    protected String formatPhoneNumber(String number) {
        if (number != null) {
            String formatedNumber = number;
            formatedNumber = formatedNumber.replaceAll("[^\\d]", "");
            int phoneLength = formatedNumber.length();
            switch (phoneLength) {
            case 7:
                formatedNumber = formatedNumber.substring(0, 3) + "." + formatedNumber.substring(3, 7);
                break;
            case 10:
                formatedNumber = formatedNumber.substring(0, 3) + "." + formatedNumber.substring(3, 6) + "." + formatedNumber.substring(6, 10);
                break;
            case 11:
                // the leading country digit is dropped
                formatedNumber = formatedNumber.substring(1, 4) + "." + formatedNumber.substring(4, 7) + "." + formatedNumber.substring(7, 11);
                break;
            }
            return formatedNumber;
        } else {
            return number;
        }
    }

    /**
     * Writes every queued tap through SearchResultDal on a new thread, then empties the queue.
     */
    public void createSearchResults() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (ContactSearchResultModel searchResult : mClickedResults) {
                    Log.d(TAG, "createSearchResults() -- searchResult: " + searchResult.getDisplayName());
                    SearchResultDal.createSearchResult(mContext, searchResult);
                }
                mClickedResults.clear();
            }
        });
        thread.start();
    }
    
    /**
     * Implementation of the OnTouchListener which handles the touches of the button
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			switch(v.getId()) {
				// make the buttons 'bounce' -> grow when pressed, then shrink to normal when lifted
				case R.id.call_button:
				case R.id.message_button: {
					// Grows on press and shrinks on release or cancel, using the two animation
					// objects loaded in the constructor.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						v.startAnimation(mGrowAnimation);
					} else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
						v.startAnimation(mShrinkAnimation);
					}
				} break;
				// no animation; we only want the above actions to have the grow/shrink behavior
				default: { } break;
			}
			// Returning false leaves the event unconsumed, so the button still shows its pressed
			// state and receives the click.
			return false;
		}
	};
	
    /**
     * Caches a row's child views in the view's tag so a recycled row skips findViewById; contactId
     * holds the contact the row was last bound to.
     */
    private static class ViewHolder {
        TextView displayNameTextView;
        TextView phoneNumberTextView;
        TextView phoneNumberTypeTextView;
        ImageButton callButton;
        ImageButton messageButton;
        ImageView contactImage;
        View separator;
        QuickContactBadge quickcontact;
        Long contactId;
    }

}
