/*
 * Extruded polygon: the outline, minus its holes, is raised by a height in metres into a flat top
 * face with vertical walls. update() triangulates the top face through Polygon's helpers and
 * builds a closed ring of world points for the outline and for each hole. Each ring edge becomes
 * two wall triangles, oriented by the ring's winding. All vertices are stored as floats relative
 * to the centroid, with one shade per vertex from the light direction, in a Polygon3DState.
 * getGeometry() returns only the outer footprint.
 */
package app.overlay;

import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.graphics.PolygonUtils;
import app.graphics.RenderConstants;
import app.marker.MarkerOptions;
import app.marker.ZoomLevels;
import app.overlay.PathOverlay.Segment;
import projection.Projection;
import app.projection2.Terrain;
import app.view.MapView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Polygon3D extends MapFeature {
	protected List<Point2D> points;
	protected List<List<Point2D>> holes;
	/**
	 * Metres; converted to a world length in update() from the first corner.
	 */
	protected float height;

	/**
	 * Same copying and size rule as Polygon; the height is stored as given.
	 */
	public Polygon3D(List<Point2D> vertices, List<List<Point2D>> holes, float height, MapView mv,
			ZoomLevels<MarkerOptions> options, Object title) {
		super(mv, options, title);
		if (vertices.size() < 3)
			throw new IllegalArgumentException("Polygon3D requires at least 3 vertices!");
		this.points = new ArrayList<Point2D>(vertices);
		if (holes != null) {
			// Copy each hole list.
			List<List<Point2D>> newHoles = new LinkedList<List<Point2D>>();
			for (List<Point2D> hole : holes) {
				List<Point2D> newHole = new ArrayList<Point2D>(hole);
				newHoles.add(newHole);
			}
			this.holes = newHoles;
		}
		this.height = height;
	}

	/**
	 * The first segment joins the last point to the first, so the ring is closed; an empty input
	 * leaves polyVertices untouched.
	 */
	static void buildOutline(Projection pr,
			List<Point2D> polyPointsWithLast, List<Point3D> polyVertices) {
		if (polyPointsWithLast.isEmpty())
			return;
		// Start from the last point to close the polygon.
		Point3D last = pr.projectPoint(polyPointsWithLast
				.get(polyPointsWithLast.size() - 1));
		for (Point2D iterPos : polyPointsWithLast) {
			Point3D curr = pr.projectPoint(iterPos);
			pr.addLine(last, curr, polyVertices);
			// The next segment starts with this end point, so drop it.
			polyVertices.remove(polyVertices.size() - 1);
			last = curr;
		}
	}
	
	@Override
	public Point3D pointAt(Point3D pointWorld) {
		Polygon3DState state = getState();
		if (state == null)
			return null;
		if (pointWorld != null)
			return pointWorld;
		return state.center;
	}

	@Override
	public void update() {
		Terrain t = getTerrain();
		Projection pr = getProjection();
		ArrayList<Point2D> polyPointsWithLast = new ArrayList<Point2D>();
		PathOverlay.projectPoints(t, points, polyPointsWithLast);

		ArrayList<Segment> polySegments = new ArrayList<Segment>();
		PathOverlay.buildSegments(pr, polyPointsWithLast, polySegments, true);

		List<ArrayList<Point2D>> polyHolesWithLast = new ArrayList<ArrayList<Point2D>>();
		if (holes != null) {
			for (List<Point2D> hole : holes) {
				ArrayList<Point2D> holePointsWithLast = new ArrayList<Point2D>();
				PathOverlay.projectPoints(t, hole, holePointsWithLast);

				// Populate segments for holes too.
				PathOverlay.buildSegments(pr, holePointsWithLast, polySegments, true);
				polyHolesWithLast.add(holePointsWithLast);
			}
		}

		// Three entries per triangle, forming the top face before it is raised.
		ArrayList<Point3D> pos = new ArrayList<Point3D>();
		Polygon.triangulate(pr, polyPointsWithLast, polyHolesWithLast, pos);
		Point3D center = Polygon.centroid(pos);

		ArrayList<List<Point3D>> verticeListList = new ArrayList<List<Point3D>>();
		ArrayList<Point3D> curVertices = new ArrayList<Point3D>();
		buildOutline(pr, polyPointsWithLast, curVertices);
		verticeListList.add(curVertices);
		// Counts ring points across outline and holes; each ring point starts one wall edge of six
		// vertices.
		int extraVertices = curVertices.size();
		for (ArrayList<Point2D> holes : polyHolesWithLast) {
			curVertices = new ArrayList<Point3D>();
			buildOutline(pr, holes, curVertices);
			verticeListList.add(curVertices);
			extraVertices += curVertices.size();
		}

		double[] centerFrame = pr.getLocalFrame(center);
		// The height is in metres: raised as an elevation, as ExtrudedPolygon raises its points,
		// the first corner gives it in world units.
		Point2D base = polyPointsWithLast.get(0);
		// One corner sets the world length for the whole polygon, so every vertex is raised by the
		// same amount along its own up vector.
		float height = (float) new Vector3D(pr.projectPoint(base), pr.projectPoint(new Point2D(base.x, base.y, this.height))).length();
		Vector3D lightVector = PolygonUtils.transformVector(RenderConstants.lightDirection, centerFrame);

		// Top-face vertices come first, then six per wall edge: 6 triangle entries and a 4-point
		// ring give 6 + 24 = 30 vertices, or 90 floats.
		float[] glPos = new float[(pos.size() + extraVertices * 6) * 3];
		float[] glShade = new float[(pos.size() + extraVertices * 6) * 3];

		// Wall vertices follow the top face vertices; positions and shades
		// share one index.
		int glVertexIndex = pos.size();
		for (int idx = 0; idx < verticeListList.size(); ++idx) {
			List<Point3D> vertices = verticeListList.get(idx);
			double totalCross = 0;
			// Sum up the winding of all corners.
			for (int i = 0; i < vertices.size(); ++i) {
				Point3D A = vertices.get(i + 0);
				Point3D B = vertices.get((i + 1) % vertices.size());
				Point3D C = vertices.get((i + 2) % vertices.size());

				Vector3D edge01 = new Vector3D(A, B);
				Vector3D edge12 = new Vector3D(B, C);

				Vector3D cross = Vector3D.cross(edge01, edge12);
				Vector3D upVector = pr.getNormal(B);
				double dot = Vector3D.dot(upVector, cross);
				totalCross += dot;
			}
			// Holes are tested with the opposite sign.
			double sign = idx > 0 ? -1 : 1;
			// The outline is clockwise when its sum is negative; a hole is clockwise when its sum
			// is positive, so hole walls face the other way.
			boolean clockwise = sign * totalCross < 0;

			Point3D first = null;
			Point3D last = null;
			// Visit n + 1 points so the last segment closes the ring.
			for (int i = 0; i <= vertices.size(); ++i) {
				Point3D curr;
				if (i < vertices.size()) {
					curr = vertices.get(i);
					if (first == null)
						first = curr;
				} else {
					curr = first;
				}
				if (last != null) {
					int normalIdx = glVertexIndex * 3;
					Point3D from;
					Point3D to;
					// Swapping the ends reverses the triangle order, so each wall faces out of the
					// solid whatever direction its ring runs in.
					if (clockwise) {
						from = last;
						to = curr;
					} else {
						from = curr;
						to = last;
					}
					// Up vectors of the local frames
					double[] lf0 = pr.getLocalFrame(from);
					// The frame is laid out column by column (Vertex3 reads the first two columns
					// from 0-2 and 4-6), so 8-10 is the third column.
					double u0x = lf0[8];
					double u0y = lf0[9];
					double u0z = lf0[10];
					double[] lf1 = pr.getLocalFrame(to);
					double u1x = lf1[8];
					double u1y = lf1[9];
					double u1z = lf1[10];

					// First triangle: raised start, end, start
					glPos[normalIdx + 0] = (float) (from.x + height * u0x - center.x);
					glPos[normalIdx + 1] = (float) (from.y + height * u0y - center.y);
					glPos[normalIdx + 2] = (float) (from.z + height * u0z - center.z);
					glPos[normalIdx + 6] = (float) (from.x - center.x);
					glPos[normalIdx + 7] = (float) (from.y - center.y);
					glPos[normalIdx + 8] = (float) (from.z - center.z);
					glPos[normalIdx + 3] = (float) (to.x - center.x);
					glPos[normalIdx + 4] = (float) (to.y - center.y);
					glPos[normalIdx + 5] = (float) (to.z - center.z);
					// Second triangle: raised end, end, raised start
					glPos[normalIdx + 9] = (float) (to.x + height * u1x - center.x);
					glPos[normalIdx + 10] = (float) (to.y + height * u1y - center.y);
					glPos[normalIdx + 11] = (float) (to.z + height * u1z - center.z);
					glPos[normalIdx + 15] = (float) (from.x + height * u0x - center.x);
					glPos[normalIdx + 16] = (float) (from.y + height * u0y - center.y);
					glPos[normalIdx + 17] = (float) (from.z + height * u0z - center.z);
					glPos[normalIdx + 12] = (float) (to.x - center.x);
					glPos[normalIdx + 13] = (float) (to.y - center.y);
					glPos[normalIdx + 14] = (float) (to.z - center.z);

					// Wall normal from the segment and the up vector
					Vector3D segVector = new Vector3D(to.x - from.x, to.y - from.y, to.z - from.z);
					Vector3D up = new Vector3D(lf0[8], lf0[9], lf0[10]);
					Vector3D normal = Vector3D.cross(segVector, up);
					float lightNormalDot = computeShade(normal.normalized(), lightVector);
					for (int j = 0; j < 6; ++j) {
						int nidx = normalIdx + j * 3;
						glShade[nidx + 0] = lightNormalDot;
						glShade[nidx + 1] = lightNormalDot;
						glShade[nidx + 2] = lightNormalDot;
					}
					// Keeps positions and shades in step for the next edge or ring.
					glVertexIndex += 6;
				}
				last = curr;
			}
		}
		// Fills the slots left at the start of both arrays; each top vertex is raised along its
		// own local up and shaded by it.
		for (int i = 0; i < pos.size(); ++i) {
			// position
			int idx = i * 3;
			Point3D mapPos = pos.get(i);
			double[] localFrame = pr.getLocalFrame(mapPos);
			// Get up vector for current position.
			double upX = localFrame[8];
			double upY = localFrame[9];
			double upZ = localFrame[10];

			glPos[idx + 0] = (float) (mapPos.x + height * upX - center.x);
			glPos[idx + 1] = (float) (mapPos.y + height * upY - center.y);
			glPos[idx + 2] = (float) (mapPos.z + height * upZ - center.z);

			// shade
			float lightNormalDot = computeShade(new Vector3D(upX, upY, upZ), lightVector);
			idx = i * 3;
			glShade[idx + 0] = lightNormalDot;
			glShade[idx + 1] = lightNormalDot;
			glShade[idx + 2] = lightNormalDot;
		}

		Polygon3DState state = new Polygon3DState(center, glPos, glShade);
		setState(state);
	}

	/**
	 * For unit vectors: a normal facing straight against the light gives 1, one along the light
	 * gives 0.45, and a perpendicular one gives 0.725.
	 */
	private float computeShade(Vector3D normal, Vector3D lightVector) {
		// Map the dot product to a shade between 0.45 and 1.
		float dot = (float) -Vector3D.dot(normal, lightVector) * 0.5F + 0.5F;
		float flatLightness = dot * 0.55F + 0.45F;
		return flatLightness;
	}

	/**
	 * Footprint of the outer ring only; holes and height are left out.
	 */
	@Override
	public Geometry getGeometry() {
		Terrain t = getTerrain();
		Projection pr = getProjection();

		ArrayList<Point2D> polyPointsWithLast = new ArrayList<Point2D>(
				points.size() + 1);
		PathOverlay.projectPoints(t, points, polyPointsWithLast);
		return PathOverlay.toGeometry(pr, polyPointsWithLast, true);
	}

	@Override
	public String toString() {
		return "Polygon3D [mapPoses=" + points + ", mapPosesHoles=" + holes + "]";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Polygon3DState getState() {
		return (Polygon3DState) state;
	}

	/**
	 * Three position floats and three equal shade floats per vertex, top face first, then walls,
	 * all relative to center.
	 */
	public static class Polygon3DState extends State {
		public final float[] positions;
		public final float[] shades;
		public final Point3D center;
		
		public Polygon3DState(Point3D center, float[] positions, float[] shades) {
			this.center = center;
			this.positions = positions;
			this.shades = shades;
		}
		
		/**
		 * The geometry argument is ignored.
		 */
		@Deprecated
		public Polygon3DState(Point3D center, float[] positions, float[] shades, Geometry geom) {
			this(center, positions, shades);
		}
	}
}
