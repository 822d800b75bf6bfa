/*
 * Holds one node's latitude and longitude as the text read from the XML response.
 */
package com.melnerex.openwifiseeker.map2;

class NodePoint {
    private String lat;
    private String lon;

    NodePoint(String id,String lat,String lon){
        this.lat = lat;
        this.lon = lon;
    }

    String getLat(){return lat;}
    String getLon(){return lon;}
}
