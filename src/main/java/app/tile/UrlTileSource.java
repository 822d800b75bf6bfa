/*
 * Helpers for URL-based tile sources: the template parameters for a tile, and reading a response
 * stream fully into a CompressedBitmap.
 */
package app.tile;

import app.geometry.CompressedBitmap;
import app.geometry.IntBox;
import app.log.AppLog;
import app.projection2.Terrain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class UrlTileSource extends AbstractTileSource {

	protected UrlTileSource(Terrain projection, int minZoom, int maxZoom) {
		super(projection, minZoom, maxZoom);
	}

	protected Map<String, String> getUrlParameters(IntBox tile) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("zoom", Integer.toString(tile.level));
		params.put("x", Integer.toString(tile.x));
		params.put("y", Integer.toString(tile.y));
		// The flipped indices count from the opposite edge. At level 3 there are 8 tiles, so x = 2
		// gives 5.
		params.put("xflipped", Integer.toString((1 << tile.level) - 1 - tile.x));
		params.put("yflipped", Integer.toString((1 << tile.level) - 1 - tile.y));

		// One digit per level, most significant bit first, with digit = 2*ybit + xbit. Level 2, x
		// = 3, y = 1 gives 1 then 3, so the key is 13; level 0 gives an empty key.
		StringBuffer quadKey = new StringBuffer();
		for (int zoom = tile.level - 1; zoom >= 0; zoom--) {
		    quadKey.append((((tile.y >> zoom) & 1) << 1) + ((tile.x >> zoom) & 1));
		}
		params.put("quadkey", quadKey.toString());
        return params;

	}

	/**
	 * Reads the stream until end of data and closes it in every case. A read failure is logged and
	 * returns null rather than a partial bitmap.
	 */
	protected CompressedBitmap readTile(InputStream in) {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream byteChannel = new ByteArrayOutputStream();
	 	try{
	 		int read;
	 		
			while((read = in.read(buffer)) != -1){
				byteChannel.write(buffer, 0, read);
	 		}
			
			byteChannel.flush();
			
			return new CompressedBitmap(byteChannel.toByteArray());
		}  catch (IOException e) {
			AppLog.error(getClass().getName() + ": failed to load tile. "  + e.getMessage());			
		}finally{
			try {
				byteChannel.close();
				if(in != null){
					in.close();
				}
			} catch (IOException e) {
				AppLog.error(getClass().getName() + ": failed to close the stream. " + e.getMessage());				
			}
		}
		return null;
		
	}
}
