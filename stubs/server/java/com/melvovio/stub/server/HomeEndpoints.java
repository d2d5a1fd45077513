/*
 * Part of the server stand-in (see EventServer): the home screen (launchers, ads) makes no calls of
 * its own; its rows come with getEvent. Tests change the stored rows (e.g. events.launcherview)
 * through here.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;

public final class HomeEndpoints {

    private HomeEndpoints() {
    }

    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }
}
