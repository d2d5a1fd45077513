/*
 * Part of the server stand-in (see EventServer): the home screen (launchers, ads) makes no calls of
 * its own; its rows come with getEvent. The ads' images (/ads/...) are the placeholder image of the
 * data folder. Tests change the stored rows (e.g. events.launcherview) through here.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;

public final class HomeEndpoints {

    private HomeEndpoints() {
    }

    static void register(EventServer s) {
        s.contexts.put("/ads/", MapEndpoints::image);
    }

    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }
}
