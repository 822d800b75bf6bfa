/*
 * Declares the camera, geometry and meshing operations that a map surface supplies.
 * GlobeProjection implements them for a sphere around the origin, and TransverseMercatorProjection
 * for the plane z = 0.
 */
package app.projection;

import app.geometry.Geometry;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.graphics.Mesh;
import app.projection2.Terrain;

public interface Projection {

    Point3D toCenter(Point3D p);

    float getResolution(float fov, float eyeZ, int height);

    float getClipDistance(Point3D eyePos, Point3D center, float tiltAngle);

    projection.Projection getProjection();

    Mesh createMesh();

    /**
     * Both implementations here return ray parameters t: an empty array on a miss, unless
     * rayExtension asks for a fallback value.
     */
    double[] intersect(Point3D rayOrigin, Vector3D vector, boolean rayExtension);

    float getVisibleDistance(Point3D eyePos, Point3D center, float tiltAngle, double maxScreenDistance);

    boolean isWrapping();

    Point3D[] getHorizonPoints(Point3D eyePos);

    int getTileCount(Terrain grid, int zoom, int maxTileLimit);

    Geometry getBounds(Point3D[] points);

    Point3D wrapPoint(Point3D point);

    Point3D toSurface(Point3D point);

    float getScaleFactor();
}
