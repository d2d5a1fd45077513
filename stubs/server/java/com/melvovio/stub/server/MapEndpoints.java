/*
 * Part of the server stand-in (see EventServer): the floor plan images that the sample event's
 * "map" and "mapv2" rows and the places' marker icons name. Every floor shows the one placeholder
 * image of the data folder; the query (zoom level, icon name) does not change it.
 */
package com.melvovio.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

class MapEndpoints {

    static final String IMAGE = "floorplan.png";

    static void register(EventServer s) {
        s.contexts.put("/" + IMAGE, MapEndpoints::image);
    }

    static void image(HttpExchange exchange) throws IOException {
        byte[] png = Files.readAllBytes(new File("stubs/server/data", IMAGE).toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }
}
