/*
 * Fetches one tile per call over HTTP. It builds the URL from a template, opens a connection with
 * 5-second connect and read timeouts plus any configured request headers, and passes the body to
 * readTile. An IOException is logged and yields null, and the connection is disconnected on every
 * path.
 */
package app.tile;

import app.geometry.CompressedBitmap;
import app.geometry.IntBox;
import app.graphics.MathUtils;
import app.log.AppLog;
import app.projection2.Terrain;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

public class HttpTileSource extends UrlTileSource {
	private final static String[] SUBDOMAINS = new String[]{"a","b", "c","d"};
	private final static Random RANDOM = new Random();
	/** System property naming the host[:port] that replaces the URL template's address. */
	public final static String SERVER_PROPERTY = "openwifiseeker.tileserver";
	
	protected final String urlTemplate;
	protected int connectTimeout = 5000;
	protected int readTimeout = 5000;
	protected Map<String, String> requestHeaders = null;
	
	public HttpTileSource(Terrain projection, int minZoom, int maxZoom, String urlTemplate) {
		super(projection, minZoom, maxZoom);
		this.urlTemplate = urlTemplate;
	}

	@Override
	public CompressedBitmap getTile(IntBox tile) {
		String url =  buildUrl(tile);

		AppLog.info(HttpTileSource.class.getName() + ": loading tile " + url);
		
		HttpURLConnection conn = null;
		BufferedInputStream in = null;
		try {
			URL tileUrl = new URL(url);
			conn = (HttpURLConnection) tileUrl.openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			if (requestHeaders != null) {
				for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
					conn.addRequestProperty(entry.getKey(), entry.getValue());
				}
			}			
			
			in = new BufferedInputStream(conn.getInputStream(), 4096);			
			// readTile closes this stream itself in its finally block.
			return readTile(in);
		} catch (IOException e) {
			AppLog.error(getClass().getName() + ": failed to load tile. "  + e.getMessage());
		} finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		
		return null;
	}
	
	protected String buildUrl(IntBox tile){
		Map<String, String> params = getUrlParameters(tile);		
		// The subdomain is drawn at random per request, so {s} can differ between two loads of the
		// same tile.
		params.put("s", SUBDOMAINS[RANDOM.nextInt(SUBDOMAINS.length)]);				
		String url = MathUtils.format(urlTemplate, params);
		// The tile server's host[:port] can be pointed elsewhere (for example at a local server)
		// with this property; without it the template's own address is used.
		String host = System.getProperty(SERVER_PROPERTY);
		// The regex keeps the scheme and replaces everything after it up to the first slash. With
		// host localhost:8080, only the address changes, while the path and query stay as built.
		return host == null ? url : url.replaceFirst("^(\\w+://)[^/]+", "$1" + host);
	}
}
