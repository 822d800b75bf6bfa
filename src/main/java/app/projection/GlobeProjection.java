/*
 * Models the map as a sphere around the origin. The render mesh is a latitude/longitude grid built
 * through a SphericalProjection, rays meet the sphere by solving a quadratic, and toSurface scales
 * points to a fixed length of 500000. Clip and visible distances come from the eye-to-center
 * distance and the tilt, and horizon points come from the eye position alone. getBounds unprojects
 * points stepped along each pair of input points into geographic coordinates. When the longitude
 * span is wide, it falls back to a box or to the whole globe.
 */
package app.projection;

import projection.SphericalProjection;
import app.geometry.Vec2;
import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.graphics.Mesh;
import app.graphics.PolygonUtils;
import app.graphics.RenderConstants;
import app.projection2.Terrain;

import java.util.ArrayList;
import java.util.List;

public class GlobeProjection implements Projection {

    /**
     * Spherical projection used for meshing, bounds and getProjection, built once with fixed
     * constructor values.
     */
    private final projection.Projection projection;

    public GlobeProjection() {
        projection = new SphericalProjection(6.378137E06, 500000.0);
    }

    @Override
    public Point3D toCenter(Point3D point) {
        // The globe's center is always the origin, whatever point is passed.
        return new Point3D(0.0, 0.0, 0.0);
    }

    @Override
    public float getResolution(float fov, float eyeZ, int height) {
        // Grows linearly with eyeZ and falls inversely with the viewport height, so doubling
        // height halves the result.
        return (eyeZ * 500000.0f) / (height * RenderConstants.tanViewAngle);
    }

    @Override
    public float getClipDistance(Point3D eyePos, Point3D center, float tiltAngle) {
        double h = new Vector3D(eyePos, center).length();
        // Keeps the clip distance below the eye distance: for h = 1000, max(1000 - 600.24, 0.25) =
        // 399.76 and min(900, 399.76) keeps 399.76; for h = 0.2 the 0.25 floor applies and then
        // 0.9·h gives 0.18.
        double maxClipDistance = Math.min(0.9d * h, Math.max(h - 600.2401123046875, 0.25d));
        float verticalViewAngle = tiltAngle - 35.0f;
        // Only tilts within 90 degrees of the 35-degree offset rescale the distance, which keeps
        // cosVerticalViewAngle positive. At tilt 35 the cosine is 1, so the distance is multiplied
        // by cosHalfViewAngle and then halved.
        if (Math.abs(verticalViewAngle) < 90.0f) {
            double cosVerticalViewAngle = Math.cos(verticalViewAngle * 0.017453292f);
            double cosHalfViewAngle = Math.cos(0.6108652353286743);
            maxClipDistance = maxClipDistance * cosHalfViewAngle / cosVerticalViewAngle;

            maxClipDistance /= 2;
        }

        // The result is capped at 5000 however far the eye is.
        return (float) Math.min(maxClipDistance, 5000.0);
    }

    @Override
    public projection.Projection getProjection() {
        return projection;
    }

    @Override
    public Mesh createMesh() {
        // A 64×64 grid gives 65×65 = 4225 vertices and 64·64·2 = 8192 triangles, matching the
        // capacities passed to the builder.
        final int subdivisions = 64;
        final int verticesPerDimension = subdivisions + 1;
        final int vertexCount = verticesPerDimension * verticesPerDimension;
        final int triangles = subdivisions * subdivisions * 2;
        Mesh.Builder builder = Mesh.builder(vertexCount, vertexCount, vertexCount, triangles);
        Vec2 geoPoint = new Vec2();
        Vec2 normal = new Vec2();

        for (int y = 0; y <= subdivisions; y++) {
            // Rows run from latitude -90 at y = 0 to +90 at y = 64, while the V coordinate runs
            // from 1 down to 0.
            float yRatio = 1f - y / (float) subdivisions;
            double lat = y * 180.0 / subdivisions - 90.0;
            for (int x = 0; x <= subdivisions; x++) {
                double lon = x * 360.0 / subdivisions - 180.0;
                double height = 0.0;
                // Vertices sit at zero height. geoPoint and normal are scratch objects that are
                // overwritten on every iteration, so their values must be copied into the builder
                // before the next call.
                projection.projectGeo(lon, lat, height, geoPoint);
                projection.computeNormal(geoPoint.x, geoPoint.y, geoPoint.z, normal);
                builder.addPosition(geoPoint.x, geoPoint.y, geoPoint.z);
                builder.addNormal(normal.x, normal.y, normal.z);
                // U spans 0 to 2 across the 360 degrees of longitude; for example, x = 32 gives 1.
                builder.addTexCoord((x * 2) / (float) subdivisions, yRatio);
            }
        }

        for (int y = 0; y < subdivisions; y++) {
            for (int x = 0; x < subdivisions; x++) {
                // These are the corner indices of one cell: i0 and i3 lie on row y, and i1 and i2
                // on row y+1. For x = 0, y = 0 they are i0 = 0, i1 = 65, i2 = 66 and i3 = 1.
                int i0 = x + 0 + (y + 0) * verticesPerDimension;
                int i1 = x + 0 + (y + 1) * verticesPerDimension;
                int i2 = x + 1 + (y + 1) * verticesPerDimension;
                int i3 = x + 1 + (y + 0) * verticesPerDimension;
                // Each cell is split into two triangles with the same winding, sharing the i3–i1
                // diagonal.
                builder.addIndex(i0, i3, i1);
                builder.addIndex(i3, i2, i1);
            }
        }

        return builder.build();
    }

    @Override
    public double[] intersect(Point3D rayOrigin, Vector3D v, boolean rayExtension) {
        // These are the coefficients of a quadratic in the ray parameter t: |origin + t·v|²,
        // multiplied by one shared constant, equals 1, and the roots are where the ray meets that
        // sphere.
        double a = 4.000000016384e-12 * (v.x * v.x + v.y * v.y + v.z * v.z);
        double b = 2.0 * 4.000000016384e-12 * (rayOrigin.x * v.x + rayOrigin.y * v.y + rayOrigin.z * v.z);
        double c = 4.000000016384e-12 * (rayOrigin.x * rayOrigin.x + rayOrigin.y * rayOrigin.y + rayOrigin.z * rayOrigin.z) - 1.0f;
        double d = b * b - 4.0 * a * c;

        // A negative discriminant means a miss. With rayExtension, the vertex -b/(2a) is returned
        // instead of an empty array; it is the t at which the scaled squared distance is smallest.
        if (d < 0.0) {
            return rayExtension ? new double[]{ -0.5 * b / a } : new double[]{};
        } else if (d == 0.0) {
            return new double[]{ -0.5 * b / a };
        } else {
            double sd = Math.sqrt(d);
            // The roots are returned in ascending order, so element 0 is the earlier hit along v.
            double x0 = -0.5 * (b + sd) / a;
            double x1 = -0.5 * (b - sd) / a;
            return x0 < x1 ? new double[]{ x0, x1 } : new double[]{ x1, x0 };
        }
    }

    @Override
    public float getVisibleDistance(Point3D eyePos, Point3D center, float tiltAngle, double maxScreenDistance) {
        double h = new Vector3D(eyePos, center).length();
        // Starts from the eye distance times maxScreenDistance, so the result grows linearly with
        // the height above the center.
        double maxYDistance = h * maxScreenDistance;
        float verticalViewAngle = tiltAngle + 35.0f;
        // When tilt + 35 is below 90, the distance is also limited by a tilt-dependent bound
        // widened by 1.1 and by π/2.
        if (verticalViewAngle < 90.0f) {
            double cosVerticalViewAngle = Math.cos(verticalViewAngle * 0.017453292f);
            double cosHalfViewAngle = Math.cos(0.6108652353286743);
            maxYDistance = Math.min(maxYDistance, h * cosHalfViewAngle / cosVerticalViewAngle * 1.1d * Math.PI / 2.0);
        }
        // A floor, so the visible distance never drops below this fixed span, even when h is tiny.
        double minAngularSpan = (1.0 - Math.cos(0.09817477042468103)) * 500000.0;

        return (float) Math.max(maxYDistance, minAngularSpan);
    }

    @Override
    public boolean isWrapping() {
        // The globe never wraps, and wrapPoint returns points unchanged.
        return false;
    }

    @Override
    public Point3D[] getHorizonPoints(Point3D eyePos) {
        // Picks an axis perpendicular to the eye by crossing it with each unit axis and keeping
        // the longest product, which avoids a near-zero axis when the eye lies close to a
        // coordinate axis.
        Vector3D eye = new Vector3D(eyePos.x, eyePos.y, eyePos.z);
        Vector3D u = Vector3D.cross(eye, new Vector3D(1.0, 0.0, 0.0));
        Vector3D v = Vector3D.cross(eye, new Vector3D(0.0, 1.0, 0.0));
        Vector3D w = Vector3D.cross(eye, new Vector3D(0.0, 0.0, 1.0));

        if (v.length() > u.length()) {
            u = v;
        }
        if (w.length() > u.length()) {
            u = w;
        }

        Vector3D axis1 = u.normalized();
        // axis1 and axis2 are perpendicular to the eye and to each other, so together they span
        // the plane of the horizon circle.
        Vector3D axis2 = Vector3D.cross(eye, axis1).normalized();
        // The circle's center lies along the eye direction at distance K/|eye|, where K is this
        // constant. The radius is sqrt(K − |center|²), clamped to 0 when |eye|² is at most K.
        double centerScale = 2.49999998976E11 / Vector3D.dot(eye, eye);
        Vector3D center = new Vector3D(eye.x * centerScale, eye.y * centerScale, eye.z * centerScale);
        double horizonRadius = Math.sqrt(Math.max(0.0, 2.49999998976E11 - Vector3D.dot(center, center)));
        final int horizonPointCount = 36;
        Point3D[] horizonPoints = new Point3D[horizonPointCount];
        // counter clock wise horizon points
        for (int i = 0; i < horizonPointCount; i++) {
            // Places 36 points at 10-degree steps; because the angle is negated, the points
            // advance from axis1 toward -axis2.
            double angle = -i * 10.0f * 0.017453292f;
            double s = Math.cos(angle) * horizonRadius;
            double t = Math.sin(angle) * horizonRadius;
            double x = axis1.x * s + axis2.x * t + center.x;
            double y = axis1.y * s + axis2.y * t + center.y;
            double z = axis1.z * s + axis2.z * t + center.z;
            horizonPoints[i] = new Point3D(x, y, z);
        }

        return horizonPoints;
    }

    @Override
    public int getTileCount(Terrain grid, int zoom, int maxTileLimit) {
        // The tile count doubles for each zoom level below 6: zoom 5 gives 2, zoom 4 gives 4 and
        // zoom 0 gives 64, while zoom 6 and above gives 1.
        if (zoom >= 6) {
            return 1;
        } else {
            return 1 << (6 - zoom);
        }
    }

    @Override
    public Geometry getBounds(Point3D[] vertices) {
        List<Point2D> geoVertices = new ArrayList<>();
        Vec2 geoPoint = new Vec2();
        Vec2 beginPoint = new Vec2();
        Vec2 endPoint = new Vec2();
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;

        // Densifies every pair of input vertices, not only consecutive ones, so the cost grows
        // quadratically with the vertex count. A single vertex adds no points.
        for (int i = 0; i < vertices.length - 1; i++) {
            Point3D begin = vertices[i];
            projection.unproject(begin.x, begin.y, begin.z, beginPoint);
            double cosBeginLatitude = Math.cos(beginPoint.y * Math.PI / 180.0);

            for (int j = i + 1; j < vertices.length; j++) {
                Point3D end = vertices[j];
                projection.unproject(end.x, end.y, end.z, endPoint);
                double cosEndLatitude = Math.cos(endPoint.y * Math.PI / 180.0);
                final double maxVertexDistance = 18.0;
                // The step limit shrinks toward the poles: 18 is scaled by the smaller latitude
                // cosine of the pair, floored at 0.1, so at latitude 60 it is 9.
                final double latitudeFactor = Math.max(0.1, Math.min(cosBeginLatitude, cosEndLatitude));
                double maxSubVertexCount = maxVertexDistance * latitudeFactor;

                double angle = projection.distance(begin, end);
                // segments = ceil(toDegrees(angle/500000) / limit). For example, if angle/500000
                // is π/2 (90) and the limit is 18, this gives 5. A zero distance gives 0 segments
                // and fraction 0.
                int segments = (int) Math.ceil((angle / 500000.0) / Math.PI * 180.0 / maxSubVertexCount);
                double fraction = segments > 0 ? 1.0 / segments : 0.0;
                double[] transform = projection.getRotation(begin, end, fraction);

                Point3D p = begin;
                // Walks from begin by applying the same fractional rotation repeatedly, adding
                // segments + 1 points per pair, begin included. The last point is reached by
                // accumulating steps, not copied from end.
                for (int k = 0; k <= segments; k++) {
                    if (k > 0) {
                        p = PolygonUtils.transformPoint(p, transform);
                    }
                    projection.unproject(p.x, p.y, p.z, geoPoint);
                    geoVertices.add(new Point2D(geoPoint));
                    minLon = Math.min(minLon, geoPoint.x);
                    maxLon = Math.max(maxLon, geoPoint.x);
                    minLat = Math.min(minLat, geoPoint.y);
                    maxLat = Math.max(maxLat, geoPoint.y);
                }
            }
        }

        // A longitude span wider than 90 counts as wrapping around a pole. If the latitudes
        // straddle the equator, the whole globe is returned; otherwise the box is extended to the
        // pole on that side and across all longitudes.
        if (maxLon - minLon > 90.0) {
            if (minLat < 0.0 && maxLat > 0.0) {
                return new Geometry(-180.0, 180.0, -90.0, 90.0);
            }

            if (minLat < 0.0) {
                geoVertices.add(new Point2D(-180.0, -90.0));
                geoVertices.add(new Point2D(180.0, -90.0));
                geoVertices.add(new Point2D(-180.0, maxLat));
                geoVertices.add(new Point2D(180.0, maxLat));
                minLat = -90.0f;
            }

            if (maxLat > 0.0) {
                geoVertices.add(new Point2D(-180.0, minLat));
                geoVertices.add(new Point2D(180.0, minLat));
                geoVertices.add(new Point2D(-180.0, 90.0));
                geoVertices.add(new Point2D(180.0, 90.0));
                maxLat = 90.0f;
            }

            minLon = -180.0f;
            maxLon = 180.0f;
        }

        // More than 16 points fall back to the lat/lon box; smaller sets keep their convex hull
        // shape.
        if (geoVertices.size() > 16) {
            return new Geometry(minLon, maxLon, minLat, maxLat);
        }

        Point2D[] tesselatedVertices = PolygonUtils.convexHull(geoVertices.toArray(new Point2D[geoVertices.size()]));

        return new Geometry(tesselatedVertices);
    }

    @Override
    public Point3D wrapPoint(Point3D point) {
        return point;
    }

    @Override
    public Point3D toSurface(Point3D point) {
        // Rescales the point along its own direction to length 500000. The origin yields NaN
        // coordinates, because the factor becomes infinite.
        double f = 500000.0 / Math.sqrt(point.x * point.x + point.y * point.y + point.z * point.z);
        return new Point3D(point.x * f, point.y * f, point.z * f);

    }

    @Override
    public float getScaleFactor() {
        return 1f;
    }

}
