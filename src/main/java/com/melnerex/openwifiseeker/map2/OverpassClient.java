/*
 * Fetches building outlines inside a latitude/longitude box from an Overpass interpreter over HTTP
 * and turns the XML reply into Building objects. loadBuildings passes the box to queryBuildings,
 * which calls requestDocument to build, send and parse the query, then hands the DOM document to
 * parseBuildings. parseBuildings keeps each way's node coordinates and only the tags accepted by
 * isBuildingTag. Every method is static and no state is kept between calls. Network, parser and
 * XML errors reach the caller as checked exceptions.
 */
package com.melnerex.openwifiseeker.map2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class OverpassClient {

    /**
     * Accepts a fixed set of keys, and any tag with a key outside this list is dropped by
     * parseBuildings. A null key throws NullPointerException.
     */
    private static boolean isBuildingTag(String key){
        boolean isBuildingTag = key.equals("name");
        isBuildingTag = isBuildingTag || key.equals("address");
        isBuildingTag = isBuildingTag || key.equals("height");
        isBuildingTag = isBuildingTag || key.equals("building:levels");

        isBuildingTag = isBuildingTag || key.equals("building:facade:colour");

        isBuildingTag = isBuildingTag || key.equals("building:roof:colour");
        isBuildingTag = isBuildingTag || key.equals("building:roof:shape");
        isBuildingTag = isBuildingTag || key.equals("building:roof:height");
        isBuildingTag = isBuildingTag || key.equals("roof:height");
        isBuildingTag = isBuildingTag || key.equals("roof:levels");
        isBuildingTag = isBuildingTag || key.equals("building:colour");
        isBuildingTag = isBuildingTag || key.equals("roof:colour");
        isBuildingTag = isBuildingTag || key.equals("roof:orientation");

        isBuildingTag = isBuildingTag || key.equals("roof:shape");
        isBuildingTag = isBuildingTag || key.equals("min_height");
        isBuildingTag = isBuildingTag || key.equals("building:min_level");
        return isBuildingTag;
    }

    private static List<Building> parseBuildings(Document doc) {
        List<Building> result = new ArrayList<>();

        // The document's first child is used as the root whose children are the way elements.
        Node mainNode = doc.getFirstChild();

        NodeList elements = mainNode.getChildNodes();
        // Scanning starts at index 1, so child 0 is never examined. Children whose name is not
        // way, such as text nodes, are skipped by the name check.
        for (int i = 1; i < elements.getLength(); i++) {
            Node element = elements.item(i);
            String elementName = element.getNodeName();

            if (elementName.equals("way")) {

                NamedNodeMap attrs = element.getAttributes();
                Node wayId = attrs.getNamedItem("id");
                // getNamedItem returns null for a missing attribute, so a way without an id throws
                // NullPointerException here.
                String id = wayId.getNodeValue();

                NodeList childNodes = element.getChildNodes();
                List<NodePoint> points = new ArrayList<>();
                Map<String, String> tags = new HashMap<>();

                for (int c = 1; c < childNodes.getLength(); c++) {
                    Node childNode = childNodes.item(c);
                    String childNodeName = childNode.getNodeName();

                    if (childNodeName.equals("nd")) {
                        NamedNodeMap ptAttrs = childNode.getAttributes();
                        Node nodeRef = ptAttrs.getNamedItem("ref");
                        // The lat and lon attributes on nd elements come from the query's out geom
                        // mode. If either is missing, the constructor call below throws
                        // NullPointerException.
                        Node lat = ptAttrs.getNamedItem("lat");
                        Node lon = ptAttrs.getNamedItem("lon");
                        points.add(new NodePoint(nodeRef.getNodeValue(), lat.getNodeValue(), lon.getNodeValue()));
                    } else if (childNodeName.equals("tag")) {
                        NamedNodeMap tagAttrs = childNode.getAttributes();
                        Node key = tagAttrs.getNamedItem("k");
                        Node value = tagAttrs.getNamedItem("v");

                        // Only tags that pass the whitelist are stored. A repeated key keeps the
                        // last value read.
                        if(isBuildingTag(key.getNodeValue())){
                            tags.put(key.getNodeValue(), value.getNodeValue());
                        }
                    }
                }

                // A way with no nd or tag children still produces a Building, with an empty point
                // list and an empty tag map.
                Building building= new Building(id,points,tags);
                result.add(building);
            }
        }
        return result;
    }

    private static List<Building> queryBuildings(double minLat, double minLon, double maxLat, double maxLong) throws IOException, ParserConfigurationException, SAXException {
        Document document = requestDocument(minLat, minLon, maxLat, maxLong);
        return parseBuildings(document);
    }

    private static Document requestDocument(double minLat, double minLon, double maxLat, double maxLong) throws IOException, ParserConfigurationException, SAXException {
        // English symbols force a dot as the decimal separator, which the comma-separated box
        // needs. Every number gets exactly seven fraction digits, for example 48.1 becomes
        // 48.1000000.
        DecimalFormat formatter = new DecimalFormat("##0.0000000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));


        // The box is written in the order minLat, minLon, maxLat, maxLon, which is the south,
        // west, north, east order of an Overpass bounding box.
        String coords = formatter.format(minLat) + "," +
                formatter.format(minLon) + "," +
                formatter.format(maxLat) + "," +
                formatter.format(maxLong);

        // Takes the union of ways tagged building or building:part inside the box. It then adds
        // ways that are members of relations in that set, and outputs the result with geometry, in
        // quadtile order, capped at 10000 elements.
        String overpassQuery = "(" +
                "way[\"building\"](" + coords + ");" +
                "way[\"building:part\"](" + coords + ");" +
                ");" +
                "(._;" +
                "way(r);" +
                ");" +
                "(._; );" +
                "out geom qt 10000;";

        String request = "http://api.openstreetmap.fr/oapi/interpreter?data=";
        // The server's address (host:port) can be set with the system property openwifiseeker.overpass.
        request = request.replace("api.openstreetmap.fr", System.getProperty("openwifiseeker.overpass", "api.openstreetmap.fr"));
        // The query is URL-encoded as UTF-8 so its quotes, brackets and semicolons survive in the
        // query string.
        request += URLEncoder.encode(overpassQuery, "utf-8");

        URL url = new URL(request);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so the response cannot pull in external entities
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        DocumentBuilder db = dbf.newDocumentBuilder();

        // The request is sent here. An HTTP error status makes getInputStream throw IOException.
        InputStream response = conn.getInputStream();

        // Malformed XML throws SAXException to the caller.
        return db.parse(response);
    }

    static List<Building> loadBuildings(double minLat, double minLon, double maxLat, double maxLong) throws IOException, ParserConfigurationException, SAXException {
        return queryBuildings(minLat, minLon, maxLat, maxLong);
    }
}
