package com.melnerex.openwifiseeker.map2;

import java.util.List;
import java.util.Map;

/**
 * A building way as OverpassClient reads it: its OSM id, the nodes of its outline in order and
 * the tags kept for it.
 */
class Building {
    private final String id;
    /**
     * The nodes are in way order; a closed way repeats its first node at the end.
     */
    private final List<NodePoint> points;
    private final Map<String, String> tags;

    Building(String id, List<NodePoint> points, Map<String, String> tags) {
        this.id = id;
        this.points = points;
        this.tags = tags;
    }

    String getId() { return id; }
    List<NodePoint> getPoints() { return points; }
    Map<String, String> getTags() { return tags; }
}
