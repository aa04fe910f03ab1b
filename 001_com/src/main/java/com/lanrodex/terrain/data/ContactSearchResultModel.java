/*
 * Holds one contact search result, built either from a row of the local contact search result
 * table or from contact fields read from the device's phone list. The field-based constructor goes
 * through setThumbUri, which at once loads the contact photo and stores it as a base64 PNG data
 * URI, or an asset path when that is not possible. The cursor constructor fills the fields
 * directly and leaves the base64 image unset. The @Expose and @SerializedName annotations set the
 * JSON keys Gson uses. equals compares only the contact id, which is what duplicate removal in the
 * data access layer depends on.
 */
package com.lanrodex.terrain.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanrodex.dash.sdk.Log;
import com.torvorio.TerrainLauncher;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;

public class ContactSearchResultModel extends SearchResultModel {

    private static final String TAG = ContactSearchResultModel.class.getSimpleName();

    @Expose
    @SerializedName("contact_id")
    private long mContactId;

    @Expose
    @SerializedName("display_name")
    private String mDisplayName;

    @Expose
    @SerializedName("display_number")
    private String mDisplayNumber;

    @Expose
    @SerializedName("display_number_type")
    private int mDisplayNumberType;

    @Expose
    @SerializedName("thumb_uri")
    private String mThumbUri;

    /**
     * Filled lazily by getContactUri and kept after that.
     */
    @Expose
    private String mContactUri;

    /**
     * Either a "data:image/png;base64," URI or the default asset path; null until setThumbBase64
     * runs.
     */
    @Expose
    private String mThumbBase64;

    @Expose
    @SerializedName("lookup_key")
    private String mLookupKey;

    /**
     * Milliseconds, from an INTEGER column.
     */
    private long mTimestamp;


    /**
     * Constructor
     *
     * @param cursor
     */
    public ContactSearchResultModel(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("supplied cursor cannot be null");
        }
        Log.d(TAG, "ContactSearchResultModel(cursor) -- START");

        // Each column is found by name, so the cursor must come from the contact search result
        // table; mId and mType are inherited fields set here directly.
        mId = cursor.getInt(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult._ID));
        mType = SearchResultContract.SearchResult.TYPE_CONTACT;
        mContactId = cursor.getLong(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.CONTACT_ID));
        mDisplayName = cursor.getString(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.DISPLAY_NAME));
        mDisplayNumber = cursor.getString(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.DISPLAY_NUMBER));
        mDisplayNumberType = cursor.getInt(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.DISPLAY_NUMBER_TYPE));
        // Set straight on the field rather than through setThumbUri, so no photo is loaded and
        // mThumbBase64 stays null.
        mThumbUri = cursor.getString(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.PHOTO_THUMBNAIL_URI));
        mLookupKey = cursor.getString(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.LOOKUP_KEY));
        mTimestamp = cursor.getLong(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.TIMESTAMP));
        Log.d(TAG, "ContactSearchResultModel(cursor) -- END");
    }

    /**
     * The id inherited from the base class is not set here; createContactSearchResult sets it
     * after the row is inserted.
     */
    public ContactSearchResultModel(final long contact_id, final String display_name, final String display_number, final int display_number_type, final String thumb_uri, final String lookup_key) {
        Log.d(TAG, "ContactSearchResultModel() -- START");
        setContactId(contact_id);
        setDisplayName(display_name);
        setDisplayNumber(display_number);
        setDisplayNumberType(display_number_type);
        // Must come after the contact id and lookup key are set only if the photo lookup needs
        // them; as written it also triggers the base64 encoding.
        setThumbUri(thumb_uri);
        setLookupKey(lookup_key);
        setType(SearchResultContract.SearchResult.TYPE_CONTACT);
        Log.d(TAG, "ContactSearchResultModel() -- END");
    }

    /**
     * Get ContactId
     *
     * @return
     */
    public long getContactId() {
        return mContactId;
    }

    /**
     * Set ContactId
     *
     * @param contactId
     */
    public void setContactId(long contactId) {
        mContactId = contactId;
    }

    /**
     * Get DisplayName
     *
     * @return
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Set DisplayName
     *
     * @param displayName
     */
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * Set the DisplayNumber
     *
     * @param displayNumber
     */
    public void setDisplayNumber(String displayNumber) {
        mDisplayNumber = displayNumber;
    }

    /**
     * Get DisplayNumber
     *
     * @return
     */
    public String getDisplayNumber() {
        return mDisplayNumber;
    }

    /**
     * Set the display number type
     *
     * @param displayNumberType
     */
    public void setDisplayNumberType(int displayNumberType) {
        mDisplayNumberType = displayNumberType;
    }

    /**
     * get the display number type
     *
     * @return
     */
    public int getDisplayNumberType() {
        return mDisplayNumberType;
    }

    /**
     * get the thumb uri
     *
     * @return
     */
    public String getThumbUri() {
        return mThumbUri;
    }

    /**
     * set the thumb uri
     *
     * @param thumbUri
     */
    public void setThumbUri(String thumbUri) {
        mThumbUri = thumbUri;
        setThumbBase64();
    }

    /**
     * @return The lookup uri of the contact
     */
    public String getContactUri() {
        // Built once from the contact id and lookup key; later changes to either are not reflected
        // in the cached string.
        if (mContactUri == null) {
            Uri uri = ContactsContract.Contacts.getLookupUri(mContactId, mLookupKey);
            mContactUri = uri.toString();
        }
        return mContactUri;
    }

    /**
     * @return The base 64 encoded low res image of the contact
     */
    public String getThumbBase64() {
        return mThumbBase64;
    }

    /**
     * Builds the base 64 encoded image from the thumb uri, falling back to a default image
     */
    public void setThumbBase64() {
        Log.d(TAG, "mThumbUri = " + mThumbUri);
        // Starts from the bundled default image, so any failure below leaves a usable value.
        mThumbBase64 = "file:///android_asset/user.png";
        String base64;

        // StringUtils.isEmpty is true for both null and "", so either skips the photo load.
        if (!StringUtils.isEmpty(mThumbUri)) {
            try {
                // Reads the image through the shared content resolver; an unreadable uri throws
                // and is caught below.
                Bitmap bm = MediaStore.Images.Media.getBitmap(TerrainLauncher.getTheContentResolver(), Uri.parse(mThumbUri));
                if (bm != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 0 has no effect on the output.
                    bm.compress(Bitmap.CompressFormat.PNG, 0, baos);
                    byte[] b = baos.toByteArray();
                    if (b != null) {
                        // Base64.DEFAULT breaks the output into lines, so the data URI contains
                        // newline characters.
                        base64 = Base64.encodeToString(b, Base64.DEFAULT);
                        Log.v(TAG, "base64 = " + base64);
                        mThumbBase64 = "data:image/png;base64," + base64;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while converting contact thumbnail to base64", e);
            }
        }
        Log.v(TAG, "Setting thumb base 64" + mThumbBase64);
    }

    /**
     * get the lookup key
     *
     * @return
     */
    public String getLookupKey() {
        return mLookupKey;
    }

    /**
     * set the lookup key
     *
     * @param lookupKey
     */
    public void setLookupKey(String lookupKey) {
        mLookupKey = lookupKey;
    }

    /**
     * Get timestamp
     *
     * @return
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Set timestamp
     *
     * @param tstamp
     */
    public void setTimestamp(long tstamp) {
        mTimestamp = tstamp;
    }

    /**
     * get a url to use for opening contact
     *
     * @return
     */
    public String getLookupUrl() {
        // Builds the URI from the lookup key alone, unlike getContactUri, which also includes the
        // contact id.
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, getLookupKey()).toString();
    }

    /**
     * Override toString to just return the Contact's Display Name
     *
     * @return String representing the contact's display name
     */
    @Override
    public String toString() {
        // Returns only the display name, which is also what appears in the log lines that print
        // this model.
        return mDisplayName;
    }

    // this is important when updating the search results
    @Override
    public boolean equals(Object obj) {
        // Two models with the same contact id are equal even if their numbers or names differ;
        // getAllContactSearchResults uses this through contains to keep one row per contact.
        if (obj != null && obj instanceof ContactSearchResultModel) {
            ContactSearchResultModel contact = (ContactSearchResultModel) obj;
            return contact.mContactId == getContactId();
        } else {
            return false;
        }
    }
}
