/*
 * Part of the server stand-in (see EventServer): the home screen (launchers, ads) makes no calls of
 * its own; its rows come with getEvent. The ads' images (/ads/...) that stored "ad" rows name are the
 * placeholder image of the data folder, other names 404. Tests change the stored rows (e.g.
 * events.launcherview) through here.
 */
package com.melvovio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class HomeEndpoints {

    private HomeEndpoints() {
    }

    static void register(EventServer s) {
        s.contexts.put("/ads/", exchange -> image(s, exchange));
    }

    /** /ads/<name>: the placeholder image when an ad row's image names the path, else 404. */
    static void image(EventServer s, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (JsonElement ad : s.rows("ad")) {
            for (String column : new String[] {"image", "image_ipad"}) {
                String url = EventServer.str(ad.getAsJsonObject(), column);
                if (url != null && url.endsWith(path)) {
                    MapEndpoints.image(exchange);
                    return;
                }
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    public static JsonArray table(EventServer s, String name) {
        return s.rows(name);
    }
}
