/*
 * Round-trip checks for three projections: lon/lat to Web Mercator metres and back, to a flat
 * plane at z 0 and back, and onto a sphere of radius 500000 and back. It also checks that a point
 * one world east, once wrapped, unprojects to the original. Every point comparison allows 1e-7.
 */
package projection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.geometry.GestureConfig;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.projection.GlobeProjection;
import app.projection.TransverseMercatorProjection;
import app.projection2.WebMercatorProjection;

public class ProjectionRoundTripTest {
	private static final double LON = 13.4, LAT = 52.52;

	/**
	 * Compares x and y within 1e-7; x holds longitude and y latitude.
	 */
	private static void assertNear(Point2D expected, Point2D actual) {
		assertEquals(expected.x, actual.x, 1e-7);
		assertEquals(expected.y, actual.y, 1e-7);
	}

	@Test
	public void wgs84PointSurvivesMercatorFlatAndGlobe() {
		WebMercatorProjection mercator = new WebMercatorProjection();
		Point2D map = mercator.project(LON, LAT);
		// 111319.49079327358 is 6378137 m × π / 180, metres per degree of longitude at the
		// equator; 13.4 degrees gives about 1491681.2 m.
		assertEquals(LON * 111319.49079327358, map.x, 1e-6);
		assertNear(new Point2D(LON, LAT), mercator.unproject(map.x, map.y));

		Projection flat = new TransverseMercatorProjection(mercator, new GestureConfig(null)).getProjection();
		Point3D onPlane = flat.projectPoint(new Point2D(LON, LAT, 0));
		// The flat projection puts every point on the z = 0 plane.
		assertEquals(0, onPlane.z, 1e-9);
		assertNear(new Point2D(LON, LAT), flat.unprojectPoint(onPlane));

		Projection globe = new GlobeProjection().getProjection();
		Point3D onSphere = globe.projectPoint(new Point2D(LON, LAT, 0));
		// The point's distance from the origin equals the globe radius, 500000.
		assertEquals(500000, Math.sqrt(onSphere.x * onSphere.x + onSphere.y * onSphere.y + onSphere.z * onSphere.z), 1e-6);
		assertNear(new Point2D(LON, LAT), globe.unprojectPoint(onSphere));
	}

	@Test
	public void flatMapWrapsAPointOneWorldToTheEastBackOntoTheMap() {
		WebMercatorProjection mercator = new WebMercatorProjection();
		TransverseMercatorProjection flat = new TransverseMercatorProjection(mercator, new GestureConfig(null));
		// Longitude 373.4 lies one full turn east of the map.
		Point3D east = flat.getProjection().projectPoint(new Point2D(LON + 360, LAT, 0));
		// wrapPoint brings it back so that it unprojects to the original longitude.
		assertNear(new Point2D(LON, LAT), flat.getProjection().unprojectPoint(flat.wrapPoint(east)));
	}
}
