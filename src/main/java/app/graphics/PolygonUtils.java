/*
 * Provides 2D geometry on point arrays: a convex hull, a winding test, point-in-polygon and
 * overlap tests, and homogeneous point and vector transforms. tessellateOutline ties them
 * together. It maps an outline through a caller's transform, adds points where mapped edges bow
 * outward, and wraps the result with convexHull. The containment and overlap tests read the
 * winding through isCounterClockwise and assume convex polygons.
 */
package app.graphics;

import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PolygonUtils {
    /**
     * Monotone chain: points sorted by x then y feed a lower and then an upper chain. A point
     * stays only when its turn has a strictly negative cross product, so collinear points drop out
     * and isCounterClockwise reports the hull as true.
     */
    public static Point2D[] convexHull(Point2D[] poly) {
        int n = poly.length;
        Point2D[]result = poly.clone();
        // 2n slots suffice, since the two chains push at most 2n - 1 points; the upper chain ends
        // by pushing the first point again.
        Point2D[]H = new Point2D[2 * n];
        Arrays.sort(result, new Comparator<Point2D>() {
            @Override
            public int compare(Point2D p1, Point2D p2) {
                int order = Double.compare(p1.x, p2.x);
                if (order == 0) order = Double.compare(p1.y, p2.y);
                return order;
            }
        });

        int k = 0;

        // Build lower hull
        for (int i = 0; i < n; i++) {
            while (k >= 2 && !(((H[k-1].x-H[k-2].x)*(result[i].y-H[k-2].y)-(H[k-1].y-H[k-2].y)*(result[i].x-H[k-2].x)) < 0.0))
                k--;
            H[k++] = result[i];
        }

        // Build upper hull
        for (int i = n-2, t = k+1; i >= 0; i--) {
            while (k >= t && !(((H[k-1].x-H[k-2].x)*(result[i].y-H[k-2].y)-(H[k-1].y-H[k-2].y)*(result[i].x-H[k-2].x)) < 0.0))
                k--;
            H[k++] = result[i];
        }
        // Removes equal neighbours, including the pair formed by the last and first point, which
        // arises when the start point is added again or input repeats. A lone point stays.
        for (int i = 0; i < k && k > 1; i++) {
	        int j = (i + k - 1) % k;
	        if (H[i].equals(H[j])) {
	        	// duplicate adjacent points 
	        	for (int k2 = i + 1; k2 < k; k2++) {
	        		H[k2-1] = H[k2];
	        	}
	        	k--;
	        	i--;
	        }
        }
        result = new Point2D[k];
        System.arraycopy(H, 0, result, 0, k);
        return result;
    }

    /**
     * The first vertex whose turn is not straight decides: a negative cross product gives true and
     * a positive one false. All-collinear or empty input gives true, so the answer is meaningful
     * only when all turns share one sign.
     */
    public static boolean isCounterClockwise(Point2D[] a) {
        for (int i = 0; i < a.length; i++) {
            Point2D pLeft = a[(a.length+i-1)%a.length];
            Point2D pMiddle = a[i];
            Point2D pRight = a[(i+1)%a.length];

            double cross = (pMiddle.x-pLeft.x)*(pRight.y-pMiddle.y) -
                    (pMiddle.y-pLeft.y)*(pRight.x-pMiddle.x);

            if (cross < 0) return true;
            if (cross > 0) return false;
        }
        return true;
    }

    /**
     * Returns the point on the line segment ab that is
     * closest to point p.
     */
    public static Point2D closestPointOnSegment(Point2D a, Point2D b, Point2D p) {
        double px = p.x, py = p.y, ax = a.x, ay = a.y;
        double dx = b.x-a.x, dy = b.y-a.y;
        // t is the projection of p onto ab as a fraction of ab: for a = (0,0), b = (2,0), p =
        // (3,1), t = 6 / 4 = 1.5, clamped to 1, giving (2,0).
        double t = (dx * (px-ax) + dy * (py-ay))/(dx*dx+dy*dy);
        t = MathUtils.clamp(t, 0, 1);
        return new Point2D(a.x+ t*dx, a.y + t*dy);
    }

    public static boolean containsPoint(Point2D[] a, double x, double y) {
        // sign flips the edge cross products so interior points test non-negative for either
        // winding; a point on an edge counts as inside.
        float sign = isCounterClockwise(a) ? -1 : 1;
        for (int i = 0; i < a.length; i++) {
            Point2D p1 = a[i], p2 = a[(i+1)%a.length];
            double d1 = (p2.x-p1.x)*(y-p1.y)-(p2.y-p1.y)*(x-p1.x);
            if (sign*d1 < 0) return false;
        }
        return true;
    }

    public static boolean intersects(Point2D[] a, Point2D[] b) {
        return noEdgeSeparates(a, b) && noEdgeSeparates(b, a);
    }

    /**
     * Separating-axis test over a's edges: an edge separates when every point of b lies strictly
     * on its outer side, so touching polygons still intersect.
     */
    private static boolean noEdgeSeparates(Point2D[] a, Point2D[] b) {
        float sign = isCounterClockwise(a) ? -1 : 1;
        for (int i = 0; i < a.length; i++) {
            Point2D p1 = a[i], p2 = a[(i+1)%a.length];
            boolean outside = true;
            for (Point2D p3 : b) {
                double d1 = (p2.x-p1.x)*(p3.y-p1.y)-(p2.y-p1.y)*(p3.x-p1.x);
                if (sign*d1 >= 0) {
                    // This point is on the inner side of the line
                    outside = false;
                    break;
                }
            }
            if (outside) {
                return false;
            }
        }
        return true;
    }

    public static Point3D transformPoint(Point3D i, double[] matrix) {
        // Slots 0 to 3 hold the point with w = 1 and slots 4 to 7 receive the product, which is
        // divided by its own w.
        double[] inOutTr = new double[]{i.x,i.y,i.z,1,0,0,0,0};
        ArrayUtils.multiplyVector(inOutTr, 4, matrix, 0, inOutTr, 0);
        return new Point3D(
                inOutTr[4]/inOutTr[7],
                inOutTr[5]/inOutTr[7],
                inOutTr[6]/inOutTr[7]);
    }

    public static Vector3D transformVector(Vector3D i, double[] matrix) {
        double[] inOutTr = new double[]{i.x,i.y,i.z,0,0,0,0,0};
        ArrayUtils.multiplyVector(inOutTr, 4, matrix, 0, inOutTr, 0);
        return new Vector3D(
                inOutTr[4],
                inOutTr[5],
                inOutTr[6]);
    }
    
    public interface PointTransform {
        public Point2D transform(Point2D input);
    } 
    
    public static Point2D[] tessellateOutline(Point2D[] in, PointTransform transform,
    		double maxSegmentLength, double minSegmentLength) {
        Point2D[] result = new Point2D[in.length];
        for (int i = 0; i < in.length; i++) {
        	result[i] = transform.transform(in[i]);
        }
        
    	double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    	for(int i=0;i<result.length;i++) {
    		minX = Math.min(minX, result[i].x);maxX = Math.max(maxX, result[i].x);
    		minY = Math.min(minY, result[i].y);maxY = Math.max(maxY, result[i].y);
    	}
    	// If any mapped coordinate is infinite, the bounding box is returned as four corners
    	// instead of a refined outline.
    	if (Double.isInfinite(minX) || Double.isInfinite(maxX) || Double.isInfinite(minY) || Double.isInfinite(maxY))
    		return new Point2D[]{new Point2D(minX,minY),new Point2D(maxX,minY),new Point2D(maxX,maxY),new Point2D(minX,maxY)};
        
        final double orientation = isCounterClockwise(result) ? 1.0 : -1.0; // 1 = ccw, -1 = cw
        
        List<Point2D> distorted = new ArrayList<Point2D>(result.length * 2 + 1);
        
        // Subdivide each edge wherever the transform bends it away from the straight segment
    	for (int i = 0; i < in.length; i++) {
    		int j = ((i+1)%in.length);
    		Point2D a = in[i], b = in[j];
    		Point2D ga = result[i], gb = result[j];
    		distorted.add(ga);
    		double dx = b.x - a.x;
    		double dy = b.y - a.y;
    		// Samples are spaced by input-space length. An edge of length 10 with maxSegmentLength
    		// 4 gives 3 divisions and t = 0, 0.25, 0.5, and subdivide samples one step further, at
    		// 0.25, 0.5 and 0.75 of the edge.
    		int divisions = (int) Math.ceil(Math.sqrt(dx*dx+dy*dy) / maxSegmentLength);
    		for (int d = 0; d < divisions; d++) {
    			double t = d/(double)(divisions+1);
    			// Every sample is measured against the whole mapped edge from ga to gb, with at
    			// most 8 levels of recursion.
    			subdivide(transform, orientation, minSegmentLength, a.x + (dx*t), a.y + (dy*t), (dx/(double)(divisions+1)), (dy/(double)(divisions+1)), ga, gb, distorted, 8);
    		}
    	}
    	
        return convexHull(distorted.toArray(new Point2D[distorted.size()]));
    }

	private static void subdivide(PointTransform transform, double orientation, double minSegmentLength, double startX, double startY, double stepX, double stepY, Point2D a, Point2D b, List<Point2D> distorted, int level) {
		if (level <= 0) return;
		double dx = b.x-a.x;
		double dy = b.y-a.y;
		// Calculate length
		double l = Math.sqrt(dx*dx+dy*dy);
		// Recursion also ends once the mapped chord is shorter than minSegmentLength, which
		// doubles at each level.
		if (l < minSegmentLength) return;
		double sampleX = startX + stepX;
		double sampleY = startY + stepY;
		Point2D sample = transform.transform(new Point2D(sampleX, sampleY));
		// da is the sample's signed distance from line ab, scaled by orientation so outward bulges
		// are positive; inward ones never add points.
		double da = orientation*(dx*(sample.y-a.y)-dy*(sample.x-a.x)) / l;
		if (da > minSegmentLength) { // Too distorted
			Point2D closest = closestPointOnSegment(a, b, sample);
			// left lies 20% further from the chord than the sample, keeping the hull slightly
			// outside the curve.
			Point2D left = new Point2D(closest.x + 1.2*(sample.x-closest.x), closest.y + 1.2*(sample.y-closest.y));
			
			// Each half re-samples at its own middle with half the step, and left is added between
			// the halves so points stay in edge order.
			subdivide(transform, orientation, minSegmentLength * 2, startX, startY, stepX * 0.5, stepY * 0.5, a, left, distorted, level - 1);
			distorted.add(left);
			subdivide(transform, orientation, minSegmentLength * 2, sampleX, sampleY, stepX * 0.5, stepY * 0.5, left, b, distorted, level - 1);
		}
	}
}
