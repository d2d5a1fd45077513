/*
 * Part of the server stand-in: lets the start and login tests read and change the rows it keeps
 * (the app's login setting, the event row, loginsettings), restoring them afterwards.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class StartStore {

    public static JsonObject row(EventServer s, String table, String column, String value) {
        return s.first(table, column, value);
    }

    public static JsonArray rows(EventServer s, String table) {
        return s.rows(table);
    }
}
