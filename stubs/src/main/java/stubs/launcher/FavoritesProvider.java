package stubs.launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for another launcher's settings provider, which belongs to that app and not to this
 * project: its favorites table (content://<authority>/favorites) in SQLite, with the columns
 * launchers of its kind keep. A test registers it under the authority the other launcher's
 * package declares.
 */
public class FavoritesProvider extends ContentProvider {

    private SQLiteOpenHelper mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, intent TEXT, "
                        + "container INTEGER, screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER DEFAULT 1, "
                        + "spanY INTEGER DEFAULT 1, itemType INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static void check(Uri uri) {
        // Only the bare table URI passes; AOSP-style launcher providers also take favorites/<id>,
        // which throws here.
        if (uri.getPathSegments().size() != 1 || !"favorites".equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return mDb.getReadableDatabase().query("favorites", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        // No change notification follows inserts, deletes or updates, while AOSP's launcher
        // provider notifies.
        return ContentUris.withAppendedId(uri, mDb.getWritableDatabase().insert("favorites", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        return mDb.getWritableDatabase().delete("favorites", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        return mDb.getWritableDatabase().update("favorites", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/favorites";
    }
}
