/*
 * Exposes four SQLite card tables (dash, calendar, object data and user cards) through a
 * ContentProvider under one authority. A static block registers a whole-table path and a numeric
 * single-row path for each table in the inherited sUriMatcher, and fills the inherited
 * sProjectionMap of allowed columns. query, insert, delete and update each switch on the matched
 * code to pick the table and, for single-row paths, add an _id filter. They all reach the database
 * through the CardsDb helper built in onCreate. Each successful insert, delete and update ends
 * with notifyChange on the request URI, which is how cursors returned by query learn to requery.
 */
package com.lanrodex.terrain.data.card;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.CardContract.BaseCard;
import com.lanrodex.terrain.data.card.CardContract.CalendarCard;
import com.lanrodex.terrain.data.card.CardContract.DashCard;
import com.lanrodex.terrain.data.card.CardContract.ObjectDataCard;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * sUriMatcher, sProjectionMap and isValidProjection are not declared here, so they come from
 * AbstractCardContentProvider; the static block below fills the first two before any instance
 * exists.
 */
public class CardContentProvider extends AbstractCardContentProvider {

    private static final String TAG = CardContentProvider.class.getSimpleName();

    private static final String SCHEME = "content://";
    /**
     * Used both in the public URIs and in every sUriMatcher entry, so the two always agree.
     */
    private static final String AUTHORITY = "com.lanrodex.terrain.card.provider";

    /**
     * One path per table; each is also registered with a trailing /# for single-row access.
     */
    private static final String PATH_DASH_CARD = "dash_card";
    private static final String PATH_CALENDAR_CARD = "calendar_card";
    private static final String PATH_OBJECT_DATA_CARD = "object_data_card";
    private static final String PATH_USER_CARDS = "user_cards";

    /**
     * Messages for the IllegalArgumentException thrown by the data methods.
     */
    private static final String EXC_INVALID_PROJECTION = "Empty projection or it contains unknown columns";
    private static final String EXC_NULL_CONTENT = "Content values cannot be null";
    private static final String EXC_UNKNOWN_URI = "Unknown uri: ";

    /**
     * Whole-table URIs handed to clients; insert appends the new row id to these, e.g.
     * DASH_CARD_URI with id 12 gives .../dash_card/12.
     */
    public static final Uri DASH_CARD_URI = Uri.parse(SCHEME + AUTHORITY + "/" + PATH_DASH_CARD);
    public static final Uri CALENDAR_CARD_URI = Uri.parse(SCHEME + AUTHORITY + "/" + PATH_CALENDAR_CARD);
    public static final Uri OBJECT_DATA_CARD_URI = Uri.parse(SCHEME + AUTHORITY + "/" + PATH_OBJECT_DATA_CARD);
    public static final Uri USER_CARD_URI = Uri.parse(SCHEME + AUTHORITY + "/" + PATH_USER_CARDS);
    
    /**
     * Neither this path nor APPS is registered in sUriMatcher, so query, insert, delete and update
     * reject these URIs with the unknown-uri IllegalArgumentException.
     */
    public static final Uri GALLERY_DATA_CARD_URI = Uri.parse(SCHEME
    		+ AUTHORITY+"/"+"GALLERY");

    public static final Uri APPS_DATA_CARD_URI = Uri.parse(SCHEME
    		+ AUTHORITY+ "/" + "APPS");

    /**
     * Match codes: odd values are whole-table paths, and even values are the /# single-row path of
     * the same table.
     */
    private static final int DASH_CARD = 1;
    private static final int DASH_CARD_ID = 2;
    private static final int CALENDAR_CARD = 3;
    private static final int CALENDAR_CARD_ID = 4;
    private static final int OBJECT_DATA_CARD = 5;
    private static final int OBJECT_DATA_CARD_ID = 6;
    private static final int USER_CARD = 7;
    private static final int USER_CARD_ID = 8;

    static {
        // UriMatcher's # accepts only digits, so dash_card/abc matches nothing and the ID cases
        // only ever see a numeric last segment.
        sUriMatcher.addURI(AUTHORITY, PATH_DASH_CARD, DASH_CARD);
        sUriMatcher.addURI(AUTHORITY, PATH_DASH_CARD + "/#", DASH_CARD_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_CALENDAR_CARD, CALENDAR_CARD);
        sUriMatcher.addURI(AUTHORITY, PATH_CALENDAR_CARD + "/#", CALENDAR_CARD_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_OBJECT_DATA_CARD, OBJECT_DATA_CARD);
        sUriMatcher.addURI(AUTHORITY, PATH_OBJECT_DATA_CARD + "/#", OBJECT_DATA_CARD_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_USER_CARDS, USER_CARD);
        sUriMatcher.addURI(AUTHORITY, PATH_USER_CARDS + "/#", USER_CARD_ID);

        // Keys are client column names; each value qualifies the column with its table and aliases
        // it back to the plain name. query passes this map only to isValidProjection and throws
        // when that returns false. The builder is never given the map, so SQLite receives the
        // caller's column names as written.
        sProjectionMap = new HashMap<String, String>();
        sProjectionMap.put(BaseCard._ID, DashCard.TABLE_NAME + "." + DashCard._ID + " AS "
                + BaseCard._ID);
        sProjectionMap.put(BaseCard._ID, CalendarCard.TABLE_NAME + "." + CalendarCard._ID + " AS "
                + BaseCard._ID);
        sProjectionMap.put(BaseCard._ID, ObjectDataCard.TABLE_NAME + "." + ObjectDataCard._ID + " AS "
                + BaseCard._ID);
        sProjectionMap.put(BaseCard._ID, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard._ID + " AS "
                + BaseCard._ID);

        sProjectionMap.put(UserCardContract.UserCard.CARD_ID, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.CARD_ID + " AS "
                + UserCardContract.UserCard.CARD_ID);
        sProjectionMap.put(UserCardContract.UserCard.CARD_TITLE, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.CARD_TITLE + " AS "
                + UserCardContract.UserCard.CARD_TITLE);
        sProjectionMap.put(UserCardContract.UserCard.CARD_TYPE, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.CARD_TYPE + " AS "
                + UserCardContract.UserCard.CARD_TYPE);
        sProjectionMap.put(UserCardContract.UserCard.CARD_DATA, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.CARD_DATA + " AS "
                + UserCardContract.UserCard.CARD_DATA);
        sProjectionMap.put(UserCardContract.UserCard.CARD_TEMPLATE, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.CARD_TEMPLATE + " AS "
                + UserCardContract.UserCard.CARD_TEMPLATE);
        sProjectionMap.put(UserCardContract.UserCard.NATIVE, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.NATIVE + " AS "
                + UserCardContract.UserCard.NATIVE);
        sProjectionMap.put(UserCardContract.UserCard.EXTERNAL_NATIVE, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.EXTERNAL_NATIVE + " AS "
                + UserCardContract.UserCard.EXTERNAL_NATIVE);
        sProjectionMap.put(UserCardContract.UserCard.DATA_TYPE, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.DATA_TYPE + " AS "
                + UserCardContract.UserCard.DATA_TYPE);
        sProjectionMap.put(UserCardContract.UserCard.DATA_PACKAGE_NAME, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.DATA_PACKAGE_NAME + " AS "
                + UserCardContract.UserCard.DATA_PACKAGE_NAME);
        sProjectionMap.put(UserCardContract.UserCard.DATA_HANDLER_NAME, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.DATA_HANDLER_NAME + " AS "
                + UserCardContract.UserCard.DATA_HANDLER_NAME);
        sProjectionMap.put(UserCardContract.UserCard.HEXCOLOR, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.HEXCOLOR + " AS "
                + UserCardContract.UserCard.HEXCOLOR);
        sProjectionMap.put(UserCardContract.UserCard.SETTINGS, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.SETTINGS + " AS "
                + UserCardContract.UserCard.SETTINGS);
        sProjectionMap.put(UserCardContract.UserCard.CARD_STATUS, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.CARD_STATUS + " AS "
                + UserCardContract.UserCard.CARD_STATUS);
        sProjectionMap.put(UserCardContract.UserCard.TIMESTAMP, UserCardContract.UserCard.TABLE_NAME + "." + UserCardContract.UserCard.TIMESTAMP + " AS "
                + UserCardContract.UserCard.TIMESTAMP);
    }

    /**
     * The one MIME type getType returns, for single-row URIs as well as whole-table ones.
     */
    private static final String CARD_DATA_TYPE = "vnd.android.cursor.dir/vnd.lanrodex.terrain.card.data";

    /**
     * Built in onCreate; every data method goes through it, so they depend on onCreate having run
     * first.
     */
    private CardsDb mDb;

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate() -- " + "*********** START ***********");
        mDb = new CardsDb(getContext());
        Log.d(TAG, "onCreate() -- " + "*********** DONE ***********");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Log.d(TAG, "query() -- START: uri=" + uri);
        assert uri.getPathSegments().isEmpty();

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Every branch checks the projection the same way. Branches differ only in the table
        // chosen and, for ID codes, an _id filter. An unmatched URI throws before the database is
        // touched.
        switch (sUriMatcher.match(uri)) {
            case DASH_CARD:
                if (!isValidProjection(projection, sProjectionMap)) {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                qb.setTables(DashCard.TABLE_NAME);
                break;

            case DASH_CARD_ID:
                if (!isValidProjection(projection, sProjectionMap)) {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                qb.setTables(DashCard.TABLE_NAME);
                // The /# pattern ensures this segment is digits, so dash_card/5 appends _id=5,
                // which the builder ANDs with the caller's selection.
                qb.appendWhere(BaseCard._ID + "=" + uri.getLastPathSegment());
                break;

            case CALENDAR_CARD:
                if (!isValidProjection(projection, sProjectionMap)) {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                qb.setTables(CalendarCard.TABLE_NAME);
                break;

            case CALENDAR_CARD_ID:
                if (!isValidProjection(projection, sProjectionMap)) {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                qb.setTables(CalendarCard.TABLE_NAME);
                qb.appendWhere(BaseCard._ID + "=" + uri.getLastPathSegment());
                break;

            case OBJECT_DATA_CARD:
                if (!isValidProjection(projection, sProjectionMap)) {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                qb.setTables(ObjectDataCard.TABLE_NAME);
                break;

            case OBJECT_DATA_CARD_ID:
                if (!isValidProjection(projection, sProjectionMap)) {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                qb.setTables(ObjectDataCard.TABLE_NAME);
                qb.appendWhere(BaseCard._ID + "=" + uri.getLastPathSegment());
                break;

            case USER_CARD:
                if (!isValidProjection(projection, sProjectionMap)) {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                qb.setTables(UserCardContract.UserCard.TABLE_NAME);
                break;

            case USER_CARD_ID:
                if (!isValidProjection(projection, sProjectionMap)) {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                qb.setTables(UserCardContract.UserCard.TABLE_NAME);
                qb.appendWhere(BaseCard._ID + "=" + uri.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }

        // No GROUP BY or HAVING. selection and selectionArgs pass straight through, so ?
        // placeholders in selection bind from selectionArgs.
        final Cursor cursor = qb.query(mDb.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI, so notifyChange from insert, delete or update on
        // that URI marks it for requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);


        Log.d(TAG, "query() -- DONE: uri=" + uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return CARD_DATA_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        assert uri.getPathSegments().isEmpty();
        Log.d(TAG, "insert() -- START: uri=" + uri);

        // Null values are rejected before the database is opened.
        if (values == null) {
            throw new IllegalArgumentException(EXC_NULL_CONTENT);
        }

        // Stays null when the insert fails, and is returned that way.
        Uri resultUri = null;
        long id = 0;
        final SQLiteDatabase db = mDb.getWritableDatabase();

        // SQLite enforces foreign keys per connection and has them off by default, so this is set
        // on the writable connection before inserting.
        db.execSQL("PRAGMA foreign_keys=ON");

        // Only whole-table paths are accepted here; a single-row URI such as dash_card/5 falls to
        // default and throws.
        switch (sUriMatcher.match(uri)) {
            case DASH_CARD:
                // Under CONFLICT_REPLACE, a row clashing on a unique column, such as card_id in
                // the dash and object data tables, is deleted and the new row inserted in its
                // place. Unless values supplies _id, the new row gets a fresh _id.
                id = db.insertWithOnConflict(DashCard.TABLE_NAME, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                // insertWithOnConflict returns -1 on error, so only a positive id produces a
                // result URI.
                if (id > 0) {
                    resultUri = ContentUris.withAppendedId(CardContentProvider.DASH_CARD_URI, id);
                }
                break;

            case CALENDAR_CARD:
                id = db.insertWithOnConflict(CalendarCard.TABLE_NAME, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    resultUri = ContentUris.withAppendedId(CardContentProvider.CALENDAR_CARD_URI,
                            id);
                }
                break;

            case OBJECT_DATA_CARD:
                id = db.insertWithOnConflict(ObjectDataCard.TABLE_NAME, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    resultUri = ContentUris.withAppendedId(CardContentProvider.OBJECT_DATA_CARD_URI, id);
                }
                break;

            case USER_CARD:
                id = db.insertWithOnConflict(UserCardContract.UserCard.TABLE_NAME, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    resultUri = ContentUris.withAppendedId(CardContentProvider.USER_CARD_URI, id);
                }
                break;

            default:
                throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }

        // Like update, insert calls notifyChange, so cursors registered by query refresh after an
        // insert.
        getContext().getContentResolver().notifyChange(uri, null);
        Log.d(TAG, "insert() -- DONE: uri=" + uri + ", resultUri=" + resultUri);
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        assert uri.getPathSegments().isEmpty();
		Log.d(TAG, "delete() -- START: uri=" + uri + " selection= " + selection + " selectionArgs=" + Arrays.toString(selectionArgs));

        // Holds the number of rows removed. A whole-table path with a null selection removes every
        // row in that table.
        final SQLiteDatabase db = mDb.getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case DASH_CARD:
                count = db.delete(DashCard.TABLE_NAME, selection, selectionArgs);
                break;

            case DASH_CARD_ID:
                // ID_PATH is 1, so for user_cards/7 the segments are [user_cards, 7] and the id is
                // 7. With selection card_type = ? the clause becomes _id = 7 AND card_type = ?,
                // and selectionArgs bind only the caller's placeholders.
                String dashId = uri.getPathSegments().get(BaseCard.ID_PATH);
                String dashWhere = BaseCard._ID + " = " + dashId;
                // isEmpty is true for null or zero length, so no trailing AND is added when the
                // caller gives no selection.
                if (!StringUtils.isEmpty(selection)) {
                    dashWhere += " AND " + selection;
                }
                count = db.delete(DashCard.TABLE_NAME, dashWhere, selectionArgs);
                break;

            case CALENDAR_CARD:
                count = db.delete(CalendarCard.TABLE_NAME, selection, selectionArgs);
                break;

            case CALENDAR_CARD_ID:
                String calendarId = uri.getPathSegments().get(BaseCard.ID_PATH);
                String calendarWhere = BaseCard._ID + " = " + calendarId;
                if (!StringUtils.isEmpty(selection)) {
                    calendarWhere += " AND " + selection;
                }
                count = db.delete(CalendarCard.TABLE_NAME, calendarWhere, selectionArgs);
                break;

            case OBJECT_DATA_CARD:
                count = db.delete(ObjectDataCard.TABLE_NAME, selection, selectionArgs);
                break;

            case OBJECT_DATA_CARD_ID:
                String objectDataId = uri.getPathSegments().get(BaseCard.ID_PATH);
                String objectDataWhere = BaseCard._ID + " = " + objectDataId;
                if (!StringUtils.isEmpty(selection)) {
                    objectDataWhere += " AND " + selection;
                }
                count = db.delete(ObjectDataCard.TABLE_NAME, objectDataWhere, selectionArgs);
                break;

            case USER_CARD:
                count = db.delete(UserCardContract.UserCard.TABLE_NAME, selection, selectionArgs);
                break;

            case USER_CARD_ID:
                String userCardId = uri.getPathSegments().get(BaseCard.ID_PATH);
                String userCardWhere = BaseCard._ID + " = " + userCardId;
                if (!StringUtils.isEmpty(selection)) {
                    userCardWhere += " AND " + selection;
                }
                count = db.delete(UserCardContract.UserCard.TABLE_NAME, userCardWhere, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }

        // delete calls notifyChange.
        getContext().getContentResolver().notifyChange(uri, null);
        Log.d(TAG, "delete() -- DONE: uri=" + uri + ", count=" + count);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        assert uri.getPathSegments().isEmpty();
        Log.d(TAG, "update() -- START: uri=" + uri);

        // Null values are rejected before the database is opened, as in insert.
        if (values == null) {
            throw new IllegalArgumentException(EXC_NULL_CONTENT);
        }

        final SQLiteDatabase db = mDb.getWritableDatabase();
        int count = 0;
        // Shared by the ID branches; only the matched branch sets them.
        String id = null;
        String where = null;
        switch (sUriMatcher.match(uri)) {
            case DASH_CARD:
                // With CONFLICT_REPLACE, an update that would duplicate a unique value, such as
                // another row's card_id, deletes the clashing row instead of failing.
                count = db.updateWithOnConflict(DashCard.TABLE_NAME, values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case DASH_CARD_ID:
                // Same id extraction and AND-joining as in delete.
                id = uri.getPathSegments().get(BaseCard.ID_PATH);
                where = BaseCard._ID + " = " + id;
                if (!StringUtils.isEmpty(selection)) {
                    where += " AND " + selection;
                }
                count = db.updateWithOnConflict(DashCard.TABLE_NAME, values, where, selectionArgs,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case CALENDAR_CARD:
                count = db.updateWithOnConflict(CalendarCard.TABLE_NAME, values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case CALENDAR_CARD_ID:
                id = uri.getPathSegments().get(BaseCard.ID_PATH);
                where = BaseCard._ID + " = " + id;
                if (!StringUtils.isEmpty(selection)) {
                    where += " AND " + selection;
                }
                count = db.updateWithOnConflict(CalendarCard.TABLE_NAME, values, where,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case OBJECT_DATA_CARD:
                count = db.updateWithOnConflict(ObjectDataCard.TABLE_NAME, values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case OBJECT_DATA_CARD_ID:
                id = uri.getPathSegments().get(BaseCard.ID_PATH);
                where = BaseCard._ID + " = " + id;
                if (!StringUtils.isEmpty(selection)) {
                    where += " AND " + selection;
                }
                count = db.updateWithOnConflict(ObjectDataCard.TABLE_NAME, values, where, selectionArgs,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case USER_CARD:
                count = db.updateWithOnConflict(UserCardContract.UserCard.TABLE_NAME, values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case USER_CARD_ID:
                id = uri.getPathSegments().get(BaseCard.ID_PATH);
                where = BaseCard._ID + " = " + id;
                if (!StringUtils.isEmpty(selection)) {
                    where += " AND " + selection;
                }
                count = db.updateWithOnConflict(UserCardContract.UserCard.TABLE_NAME, values, where,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            default:
                throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }

        // Sent even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        Log.d(TAG, "update() -- DONE: uri=" + uri + ", count=" + count);
        return count;
    }

}
