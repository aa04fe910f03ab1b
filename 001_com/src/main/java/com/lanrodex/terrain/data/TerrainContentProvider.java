/*
 * Exposes five SQLite tables (app_list, app_search_result, contact_search_result, search_result
 * and analytics_event) to other components through content URIs under a single authority. A static
 * UriMatcher maps each table path, and its numeric row path, to an int code. query, insert, delete
 * and update each switch on that code to pick the table, and throw IllegalArgumentException for
 * any path they do not handle. Queries are first checked against a per-table column map by
 * isValidProjection and then run by an SQLiteQueryBuilder on the database supplied by the
 * TerrainDb created in onCreate, so onCreate must have run before any other call. Writes tell the
 * content resolver about the change so that cursors returned by query are notified to reload.
 */
package com.lanrodex.terrain.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanrodex.dash.sdk.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

/**
 * The Android framework creates instances of this class. The matcher and column maps are static
 * and shared by every instance, while the database helper belongs to each instance.
 */
public class TerrainContentProvider extends ContentProvider {

    private final static String TAG = TerrainContentProvider.class.getSimpleName();
    /**
     * Every public URI below and every matcher pattern in the static block is built on this
     * authority, so changing it changes both at once.
     */
    private final static String AUTHORITY = "com.lanrodex.terrain.provider";
    private final static String SCHEME = "content://";
    /**
     * getType returns this one directory MIME type for every uri.
     */
    private final static String TERRAIN_DATA_TYPE = "vnd.android.cursor.dir/vnd.lanrodex.terrain.data";

    public final static Uri ANALYTICS_EVENT_URI = Uri.parse(SCHEME + AUTHORITY + "/analytics_event");
    public final static Uri APP_SEARCH_RESULT_URI = Uri.parse(SCHEME + AUTHORITY + "/app_search_result");
    public final static Uri APP_URI = Uri.parse(SCHEME + AUTHORITY + "/app_list");
    public final static Uri CONTACT_SEARCH_RESULT_URI = Uri.parse(SCHEME + AUTHORITY + "/contact_search_result");
    public final static Uri SEARCH_RESULT_URI = Uri.parse(SCHEME + AUTHORITY + "/search_result");

    // messages to show in exceptions
    private static final String EXC_INVALID_PROJECTION = "Empty projection or it contains unknown columns";
    /**
     * insert and update throw with this message when given null values, before they touch the
     * database.
     */
    private static final String EXC_NULL_CONTENT = "Content values cannot be null";
    private static final String EXC_UNKNOWN_URI = "Unknown uri: ";

    // uri matcher code
    private static final int APP_SEARCH_RESULT = 17;
    /**
     * Each table has a pair of codes: the odd value for the whole-table path and the next even
     * value for its '/#' row path. The values only need to differ from each other and from
     * UriMatcher.NO_MATCH.
     */
    private static final int APP_SEARCH_RESULT_ID = 18;
    private static final int CONTACT_SEARCH_RESULT = 19;
    private static final int CONTACT_SEARCH_RESULT_ID = 20;
    private static final int ANALYTICS_EVENT = 21;
    private static final int ANALYTICS_EVENT_ID = 22;
    private static final int APP = 23;
    private static final int APP_ID = 24;
    private static final int SEARCH_RESULT = 25;
    private static final int SEARCH_RESULT_ID = 26;

    /**
     * Built with NO_MATCH as the root code, so any path not registered below makes match() return
     * NO_MATCH, and every switch sends that case to its default branch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Keyed by the column names a caller may ask for, one map per table. The maps are filled once
     * in the static block and passed to isValidProjection by query.
     */
    private static HashMap<String, String> sAppSearchResultProjectionMap;
    private static HashMap<String, String> sContactSearchResultProjectionMap;
    private static HashMap<String, String> sAppProjectionMap;
    private static HashMap<String, String> sSearchResultProjectionMap;
    private static HashMap<String, String> sAnalyticsEventProjectionMap;

    /**
     * Created in onCreate. Every operation asks it for a readable or writable SQLiteDatabase at
     * the start of the call and keeps no other database state.
     */
    private TerrainDb mDb;

    /*
     * Registers the uri patterns and the columns each table can be queried for.
     */
    static {
        // In UriMatcher patterns '#' matches only a segment made of digits, so
        // app_search_result/42 maps to APP_SEARCH_RESULT_ID while app_search_result/abc returns
        // NO_MATCH and is rejected as an unknown uri.
        sUriMatcher.addURI(AUTHORITY, "app_search_result", APP_SEARCH_RESULT);
        sUriMatcher.addURI(AUTHORITY, "app_search_result/#", APP_SEARCH_RESULT_ID);
        sUriMatcher.addURI(AUTHORITY, "app_list", APP);
        sUriMatcher.addURI(AUTHORITY, "app_list/#", APP_ID);
        sUriMatcher.addURI(AUTHORITY, "search_result", SEARCH_RESULT);
        sUriMatcher.addURI(AUTHORITY, "search_result/#", SEARCH_RESULT_ID);
        sUriMatcher.addURI(AUTHORITY, "contact_search_result", CONTACT_SEARCH_RESULT);
        sUriMatcher.addURI(AUTHORITY, "contact_search_result/#",
                CONTACT_SEARCH_RESULT_ID);
        sUriMatcher.addURI(AUTHORITY, "analytics_event", ANALYTICS_EVENT);
        sUriMatcher.addURI(AUTHORITY, "analytics_event/#", ANALYTICS_EVENT_ID);

        /* For app list */
        sAppProjectionMap = new HashMap<>();
        // Each value aliases the table-qualified column back to its bare name. isValidProjection
        // reads only the keys, so adding a column here makes it requestable.
        sAppProjectionMap.put("_id", "app_list._id AS _id");
        sAppProjectionMap.put("activity_package_name", "app_list.activity_package_name AS activity_package_name");
        sAppProjectionMap.put("activity_name", "app_list.activity_name AS activity_name");
        sAppProjectionMap.put("app_label", "app_list.app_label AS app_label");
        sAppProjectionMap.put("app_label_alias", "app_list.app_label_alias AS app_label_alias");

        /* For app search result table */
        sAppSearchResultProjectionMap = new HashMap<>();
        sAppSearchResultProjectionMap.put("_id", "app_search_result._id AS _id");
        sAppSearchResultProjectionMap.put("activity_package_name",
                "app_search_result.activity_package_name AS activity_package_name");
        sAppSearchResultProjectionMap.put("activity_name", "app_search_result.activity_name AS activity_name");
        sAppSearchResultProjectionMap.put("app_label", "app_search_result.app_label AS app_label");
        sAppSearchResultProjectionMap.put("app_label_alias", "app_search_result.app_label_alias AS app_label_alias");

        /* For contact search result table */
        sContactSearchResultProjectionMap = new HashMap<>();
        sContactSearchResultProjectionMap.put("_id", "contact_search_result._id AS _id");
        sContactSearchResultProjectionMap.put("lookup_key", "contact_search_result.lookup_key AS lookup_key");
        sContactSearchResultProjectionMap.put("display_name", "contact_search_result.display_name AS display_name");
        sContactSearchResultProjectionMap.put("display_number",
                "contact_search_result.display_number AS display_number");
        sContactSearchResultProjectionMap.put("display_number_type",
                "contact_search_result.display_number_type AS display_number_type");
        sContactSearchResultProjectionMap.put("thumb_uri", "contact_search_result.thumb_uri AS thumb_uri");
        sContactSearchResultProjectionMap.put("contact_id", "contact_search_result.contact_id AS contact_id");
        sContactSearchResultProjectionMap.put("time_stamp", "contact_search_result.time_stamp AS time_stamp");

        /* For search result table */
        sSearchResultProjectionMap = new HashMap<>();
        sSearchResultProjectionMap.put("_id", "search_result._id AS _id");
        sSearchResultProjectionMap.put("type", "search_result.type AS type");
        sSearchResultProjectionMap.put("field_1_long", "search_result.field_1_long AS field_1_long");
        sSearchResultProjectionMap.put("field_2_long", "search_result.field_2_long AS field_2_long");
        sSearchResultProjectionMap.put("field_3_text", "search_result.field_3_text AS field_3_text");
        sSearchResultProjectionMap.put("field_4_text", "search_result.field_4_text AS field_4_text");
        sSearchResultProjectionMap.put("field_5_text", "search_result.field_5_text AS field_5_text");
        sSearchResultProjectionMap.put("field_6_text", "search_result.field_6_text AS field_6_text");
        sSearchResultProjectionMap.put("field_7_int", "search_result.field_7_int AS field_7_int");
        sSearchResultProjectionMap.put("field_8_int", "search_result.field_8_int AS field_8_int");
        sSearchResultProjectionMap.put("time_stamp", "search_result.time_stamp AS time_stamp");

        /* For analytics event table */
        sAnalyticsEventProjectionMap = new HashMap<>();
        // This map has the single key _id, so a projection naming any other analytics_event column
        // fails validation, while a null projection still passes.
        sAnalyticsEventProjectionMap.put("_id", "analytics_event._id AS _id");
    }

    /**
     * Returning true tells the framework the provider loaded. Only the helper object is
     * constructed here; nothing in this method opens the database.
     */
    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate() -- *********** START ***********");
        mDb = new TerrainDb(getContext());
        Log.d(TAG, "onCreate() -- *********** DONE ***********");

        return true;
    }

    /**
     * Builds the query in three steps: the matched code picks the table and any row filter, the
     * projection is checked against that table's map, and the query then runs on the readable
     * database. The cursor is registered for change notifications on the given uri before it is
     * returned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Log.d(TAG, "query() -- START: uri=" + uri);
        Log.v(TAG, "query() -- START: selection=" + selection);
        Log.v(TAG, "query() -- START: selectionArgs=" + Arrays.toString(selectionArgs));
        Log.v(TAG, "query() -- START: sortOrder=" + sortOrder);

        assert uri.getPathSegments().isEmpty();

        // Stays null for every code except APP, which groups by app_label.
        String groupBy = null;

        // A new builder per call, so table, where clause and distinct flag never carry over from
        // one query to the next.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Row codes fall through to the same table as their table code but add an _id filter taken
        // from the last path segment. For .../search_result/12 that segment is "12".
        switch (sUriMatcher.match(uri)) {
            case APP_SEARCH_RESULT:
                Log.d(TAG, "query() -- table=" + "app_search_result");
                // The projection is checked before the table is set, so a rejected projection
                // throws before any database work is done.
                if (isValidProjection(projection, sAppSearchResultProjectionMap)) {
                    qb.setTables("app_search_result");
                } else {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                break;
            case APP_SEARCH_RESULT_ID:
                if (isValidProjection(projection, sAppSearchResultProjectionMap)) {
                    qb.setTables("app_search_result");
                    // appendWhere fixes the row filter inside the builder, and the builder ANDs it
                    // with the caller's selection when the query runs. For .../app_search_result/5
                    // with selection "app_label=?", only row 5 is returned, and only if its label
                    // also matches.
                    qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                } else {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                break;
            case CONTACT_SEARCH_RESULT:
                Log.d(TAG, "query() -- table=" + "contact_search_result");
                if (isValidProjection(projection, sContactSearchResultProjectionMap)) {
                    qb.setTables("contact_search_result");
                } else {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                break;
            case CONTACT_SEARCH_RESULT_ID:
                if (isValidProjection(projection, sContactSearchResultProjectionMap)) {
                    qb.setTables("contact_search_result");
                    qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                } else {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                break;
            case ANALYTICS_EVENT:
                Log.d(TAG, "query() -- table=" + "analytics_event");
                if (isValidProjection(projection, sAnalyticsEventProjectionMap)) {
                    qb.setTables("analytics_event");
                } else {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                break;
            case ANALYTICS_EVENT_ID:
                if (isValidProjection(projection, sAnalyticsEventProjectionMap)) {
                    qb.setTables("analytics_event");
                    qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                } else {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                break;
            case APP:
                Log.d(TAG, "query() -- table=" + "app_list");
                if (isValidProjection(projection, sAppProjectionMap)) {
                    // Grouping by app_label together with DISTINCT gives one row per label. For
                    // example, two app_list rows both labelled "Mail" come back as a single row,
                    // with its other columns taken from one of the grouped rows.
                    groupBy = "app_label";
                    qb.setTables("app_list");
                    /*
                     * One row per app label.
                     */
                    qb.setDistinct(true);
                } else {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                break;
            case APP_ID:
                if (isValidProjection(projection, sAppProjectionMap)) {
                    qb.setTables("app_list");
                    qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                    // The single-row form keeps DISTINCT but adds no grouping, because the _id
                    // filter already limits the result to at most one row.
                    qb.setDistinct(true);
                } else {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                break;
            case SEARCH_RESULT:
                Log.d(TAG, "query() -- table=" + "search_result");
                if (isValidProjection(projection, sSearchResultProjectionMap)) {
                    qb.setTables("search_result");
                } else {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                break;
            case SEARCH_RESULT_ID:
                if (isValidProjection(projection, sSearchResultProjectionMap)) {
                    qb.setTables("search_result");
                    qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                } else {
                    throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
                }
                break;
            default:
                // Reached for NO_MATCH and for any code not listed above. The full uri is included
                // in the message.
                throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }

        // Reads only need a readable handle. Opening the database is left until validation has
        // passed.
        SQLiteDatabase db = mDb.getReadableDatabase();
        // The projection is passed as given. A null projection, which isValidProjection accepts,
        // asks for every column. No HAVING clause is used.
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        // Registers the cursor against the query uri, so a notifyChange on this uri, or on a row
        // uri below it such as the one insert sends, tells the cursor's observers that the data
        // changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        // getCount makes the query run here, so the logged count is the number of rows the caller
        // will see.
        Log.d(TAG, "query() -- DONE: cursor count = " + cursor.getCount());
        Log.d(TAG, "query() -- DONE: uri=" + uri);
        return cursor;
    }

    /**
     * The uri is not consulted: table uris, row uris and unmatched uris all get the same directory
     * type.
     */
    @Override
    public String getType(Uri uri) {
        return TERRAIN_DATA_TYPE;
    }

    /**
     * Only the five table-level codes are accepted; row uris such as .../app_list/3 fall to the
     * default branch and throw. Each insert uses CONFLICT_REPLACE, so a row that clashes on a
     * unique or primary key replaces the existing row instead of failing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        assert uri.getPathSegments().isEmpty();
        Log.d(TAG, "insert() -- START: uri=" + uri);

        if (contentValues == null) {
            throw new IllegalArgumentException(EXC_NULL_CONTENT);
        }

        long id;
        // Stays null unless a row is created, so the caller can tell a failed insert from a
        // successful one by a null return.
        Uri notificationUri = null;

        SQLiteDatabase db = mDb.getWritableDatabase();
        // Foreign key enforcement in SQLite is a per-connection setting. Turning it on before the
        // insert makes the insert honour any foreign keys declared in the schema.
        db.execSQL("PRAGMA foreign_keys=ON");

        // Every branch follows one pattern: insert into the table, and if an id comes back, build
        // the row uri and notify it.
        switch (sUriMatcher.match(uri)) {
            case APP_SEARCH_RESULT:
                // Insert the app search result row
                id = db.insertWithOnConflict("app_search_result", null, contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                // insertWithOnConflict returns -1 on failure. The check also treats 0 as no row,
                // in which case no notification is sent and null is returned.
                if (id > 0) {
                    notificationUri = ContentUris.withAppendedId(APP_SEARCH_RESULT_URI, id);
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                }
                break;
            case CONTACT_SEARCH_RESULT:
                // Insert the contact search result row
                id = db.insertWithOnConflict("contact_search_result", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    notificationUri = ContentUris.withAppendedId(CONTACT_SEARCH_RESULT_URI, id);
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                }
                break;
            case ANALYTICS_EVENT:
                // Insert the analytics event row
                id = db.insertWithOnConflict("analytics_event", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    notificationUri = ContentUris.withAppendedId(ANALYTICS_EVENT_URI, id);
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                }
                break;
            case APP:
                // Insert the app row
                id = db.insertWithOnConflict("app_list", null, contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    notificationUri = ContentUris.withAppendedId(APP_URI, id);
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                }
                break;
            case SEARCH_RESULT:
                // Insert the search result row
                id = db.insertWithOnConflict("search_result", null, contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    notificationUri = ContentUris.withAppendedId(SEARCH_RESULT_URI, id);
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                }
                break;
            default:
                throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }

        Log.d(TAG, "insert() -- DONE: uri=" + uri + ", resultUri=" + notificationUri);

        // For a new row this is the table uri with the row id appended; it is null when nothing
        // was inserted.
        return notificationUri;
    }

    /**
     * Returns the number of rows deleted. Table uris pass the caller's selection through
     * unchanged; row uris narrow it to one _id first.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        assert uri.getPathSegments().isEmpty();
        Log.d(TAG, "delete() -- START: uri=" + uri);

        int count;
        SQLiteDatabase db = mDb.getWritableDatabase();

        // A null or empty selection on a table uri lets SQLiteDatabase.delete remove every row of
        // that table.
        switch (sUriMatcher.match(uri)) {
            case APP_SEARCH_RESULT:
                count = db.delete("app_search_result", selection, selectionArgs);
                break;
            case APP_SEARCH_RESULT_ID:
                String indexAppSearchResult = uri.getPathSegments().get(1);
                // StringUtils.isEmpty is true for both null and "". Tracing it: id 5 with no
                // selection gives "_id = 5", and id 5 with "app_label=?" gives "_id = 5 AND
                // app_label=?", with selectionArgs still bound to the caller's placeholders.
                selection = "_id" + " = " + indexAppSearchResult + (StringUtils.isEmpty(selection) ? ""
                        : (" AND " + selection));
                count = db.delete("app_search_result", selection, selectionArgs);
                break;
            case CONTACT_SEARCH_RESULT:
                count = db.delete("contact_search_result", selection, selectionArgs);
                break;
            case CONTACT_SEARCH_RESULT_ID:
                String indexContactSearchResult = uri.getPathSegments().get(1);
                selection = "_id" + " = " + indexContactSearchResult + (StringUtils.isEmpty(selection) ? ""
                        : (" AND " + selection));
                count = db.delete("contact_search_result", selection, selectionArgs);
                break;
            case APP:
                count = db.delete("app_list", selection, selectionArgs);
                break;
            case APP_ID:
                String indexApp = uri.getPathSegments().get(1);
                selection = "_id" + " = " + indexApp + (StringUtils.isEmpty(selection) ? "" : (" AND "
                        + selection));
                count = db.delete("app_list", selection, selectionArgs);
                break;
            case SEARCH_RESULT:
                count = db.delete("search_result", selection, selectionArgs);
                break;
            case SEARCH_RESULT_ID:
                String indexSearchResult = uri.getPathSegments().get(1);
                selection = "_id" + " = " + indexSearchResult + (StringUtils.isEmpty(selection) ? ""
                        : (" AND " + selection));
                count = db.delete("search_result", selection, selectionArgs);
                break;

            case ANALYTICS_EVENT:
                count = db.delete("analytics_event", selection, selectionArgs);
                break;
            case ANALYTICS_EVENT_ID:
                String indexAnalyticsEvent = uri.getPathSegments().get(1);
                selection = "_id" + " = " + indexAnalyticsEvent + (StringUtils.isEmpty(selection) ? ""
                        : (" AND " + selection));
                count = db.delete("analytics_event", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }

        // The notification goes to the uri as given, so cursors from query() refresh after a
        // delete.
        getContext().getContentResolver().notifyChange(uri, null);
        // The count is logged after the notification, which is sent whatever the count, including
        // zero.
        Log.d(TAG, "delete() -- DONE: uri=" + uri + ", count=" + count);
        return count;
    }

    /**
     * Returns the number of rows updated. It follows the same table/row split as delete, with
     * CONFLICT_REPLACE so that an update colliding with another row's unique key removes that row
     * instead of aborting.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        assert uri.getPathSegments().isEmpty();

        Log.d(TAG, "update() -- START: uri=" + uri);

        // Null values throw before the database is opened, matching insert.
        if (contentValues == null) {
            throw new IllegalArgumentException(EXC_NULL_CONTENT);
        }

        int count;
        SQLiteDatabase db = mDb.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case APP_SEARCH_RESULT:
                // With a null or empty selection on a table uri, the values are written to every
                // row of the table.
                count = db.updateWithOnConflict("app_search_result", contentValues,
                        selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case APP_SEARCH_RESULT_ID:
                // The row id comes from path segment 1 and is prefixed to any caller selection
                // exactly as in delete. For example, .../search_result/9 with selection "type=?"
                // gives "_id = 9 AND type=?".
                String indexAppSearchResult = uri.getPathSegments().get(1);
                selection = "_id" + " = " + indexAppSearchResult + (StringUtils.isEmpty(selection)
                        ? "" : (" AND " + selection));
                count = db.updateWithOnConflict("app_search_result", contentValues,
                        selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CONTACT_SEARCH_RESULT:
                count = db.updateWithOnConflict("contact_search_result", contentValues,
                        selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CONTACT_SEARCH_RESULT_ID:
                String indexContactSearchResult = uri.getPathSegments().get(1);
                selection = "_id" + " = " + indexContactSearchResult + (StringUtils.isEmpty(selection)
                        ? "" : (" AND " + selection));
                count = db.updateWithOnConflict("contact_search_result", contentValues,
                        selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case ANALYTICS_EVENT:
                count = db.updateWithOnConflict("analytics_event", contentValues,
                        selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case ANALYTICS_EVENT_ID:
                String indexAnalyticsEvent = uri.getPathSegments().get(1);
                selection = "_id" + " = " + indexAnalyticsEvent + (StringUtils.isEmpty(selection)
                        ? "" : (" AND " + selection));
                count = db.updateWithOnConflict("analytics_event", contentValues,
                        selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case APP:
                count = db.updateWithOnConflict("app_list", contentValues, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case APP_ID:
                String indexApp = uri.getPathSegments().get(1);
                selection = "_id" + " = " + indexApp + (StringUtils.isEmpty(selection) ? ""
                        : (" AND " + selection));
                count = db.updateWithOnConflict("app_list", contentValues, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case SEARCH_RESULT:
                count = db.updateWithOnConflict("search_result", contentValues, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case SEARCH_RESULT_ID:
                String indexSearchResult = uri.getPathSegments().get(1);
                selection = "_id" + " = " + indexSearchResult + (StringUtils.isEmpty(selection)
                        ? "" : (" AND " + selection));
                count = db.updateWithOnConflict("search_result", contentValues, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }

        // The uri as given is notified even when count is 0, so observers of a row uri or table
        // uri are told of every update call that reaches this point.
        getContext().getContentResolver().notifyChange(uri, null);

        Log.d(TAG, "update() -- DONE: uri=" + uri + ", count=" + count);

        return count;
    }

    /**
     * Returns true when the projection may be run against the table described by the map: null
     * means every column and is allowed, an empty array is refused, and otherwise each requested
     * name must be a key of the map.
     */
    public static boolean isValidProjection(String[] projection, HashMap<String, String> projectionMap) {
        // A missing or empty map is a programming error, so it throws instead of returning false.
        // Every map passed by query has at least the _id key.
        if ((projectionMap == null) || (projectionMap.size() == 0)) {
            throw new IllegalArgumentException("Projection map must not be null or empty");
        }

        // Only a non-null projection is checked column by column; null skips straight to true.
        if (projection != null) {
            // A zero-length array names no columns, so it is refused rather than being read as
            // every column.
            if (projection.length == 0) {
                return false;
            }

            // Turning the array into a set drops duplicates before the check. For example, {"_id",
            // "_id", "app_label"} against the app map becomes {"_id", "app_label"}, and both are
            // keys, so the result is true.
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));

            // every requested column must be known to the projection map
            return projectionMap.keySet().containsAll(requestedColumns);
        }

        // Reached only for a null projection, which query then passes on unchanged to request
        // every column.
        return true;
    }
}
