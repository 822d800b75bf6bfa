package projection;

import app.geometry.Vec2;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.projection2.Terrain;

import java.util.List;

/**
 * Map projection for use with terrain.
 */
public abstract class Projection {

    /**
     * Calculate the distance between two points in the projection.
     *
     * @param start start point.
     * @param end end point.
     * @return distance.
     */
    public abstract double distance(Point3D start, Point3D end);

    /**
     * Return a matrix that will transform objects from local projection
     * coordinates to world coordinates at the given location relative to
     * the current terrain.
     *
     * @param location geographic location to transform to.
     * @param atLocation if true, use the terrain frame at the location rather than at the origin.
     * @return converting,translation matrix.
     */
    public abstract double[] getTransform(Point2D location, boolean atLocation);

    /**
     * Return a matrix describing the local frame of the projection at the
     * given projection point.
     *
     * @param location projection point.
     * @return frame matrix.
     */
    public abstract double[] getLocalFrame(Point3D location);

    /**
     * Return a vector indicating the 'up' direction for the given location in
     * local projection coordinates.
     *
     * @param location location on terrain.
     * @return vector components.
     */
    public Vector3D getNormal(Point3D location) {
        // The base class has no default direction; each subclass fills the container through
        // computeNormal, so the returned vector is whatever that override writes.
        Vec2 normal = new Vec2();
        computeNormal(location.x,location.y,location.z,normal);
        return new Vector3D(normal);
    }

    /**
     * Create a transform object to convert to/from terrain
     * coordinates.
     *
     * @param terrain terrain to represent.
     * @return Transform object.
     */
    public Transformer createTransform(Terrain terrain) {
        // Each call builds a new transformer with its own scratch buffer, so one instance should
        // not be shared across threads.
        return new ProjectionTransform(terrain);
    }

    /**
     * Return a matrix that moves objects the given fraction of the way
     * from the start point to the end point.
     *
     * @param start start point.
     * @param end end point.
     * @param fraction fraction of the way from start to end.
     * @return equivalent matrix.
     */
    public abstract double[] getRotation(Point3D start, Point3D end, double fraction);

    /**
     * Convert a 2D geographic location to a 3D point in the projection.
     *
     * @param location geographic location.
     * @return 3D point.
     */
    public Point3D projectPoint(Point2D location) {
        // A fresh container per call keeps this method free of shared state; projectGeo writes x,
        // y and z into it.
        Vec2 point = new Vec2();
        projectGeo(location.x,location.y,location.z,point);
        return new Point3D(point);
    }

    /**
     * Convert a geographic location (longitude, latitude and elevation) to
     * the projection coordinates represented by the x,y,z values.
     *
     * @param longitude longitude.
     * @param latitude latitude.
     * @param elevation elevation.
     * @param point result container.
     */
    public abstract void projectGeo(double longitude, double latitude, double elevation, Vec2 point);

    /**
     * Compute the 'up' direction, pointing away from the center of the earth, in projection
     * coordinates, given an object at the location specified by the given projection
     * coordinates.
     *
     * @param x projection x coordinate.
     * @param y projection y coordinate.
     * @param z projection z coordinate.
     * @param direction result container.
     */
    public abstract void computeNormal(double x, double y, double z, Vec2 direction);

    /**
     * Add a line between the two given points to the existing line data array,
     * adding additional points as required.
     *
     * @param start start point.
     * @param end end point.
     * @param lines lines array.
     */
    public abstract void addLine(Point3D start, Point3D end, List<Point3D> lines);

    /**
     * Add the given triangle to the given array for rendering.
     *
     * @param one first point.
     * @param two second point.
     * @param three third point.
     * @param triangle triangle array.
     */
    public abstract void addTriangle(Point3D one, Point3D two, Point3D three, List<Point3D> triangle);

    /**
     * Convert a point in the projection the to geographic location it represents.
     *
     * @param point projection point.
     * @return geographic location.
     */
    public Point2D unprojectPoint(Point3D point) {
        // Elevation travels in the z component of the result, alongside longitude in x and
        // latitude in y.
        Vec2 location = new Vec2();
        unproject(point.x,point.y,point.z,location);
        return new Point2D(location);
    }

    /**
     * Convert projection coordinates to the geographic location they represent.
     *
     * @param x projection x coordinate.
     * @param y projection y coordinate.
     * @param z projection z coordinate.
     * @param location result container.
     */
    public abstract void unproject(double x, double y, double z, Vec2 location);

    /**
     * Object that converts between projection coordinates and the
     * coordinates of a terrain.
     */
    public interface Transformer {

        /**
         * Convert a point in projection coordinates to terrain coordinates.
         *
         * @param x point to transform.
         * @param y point to transform.
         * @param z point to transform.
         * @param screen result container.
         */
        void toTerrain(double x, double y, double z, Vec2 screen);

        /**
         * Convert a point in terrain coordinates to projection coordinates.
         *
         * @param x point to transform.
         * @param y point to transform.
         * @param z point to transform.
         * @param eye result container.
         */
        void fromTerrain(double x, double y, double z, Vec2 eye);
    }

    /**
     * Transformer that converts object coordinates to equivalent projection
     * locations and back for a given terrain.
     */
    protected class ProjectionTransform implements Transformer {

        /**
         * Terrain used for conversions.
         */
        private final Terrain source;
        /**
         * Reused between the two steps of every conversion, so a single transformer is not
         * reentrant or thread safe.
         */
        private final Vec2 scratch = new Vec2();

        protected ProjectionTransform(Terrain terrain) {
            source = terrain;
        }

        @Override
        public void toTerrain(double x, double y, double z, Vec2 screen) {
            // Order matters: projection coordinates go to geographic first, and only then does the
            // terrain map them to its grid.
            unproject(x,y,z,scratch);
            source.projectInto(scratch.x,scratch.y,scratch.z,screen);
        }

        @Override
        public void fromTerrain(double x, double y, double z, Vec2 eye) {
            // The reverse of toTerrain: terrain grid to geographic, then geographic to projection
            // coordinates.
            source.unprojectInto(x,y,z,scratch);
            projectGeo(scratch.x,scratch.y,scratch.z,eye);
        }
    }

}
