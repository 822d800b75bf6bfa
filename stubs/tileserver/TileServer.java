package tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map's tile server (the tile URL in MapFragment): a small HTTP server on
 * 127.0.0.1 that answers GET .../{zoom}/{y}/{x}/ with a 256x256 PNG it draws itself, one flat
 * colour worked out from the tile's address, and 404 for a tile outside its zoom's grid. Point
 * the app at it with -Dopenwifiseeker.tileserver=127.0.0.1:PORT.
 */
public class TileServer {

	private final HttpServer server;

	/** Starts serving; port 0 picks a free port. */
	public TileServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** host:port, the value for the openwifiseeker.tileserver property. */
	public String getAddress() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = null;
		String[] parts = exchange.getRequestURI().getPath().split("/");
		int n = parts.length;
		try {
			int zoom = Integer.parseInt(parts[n - 3]);
			int y = Integer.parseInt(parts[n - 2]);
			int x = Integer.parseInt(parts[n - 1]);
			if (zoom >= 0 && zoom < 31 && x >= 0 && y >= 0 && x < (1 << zoom) && y < (1 << zoom)) {
				body = drawTile(zoom, x, y);
			}
		} catch (RuntimeException e) {
			// not a tile address
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** A 256x256 PNG in one colour made from the tile's zoom, x and y. */
	public static byte[] drawTile(int zoom, int x, int y) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		int rgb = ((zoom * 40) & 0xFF) << 16 | ((x * 60) & 0xFF) << 8 | ((y * 90) & 0xFF);
		for (int row = 0; row < 256; row++) {
			for (int col = 0; col < 256; col++) {
				image.setRGB(col, row, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		TileServer server = new TileServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("tile server at " + server.getAddress());
	}
}
