/*
 * Static helpers that turn 2D polylines into projected forms: a list of 3D Segments, per-vertex
 * positions with local frames, or a 2D Geometry. Segment and Geometry building both walk
 * consecutive point pairs, starting with the last-to-first pair when the line is closed, and let
 * projection.addLine fill in the intermediate path points for each pair. Segments carry a
 * precomputed unit direction and side normal as floats. A null projection makes buildSegments and
 * buildVertices add nothing and makes toGeometry copy the raw points.
 */
package app.overlay;

import app.geometry.Geometry;
import app.geometry.MeshBuilder;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import projection.Projection;
import app.projection2.Terrain;

import java.util.ArrayList;
import java.util.List;

public abstract class PathOverlay extends SimpleOverlay
{
    protected PathOverlay()
    {
        super(null, null, null);
    }

    public static class SegmentGroup
    {
        public final Segment[] segments;

        public SegmentGroup(Segment[] segments)
        {
            this.segments = segments;
        }
    }

    public static class SegmentedGeometry extends MeshBatch
    {
        public final SegmentGroup[] segmentGroups;

        public SegmentedGeometry(SegmentGroup[] segmentGroups, Vertex3[] vertices)
        {
            super(vertices);
            this.segmentGroups = segmentGroups;
        }
    }

    public static class Segment
    {
        public final double startX;
        public final double startY;
        public final double startZ;

        public final double endX;
        public final double endY;
        public final double endZ;

        public final Vector3D planeNormal;

        public final double length;

        public final float unitX;
        public final float unitY;
        public final float unitZ;

        public final float normalX;
        public final float normalY;
        public final float normalZ;

        /**
         * Zero-length input gives NaN unit components, and a direction parallel to planeNormal
         * gives a NaN side normal.
         */
        public Segment(Point3D start, Point3D end, Vector3D planeNormal)
        {
            double deltaX = end.x - start.x;
            double deltaY = end.y - start.y;
            double deltaZ = end.z - start.z;

            // direction crossed with the plane normal
            double sideX = deltaY * planeNormal.z - deltaZ * planeNormal.y;
            // Example: delta (2, 0, 0) with planeNormal (0, 0, 1) gives side (0, -2, 0), so the
            // stored normal is (0, -1, 0) and the unit direction is (1, 0, 0).
            double sideY = deltaZ * planeNormal.x - planeNormal.z * deltaX;
            double sideZ = planeNormal.y * deltaX - planeNormal.x * deltaY;

            double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
            double sideLength = Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);

            startX = start.x;
            startY = start.y;
            startZ = start.z;

            endX = end.x;
            endY = end.y;
            endZ = end.z;

            this.length = length;
            this.planeNormal = planeNormal;

            this.unitX = (float) (deltaX / length);
            this.unitY = (float) (deltaY / length);
            this.unitZ = (float) (deltaZ / length);

            this.normalX = (float) (sideX / sideLength);
            this.normalY = (float) (sideY / sideLength);
            this.normalZ = (float) (sideZ / sideLength);
        }
    }

    static void buildSegments(Projection projection, List<Point2D> polyline, List<Segment> target, boolean isClosed)
    {
        if(projection == null)
        {
            return;
        }
        List<Point3D> pathPoints = new ArrayList<Point3D>();
        // When the line is closed, prev starts at the last point, so the first iteration emits the
        // closing pair from last to first; an open line with fewer than two points yields nothing.
        Point3D prev = isClosed && polyline.size() > 0 ? projection.projectPoint(polyline.get(polyline.size() - 1)) : null;
        for(Point2D mainPoint : polyline)
        {
            Point3D curr = projection.projectPoint(mainPoint);
            if(prev != null)
            {
                // pathPoints is reused for every pair, so it is cleared before addLine fills it
                // for the next one.
                pathPoints.clear();
                projection.addLine(prev, curr, pathPoints);
                Vector3D prevNormal = null;
                Point3D prevPathPoint = null;
                int count = pathPoints.size();

                for(int pi = 0; pi < count; pi++)
                {
                    Point3D pathPoint = pathPoints.get(pi);
                    Vector3D normal = projection.getNormal(pathPoint);
                    // The first path point only seeds prev, and repeated consecutive points are
                    // skipped, which avoids zero-length Segments.
                    if(prevPathPoint != null && !pathPoint.equals(prevPathPoint))
                    {
                        Vector3D segmentNormal = normal;
                        // This is a reference comparison: when getNormal returns the same object
                        // for both ends it is used directly, otherwise the two normals are summed
                        // and normalized to their mean direction.
                        if(normal != prevNormal)
                        {
                            segmentNormal = new Vector3D(prevNormal.x + normal.x, prevNormal.y + normal.y, prevNormal.z + normal.z).normalized();
                        }
                        target.add(new Segment(prevPathPoint, pathPoint, segmentNormal));
                    }
                    prevPathPoint = pathPoint;
                    prevNormal = normal;
                }
            }
            prev = curr;
        }
    }

    static void projectPoints(Terrain terrain, List<Point2D> polyline, List<Point2D> target)
    {
        for(Point2D mainPoint : polyline)
        {
            // Appends in order, without clearing target.
            target.add(terrain.unprojectXY(mainPoint.x, mainPoint.y));
        }
    }

    static void buildVertices(Projection projection, List<Point2D> polyline, List<Vertex3> target)
    {
        if(projection == null)
        {
            return;
        }
        // Each vertex keeps its projected position and the local frame at that position; target is
        // appended to, not cleared.
        for(Point2D vertex : polyline)
        {
            Point3D point3D = projection.projectPoint(vertex);
            double[] localFrame = projection.getLocalFrame(point3D);
            target.add(new Vertex3(point3D, localFrame));
        }
    }

    static Geometry toGeometry(Projection projection, List<Point2D> polyline, boolean isClosed)
    {
        MeshBuilder meshBuilder = new MeshBuilder();

        if(projection == null)
        {
            // Without a projection the raw points are copied as they are, so even a single point
            // appears.
            for(Point2D point2D : polyline)
            {
                meshBuilder.addPoint(point2D.x, point2D.y);
            }
        }
        else
        {
            List<Point3D> pathPoints = new ArrayList<Point3D>();
            Point3D prev = isClosed && polyline.size() > 0 ? projection.projectPoint(polyline.get(polyline.size() - 1)) : null;
            for(Point2D mainPoint : polyline)
            {
                Point3D curr = projection.projectPoint(mainPoint);
                if(prev != null)
                {
                    pathPoints.clear();
                    projection.addLine(prev, curr, pathPoints);

                    // Each densified path point is mapped back to 2D; an open polyline of one
                    // point leaves the builder empty.
                    for(Point3D pathPoint : pathPoints)
                    {
                        Point2D point2D = projection.unprojectPoint(pathPoint);
                        meshBuilder.addPoint(point2D.x, point2D.y);
                    }
                }
                prev = curr;
            }
        }
        return new Geometry(meshBuilder);
    }
}
