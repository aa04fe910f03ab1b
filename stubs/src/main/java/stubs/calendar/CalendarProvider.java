package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's calendar provider, which is the host's and not the project's: calendars
 * and event instances in two SQLite tables under the provider's own column names. Instances are
 * queried at Instances.CONTENT_URI/begin/end, which keeps those that overlap the range. A test or
 * the start example registers it for the authority "com.android.calendar".
 */
public class CalendarProvider extends ContentProvider {

    private SQLiteOpenHelper mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                        + Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.VISIBLE + " INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE instances (" + Instances._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Instances.EVENT_ID + " INTEGER, " + Instances.CALENDAR_ID + " INTEGER, "
                        + Instances.BEGIN + " INTEGER, " + Instances.END + " INTEGER, " + Instances.TITLE + " TEXT, "
                        + Instances.EVENT_LOCATION + " TEXT, " + Instances.ALL_DAY + " INTEGER DEFAULT 0, "
                        + Instances.EVENT_TIMEZONE + " TEXT, " + Instances.SELF_ATTENDEE_STATUS + " INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** "calendars" or "instances", from the first segment after the authority. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || !(path.get(0).equals("calendars") || path.get(0).equals("instances"))) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return path.get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table.equals("instances")) {
            List<String> path = uri.getPathSegments();
            String range = Instances.BEGIN + " < ? AND " + Instances.END + " > ?";
            selection = selection == null ? range : "(" + selection + ") AND " + range;
            List<String> args = new ArrayList<String>();
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            args.add(Long.toString(Long.parseLong(path.get(3))));
            args.add(Long.toString(Long.parseLong(path.get(2))));
            selectionArgs = args.toArray(new String[0]);
        }
        return mDb.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : table.equals("instances") ? Instances.BEGIN : null);
    }

    /** Calendars at Calendars.CONTENT_URI, instances at Instances.CONTENT_URI. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts go straight into either table, instances included, which the real provider
        // builds from events and refuses to insert.
        long id = mDb.getWritableDatabase().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The real provider can delete and update calendars; this one refuses both.
        throw new UnsupportedOperationException("read-only calendar");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only calendar");
    }

    @Override
    public String getType(Uri uri) {
        // Null here; the real provider gives MIME types for its URIs.
        return null;
    }
}
