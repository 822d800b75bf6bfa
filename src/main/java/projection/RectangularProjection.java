package projection;

import app.geometry.Bounds;
import app.geometry.Vec2;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.graphics.ArrayUtils;
import app.projection2.Terrain;

import java.util.List;

/**
 * Flat projection that scales terrain grid coordinates about the center
 * of the grid.
 */
public class RectangularProjection extends Projection {

    /**
     * Up direction (positive z) for every location.
     */
    private static final Vector3D up = new Vector3D(0,0,1);

    /**
     * Identity matrix.
     */
    private static final double[] IDENTITY = new double[]{
            1,0,0,0,
            0,1,0,0,
            0,0,1,0,
            0,0,0,1,
    };

    /**
     * Radius of projection.
     */
    private final double radius;

    /**
     * Extent of projection.
     */
    private final double extent;

    /**
     * Terrain defining underlying grid.
     */
    private final Terrain source;

    /**
     * Scaling factor in the x axis.
     */
    private final double xScale;

    /**
     * Scaling factor in the y axis.
     */
    private final double yScale;

    /**
     * Scaling factor in the z axis.
     */
    private final double zScale;

    /**
     * Center of grid in column units.
     */
    private final double xCenter;

    /**
     * Center of grid in row units.
     */
    private final double yCenter;

    /**
     * Transformer between grid units and projection units.
     */
    private final Transformer transform = new GridTransform();

    public RectangularProjection(Terrain source, double radius, double extent) {
        this.source = source;
        this.radius = radius;
        this.extent = extent;

        Bounds bounds = source.getBounds();

        // Scale the smaller of the grid dimensions to twice the extent.
        double screenSize = extent*2;
        // Uses the smaller side so the whole shorter axis spans twice the extent; a 100 by 50 grid
        // with extent 10 gives 20/50 = 0.4. A grid with zero width or height makes this infinite.
        xScale = screenSize / Math.min(bounds.width(), bounds.height());
        // Equal x and y factors keep the grid's aspect ratio undistorted.
        yScale = xScale;

        // Scale the z range relative to the circumference for the given radius.
        zScale = screenSize / (radius*2*Math.PI);

        // Park the center at the middle of the map.
        xCenter = bounds.minX + (bounds.width() / 2);
        // Centering makes grid center map to projection origin, so x and y run roughly from
        // -extent to +extent on the shorter axis.
        yCenter = bounds.minY + (bounds.height() / 2);
    }

    @Override
    public double distance(Point3D start, Point3D end) {
        // The projection is flat, so straight-line length is the true distance.
        Vector3D vector = new Vector3D(start,end);
        return vector.length();
    }

    /**
     * Return a matrix that will transform objects from local projection
     * coordinates to world coordinates at the given location relative to
     * the current terrain.
     *
     * @param location geographic location to transform to.
     * @param atLocation if true, use the terrain frame at the location rather than at the origin.
     * @return converting,translation matrix.
     */
    @Override
    public double[] getTransform(Point2D location, boolean atLocation) {

        // Convert the location to the projection.
        Vec2 point = new Vec2();
        projectGeo(location.x,location.y,location.z,point);

        // Cloned because the terrain's frame array is scaled and offset in place below.
        double[] matrix = atLocation ? source.getTransformMatrix(location.x,location.y,location.z).clone() : source.getTransformMatrix(0,0,0).clone();
        // Horizontal rows are scaled by extent over 180 degrees; with extent 90 each factor is
        // 0.5.
        matrix[0] *= extent / 180;
        matrix[4] *= extent / 180;
        matrix[8] *= extent / 180;
        matrix[12] *= extent / 180;
        matrix[1] *= extent / 180;
        matrix[5] *= extent / 180;
        matrix[9] *= extent / 180;
        matrix[13] *= extent / 180;
        // The vertical row uses the z scale of the sphere circumference over two, matching
        // zScale's use of radius.
        matrix[2] *= extent / (radius * Math.PI);
        matrix[6] *= extent / (radius * Math.PI);
        matrix[10] *= extent / (radius * Math.PI);
        matrix[14] *= extent / (radius * Math.PI);
        // The translation is added after scaling so the scaled frame sits at the projected
        // location.
        matrix[12] += point.x;
        matrix[13] += point.y;
        matrix[14] += point.z;
        return matrix;
    }

    @Override
    public double[] getLocalFrame(Point3D location) {

    	// There is no change in rotation.
    	return IDENTITY;
    }

	@Override
	public Vector3D getNormal(Point3D location) {
        return up;
    }

	@Override
	public Transformer createTransform(Terrain terrain) {
		// Only the same terrain can use the pure scaling transform; any other terrain needs a
		// geographic round trip.
		if (terrain.equals(source)) return transform;

		// Use a transform to handle changes from the other source.
		return super.createTransform(terrain);
	}

	@Override
	public double[] getRotation(Point3D start, Point3D end, double fraction) {
    	Vector3D center = new Vector3D(start,end);
    	double[] matrix = new double[16];
    	// Moves the given fraction along the straight line; no rotation is needed in a flat
    	// projection.
    	ArrayUtils.setTranslation(matrix,center.x*fraction,center.y*fraction,center.z*fraction);
    	return matrix;
	}

	@Override
	public void projectGeo(double longitude, double latitude, double elevation, Vec2 point) {
		// A new sample per call keeps projectGeo free of shared mutable state.
		Vec2 sample = new Vec2();
        source.projectInto(longitude,latitude,elevation,sample);
		// Inverse of unproject; both must use the same center and scale factors.
		point.x = (sample.x - xCenter) * xScale;
    	point.y = (sample.y - yCenter) * yScale;
    	point.z = sample.z * zScale;
    }

    @Override
    public void computeNormal(double x, double y, double z, Vec2 direction) {
        Vector3D zVector = up;
        direction.x = zVector.x;
        direction.y = zVector.y;
        direction.z = zVector.z;
    }

    @Override
    public void addLine(Point3D start, Point3D end, List<Point3D> lines) {

    	// No need to recursively subdivide linear projection.
        lines.add(start);
        lines.add(end);
    }

	@Override
	public void addTriangle(Point3D one, Point3D two, Point3D three, List<Point3D> triangle) {

    	// No need to recursively subdivide linear projection.
		triangle.add(one);
		triangle.add(two);
		triangle.add(three);
	}

	@Override
	public void unproject(double x, double y, double z, Vec2 location) {

		// Undoes projectGeo's offset and scale before asking the terrain for geographic values.
		double lon = x / xScale + xCenter;
		double lat = y / yScale + yCenter;
		double alt = z / zScale;
        source.unprojectInto(lon,lat,alt,location);
	}

    /**
     * Return the grid this projection represents.
     *
     * @return grid.
     */
    public Terrain getSource() {
        return source;
    }

	/**
     * Transformer providing simple scaling between grid and projection,
     * with shifting based on the grid center.
     */
    protected class GridTransform implements Transformer {

        @Override
        public void toTerrain(double x, double y, double z, Vec2 screen) {
            // Same arithmetic as unproject but stays in grid units, skipping the terrain lookup.
            screen.x = x / xScale + xCenter;
            screen.y = y / yScale + yCenter;
            screen.z = z / zScale;
        }

        @Override
        public void fromTerrain(double x, double y, double z, Vec2 eye) {
            eye.x = (x - xCenter) * xScale;
            eye.y = (y - yCenter) * yScale;
            eye.z = z * zScale;
        }
    }
}
