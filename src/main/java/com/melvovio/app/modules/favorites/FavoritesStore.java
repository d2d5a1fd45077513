/*
 * Keeps favorites in the local favoritesv2 table, keyed by table_value and tableid, with soft
 * deletion through isDeleted and pending upload tracked through isSynced. Adding revives a
 * matching row or inserts a new one, and removing flags the row as deleted; both clear isSynced,
 * so getUnsyncedFavorites reports them. markSynced then marks every row as synced and physically
 * drops the flagged rows, so a removal has to be read from getUnsyncedFavorites before markSynced
 * runs. getFavoriteItems joins favorites with the exhibitors, sessions, catalog and attendees
 * tables to build one mixed list of section titles and ListItems.
 */
package com.melvovio.app.modules.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoritesStore {

    /**
     * String.valueOf turns a null value into the text "null", which is then quoted and escaped
     * like any other string.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public static void addFavorite(String tableValue, DataRow item) {
        ContentValues row = new ContentValues();
        row.put("isDeleted", "0");
        row.put("isSynced", "0");
        // Updating first reuses an existing row for the same table_value and tableid pair, so
        // removing and then re-adding an item gives one revived row rather than a duplicate.
        int rowsUpdated = DatabaseHelper.updateRow("favoritesv2", row, String.format("table_value == %1$s AND tableid == %2$s", sqlLiteral(tableValue), sqlLiteral(item.get("id"))));
        // The insert happens only when no row matched.
        if (rowsUpdated == 0) {
            // A fresh ContentValues is needed because an insert must also carry the key and event
            // columns.
            row = new ContentValues();
            row.put("tableid", item.get("id"));
            row.put("eventid", item.get("eventid"));
            row.put("venueid", item.get("venueid"));
            row.put("table_value", tableValue);
            row.put("isDeleted", "0");
            row.put("isSynced", "0");
            DatabaseHelper.insertRow("favoritesv2", row);
        }
    }

    public static void removeFavorite(String tableValue, DataRow item) {
        removeFavorite(tableValue, item.get("id"));
    }

    public static void removeFavorite(String tableValue, String itemID) {
        ContentValues row = new ContentValues();
        row.put("isDeleted", "1");
        row.put("isSynced", "0");
        // A soft delete: the row stays with isDeleted 1 until markSynced, so the removal can still
        // be uploaded. If no row matches, nothing changes.
        DatabaseHelper.updateRow("favoritesv2", row, String.format("table_value == %1$s AND tableid == %2$s", sqlLiteral(tableValue), sqlLiteral(itemID)));
    }

    /**
     * Builds a flat list of String section titles, each followed by its ListItem entries, in the
     * order exhibitors, sessions, catalog, attendees, other. A title is added only for a non-empty
     * section whose title is not already in the list. ListItem ids take the form prefix:id, for
     * example the exhibitors prefix, then a colon, then the row's id.
     */
    public static ArrayList<Object> getFavoriteItems(Context context, String eventid) {
        ArrayList<Object> localFavorites = new ArrayList<Object>();

        //get favorite exhibitors and convert to ListItems
        List<DataRow> exhibitors = DatabaseHelper.queryRaw(String.format(
                "SELECT t.id, t.name, t.booth FROM exhibitors t " +
                "INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id " +
                "AND favoritesv2.table_value == 'exhibitors' AND favoritesv2.isDeleted == '0' " +
                "ORDER BY t.name COLLATE NOCASE", eventid));
        String title = LauncherHelper.getLauncherTitle(LauncherHelper.exhibitors, eventid);
        if (exhibitors.size() > 0 && !localFavorites.contains(title))
            localFavorites.add(title);
        for (DataRow row : exhibitors){
            String description = "";
            // A booth description is added only when the row has a booth column value; otherwise
            // it stays empty.
            if (row.has("booth"))
                description = String.format(Localization.getLocalizedValue(context ,"exhibitor_label_booth"), row.get("booth"));
            localFavorites.add(new ListItem(LauncherHelper.exhibitors + ":" + row.get("id"), row.get("name"), description, null, null));
        }

        //get favorite sessions and convert to ListItems
        List<DataRow> sessions = DatabaseHelper.queryRaw(String.format(
                "SELECT t.id, t.name, t.starttime, t.endtime FROM sessions t " +
                "INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id " +
                "AND favoritesv2.table_value == 'sessions' AND favoritesv2.isDeleted == '0' " +
                "ORDER BY DATETIME(t.startdate)", eventid));
        title = LauncherHelper.getLauncherTitle(LauncherHelper.sessions, eventid);
        if (sessions.size() > 0 && !localFavorites.contains(title))
            localFavorites.add(title);
        for (DataRow row : sessions){
            // The description is the start and end times joined by " - ", for example "09:00 -
            // 10:00".
            String description = row.get("starttime") + " - " + row.get("endtime");
            localFavorites.add(new ListItem(LauncherHelper.sessions + ":" + row.get("id"), row.get("name"), description, null, null));
        }

        //get favorite catalog items and convert to ListItems
        List<DataRow> catalogItems = DatabaseHelper.queryRaw(String.format(
                "SELECT t.id, t.name FROM catalog t " +
                "INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id " +
                "AND favoritesv2.table_value == 'catalog' AND favoritesv2.isDeleted == '0' " +
                "ORDER BY t.name COLLATE NOCASE", eventid));
        title = LauncherHelper.getLauncherTitle(LauncherHelper.catalog, eventid);
        if (catalogItems.size() > 0 && !localFavorites.contains(title))
            localFavorites.add(title);
        for (DataRow row : catalogItems){
            // Catalog entries always get an empty description.
            String description = "";
            localFavorites.add(new ListItem(LauncherHelper.catalog + ":" + row.get("id"), row.get("name"), description, null, null));
        }

        //get favorite attendees and convert to ListItems
        List<DataRow> attendees = DatabaseHelper.queryRaw(String.format(
                "SELECT t.id, t.name, t.company FROM attendees t " +
                "INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id " +
                "AND favoritesv2.table_value == 'attendees' AND favoritesv2.isDeleted == '0' " +
                "ORDER BY t.name COLLATE NOCASE", eventid));
        title = LauncherHelper.getLauncherTitle(LauncherHelper.attendees, eventid);
        if (attendees.size() > 0 && !localFavorites.contains(title))
            localFavorites.add(title);
        for (DataRow row : attendees){
            // The attendee's company becomes the description.
            localFavorites.add(new ListItem(LauncherHelper.attendees + ":" + row.get("id"), row.get("name"), row.get("company"), null, null));
        }

        //get favorites that aren't a specific type and create a header:other section out of it
        List<DataRow> other = DatabaseHelper.queryRaw(String.format(
                "SELECT * FROM favoritesv2 " +
                "WHERE favoritesv2.table_value == 'other' AND favoritesv2.isDeleted == '0'", eventid));
        // Unlike the other sections, this title comes from localization rather than from a
        // launcher.
        title = Localization.getLocalizedValue(context, "favorites_label_other");
        if (other.size() > 0 && !localFavorites.contains(title))
            localFavorites.add(title);
        for (DataRow row : other){
            // Other rows have no joined table, so the stored tableid is used as the display name
            // and the id is the fixed "other".
            localFavorites.add(new ListItem("other", row.get("tableid"), null, null, null));
        }

        return localFavorites;
    }

    public static boolean isFavorite(String tableValue, DataRow item) {
        // Only rows that are not soft-deleted count, so an item that was removed but not yet
        // synced reports false.
        List<DataRow> row = DatabaseHelper.queryRaw(String.format("SELECT * FROM favoritesv2 WHERE table_value == %1$s AND tableid == %2$s AND isDeleted == '0'", sqlLiteral(tableValue), sqlLiteral(item.get("id"))));
        if (row.size() > 0)
            return true;
        else return false;
    }

    //grab all the favorite objects
    public static List<DataRow> getAllFavorites() {
        // Includes soft-deleted rows and rows that are already synced.
        return DatabaseHelper.queryRaw("SELECT * FROM favoritesv2");
    }

    //get all favorites that haven't been synced
    public static List<DataRow> getUnsyncedFavorites() {
        // Soft-deleted rows are included, so removals are reported along with additions.
        return DatabaseHelper.queryRaw("SELECT * FROM favoritesv2 WHERE isSynced == '0'");
    }

    //mark everything as synced and drop the rows that were flagged as deleted
    public static void markSynced() {
        ContentValues values = new ContentValues();
        values.put("isSynced", "1");
        // No selection is passed, so every row is marked as synced.
        DatabaseHelper.updateRow("favoritesv2", values);
        // Runs after the update, so the flagged rows are removed whether or not they were ever
        // uploaded.
        DatabaseHelper.deleteWhereEquals("favoritesv2", "isDeleted", "1");
    }

    public static void markUnsynced() {
        ContentValues values = new ContentValues();
        values.put("isSynced", "0");
        // After this, getUnsyncedFavorites returns every row in the table.
        DatabaseHelper.updateRow("favoritesv2", values);
    }
}
