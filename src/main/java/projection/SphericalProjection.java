package projection;

import app.geometry.Vec2;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.graphics.ArrayUtils;
import app.graphics.MathUtils;

import java.util.List;

/**
 * Spherical projection for use with terrain.
 */
public class SphericalProjection extends Projection {

    /**
     * Ratio of the extent to the radius.
     */
    private final double scale;

    /**
     * Base radius of the sphere.
     */
    private final double radius;

    public SphericalProjection(double radius, double extent) {
        this.radius = radius;
        // Stored as a ratio so every sphere radius (base plus elevation) is multiplied by it; for
        // radius 6000 and extent 3 this is 0.0005.
        this.scale = extent / radius;
    }

	@Override
    public double distance(Point3D start, Point3D end) {
        // Normalizing makes the dot product the cosine of the central angle, independent of
        // elevation.
        Vector3D begin = new Vector3D(start.x,start.y,start.z).normalized();
        Vector3D finish = new Vector3D(end.x,end.y,end.z).normalized();
        double dot = begin.x*finish.x+begin.y*finish.y+begin.z*finish.z;
        // Clamping guards acos against rounding just outside [-1, 1], which would return NaN.
        double angle = Math.acos(MathUtils.clamp(dot,-1,1));
        // Arc length on the scaled base sphere, ignoring elevation differences.
        return angle * radius * scale;
    }

    /**
     * Return a matrix that will transform objects from local projection
     * coordinates to world coordinates at the given location relative to
     * the current terrain.
     *
     * @param location geographic location to transform to.
     * @param atLocation not used by this projection.
     * @return converting,translation matrix.
     */
    @Override
    public double[] getTransform(Point2D location, boolean atLocation) {

        // Trigonometric values of the latitude (u) and longitude (v).
        double u = location.y * (Math.PI / 180);
        double v = location.x * (Math.PI / 180);
        double cu = Math.cos(u);
        double su = Math.sin(u);
        double cv = Math.cos(v);
        double sv = Math.sin(v);

        // Convert the location to the projection.
        Vec2 point = new Vec2();
        projectGeo(location.x,location.y,location.z,point);

        // Compute the axes, then scale each to a length of 1/(4 pi).
        double sdx = 1 / (4 * Math.PI);
        // East tangent: derivative of the position with respect to longitude, then normalized.
        double xx = -sv * cu;
        double xy = cv * cu;
        double xz = 0;
        // North tangent; at the poles cu is 0 so the east axis has zero length and lx becomes
        // infinite.
        double yx = -cv * su;
        double yy = -sv * su;
        double yz = cu;
        // Outward radial direction, matching computeNormal for a point at this location.
        double zx = cv * cu;
        double zy = sv * cu;
        double zz = su;
        double lx = sdx / Math.sqrt(xx * xx + xy * xy + xz * xz);
        double ly = sdx / Math.sqrt(yx * yx + yy * yy + yz * yz);
        double lz = sdx / Math.sqrt(zx * zx + zy * zy + zz * zz);

        // Produce the necessary matrix.
        double[] matrix = new double[16];
        matrix[0] = xx * lx;
        matrix[1] = xy * lx;
        matrix[2] = xz * lx;
        matrix[4] = yx * ly;
        matrix[5] = yy * ly;
        matrix[6] = yz * ly;
        matrix[8] = zx * lz;
        matrix[9] = zy * lz;
        matrix[10] = zz * lz;
        matrix[12] = point.x;
        matrix[13] = point.y;
        matrix[14] = point.z;
        matrix[15] = 1.0d;
        return matrix;
    }

	@Override
	public double[] getLocalFrame(Point3D location) {

    	// Create frame about z-axis.
    	double x = location.x;
    	double y = location.y;
    	double z = location.z;
        // The row layout is east (-y, x, 0), then the cross product of up and east, then the
        // normalized position as up.
        double my = -y;
        double mz = -z;
        double x2 = x*x;

        // Squared length of the location in the xy plane.
        double dp = y*y+x2;

        // Compute inverse length of Y'
        double ly = 1/Math.sqrt(my*my+x2);

        // Compute inverse length of Z'
        double lz = 1/Math.sqrt(dp+z*z);

        // Compute combination.
        double lyz = ly*lz;

    	// Produce the necessary matrix, given the target vector.
    	double[] matrix = new double[16];
    	matrix[ 0] = my*ly;
        matrix[ 1] = x*ly;
        matrix[ 2] = ly*0d;
    	matrix[ 4] = mz*x*lyz;
        matrix[ 5] = mz*y*lyz;
        matrix[ 6] = dp*lyz;
    	matrix[ 8] = x*lz;
    	matrix[ 9] = y*lz;
    	matrix[10] = z*lz;
        matrix[15] = 1d;
    	return matrix;
	}

	@Override
	public double[] getRotation(Point3D start, Point3D end, double fraction) {

    	Vector3D beginVector = new Vector3D(start.x,start.y,start.z).normalized();
    	Vector3D endVector = new Vector3D(end.x,end.y,end.z).normalized();

    	// Compute the rotation axis.
    	Vector3D rotation = Vector3D.cross(beginVector,endVector);
    	double len = rotation.length();

    	// Nearly parallel directions: translate instead of rotating.
    	if (len < 1e-06) {
    		double[] matrix = new double[16];
    		ArrayUtils.setTranslation(matrix,(end.x-start.x)*fraction,(end.y-start.y)*fraction,(end.z-start.z)*fraction);
    		return matrix;
    	}

    	// Normalize the rotation axis.
    	rotation = rotation.normalized();

    	// Compute the rotation angle for the given fraction.
    	double p = beginVector.x*endVector.x + beginVector.y*endVector.y + beginVector.z*endVector.z;
    	// Rotates through only the fraction of the central angle; fraction 0.5 gives the midpoint
    	// rotation.
    	double v = Math.acos(MathUtils.clamp(p,-1,1)) * fraction;
    	double c = Math.cos(v);
    	double s = Math.sin(v);

    	// Create the rotation matrix (Rodrigues' rotation formula).
    	double[] matrix = new double[16];
    	matrix[ 0] = rotation.x*rotation.x+(1-rotation.x*rotation.x)*c;
    	matrix[ 1] = rotation.x*rotation.y*(1-c)+rotation.z*s;
    	matrix[ 2] = rotation.x*rotation.z*(1-c)-rotation.y*s;
    	matrix[ 4] = rotation.y*rotation.x*(1-c)-rotation.z*s;
    	matrix[ 5] =rotation.y*rotation.y+(1-rotation.y*rotation.y)*c;
    	matrix[ 6] =rotation.y*rotation.z*(1-c)+rotation.x*s;
    	matrix[ 8] =rotation.z*rotation.x*(1-c)+rotation.y*s;
    	matrix[ 9] =rotation.y*rotation.z*(1-c)-rotation.x*s;
    	matrix[10] =rotation.z*rotation.z+(1-rotation.z*rotation.z)*c;
        matrix[15] = 1d;

    	// Add any radial scaling along the way.
    	Vector3D endVec = new Vector3D(end.x,end.y,end.z);
    	Vector3D startVec = new Vector3D(start.x,start.y,start.z);
    	// Blends radial length linearly, so an end point at twice the start radius grows by 1.5 at
    	// fraction 0.5. A start at the origin divides by zero.
    	double radialScale = MathUtils.lerp(1,endVec.length()/startVec.length(),fraction);
    	// Only the 3x3 rotation rows are scaled; the last row's w of 1 is left untouched.
    	for (int i = 0; i < 12; i++) matrix[i] *= radialScale;
    	return matrix;
	}

	@Override
	public void projectGeo(double longitude, double latitude, double elevation, Vec2 point) {

    	// Convert the longitude and latitude to radians.
    	double lon = longitude * (Math.PI / 180);
    	double lat = latitude * (Math.PI / 180);
    	// Elevation is added before scaling, so heights use the same units as the radius.
    	double radius = (this.radius+elevation)*scale;
    	point.x = Math.cos(lat) * radius * Math.cos(lon);
    	point.y = Math.cos(lat) * radius * Math.sin(lon);
    	point.z = radius * Math.sin(lat);
    }

    @Override
    public void computeNormal(double x, double y, double z, Vec2 direction) {
        // A point at the origin gives a zero distance and a NaN normal.
        double dist = Math.sqrt(x*x+y*y+z*z);
        direction.x = x/dist;
        direction.y = y/dist;
        direction.z = z/dist;
    }

    @Override
    public void addLine(Point3D start, Point3D end, List<Point3D> lines) {

        // Get distance between the two points.
        double distance = distance(start,end);
        // The scaled base-sphere radius, the same one distance() measures arcs on.
        double sphere = radius*scale;

        // Subdivide the line if the start point is more than five degrees from the end.
        if (distance < 5*sphere*Math.PI/180) {

            // Add two to the point list.
            lines.add(start);
            lines.add(end);
        } else {

            // Add point between the starting and ending point.
            Vector3D add = new Vector3D(start.x+end.x,start.y+end.y,start.z+end.z);
            // Antipodal points have no unique midpoint, so nothing is added for them.
            if (add.length() == 0) return;
            double sc = sphere/add.length();
            // The chord midpoint pushed back onto the base sphere, dropping any elevation.
            Point3D between = new Point3D(add.x*sc,add.y*sc,add.z*sc);
            addLine(start,between,lines);
            // Removes the duplicated midpoint, since the second half starts with it.
            lines.remove(lines.size()-1);
            addLine(between,end,lines);
        }
    }

	@Override
	public void addTriangle(Point3D one, Point3D two, Point3D three, List<Point3D> triangle) {

		// Find the length of each side.
		double P1D2 = distance(one,two);
		double P2D3 = distance(two,three);
		double P3D1 = distance(three,one);
		double range = Math.max(P1D2,Math.max(P2D3,P3D1));
		double sphere = radius*scale;

		// Note the limit checking is on five degrees.
        if (range < 5*sphere*Math.PI/180) {
			triangle.add(one);
			triangle.add(two);
			triangle.add(three);
			return;
        }

        // Order the points so the longest side is between the first two.
        Point3D local1 = one;
        Point3D local2 = two;
        Point3D local3 = three;
        // Rotating keeps the winding order while putting the longest side first.
        if (P2D3 > P1D2 && P2D3 > P3D1) {
        	local1 = two;
        	local2 = three;
        	local3 = one;
        } else if (P3D1 > P1D2 && P3D1 > P2D3) {
        	local1 = three;
        	local2 = one;
        	local3 = two;
        }

        // Create a point on the sphere between the first and second.
        Vector3D change = new Vector3D(local1.x+local2.x,local1.y+local2.y,local1.z+local2.z);
        // A longest side joining antipodal points adds no triangles at all.
        if (change.length() == 0) return;
        double scale = sphere / change.length();
        change = new Vector3D(change.x*scale,change.y*scale,change.z*scale);
        Point3D between = new Point3D(change.x,change.y,change.z);

        // Add the two triangles.
        addTriangle(local1,between,local3,triangle);
        addTriangle(between,local2,local3,triangle);
	}

    @Override
    public void unproject(double x, double y, double z, Vec2 location) {
        double length = Math.sqrt(x*x+y*y+z*z);
        // Taking the largest of the length and each component keeps z/length within [-1, 1] for
        // asin despite rounding.
        length = Math.max(Math.abs(z),length);
        length = Math.max(Math.abs(y),length);
        length = Math.max(Math.abs(x),length);
        double phi = Math.asin(z/length);
        double cosPhi = Math.cos(phi);
        // Dividing both arguments by the same positive value leaves atan2 unchanged; at the poles
        // cosPhi is 0 and this becomes NaN.
        double lambda = Math.atan2(y/length/cosPhi,x/length/cosPhi);
        location.x = lambda*(180/Math.PI);
        location.y = phi*(180/Math.PI);
        // Inverse of projectGeo: unscale the radius, then subtract the base radius to get
        // elevation.
        location.z = length/scale-radius;
    }
}
