package map.layer;

import app.overlay.Polygon3D;
import app.source.Source;

/**
 * A {@link DataLayer} of {@link Polygon3D}s fed by a {@link Source}.
 *
 */
public class RouteLayer extends DataLayer<Polygon3D> {
	/**
	 * The source must not be null, since the superclass reads its projection.
	 */
	public RouteLayer(Source<Polygon3D> source) {
		super(source);
	}
}
