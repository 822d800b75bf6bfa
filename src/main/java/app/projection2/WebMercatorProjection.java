/*
 * Spherical Web Mercator on a 6378137 m radius, mapping degrees to meters and back. Longitude
 * scales linearly, so 180 degrees times 111319.49 gives 20037508.34, the edge of WORLD_BOUNDS.
 * Every instance is equal to every other, and hashCode comes from the fixed name string, so the
 * two stay consistent.
 */
package app.projection2;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.Vec2;
import app.graphics.PolygonUtils;

public class WebMercatorProjection extends Terrain {
	private static final Bounds WORLD_BOUNDS = new Bounds(-20037508.342789244, 20037508.342789244, 20037508.342789244, -20037508.342789244);
	
	
	/**
	 * Makes outline tessellation treat each point's x as longitude and y as latitude.
	 */
	private final PolygonUtils.PointTransform transformCallback = new PolygonUtils.PointTransform() {
				
		@Override
		public Point2D transform(Point2D p) {
			return projectXY(p.x, p.y);
		}
	};

	
	@Override
	public Geometry transform(Geometry polygon) {
		Point2D[] outPoints = PolygonUtils.tessellateOutline(polygon.getPoints(), transformCallback, Double.POSITIVE_INFINITY, 0);
		
		return new Geometry(outPoints);		
	}

	@Override
	public void projectInto(double longitude, double latitude, double altitude, Vec2 p) {
		// spherical Mercator: meters per degree at the equator, y = R * ln(tan(lat / 2 + pi / 4))
		p.set(longitude * 111319.49079327358,
				6.378137000000001E06 * Math.log(Math.max(0.0, Math.tan(0.008726646259971648 * latitude + 0.7853981633974483))),
				altitude);
	}
	
	@Override
	public Point2D project(double longitude, double latitude) {
		double y = Math.log(Math.max(0.0, Math.tan(latitude * 0.008726646259971648 + 0.7853981633974483)))
				* 6.378137000000001E06;
				
		return new Point2D(longitude * 111319.49079327358, y);
	}	

	@Override
	public boolean equals( Object o ) {
		if(o == null) {
			return false;
		}
		Class<?> type = o.getClass();
		return (WebMercatorProjection.class == type);
	}

	@Override
	public Bounds getBounds() {
		return WORLD_BOUNDS;
	}


	@Override
	public double[] getTransformMatrix(double lon, double lat, double altitude) {
		// Returns a diagonal matrix of degrees per meter, scaled by 1/cos(latitude). At 60 degrees
		// the cosine is 0.5, so M[0] and M[5] double to about 1.797e-5.
		double cosScale = 1d / Math.cos(lat * 0.017453292519943295);
		double[] M = new double[16];
		
		M[5] = M[0] = 8.983152841195214e-06 * cosScale;
		M[10] = cosScale;
		M[15] = 1;
		
		return M;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
	
	public String getName() {
		return "EPSG:3857";
	}

	@Override
	public void unprojectInto(double x, double y, double altitude, Vec2 p) {
		p.set(x * 8.983152841195214e-06,
				114.59155902616465 * (Math.atan(Math.exp(1.567855942887398e-07 * y)) - 0.7853981633974483),
				altitude);
	}
	
	@Override
	public Point2D unproject(double x, double y) {
		// Only this method clamps longitude to the range -180 to 180; unprojectInto passes it
		// through unclamped.
		double lon = x * 8.983152841195214e-06;
		if(lon < -180) {
			lon = -180;
		} else if(lon > 180) {
			lon = 180;
		}
		
		// This is the inverse of the projection, 2*atan(e^(y/R)) - pi/2 in degrees, where 114.59
		// is 360/pi. For y = 0, atan(1) equals pi/4, giving latitude 0.
		double lat = (Math.atan(Math.exp(y * 1.567855942887398e-07)) - 0.7853981633974483) * 114.59155902616465;
		
		return new Point2D(lon, lat);
	}
	
}
