package app.overlay;

import app.projection2.WebMercatorProjection;
import map.layer.DataLayer;
import projection.RectangularProjection;

/**
 * A flat map in Web Mercator meters whose world units are those meters (x, y) and heights (z).
 */
public class MapFixture {
	public static final WebMercatorProjection terrain = new WebMercatorProjection();
	/**
	 * EXTENT / Math.PI is 6378137, the sphere radius Web Mercator uses.
	 */
	static final double EXTENT = 20037508.342789244;
	public static final RectangularProjection projection = new RectangularProjection(terrain, EXTENT / Math.PI, EXTENT);

	/** A data layer with the flat projection as its style; items added to it are placed. */
	public static DataLayer<MapFeature> layer() {
		DataLayer<MapFeature> layer = new DataLayer<MapFeature>(terrain) {
		};
		layer.setStyle(projection);
		return layer;
	}

	/** Twice the signed area of each triangle (x, y of three consecutive vertices), summed as areas. */
	public static double area(float[] xyz, int vertices) {
		double sum = 0;
		// A triangle takes 9 floats, and the i + 8 bound skips a trailing partial one. Because of
		// the absolute value, winding does not matter: (0,0), (2,0), (0,2) adds 2.
		for (int i = 0; i + 8 < vertices * 3; i += 9) {
			sum += Math.abs((xyz[i + 3] - xyz[i]) * (xyz[i + 7] - xyz[i + 1]) - (xyz[i + 6] - xyz[i]) * (xyz[i + 4] - xyz[i + 1])) / 2;
		}
		return sum;
	}
}
