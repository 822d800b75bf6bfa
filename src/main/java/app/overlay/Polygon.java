/*
 * Polygon overlay with optional holes whose vertex lists are copied on construction. update()
 * projects the outline and holes through the terrain and triangulates them together. It stores the
 * triangles relative to their centroid in a PolygonState. It also builds segment groups and label
 * vertices, but only when some zoom level's options ask for a group or a group label. setZoomLevel
 * needs that state, because it derives texture coordinates for an overlay image from the stored
 * positions. getGeometry() rebuilds only the outer ring for the map extent.
 */
package app.overlay;

import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vec2;
import app.geometry.Vector3D;
import app.graphics.Contours;
import app.marker.GroupOptions;
import app.marker.OverlayOptions;
import app.marker.ZoomLevels;
import app.overlay.PathOverlay.SegmentedGeometry;
import app.overlay.PathOverlay.Segment;
import app.overlay.PathOverlay.SegmentGroup;
import projection.Projection;
import projection.Projection.Transformer;
import app.projection2.Terrain;
import app.view.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Polygon extends SimpleOverlay {
	/**
	 * Private copy of the outline, so later changes to the caller's list do not reach it; the
	 * point objects themselves are shared.
	 */
	private List<Point2D> points;
	/**
	 * Null when the constructor got no holes; otherwise one copied list per hole.
	 */
	private List<List<Point2D>> holes;

	/**
	 * Throws for fewer than 3 outline vertices; a null vertex list fails on size() before that
	 * check.
	 */
	public Polygon(List<Point2D> vertices, List<List<Point2D>> holes,
			MapView mv, ZoomLevels<OverlayOptions> ol, Object title) {
		super(mv, ol, title);
		if (vertices.size() < 3)
			throw new IllegalArgumentException(
					"Polygon requires at least 3 vertices!");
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
	}

	/**
	 * Null until update() has stored a state; otherwise a given world point is returned unchanged,
	 * and the centroid is used only when none is given.
	 */
	@Override
	public Point3D pointAt(Point3D pointWorld) {
		PolygonState state = getState();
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
		// A group on any zoom level turns on segments; a labelled group also turns on vertices, so
		// wantVertices implies wantGeom.
		boolean wantGeom = false;
		boolean wantVertices = false;
		
		if (options != null) {
			// Check all zoom levels for group options and labels.
			for (ZoomLevels.ZoomEntry<?> e : options.getEntries()) {
				OverlayOptions overlayOptions = (OverlayOptions) e.value;
				if (overlayOptions != null) {
					GroupOptions groupOptions = overlayOptions.group;
					if (groupOptions != null) {
						wantGeom = true;
						if (groupOptions.label != null)
							wantVertices = true;
					}
				}
			}
		}

		ArrayList<Point2D> polyPointsWithLast = new ArrayList<Point2D>(
				points.size() + 1);
		PathOverlay.projectPoints(t, points, polyPointsWithLast);

		ArrayList<SegmentGroup> segmentGroups = new ArrayList<SegmentGroup>();
		if (wantGeom) {
			ArrayList<Segment> polySegments = new ArrayList<Segment>();
			// Hole segments go into their own groups below, giving one group for the outline
			// followed by one per hole, in hole order.
			PathOverlay.buildSegments(pr, polyPointsWithLast, polySegments, true);

			SegmentGroup polySegmentGroup = new SegmentGroup(polySegments
					.toArray(new Segment[polySegments.size()]));
			segmentGroups.add(polySegmentGroup);
		}
		ArrayList<Vertex3> polyVertices = new ArrayList<Vertex3>();
		// Outline and hole vertices share one list, outline first.
		if (wantVertices)
			PathOverlay.buildVertices(pr, polyPointsWithLast, polyVertices);

		List<ArrayList<Point2D>> polyHolesWithLast = new ArrayList<ArrayList<Point2D>>();
		if (holes != null) {
			for (List<Point2D> hole : holes) {
				ArrayList<Point2D> holePointsWithLast = new ArrayList<Point2D>(
						hole.size() + 1);
				PathOverlay.projectPoints(t, hole, holePointsWithLast);
				// Populate vertices and segment groups for holes too.
				if (wantGeom) {
					ArrayList<Segment> holeSegments = new ArrayList<Segment>();
					PathOverlay.buildSegments(pr, holePointsWithLast, holeSegments, true);
					SegmentGroup holeSegmentGroup = new SegmentGroup(
							holeSegments.toArray(new Segment[holeSegments
									.size()]));
					segmentGroups.add(holeSegmentGroup);
				}
				if (wantVertices)
					PathOverlay.buildVertices(pr, holePointsWithLast, polyVertices);
				polyHolesWithLast.add(holePointsWithLast);
			}
		}

		// Three entries per triangle, in the order addTriangle appends them.
		ArrayList<Point3D> triangles = new ArrayList<Point3D>();
		triangulate(pr, polyPointsWithLast, polyHolesWithLast, triangles);
		Point3D center = centroid(triangles);

		// Each vertex is stored as three floats relative to the centroid, so vertex i fills
		// pos[3i..3i+2]; subtracting first keeps the float values small.
		float[] pos = new float[triangles.size() * 3];
		for (int i = 0; i < triangles.size(); ++i) {
			Point3D point = triangles.get(i);
			pos[i * 3 + 0] = (float) (point.x - center.x);
			pos[i * 3 + 1] = (float) (point.y - center.y);
			pos[i * 3 + 2] = (float) (point.z - center.z);
		}

		// The uv array stays null here; only setZoomLevel fills it.
		PolygonState state = new PolygonState(center, pos, null,
				segmentGroups.toArray(new SegmentGroup[segmentGroups.size()]),
				polyVertices.toArray(new Vertex3[polyVertices.size()]));
		setState(state);
	}
	
	@Override
	public Geometry getGeometry() {
		Terrain t = getTerrain();
		Projection pr = getProjection();

		ArrayList<Point2D> polyPointsWithLast = new ArrayList<Point2D>(
				points.size() + 1);
		PathOverlay.projectPoints(t, points, polyPointsWithLast);
		return PathOverlay.toGeometry(pr, polyPointsWithLast, true);
	}

	/**
	 * Contours.triangulate returns a flat list with three points per triangle, which is why the
	 * loop steps by 3.
	 */
	static void triangulate(Projection pr,
			ArrayList<Point2D> polyPointsWithLast,
			List<ArrayList<Point2D>> polyHolesWithLast, List<Point3D> pos3D) {
		List<Point2D> posHom = Contours.triangulate(polyPointsWithLast,
				polyHolesWithLast);

		for (int i = 0; i < posHom.size(); i += 3) {
			Point3D p0 = pr.projectPoint(posHom.get(i + 0));
			Point3D p1 = pr.projectPoint(posHom.get(i + 1));
			Point3D p2 = pr.projectPoint(posHom.get(i + 2));

			Vector3D edge01 = new Vector3D(p0, p1);
			Vector3D edge12 = new Vector3D(p1, p2);

			// The cross product of two edges is checked against the surface normal at the middle
			// corner, so every triangle added faces the same way as that normal.
			Vector3D cross = Vector3D.cross(edge01, edge12);
			Vector3D upVector = pr.getNormal(p1);
			double dot = Vector3D.dot(upVector, cross);
			if (dot < 0)
				// Flip winding order for that triangle if dot is negative.
				pr.addTriangle(p0, p2, p1, pos3D);
			else
				pr.addTriangle(p0, p1, p2, pos3D);
		}
	}

	@Override
	public void setZoomLevel(int zoomLevel) {
		// Does nothing before the first update(), since the uv coordinates come from the
		// state's positions.
		if (this.state == null)
			return;
		super.setZoomLevel(zoomLevel);
		PolygonState state = getState();

		OverlayOptions options = (OverlayOptions) state.options;
		float[] coords = null;
		if (options != null && options.overlayImage != null) {
			Terrain t = getTerrain();
			Transformer tr = getProjection().createTransform(t);
			
			// Two uv values per stored vertex: 18 vertices (54 floats in pos) give 36 coords.
			coords = new float[state.pos.length / 3 * 2];
			// Texture tile size from the image size and the terrain scale.
			double tileSizeU = (options.overlayImage.widthMeters * t.getScale().x) / 500e3;
			double tileSizeV = (options.overlayImage.heightMeters * t.getScale().y) / 500e3;
			double ou = 0, ov = 0;
			Vec2 screen = new Vec2();
			for (int i = 0; i < state.pos.length / 3; ++i) {
				tr.toTerrain(state.pos[i * 3 + 0], state.pos[i * 3 + 1], state.pos[i * 3 + 2], screen);
				double tu = screen.x / tileSizeU, tv = screen.y / tileSizeV;
				// Offset all coordinates by the first vertex's tile.
				if (i == 0) {
					ou = Math.floor(tu);
					ov = Math.floor(tv);
				}
				coords[i * 2 + 0] = (float) (tu - ou);
				coords[i * 2 + 1] = (float) (tv - ov);
			}
		}

		// With no options or no overlay image, uv is reset to null.
		state.uv = coords;
	}

	@Override
	public String toString() {
		return "Polygon [mapPoses=" + points + ", mapPosesHoles=" + holes
				+ "]";
	}

	/**
	 * Null without holes; otherwise read-only views over the stored hole lists.
	 */
	public List<List<Point2D>> getMapPosesHoles() {
		if (holes == null)
			return null;
		List<List<Point2D>> result = new ArrayList<List<Point2D>>();
		for (List<Point2D> hole : holes)
			result.add(Collections.unmodifiableList(hole));
		return Collections.unmodifiableList(result);
	}

	@Override
	public PolygonState getState() {
		return (PolygonState) state;
	}

	/**
	 * Plain mean of all entries, so a corner shared by several triangles counts once per triangle;
	 * an empty list divides 0 by 0 and yields NaN coordinates.
	 */
	static Point3D centroid(List<Point3D> positions) {
		double totalx = 0, totaly = 0, totalz = 0;
		Point3D result;
		int size;
		for (Point3D p : positions) {
			totalx += p.x;
			totaly += p.y;
			totalz += p.z;
		}
		size = positions.size();
		result = new Point3D(totalx / size, totaly / size, totalz / size);
		return result;
	}

	/**
	 * Triangle positions (pos) and the uv array line up by vertex index; uv is the only non-final
	 * field, since setZoomLevel replaces it.
	 */
	public static class PolygonState extends SegmentedGeometry {
		public float[] uv;
		public final Point3D center;
		public final float[] pos;

		public PolygonState(Point3D posWorld, float[] pos, float[] uv, 
				SegmentGroup[] segmentGroups,
				Vertex3[] vertices) {
			super(segmentGroups, vertices);
			this.center = posWorld;
			this.pos = pos;
			this.uv = uv;
		}
	}

	/**
	 * Read-only view of the private copy, not of the list the constructor was given.
	 */
	public List<Point2D> getPoints() {
		return Collections.unmodifiableList(points);
	}
}
