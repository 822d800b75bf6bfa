package overpass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Overpass API server OverpassClient asks for the buildings of the map's view
 * (api.openstreetmap.fr can't be reached here): a small HTTP server on 127.0.0.1 holding the
 * buildings its caller gives it, as OSM ways with their nodes' positions and their tags. It reads
 * the bounding box (south,west,north,east) of the Overpass QL query in the data parameter and
 * answers an osm document with the ways that reach into the box, each node with its lat/lon as
 * "out geom" gives them. Point the app at it with -Dopenwifiseeker.overpass=127.0.0.1:PORT.
 */
public class OverpassServer {
	private static final Pattern BBOX = Pattern.compile("\\((-?[0-9.]+),(-?[0-9.]+),(-?[0-9.]+),(-?[0-9.]+)\\)");

	private final HttpServer server;
	private final List<Way> ways = new CopyOnWriteArrayList<Way>();

	private static class Way {
		final String id;
		final double[][] latLon;
		final Map<String, String> tags;

		Way(String id, double[][] latLon, Map<String, String> tags) {
			this.id = id;
			this.latLon = latLon;
			this.tags = tags;
		}
	}

	/** Starts serving on a free port. */
	public OverpassServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** host:port, the value for the openwifiseeker.overpass property. */
	public String getAddress() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A building way: its outline as {lat, lon} pairs (closed by repeating the first) and its tags. */
	public void addBuilding(String id, double[][] latLon, Map<String, String> tags) {
		ways.add(new Way(id, latLon, tags));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		// Only the first bounding box counts; the rest of the query is ignored, where Overpass
		// would run it.
		Matcher box = BBOX.matcher(query == null ? "" : URLDecoder.decode(query, "UTF-8"));
		if (!box.find()) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		double south = Double.parseDouble(box.group(1)), west = Double.parseDouble(box.group(2));
		double north = Double.parseDouble(box.group(3)), east = Double.parseDouble(box.group(4));
		// Each element on a line of its own: the reader skips the first child of the root and of a way.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\">\n");
		int node = 0;
		for (Way way : ways) {
			double s = 90, w = 180, n = -90, e = -180;
			for (double[] p : way.latLon) {
				s = Math.min(s, p[0]);
				n = Math.max(n, p[0]);
				w = Math.min(w, p[1]);
				e = Math.max(e, p[1]);
			}
			if (s > north || n < south || w > east || e < west) {
				continue;
			}
			xml.append("  <way id=\"").append(escape(way.id)).append("\">\n");
			for (double[] p : way.latLon) {
				// Refs count up per response, unlike OSM node ids, so they change between
				// requests.
				xml.append("    <nd ref=\"").append(++node).append("\" lat=\"").append(p[0]).append("\" lon=\"").append(p[1]).append("\"/>\n");
			}
			for (Map.Entry<String, String> tag : way.tags.entrySet()) {
				xml.append("    <tag k=\"").append(escape(tag.getKey())).append("\" v=\"").append(escape(tag.getValue())).append("\"/>\n");
			}
			xml.append("  </way>\n");
		}
		byte[] body = xml.append("</osm>\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/osm3s+xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
