/*
 * Stores waypoints in one SQLite table and serves them through the content-provider calls.
 * onCreate opens a writable database once and keeps it in tripdroidDB, which every other method
 * uses. Each method runs the URI through uriMatcher and switches on the code: single-row URIs
 * narrow the work to the _id in the path, while live-folder and search queries rename columns
 * through projection maps. Insert, update and delete notify the resolver after writing, and query
 * cursors register on their URI, so observers of these URIs hear of changes.
 */
package com.valnozo.ulysse;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.LiveFolders;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Content provider over the single "waypoints" table in its own SQLite file. It serves whole-table
 * and single-row URIs, a live folder and search suggestions, all under the
 * "com.valnozo.provider.tripdroid" authority.
 */
public class WaypointProvider extends ContentProvider
{
    private static final String TAG = "WaypointProvider";

    /**
     * Match codes returned by uriMatcher; SEARCH is shared by the four suggestion patterns, and a
     * URI outside these patterns gets NO_MATCH.
     */
    private static final int WAYPOINTS         = 1;
    private static final int WAYPOINT_ID       = 2;
    private static final int LIVE_FOLDER  = 3;
    private static final int SEARCH = 4;

    private static final UriMatcher uriMatcher;
    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.valnozo.provider.tripdroid", "waypoints", WAYPOINTS);
        // The "#" wildcard matches only a numeric segment, so for WAYPOINT_ID path segment 1 is
        // the row id, e.g. waypoints/7 gives "7".
        uriMatcher.addURI("com.valnozo.provider.tripdroid", "waypoints/#", WAYPOINT_ID);
        uriMatcher.addURI("com.valnozo.provider.tripdroid", "live_folder", LIVE_FOLDER);
        uriMatcher.addURI("com.valnozo.provider.tripdroid", "search_suggest_query", SEARCH);
        // The "*" forms carry the search text as path segment 1, which query() turns into a LIKE
        // pattern; the bare forms search with empty text.
        uriMatcher.addURI("com.valnozo.provider.tripdroid", "search_suggest_query/*", SEARCH);
        uriMatcher.addURI("com.valnozo.provider.tripdroid", "search_suggest_shortcut", SEARCH);
        uriMatcher.addURI("com.valnozo.provider.tripdroid", "search_suggest_shortcut/*", SEARCH);
    }

// Constants to identify the table
    private static final String WAYPOINTS_TABLE = "waypoints";

    public static final Uri CONTENT_URI = Uri.parse("content://com.valnozo.provider.tripdroid/waypoints");
    public static final Uri LIVE_FOLDER_URI = Uri.parse("content://com.valnozo.provider.tripdroid/live_folder");
    public static final Uri SEARCH_URI = Uri.parse("content://com.valnozo.provider.tripdroid/search_suggest_query");

    public static final String KEY_ID = "_id";
    public static final String KEY_TIME = "date";
    public static final String KEY_TYPE = "type";
    public static final String KEY_LOCATION_LNG = "longitude";
    public static final String KEY_LOCATION_LAT = "latitude";
    public static final String KEY_LOCATION_ALT = "altitude";
    public static final String KEY_BEARING = "bearing";
    public static final String KEY_TILT = "tilt";
    public static final String KEY_RADIUS = "radius";
    public static final String KEY_DESCRIPTION = "desc";
    public static final String KEY_NOTE = "note";
    public static final String KEY_LINK = "link";
    public static final String KEY_PICTURE = "picture";

    // Column indexes
    public static final int TIME_COLUMN       = 1;
    /**
     * Positions follow the column order of DATABASE_CREATE with _id at 0, so they hold only for
     * cursors whose columns come back in table order, such as one from a null projection.
     */
    public static final int TYPE_COLUMN       = 2;
    public static final int LATITUDE_COLUMN   = 3;
    public static final int LONGITUDE_COLUMN    = 4;
    public static final int ALTITUDE_COLUMN     = 5;
    public static final int BEARING_COLUMN    = 6;
    public static final int TILT_COLUMN       = 7;
    public static final int RADIUS_COLUMN     = 8;
    public static final int DESC_COLUMN       = 9;
    public static final int NOTE_COLUMN       = 10;
    public static final int LINK_COLUMN       = 11;
    public static final int PICTURE_COLUMN    = 12;
    
    private static final String DATABASE_NAME = "tripdroidwp.db";
    /**
     * onUpgrade runs when this number is raised above the version stored in the file, and it drops
     * every row.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Used as the query builder's projection map for LIVE_FOLDER, so the folder's _id, name and
     * description columns are read from _id, type and date; a null projection returns all three.
     */
    static final HashMap<String, String> LIVE_FOLDER_PROJECTION;
    static {
        LIVE_FOLDER_PROJECTION = new HashMap<String, String>();
        LIVE_FOLDER_PROJECTION.put(LiveFolders._ID, KEY_ID + " AS " + LiveFolders._ID);
        LIVE_FOLDER_PROJECTION.put(LiveFolders.NAME, KEY_TYPE + " AS " + LiveFolders.NAME);
        LIVE_FOLDER_PROJECTION.put(LiveFolders.DESCRIPTION, KEY_TIME + " AS " + LiveFolders.DESCRIPTION);
    }
    
    /**
     * Suggestion rows show the type column as the first text line and keep _id under its standard
     * name.
     */
    private static final HashMap<String, String> SEARCH_PROJECTION_MAP;
    static {
        SEARCH_PROJECTION_MAP = new HashMap<String, String>();
        SEARCH_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_TEXT_1, KEY_TYPE + " AS "
                + SearchManager.SUGGEST_COLUMN_TEXT_1);
        SEARCH_PROJECTION_MAP.put(BaseColumns._ID, KEY_ID + " AS " + BaseColumns._ID);
    }

    /**
     * Creates the schema on first open and recreates it on a version change.
     */
    private static class TripdroidDatabaseHelper extends SQLiteOpenHelper
    {
        // SQL Statement to create a new database.
        private static final String DATABASE_CREATE = "create table " +
            WAYPOINTS_TABLE + " (" + KEY_ID + " integer primary key autoincrement, " +
            KEY_TIME + " INTEGER, " +
            KEY_TYPE + " INTEGER, " +
            KEY_LOCATION_LAT + " FLOAT, " +
            KEY_LOCATION_LNG + " FLOAT, " +
            KEY_LOCATION_ALT + " FLOAT, " +
            KEY_BEARING + " FLOAT, " +
            KEY_TILT + " FLOAT, " +
            KEY_RADIUS + " FLOAT, " +
            KEY_DESCRIPTION + " TEXT, " +
            KEY_NOTE + " TEXT, " +
            KEY_LINK + " TEXT, " +
            KEY_PICTURE + " TEXT);";

        public TripdroidDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The table is dropped before onCreate so that the create statement, which has no IF
            // NOT EXISTS, does not fail on the old table.
            db.execSQL("DROP TABLE IF EXISTS " + WAYPOINTS_TABLE);
            onCreate(db);
        }
    }

    // Variable to hold a reference to the SQLite database.
    private SQLiteDatabase tripdroidDB;

    @Override
    public boolean onCreate() {
        Context context = getContext();

        TripdroidDatabaseHelper dbHelper = new TripdroidDatabaseHelper(context, DATABASE_NAME,
                null, DATABASE_VERSION);

        // Opening creates the file and calls the helper's onCreate when the database does not
        // exist yet.
        tripdroidDB = dbHelper.getWritableDatabase();
        return (tripdroidDB == null) ? false : true;

    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        switch(uriMatcher.match(uri)){
        // Narrows the caller's filter to the row in the path and then falls through to the table
        // delete; e.g. waypoints/7 with where "type=2" deletes with "_id=7 AND (type=2)".
        case WAYPOINT_ID: 
            String segment = uri.getPathSegments().get(1);
            if (TextUtils.isEmpty(where)) {
                where = "_id=" + segment;
            } else {
                where = "_id=" + segment + " AND (" + where + ")";
            }
            // no "break;"
        case WAYPOINTS: 
            // For the table URI the caller's where is passed as given, so an empty where deletes
            // every row; count is the number of rows removed.
            count = tripdroidDB.delete(WAYPOINTS_TABLE, where, whereArgs);
            break;
        default: 
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        
        // The change is sent on the URI as called, whether or not any row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String mime;
        switch(uriMatcher.match(uri)){
        case WAYPOINT_ID:
        	// An item type for one row, while the table and the live folder get the directory type.
        	mime = "vnd.android.cursor.item/vnd.valnozo.waypoints";
        	break;

        case WAYPOINTS:
        case LIVE_FOLDER:
            mime = "vnd.android.cursor.dir/vnd.valnozo.waypoints";
            break;
            
        // Search URIs get the type the search framework expects for suggestion cursors.
        case SEARCH:
            mime = SearchManager.SUGGEST_MIME_TYPE;
            break;
        default:
        	throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        
        return mime;
    }

    @Override
    public Uri insert(Uri _uri, ContentValues values) {
        // insert returns -1 when the row cannot be added, which the check below turns into an
        // SQLException.
        long rowID = tripdroidDB.insert(
                WAYPOINTS_TABLE, "waypoint", values);
        
          //If record is added successfully
          if (rowID > 0)  {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            // Observers are notified on the new row's URI rather than on the URI passed in.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
          }
          throw new SQLException("Failed to insert row into " + _uri);
        }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(WAYPOINTS_TABLE);

        // Every case reads the same table; only the filter and the column naming change.
        switch (uriMatcher.match(uri)) {
            case LIVE_FOLDER:
                qb.setProjectionMap(LIVE_FOLDER_PROJECTION);
                break;
            case SEARCH:
                qb.appendWhere(KEY_NOTE + " LIKE ");
                // The text is quoted and escaped, and the % wildcards make this a substring match
                // on note. For example, "cafe" becomes note LIKE '%cafe%'; with no text, '%%'.
                qb.appendWhereEscapeString("%" + (uri.getPathSegments().size() > 1
                        ? uri.getPathSegments().get(1) : "") + "%");
                qb.setProjectionMap(SEARCH_PROJECTION_MAP);
                break;
            case WAYPOINT_ID:
                // The id goes into the builder's own where clause, which the builder combines with
                // the caller's selection using AND.
                qb.appendWhere(KEY_ID + "=" + uri.getPathSegments().get(1));
                break;
            // The table URI, and also any unmatched URI, query the whole table with only the
            // caller's selection; unlike the other methods this one does not reject unknown URIs.
            default:
                break;
        }
        String orderBy;
        // Without an explicit order, rows come back by ascending _id.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = KEY_ID;
        } else {
            orderBy = sortOrder;
        }

        Cursor c = qb.query(tripdroidDB, projection, selection, selectionArgs, null, null, orderBy);
        // Lets the cursor's observers hear the notifyChange calls that the write methods make for
        // this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        int count;
        switch(uriMatcher.match(uri)){
        case WAYPOINTS:
            // The caller's where is passed unchanged, so an empty one updates every row.
            count = tripdroidDB.update(WAYPOINTS_TABLE, values, where, whereArgs);
            break;
        case WAYPOINT_ID:
            String segment = uri.getPathSegments().get(1);
            // Same narrowing as delete, e.g. waypoints/7 with where "type=2" updates rows matching
            // "_id=7 AND (type=2)".
            count = tripdroidDB.update(WAYPOINTS_TABLE, values, 
                    KEY_ID + "=" + segment + 
                    (!TextUtils.isEmpty(where) ? " AND " + "(" + where + ")" : ""), 
                    whereArgs);
            break;
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Sent after the update, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }

}
