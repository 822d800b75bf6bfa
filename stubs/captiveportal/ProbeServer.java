package captiveportal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Replacement, on 127.0.0.1, for the connectivity probe the captive portal check asks (the
 * outside generate_204 server can't be reached here). An open network answers the probe with
 * 204 and no content; a network behind a portal answers with the code it is given: a redirect
 * to its sign-in page, or that page itself.
 */
public class ProbeServer {
	private final HttpServer server;
	private volatile int answer = 204;

	public ProbeServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/generate_204", exchange -> {
			int code = answer;
			if (code == 204) {
				exchange.sendResponseHeaders(204, -1);
			} else if (code >= 300 && code < 400) {
				exchange.getResponseHeaders().set("Location", "/signin");
				exchange.sendResponseHeaders(code, -1);
			} else {
				signIn(exchange, code);
			}
			exchange.close();
		});
		server.createContext("/signin", exchange -> {
			signIn(exchange, 200);
			exchange.close();
		});
		server.start();
	}

	private static void signIn(com.sun.net.httpserver.HttpExchange exchange, int code) throws IOException {
		byte[] page = "<html><body><form>Sign in to use this network</form></body></html>"
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(code, page.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(page);
		}
	}

	/**
	 * The code the probe is answered with from now on.
	 */
	public void answer(int code) {
		answer = code;
	}

	/**
	 * The probe's address, for the system property openwifiseeker.portal.probe.
	 */
	public String probeUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204";
	}
}
