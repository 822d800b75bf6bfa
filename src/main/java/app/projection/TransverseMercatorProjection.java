/*
 * Models the map as the flat plane z = 0, backed by a RectangularProjection over a tile grid. Rays
 * meet the plane with one division, the mesh is a single large quad, and the camera helpers use
 * the eye's z as its height. getBounds clamps the points to the map extent, builds their convex
 * hull and tessellates the outline through pointMapper into geographic coordinates. wrapPoint
 * sends a point through geographic and tile-grid coordinates to clamp it and, when the options
 * enable wrapping, fold x back into the grid width.
 */
package app.projection;

import projection.RectangularProjection;
import app.geometry.Bounds;
import app.geometry.GestureConfig;
import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vec2;
import app.geometry.Vector3D;
import app.graphics.MathUtils;
import app.graphics.Mesh;
import app.graphics.PolygonUtils;
import app.graphics.RenderConstants;
import app.projection2.Terrain;

import java.util.ArrayList;
import java.util.List;

public class TransverseMercatorProjection implements Projection {

    private final RectangularProjection projection;
    private final Terrain tileGrid;
    private final GestureConfig options;

    /**
     * Converts a map-space point into a geographic point. getBounds hands it to tessellateOutline,
     * so the returned outline is in geographic coordinates. Each call creates a fresh Vec2, so no
     * scratch state is shared between calls.
     */
    private final PolygonUtils.PointTransform pointMapper = new PolygonUtils.PointTransform() {
        @Override
        public Point2D transform(Point2D p) {
            Vec2 geoPoint = new Vec2();
            projection.unproject(p.x, p.y, p.z, geoPoint);
            return new Point2D(geoPoint);
        }
    };

    public TransverseMercatorProjection(Terrain tileGrid, GestureConfig options) {
        projection = new RectangularProjection(tileGrid, 6.378137E06, 500000.0);
        this.tileGrid = tileGrid;
        this.options = options;
    }

    @Override
    public Point3D toCenter(Point3D point) {
        // On a plane, the center is the point itself.
        return point;
    }

    @Override
    public float getResolution(float viewAngle, float distance, int displaySize) {
        return (distance * 500000.0f) / (displaySize * RenderConstants.tanViewAngle);
    }

    @Override
    public float getClipDistance(Point3D eyePos, Point3D center, float tiltAngle) {
        double h = eyePos.z;
        // Uses the same clip formula as the globe, except that the height is the eye's z and the
        // tilt-adjusted distance is not halved.
        double maxClipDistance = Math.min(0.9d * h, Math.max(h - 600.2401123046875, 0.25d));
        float verticalViewAngle = tiltAngle - 35.0f;
        if (Math.abs(verticalViewAngle) < 90.0f) {
            double cosVerticalViewAngle = Math.cos(verticalViewAngle * 0.017453292f);
            double cosHalfViewAngle = Math.cos(0.6108652353286743);
            maxClipDistance = (maxClipDistance * cosHalfViewAngle) / cosVerticalViewAngle;
        }

        return (float) Math.min(maxClipDistance, 5000.0);
    }

    @Override
    public projection.Projection getProjection() {
        return projection;
    }

    @Override
    public Mesh createMesh() {
        // One quad: 4 positions, texture coordinates and normals, and 2 triangles, all facing +z.
        Mesh.Builder builder = Mesh.builder(4, 4, 4, 2);

        double x0 = -1.6e7f;
        double x1 = 1.6e7f;
        double y0 = x0;
        double y1 = x1;

        builder.addPosition(x0, y0, 0);
        builder.addPosition(x1, y0, 0);
        builder.addPosition(x1, y1, 0);
        builder.addPosition(x0, y1, 0);

        builder.addTexCoord(0, 0);
        // Texture coordinates run from 0 to 32; vertex 1 at (x1, y0) gets (0, 32), so the first
        // texture coordinate grows along y.
        builder.addTexCoord(0, 32);
        builder.addTexCoord(32, 32);
        builder.addTexCoord(32, 0);

        builder.addNormal(0, 0, 1);
        builder.addNormal(0, 0, 1);
        builder.addNormal(0, 0, 1);
        builder.addNormal(0, 0, 1);

        // Seen from +z, both triangles wind counter-clockwise.
        builder.addIndex(0, 1, 2);
        builder.addIndex(0, 2, 3);

        return builder.build();
    }

    @Override
    public double[] intersect(Point3D rayOrigin, Vector3D vector, boolean rayExtension) {
        // This is the t at which origin + t·v reaches z = 0; for example, an origin z of 100 with
        // v.z = -2 gives t = 50. A negative t means the plane lies behind the ray.
        if (vector.z != 0.0) {
            return new double[]{ -rayOrigin.z / vector.z };
        } else if (rayExtension) {
            return new double[]{ 0.0 };
        } else {
            return new double[]{};
        }
    }

    @Override
    public float getVisibleDistance(Point3D eyePos, Point3D center, float tiltAngle, double maxScreenDistance) {
        double h = eyePos.z;
        double maxYDistance = h * maxScreenDistance;
        float verticalViewAngle = tiltAngle + 35.0f;
        // Applies the same tilt bound as the globe, without the π/2 widening and without a lower
        // floor.
        if (verticalViewAngle < 90.0f) {
            double cosVerticalViewAngle = Math.cos(verticalViewAngle * 0.017453292f);
            double cosHalfViewAngle = Math.cos(0.6108652353286743);
            maxYDistance = Math.min(maxYDistance, h * cosHalfViewAngle / cosVerticalViewAngle * 1.1d);
        }
        return (float) maxYDistance;
    }

    @Override
    public boolean isWrapping() {
        return options.isWrapping();
    }

    @Override
    public Point3D[] getHorizonPoints(Point3D eyePos) {
        // A plane has no horizon, so the array is empty.
        return new Point3D[0];
    }

    @Override
    public int getTileCount(Terrain grid, int zoom, int maxTileLimit) {
        // The projection's own tile grid always needs a single tile. Other grids get 2^(6 − zoom)
        // below zoom 6; for example, zoom 3 gives 8.
        if (grid.equals(tileGrid)) {
            return 1;
        } else if (zoom >= 6) {
            return 1;
        } else {
            return 1 << (6 - zoom);
        }
    }

    @Override
    public Geometry getBounds(Point3D[] points) {
        List<Point2D> vertices = new ArrayList<>(points.length + 4);
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;

        for (int i = 0; i < points.length; i++) {
            Point3D point = points[i];
            // x and y are taken directly as planar map coordinates, despite the lon/lat variable
            // names.
            vertices.add(new Point2D(point.x, point.y));
            minLon = Math.min(minLon, point.x);
            maxLon = Math.max(maxLon, point.x);
            minLat = Math.min(minLat, point.y);
            maxLat = Math.max(maxLat, point.y);
        }

        double mapWidth = 500000.0;
        Bounds bounds = projection.getSource().getBounds();
        // The extent keeps 500000 on the shorter side and stretches the longer side by the aspect
        // ratio: bounds of 2 × 1 give x limits of ±1,000,000 and y limits of ±500,000.
        double mapMinXBound = -mapWidth * bounds.width() / Math.min(bounds.width(), bounds.height());
        double mapMaxXBound = -mapMinXBound;
        double mapMinYBound = -mapWidth * bounds.height() / Math.min(bounds.width(), bounds.height());
        double mapMaxYBound = -mapMinYBound;
        double minx = Math.max(minLon, mapMinXBound);
        double miny = Math.max(minLat, mapMinYBound);
        double maxx = Math.min(maxLon, mapMaxXBound);
        double maxy = Math.min(maxLat, mapMaxYBound);
        double reduction = 0.95d;
        // If the clamped box comes within 5% of any edge of the extent, the input outline is
        // replaced by that box's four corners.
        if (minx < mapMinXBound * reduction || maxx > mapMaxXBound * reduction || miny < mapMinYBound * reduction || maxy > mapMaxYBound * reduction) {
            vertices.clear();
            vertices.add(new Point2D(minx, miny));
            vertices.add(new Point2D(maxx, miny));
            vertices.add(new Point2D(maxx, maxy));
            vertices.add(new Point2D(minx, maxy));
        }

        final double maxSubdivideLength = 50e3;
        final double subdivideEpsilon = 1e-7;
        Point2D[] convexHull = PolygonUtils.convexHull(vertices.toArray(new Point2D[vertices.size()]));
        // The hull is passed, with pointMapper, a length limit of 50000 and an epsilon of 1e-7, to
        // tessellateOutline, whose output becomes the Geometry.
        Point2D[] tesselatedVertices = PolygonUtils.tessellateOutline(convexHull, pointMapper, maxSubdivideLength, subdivideEpsilon);

        return new Geometry(tesselatedVertices);
    }

    @Override
    public Point3D wrapPoint(Point3D point) {
        // Maps the point to geographic coordinates and then into tile-grid coordinates, where the
        // grid bounds apply.
        Point2D ll = projection.unprojectPoint(point);
        Point2D tn = tileGrid.projectPoint3(ll);
        Bounds bounds = tileGrid.getBounds();

        // Both coordinates are clamped to the grid bounds first; the wrapping step below may
        // replace x.
        double x = MathUtils.clamp(tn.x, bounds.minX, bounds.maxX);
        double y = MathUtils.clamp(tn.y, bounds.minY, bounds.maxY);

        if (options.isWrapping()) {
            // Folds the unclamped x into the grid width: with minX 0 and width 10, x = 23 becomes
            // 3 and x = -2 becomes 8. Values inside the first width keep the clamped x.
            double wrap = (tn.x - bounds.minX) / bounds.width();
            double floor = Math.floor(wrap);
            if (floor != 0d) {
                double fract = wrap - floor;
                x = fract * bounds.width() + bounds.minX;
            }
        }

        Point2D result = tileGrid.unprojectXY(x, y);

        // Converts the tile-grid point back through geographic coordinates into map space.
        return projection.projectPoint(result);
    }

    @Override
    public Point3D toSurface(Point3D point) {
        // Projects onto the plane by dropping z.
        return new Point3D(point.x, point.y, 0.0);
    }

    @Override
    public float getScaleFactor() {
        return 1f;
    }
}
