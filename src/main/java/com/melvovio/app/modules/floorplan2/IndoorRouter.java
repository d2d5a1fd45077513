/*
 * Loads one event's indoor routing graph from the local database on a background thread, then
 * finds shortest walking paths across it. load starts LoadTask, which turns each path row and its
 * two endpoint points into a Segment. The task stores the finished list and calls the listener on
 * the UI thread. computeShortestPaths runs Dijkstra's algorithm from a source and fills shared
 * distance and predecessor fields keyed by point. pathTo then walks the predecessors back from a
 * destination. The search therefore needs the segments loaded first, and pathTo reads whichever
 * search ran last.
 */
package com.melvovio.app.modules.floorplan2;

import android.app.Activity;
import android.database.Cursor;

import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IndoorRouter {
    private String name;
    private String eventId;

    public IndoorRouter(String name, String eventId) {
        this.name = name;
        this.eventId = eventId;
    }

    public void load(Activity activity, OnRouteReadyListener callback) {
        new LoadTask(activity, callback).start();
    }

    /**
     * segments is assigned only once the whole list is built, so a loaded router never holds a
     * partial graph.
     */
    public boolean isLoaded() {
        return this.segments != null;
    }

    private class LoadTask extends Thread {
        private Activity activity;
        private OnRouteReadyListener callback;

        public LoadTask(Activity activity, OnRouteReadyListener callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();

            List<Segment> segments = new ArrayList<Segment>();
            // Each row is one path joined to its start and end routing points, limited to maps of
            // this event; the aliases match the column names the Segment constructor reads.
            String sql = "SELECT " +
                    "mrp.length, " +
                    "mrp1.id AS id1, " +
                    "mrp1.x AS x1, " +
                    "mrp1.y AS y1, " +
                    "mrp1.mapid AS mapid1, " +
                    "mrp2.id AS id2, " +
                    "mrp2.x AS x2, " +
                    "mrp2.y AS y2, " +
                    "mrp2.mapid AS mapid2 " +
                    "FROM indoor_routing_paths mrp " +
                    "INNER JOIN map ON mrp.mapid = map.id " +
                    "INNER JOIN indoor_routing_points mrp1 ON mrp.map_routingpointid_start = mrp1.id " +
                    "INNER JOIN indoor_routing_points mrp2 ON mrp.map_routingpointid_end = mrp2.id " +
                    "WHERE map.eventid = ?";

            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{eventId});
            try {
                // An empty result leaves an empty list, and the router still counts as loaded.
                if (cursor.moveToFirst()) {
                    do {
                        segments.add(new Segment(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed in finally, so a failing row still releases it.
                cursor.close();
            }

            // The list is stored before the callback is posted, so onReady can already see
            // isLoaded return true.
            IndoorRouter.this.segments = segments;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onReady();
                }
            });
        }
    }

    public interface OnRouteReadyListener {
        void onReady();
    }

    public static class RoutePoint {
        /**
         * Integer.valueOf throws NumberFormatException when x or y is not a whole number.
         */
        public RoutePoint(String id, String mapId, String x, String y) {
            this.id = id;
            this.mapId = mapId;
            this.x = Integer.valueOf(x);
            this.y = Integer.valueOf(y);
        }

        public RoutePoint(Cursor cursor, String colId, String colMapId, String colX, String colY) {
            this.id = cursor.getString(cursor.getColumnIndex(colId));
            this.mapId = cursor.getString(cursor.getColumnIndex(colMapId));
            this.x = cursor.getInt(cursor.getColumnIndex(colX));
            this.y = cursor.getInt(cursor.getColumnIndex(colY));
        }

        public String id;
        public String mapId;
        public int x;
        public int y;

        // Points are identified by id only
        @Override
        public int hashCode() {
            // The same routing point arrives as a separate object in every segment row that
            // touches it; hashing by id alone makes those copies match in sets and maps, so
            // segments connect into one graph.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RoutePoint other = (RoutePoint) obj;
            // Two points with null ids count as equal.
            if (id == null) {
                return other.id == null;
            } else {
                return id.equals(other.id);
            }
        }

        @Override
        public String toString() {
            return id + " x:" + x + " y:" + y;
        }
    }

    public static class Segment {
        public RoutePoint start;
        public RoutePoint end;
        public float length;

        public Segment(Cursor cursor) {
            this.start = new RoutePoint(cursor, "id1", "mapid1", "x1", "y1");
            this.end = new RoutePoint(cursor, "id2", "mapid2", "x2", "y2");
            this.length = cursor.getFloat(cursor.getColumnIndex("length"));
        }

        @Override
        public String toString() {
            return start + " " + end;
        }
    }

    private List<Segment> segments;

    /**
     * settled holds points whose distance is final, frontier holds reached points still waiting,
     * distances holds the best known cost, and predecessors maps a point id to the point before
     * it.
     */
    private Set<RoutePoint> settled;
    private Set<RoutePoint> frontier;
    private Map<RoutePoint, Float> distances;
    private Map<String, RoutePoint> predecessors;

    // Dijkstra's algorithm from src over the loaded segments; results are read back with pathTo
    public void computeShortestPaths(RoutePoint src) {
        // Every call starts from fresh sets and maps, which discards the previous search.
        settled = new HashSet<RoutePoint>();
        frontier = new HashSet<RoutePoint>();

        distances = new HashMap<RoutePoint, Float>();
        predecessors = new HashMap<String, RoutePoint>();

        // The source gets no predecessor entry, which is what stops the walk in pathTo.
        distances.put(src, 0F);
        frontier.add(src);

        while (frontier.size() > 0) {
            // Settled points are dropped before picking the next point, so a point is never
            // settled twice.
            frontier.removeAll(settled);

            RoutePoint closest = closestPoint(frontier);
            settled.add(closest);
            frontier.remove(closest);

            relax(closest);
        }
    }

    /**
     * If the neighbour is cheaper through this node, its distance, predecessor and frontier entry
     * are updated; with node at 5 and a segment of 3, an unreached neighbour drops from
     * Float.MAX_VALUE to 8.
     */
    private void relax(RoutePoint node) {
        for (RoutePoint neighbor : neighborsOf(node)) {
            if (distanceTo(neighbor) > distanceTo(node) + segmentLength(node, neighbor)) {
                distances.put(neighbor, distanceTo(node) + segmentLength(node, neighbor));
                predecessors.put(neighbor.id, node);
                frontier.add(neighbor);
            }
        }
    }

    // Segments are undirected
    private float segmentLength(RoutePoint node1, RoutePoint node2) {
        // A linear scan that tries both directions; when several segments join the same pair, the
        // first one's length is used.
        for (Segment segment : segments) {
            if ((segment.start.equals(node1) && segment.end.equals(node2)) || (segment.start.equals(node2) && segment.end.equals(node1))) {
                return segment.length;
            }
        }

        // relax only passes pairs that neighborsOf took from a segment, so on that path a match
        // exists.
        throw new RuntimeException("Should not happen");
    }

    /**
     * Settled endpoints are skipped; a neighbour can be listed more than once when several
     * segments reach it.
     */
    private List<RoutePoint> neighborsOf(RoutePoint node) {
        List<RoutePoint> neighbors = new ArrayList<RoutePoint>();

        for (Segment segment : segments) {
            if (segment.start.equals(node) && !isSettled(segment.end)) {
                neighbors.add(segment.end);
            } else if (segment.end.equals(node) && !isSettled(segment.start)) {
                neighbors.add(segment.start);
            }
        }

        return neighbors;
    }

    private RoutePoint closestPoint(Set<RoutePoint> frontier) {
        RoutePoint closest = null;

        for (RoutePoint point : frontier) {
            // Ties keep the point met first in the set's iteration order.
            if (closest == null || distanceTo(point) < distanceTo(closest)) {
                closest = point;
            }
        }

        return closest;
    }

    private boolean isSettled(RoutePoint point) {
        return settled.contains(point);
    }

    private float distanceTo(RoutePoint point) {
        Float distance = distances.get(point);
        // A missing entry means the point is not reached yet; Float.MAX_VALUE acts as infinity, so
        // any real cost compares smaller.
        return (distance == null) ? Float.MAX_VALUE : distance;
    }

    /**
     * With predecessors B→A and C→B, pathTo(C) collects C, B, A and reverses it to A, B, C; the
     * result runs from source to destination.
     */
    public LinkedList<RoutePoint> pathTo(RoutePoint dest) {
        LinkedList<RoutePoint> path = new LinkedList<RoutePoint>();

        // Returns null before any search, for an unreached destination, and for the source itself;
        // lookups use only dest's id.
        if (predecessors == null || predecessors.get(dest.id) == null) {
            return null;
        } else {
            path.add(dest);

            while (predecessors.get(dest.id) != null) {
                RoutePoint step = predecessors.get(dest.id);
                path.add(step);
                dest = step;
            }

            Collections.reverse(path);
            return path;
        }
    }
}
