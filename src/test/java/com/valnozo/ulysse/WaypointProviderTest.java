/*
 * Drives WaypointProvider the way another app would, through the application's ContentResolver
 * under Robolectric. Rows built by the waypoint helper are inserted at CONTENT_URI, and the row
 * URIs that insert returns are then used for single-row query, update and delete. Other checks
 * cover a caller's selection given with a row URI, search by a trailing path term on SEARCH_URI,
 * the live-folder column mapping, the table's MIME type and the fixed column indexes. The exact
 * row counts rely on each test getting a fresh Robolectric application and so an empty table.
 */
package com.valnozo.ulysse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaypointProviderTest {

    /**
     * Sets only type, position and note. KEY_TIME is left unset, and the live-folder test adds it
     * itself when it needs a known value.
     */
    private static ContentValues waypoint(int type, double lat, double lng, String note) {
        ContentValues v = new ContentValues();
        v.put(WaypointProvider.KEY_TYPE, type);
        v.put(WaypointProvider.KEY_LOCATION_LAT, lat);
        v.put(WaypointProvider.KEY_LOCATION_LNG, lng);
        v.put(WaypointProvider.KEY_NOTE, note);
        return v;
    }

    @Test
    public void insertQueryUpdateDeleteAndSearchThroughTheResolver() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // insert returns the new row's URI, whose last segment is the row id; the search step
        // later compares that id with the suggestion's _id.
        Uri first = cr.insert(WaypointProvider.CONTENT_URI, waypoint(1, 48.85, 2.35, "bakery by the river"));
        Uri second = cr.insert(WaypointProvider.CONTENT_URI, waypoint(2, -33.86, 151.2, "harbour bridge"));

        // There is no sort order, so the check on the first row's latitude relies on rows coming
        // back in insertion order.
        try (Cursor all = cr.query(WaypointProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, all.getCount());
            all.moveToFirst();
            // Coordinates are doubles, so they are compared with a tolerance rather than for exact
            // equality.
            assertEquals(48.85, all.getDouble(all.getColumnIndexOrThrow(WaypointProvider.KEY_LOCATION_LAT)), 1e-9);
        }
        // A row URI is CONTENT_URI plus an id and must give exactly that one row.
        try (Cursor one = cr.query(second, null, null, null, null)) {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            assertEquals("harbour bridge", one.getString(one.getColumnIndexOrThrow(WaypointProvider.KEY_NOTE)));
        }

        ContentValues change = new ContentValues();
        change.put(WaypointProvider.KEY_NOTE, "old harbour bridge");
        // With no selection, update on a row URI reports one changed row; the requery then shows
        // the new note.
        assertEquals(1, cr.update(second, change, null, null));
        try (Cursor one = cr.query(second, null, null, null, null)) {
            one.moveToFirst();
            assertEquals("old harbour bridge", one.getString(one.getColumnIndexOrThrow(WaypointProvider.KEY_NOTE)));
        }

        // The search term travels as the last path segment. Only the first note contains "river",
        // so exactly one suggestion is expected.
        Uri search = Uri.withAppendedPath(WaypointProvider.SEARCH_URI, "river");
        try (Cursor found = cr.query(search, null, null, null, null)) {
            assertEquals(1, found.getCount());
            found.moveToFirst();
            // The suggestion's _id must be the first row's id, and SUGGEST_COLUMN_TEXT_1 must
            // exist for the search framework to show the suggestion text.
            assertEquals(ContentUris.parseId(first), found.getLong(found.getColumnIndexOrThrow("_id")));
            assertTrue(found.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1) >= 0);
        }

        // Deleting by row URI removes only that row, leaving the second of the two.
        assertEquals(1, cr.delete(first, null, null));
        try (Cursor all = cr.query(WaypointProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, all.getCount());
        }
    }

    @Test
    public void aRowConditionNarrowsButNeverWidensTheSingleRowUri() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri first = cr.insert(WaypointProvider.CONTENT_URI, waypoint(1, 1, 1, "a"));
        cr.insert(WaypointProvider.CONTENT_URI, waypoint(1, 2, 2, "b"));
        // the caller's clause matches both rows, the id keeps it to one
        assertEquals(1, cr.delete(first, WaypointProvider.KEY_TYPE + "=?", new String[] {"1"}));
        // and a clause that excludes the row leaves it alone
        Uri third = cr.insert(WaypointProvider.CONTENT_URI, waypoint(3, 3, 3, "c"));
        // Row three has type 3, so its id combined with KEY_TYPE=1 matches nothing. The update
        // therefore reports 0 even though the values themselves are valid.
        assertEquals(0, cr.update(third, waypoint(3, 4, 4, "d"), WaypointProvider.KEY_TYPE + "=?", new String[] {"1"}));
    }

    @Test
    public void theLiveFolderShowsTypeAsNameAndDateAsDescription() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = waypoint(7, 0, 0, "x");
        // An explicit time gives the live folder's DESCRIPTION a known value, 12345.
        v.put(WaypointProvider.KEY_TIME, 12345L);
        cr.insert(WaypointProvider.CONTENT_URI, v);
        // The projection names the LiveFolders columns. The provider is expected to map KEY_TYPE
        // to NAME and KEY_TIME to DESCRIPTION, so column 0 holds 7 and column 1 holds 12345.
        try (Cursor c = cr.query(WaypointProvider.LIVE_FOLDER_URI,
                new String[] {android.provider.LiveFolders.NAME, android.provider.LiveFolders.DESCRIPTION}, null, null, null)) {
            c.moveToFirst();
            assertEquals(7, c.getInt(0));
            assertEquals(12345L, c.getLong(1));
        }
    }

    @Test
    public void theTableHasADirectoryTypeAndAnEmptySearchFindsEveryNote() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The whole-table URI must report the cursor directory type.
        assertEquals("vnd.android.cursor.dir/vnd.valnozo.waypoints", cr.getType(WaypointProvider.CONTENT_URI));
        cr.insert(WaypointProvider.CONTENT_URI, waypoint(1, 48.85, 2.35, "bakery"));
        cr.insert(WaypointProvider.CONTENT_URI, waypoint(2, 1, 1, "well"));
        // SEARCH_URI with no term appended matches every note, so both rows come back.
        try (Cursor found = cr.query(WaypointProvider.SEARCH_URI, null, null, null, null)) {
            assertEquals(2, found.getCount());
        }
        try (Cursor row = cr.query(WaypointProvider.CONTENT_URI, null, null, null, null)) {
            row.moveToFirst();
            // LATITUDE_COLUMN and LONGITUDE_COLUMN are fixed indexes into the default (null)
            // projection, so this pins the column order for code that reads rows by position.
            assertEquals(48.85, row.getDouble(WaypointProvider.LATITUDE_COLUMN), 1e-9);
            assertEquals(2.35, row.getDouble(WaypointProvider.LONGITUDE_COLUMN), 1e-9);
        }
    }
}
