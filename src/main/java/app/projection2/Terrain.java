/*
 * Base of the conversions between geographic coordinates (longitude, latitude, altitude) and a
 * planar grid. Subclasses supply the core mappings; the XY and Point3 helpers route through
 * projectInto or unprojectInto with a fresh Vec2. The XY helpers fix altitude at 0 and copy only x
 * and y into the result.
 */
package app.projection2;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.Vec2;
import app.geometry.Vector2D;

public abstract class Terrain {
	
	public abstract Bounds getBounds();
	public abstract Point2D project(double longitude, double latitude);	
	public abstract Point2D unproject(double x, double y);
	public abstract double[] getTransformMatrix(double lon, double lat, double altitude);
	public abstract Geometry transform(Geometry polygon);

	
	public Point2D projectXY(double longitude, double latitude) {
		Vec2 res = new Vec2();
		projectInto(longitude, latitude, 0, res);
		return new Point2D(res.x, res.y);
	}
	public abstract void projectInto(double longitude, double latitude, double altitude, Vec2 p);
	public Point2D projectPoint3(Point2D src) {
		Vec2 res = new Vec2();
		projectInto(src.x, src.y, src.z, res);
		return new Point2D(res);
	}


	public Point2D unprojectXY(double x, double y) {
		Vec2 res = new Vec2();
		unprojectInto(x, y, 0, res);
		return new Point2D(res.x, res.y);
	}
	public abstract void unprojectInto(double x, double y, double altitude, Vec2 p);

	/**
	 * Grid units per meter along x and y at the grid origin (1 for a grid in meters), from the
	 * local frame there, which maps meters to geographic units.
	 */
	public Vector2D getScale() {
		// The grid origin is first turned into geographic coordinates, so the frame is taken at
		// the right latitude.
		Vec2 geo = new Vec2();
		unprojectInto(0, 0, 0, geo);
		double[] frame = getTransformMatrix(geo.x, geo.y, 0);
		Vec2 east = new Vec2();
		Vec2 north = new Vec2();
		// A step of frame[0] degrees east and frame[5] north is one meter. For Web Mercator the
		// origin maps to 0,0, and 8.983e-6 degrees projects to x of about 1, so the scale is 1.
		projectInto(geo.x + frame[0], geo.y, 0, east);
		projectInto(geo.x, geo.y + frame[5], 0, north);
		return new Vector2D(east.x, north.y);
	}
	public Point2D unprojectPoint3(Point2D src) {
		Vec2 res = new Vec2();
		unprojectInto(src.x, src.y, src.z, res);
		return new Point2D(res);
	}

}
