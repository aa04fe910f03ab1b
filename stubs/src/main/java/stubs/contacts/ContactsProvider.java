package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Stand-in for Android's contacts provider, which is the host's and not the project's: phone
 * numbers in one SQLite table under the provider's own column names, queried and inserted at
 * ContactsContract.CommonDataKinds.Phone.CONTENT_URI. A test registers it for the authority
 * "com.android.contacts".
 */
public class ContactsProvider extends ContentProvider {

    private static final int PHONES = 1;
    private static final int PHONE_ID = 2;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these two URIs match; others the real provider serves, such as
        // Phone.CONTENT_FILTER_URI, throw here.
        sMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        sMatcher.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONE_ID);
    }

    private SQLiteOpenHelper mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Phone.CONTACT_ID + " INTEGER, " + Phone.LOOKUP_KEY + " TEXT, "
                        + Phone.DISPLAY_NAME_PRIMARY + " TEXT, " + Phone.NUMBER + " TEXT, "
                        + Phone.TYPE + " INTEGER, " + Phone.PHOTO_THUMBNAIL_URI + " TEXT, "
                        + Phone.MIMETYPE + " TEXT DEFAULT '" + Phone.CONTENT_ITEM_TYPE + "', "
                        + Phone.TIMES_CONTACTED + " INTEGER DEFAULT 0, " + Phone.LAST_TIME_CONTACTED + " INTEGER DEFAULT 0, "
                        + Phone.STARRED + " INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (sMatcher.match(uri) == PHONE_ID) {
            selection = Phone._ID + " = " + ContentUris.parseId(uri);
            selectionArgs = null;
        } else if (sMatcher.match(uri) != PHONES) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // Rows hold just the inserted columns, where the real provider joins phone data with raw
        // contacts and contacts.
        Cursor cursor = mDb.getReadableDatabase().query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sMatcher.match(uri) != PHONES) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        long id = mDb.getWritableDatabase().insert("phones", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The real provider lets apps with write permission delete and update contacts; this one
        // refuses both.
        throw new UnsupportedOperationException("read-only contacts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only contacts");
    }

    @Override
    public String getType(Uri uri) {
        return sMatcher.match(uri) == PHONE_ID ? Phone.CONTENT_ITEM_TYPE : Phone.CONTENT_TYPE;
    }
}
