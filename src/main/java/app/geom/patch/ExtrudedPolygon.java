/*
 * Builds the mesh of a polygon extruded into a 3D prism. update unprojects the stored outline and
 * holes into a JTS polygon. When a distance field other than ZeroPatch is set, the field is
 * prepared on the polygon's enlarged minimum rectangle, the polygon is cut by the field's profiles
 * and paths, and field heights become the z of the top surface. The top is triangulated and a wall
 * strip is added for every ring edge. All vertices are then projected and stored, with shaded
 * colours, relative to the projected centroid through setState.
 */
package app.geom.patch;

import app.geometry.Color4;
import app.geometry.Geometry;
import app.geometry.MeshBuilder;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector2D;
import app.geometry.Vector3D;
import app.graphics.Contours;
import app.graphics.RenderConstants;
import app.view.MapView;
import app.marker.MarkerOptions;
import app.marker.ZoomLevels;
import app.overlay.Polygon3D;
import projection.Projection;
import app.projection2.Terrain;
import org.locationtech.jts.algorithm.MinimumDiameter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.impl.CoordinateArraySequence;
import org.locationtech.jts.geom.util.PolygonExtracter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ExtrudedPolygon extends Polygon3D {

	private GeometryFactory geometryFactory;

	private DistanceField distanceField;
	private float height;
	/**
	 * Base height for the walls and top; the constructor lowers it by the field's scale when a
	 * field is given.
	 */
	private float elevation;
	private Color4 topColor;
	private Color4 sideColor;

	public ExtrudedPolygon(List<Point2D> outerRing, List<List<Point2D>> innerRings, float elevation, float height,
			DistanceField distanceField, int topColor, int sideColor, MapView map,
			ZoomLevels<MarkerOptions> zoomLevels, Object tag) {
		super(outerRing, innerRings, elevation, map, zoomLevels, tag);
		this.geometryFactory = new GeometryFactory();
		this.height = height;
		this.elevation = elevation;
		this.distanceField = distanceField;
		if (distanceField != null) {
			// A sample equal to scale therefore lands at the passed elevation: with elevation 10
			// and scale 2 this stores 8, and a wall base sampled at 2 sits at 10.
			this.elevation -= distanceField.getScale();
		}
		this.topColor = new Color4(topColor);
		this.sideColor = new Color4(sideColor);
	}

	// Scales every vertex except the closing one about the centroid
	private void scaleAboutCenter(org.locationtech.jts.geom.Geometry geometry, float factor) {
		// The centroid is taken once before the loop, so moving vertices does not shift it; factor
		// 1.01 moves a vertex 100 units from it to 101.
		Point center = geometry.getCentroid();
		Coordinate[] vertices = geometry.getCoordinates();
		for (int i = 0; i < vertices.length - 1; i++) {
			vertices[i].x = center.getX() + (vertices[i].x - center.getX()) * factor;
			vertices[i].y = center.getY() + (vertices[i].y - center.getY()) * factor;
		}
	}

	@Override
	public void update() {
		Terrain terrain = getTerrain();
		Projection projection = getProjection();

		// Fill the outline
		MeshBuilder builder = new MeshBuilder();
		int size = points.size();

		CoordinateArraySequence outerRingLine;
		LinearRing[] innerRings;
		{
			// One extra slot closes the ring, as a LinearRing needs its last coordinate equal to
			// its first.
			Coordinate[] outerRingVertices = new Coordinate[size + 1];
			int index = 0;
			for (Point2D point : points) {
				// Each stored point is unprojected through the terrain; the builder gets only the
				// outline points, not the holes, and the JTS coordinates start with z 0.
				point = terrain.unprojectXY(point.x, point.y);
				builder.addPoint(point.x, point.y);
				outerRingVertices[index++] = new Coordinate(point.x, point.y, 0);
			}
			outerRingVertices[size] = new Coordinate(outerRingVertices[0]);
			
			outerRingLine = new CoordinateArraySequence(outerRingVertices);

			// Null holes give an empty inner-ring array; size is reused per hole below and no
			// longer holds the outline count afterwards.
			int numRings = holes == null ? 0 : holes.size();
			innerRings = new LinearRing[numRings];
			if (holes != null) {
				int ringIndex = 0;
				for (List<Point2D> ring : holes) {
					size = ring.size();
					Coordinate[] innerRingVertices = new Coordinate[size + 1];
					index = 0;
					for (Point2D point : ring) {
						point = terrain.unprojectXY(point.x, point.y);
						innerRingVertices[index++] = new Coordinate(point.x, point.y, 0);
					}
					innerRingVertices[size] = new Coordinate(innerRingVertices[0]);
					innerRings[ringIndex++] = new LinearRing(new CoordinateArraySequence(innerRingVertices), geometryFactory);
				}
			}
		}
		Polygon outerRing = new Polygon(new LinearRing(outerRingLine, geometryFactory), innerRings, geometryFactory);

		// The centroid serves as the local origin
		Point origin = outerRing.getCentroid();
		Point2D position = new Point2D(origin.getX(), origin.getY());
		
		List<Point2D> triangles = new ArrayList<Point2D>();

		// ZeroPatch takes the plain branch here and in fill shading, but the wall code below still
		// samples it because it checks only for null.
		if (distanceField != null && !(distanceField instanceof ZeroPatch)) {
			// The field is prepared on the minimum-area rectangle around the outline, enlarged by
			// 1% so the outline no longer touches the rectangle's edges.
			MinimumDiameter minimumDiameter = new MinimumDiameter(outerRing);
			org.locationtech.jts.geom.Geometry rectangle = minimumDiameter.getMinimumRectangle();
			scaleAboutCenter(rectangle, 1.01f);

			// Collect segments
			distanceField.prepare(rectangle);
			
			LineString[] profiles = distanceField.getProfiles();
			for (LineString profile : profiles) {
				// Each profile is subtracted in turn and only the first polygon of the result is
				// kept, so outerRing is replaced on each pass; the walls later in update are built
				// from this cut polygon.
				outerRing = (Polygon) PolygonExtracter.getPolygons(outerRing.difference(profile)).get(0);
			}

			// Iterate over each segment
			Polygon[] segments = distanceField.getPaths();
			for (Polygon segment : segments) {
				// Each path is intersected with the cut outline; a single Polygon becomes one
				// patch and a MultiPolygon is split into its parts.
				org.locationtech.jts.geom.Geometry intersection = outerRing.intersection(segment);
				List<Polygon> patches = new LinkedList<Polygon>();
				if (intersection instanceof Polygon) {
					patches.add((Polygon) intersection);
				} else {
					GeometryCollection surface = (MultiPolygon) intersection;
					for (int index = 0; index < surface.getNumGeometries(); index++) {
						patches.add((Polygon) surface.getGeometryN(index));
					}
				}

				// Field heights are written into each patch's vertex z before its rings are
				// copied, so the Point2D lists carry them into the triangulation.
				for (Polygon patch : patches) {
					// Do distance field input interpolation
					distanceField.applyTo(patch);

					// Triangulate the patch
					LineString outer = patch.getExteriorRing();
					ArrayList<Point2D> ring = new ArrayList<Point2D>();
					for (Coordinate vertex : outer.getCoordinates()) {
						ring.add(new Point2D(vertex.x, vertex.y, vertex.z));
					}
					ArrayList<ArrayList<Point2D>> rings = new ArrayList<ArrayList<Point2D>>();
					for (int index = 0; index < patch.getNumInteriorRing(); index++) {
						LineString inner = patch.getInteriorRingN(index);
						ArrayList<Point2D> hring = new ArrayList<Point2D>();
						for (Coordinate vertex : inner.getCoordinates()) {
							hring.add(new Point2D(vertex.x, vertex.y, vertex.z));
						}
						rings.add(hring);
					}
					// triangles is a flat list read later as consecutive triples, and its size
					// decides where the wall vertices start.
					triangles.addAll(Contours.triangulate(ring, rings));
				}
			}
		} else {
			// Triangulate the region
			LineString outer = outerRing.getExteriorRing();
			// Without a usable field the whole polygon is triangulated once, and its z values stay
			// at 0 from construction.
			ArrayList<Point2D> ring = new ArrayList<Point2D>();
			for (Coordinate vertex : outer.getCoordinates()) {
				ring.add(new Point2D(vertex.x, vertex.y, vertex.z));
			}
			ArrayList<ArrayList<Point2D>> rings = new ArrayList<ArrayList<Point2D>>();
			for (int index = 0; index < outerRing.getNumInteriorRing(); index++) {
				LineString inner = outerRing.getInteriorRingN(index);
				ArrayList<Point2D> hring = new ArrayList<Point2D>();
				for (Coordinate vertex : inner.getCoordinates()) {
					hring.add(new Point2D(vertex.x, vertex.y, vertex.z));
				}
				rings.add(hring);
			}
			triangles.addAll(Contours.triangulate(ring, rings));
		}

		// Calculate vertex and color data
		int vertices = outerRing.getExteriorRing().getCoordinates().length - 1;
		for (int index = 0; index < outerRing.getNumInteriorRing(); index++) {
			vertices += outerRing.getInteriorRingN(index).getCoordinates().length - 1;
		}
		// Six vertices per edge at three floats each: a square without holes triangulated into 2
		// triangles has 6 fill points and 4 edges, so 6 + 24 = 30 vertices and 90 floats.
		float[] vertexArray = new float[3 * (triangles.size() + vertices * 6)];
		float[] colorArray = new float[3 * (triangles.size() + vertices * 6)];
		// Fill vertices take slots 0 to triangles.size() - 1 and are written later; wall vertices
		// are appended from here.
		int point = triangles.size();

		// Draw wall strips around each boundary ring
		for (int index = -1; index < outerRing.getNumInteriorRing(); index++) {
			LineString ring;
			if (index < 0) {
				ring = outerRing.getExteriorRing();
			} else {
				ring = outerRing.getInteriorRingN(index);
			}
			Coordinate[] vertexSet = ring.getCoordinates();
			// winding sums, for each three consecutive projected vertices, the surface normal at
			// the middle one dotted with the cross product of the two edges; its sign gives the
			// ring's turning sense against that normal, and the closing duplicate makes two of the
			// terms zero.
			double winding = 0;
			for (int a = 0; a < vertexSet.length; a++) {
				Coordinate va = vertexSet[a];
				Coordinate vb = vertexSet[(a + 1) % vertexSet.length];
				Coordinate vc = vertexSet[(a + 2) % vertexSet.length];
				Point3D pa = projection.projectPoint(new Point2D(va.x, va.y, va.z));
				Point3D pb = projection.projectPoint(new Point2D(vb.x, vb.y, vb.z));
				Point3D pc = projection.projectPoint(new Point2D(vc.x, vc.y, vc.z));
				winding += Vector3D.dot(projection.getNormal(pb), Vector3D.cross(new Vector3D(pa, pb), new Vector3D(pb, pc)));
			}
			// Interior rings have the sign negated before the ccw test.
			winding *= index >= 0 ? -1 : 1;
			boolean ccw = winding < 0;
			Coordinate oa = null;
			Coordinate ob = null;
			// The oa/ob shuffle keeps the first vertex in oa and yields one edge per step from j =
			// 1: for a square v0..v3 plus closing v0 it gives (v1,v0), (v2,v1), (v3,v2), then
			// (v0,v3) at the last step, which reads oa instead of the closing coordinate, matching
			// the edge count allocated above.
			for (int j = 0; j <= vertexSet.length - 1; j++) {
				Coordinate vertex;
				if (j < vertexSet.length - 1) {
					vertex = vertexSet[j];
					if (oa == null) {
						oa = vertex;
					} else {
						Coordinate va = vertex;
						vertex = oa;
						oa = va;
					}
				} else {
					vertex = oa;
				}
				if (ob != null) {
					Coordinate a = oa;
					Coordinate b = ob;
					// a and b are swapped for ccw rings, which flips both the strip's winding and
					// its computed normal.
					if (ccw) {
						a = ob;
						b = oa;
					}
					// Draw the strip
					float ha = distanceField != null ? (float) distanceField.sample(a.x, a.y) : 0;
					float hb = distanceField != null ? (float) distanceField.sample(b.x, b.y) : 0;
					ha += elevation;
					hb += elevation;
					// x and y are stored relative to the centroid; the six vertices form the
					// triangles (a low, b top, a top) and (b low, b top, a low).
					vertexArray[3 * point + 0] = (float) (a.x - position.x);
					vertexArray[3 * point + 1] = (float) (a.y - position.y);
					vertexArray[3 * point + 2] = ha;
					vertexArray[3 * point + 6] = (float) (a.x - position.x);
					vertexArray[3 * point + 7] = (float) (a.y - position.y);
					vertexArray[3 * point + 8] = height;
					vertexArray[3 * point + 3] = (float) (b.x - position.x);
					vertexArray[3 * point + 4] = (float) (b.y - position.y);
					vertexArray[3 * point + 5] = height;
					vertexArray[3 * point + 9] = (float) (b.x - position.x);
					vertexArray[3 * point + 10] = (float) (b.y - position.y);
					vertexArray[3 * point + 11] = hb;
					vertexArray[3 * point + 15] = (float) (a.x - position.x);
					vertexArray[3 * point + 16] = (float) (a.y - position.y);
					vertexArray[3 * point + 17] = ha;
					vertexArray[3 * point + 12] = (float) (b.x - position.x);
					vertexArray[3 * point + 13] = (float) (b.y - position.y);
					vertexArray[3 * point + 14] = height;
					// Set color and shading
					Vector2D normal = new Vector2D(b.x - a.x, b.y - a.y, 0).normalized2D();
					normal = new Vector2D(-normal.y, normal.x, 0);
					float shade = shadeFactor(normal);
					// All six wall vertices get the same shaded side colour.
					for (int index2 = 0; index2 < 6; index2++) {
						int vertexIndex = point * 3 + index2 * 3;
						colorArray[vertexIndex] = sideColor.red * shade;
						colorArray[vertexIndex + 1] = sideColor.green * shade;
						colorArray[vertexIndex + 2] = sideColor.blue * shade;
					}
					point += 6;
				}
				ob = oa;
				oa = vertex;
			}
		}

		// Fill the polygon
		for (int a = 0; a < triangles.size(); a += 3) {
			int b = a + 1;
			int c = a + 2;
			Point3D pa = projection.projectPoint(triangles.get(a));
			Point3D pb = projection.projectPoint(triangles.get(b));
			Point3D pc = projection.projectPoint(triangles.get(c));
			// If the projected triangle faces against the surface normal at its middle point, b
			// and c are swapped so every fill triangle is written with the same winding.
			if (Vector3D.dot(projection.getNormal(pb), Vector3D.cross(new Vector3D(pa, pb), new Vector3D(pb, pc))) < 0) {
				int t = b;
				b = c;
				c = t;
			}
			// Draw the triangle
			int index = a * 3;
			vertexArray[index + 0] = (float) (triangles.get(a).x - position.x);
			vertexArray[index + 1] = (float) (triangles.get(a).y - position.y);
			// position.z subtracted here is added back before projection, so the stored z is the
			// triangle z plus elevation.
			vertexArray[index + 2] = (float) (triangles.get(a).z - position.z) + elevation;
			vertexArray[index + 3] = (float) (triangles.get(b).x - position.x);
			vertexArray[index + 4] = (float) (triangles.get(b).y - position.y);
			vertexArray[index + 5] = (float) (triangles.get(b).z - position.z) + elevation;
			vertexArray[index + 6] = (float) (triangles.get(c).x - position.x);
			vertexArray[index + 7] = (float) (triangles.get(c).y - position.y);
			vertexArray[index + 8] = (float) (triangles.get(c).z - position.z) + elevation;
			// Determine shading
			Vector2D normal;
			// With a field the face normal is the cross product of two edges including z, so
			// sloped facets shade differently; a flat top uses straight up.
			if (distanceField != null && !(distanceField instanceof ZeroPatch)) {
				Vector2D v1 = new Vector2D(triangles.get(b).x - triangles.get(a).x, triangles.get(b).y - triangles.get(a).y, triangles.get(b).z - triangles.get(a).z);
				Vector2D v2 = new Vector2D(triangles.get(c).x - triangles.get(a).x, triangles.get(c).y - triangles.get(a).y, triangles.get(c).z - triangles.get(a).z);
				normal = new Vector2D(
						v1.y * v2.z - v1.z * v2.y,
						v1.z * v2.x - v1.x * v2.z,
						v1.x * v2.y - v1.y * v2.x).normalized();
			} else {
				normal = new Vector2D(0, 0, 1);
			}
			float shade = shadeFactor(normal);
			// Set color
			for (int index2 = 0; index2 < 3; index2++) {
				int vertexIndex = index + index2 * 3;
				colorArray[vertexIndex + 0] = topColor.red * shade;
				colorArray[vertexIndex + 1] = topColor.green * shade;
				colorArray[vertexIndex + 2] = topColor.blue * shade;
			}
		}

		Point3D origin3d = projection.projectPoint(position);
		// Every vertex has position added back, is projected, and is stored as an offset from the
		// projected centroid origin3d.
		for (int index = 0; index < vertexArray.length; index += 3) {
			Point3D point3d = projection.projectPoint(new Point2D(vertexArray[index + 0] + position.x, vertexArray[index + 1] + position.y, vertexArray[index + 2] + position.z));
			vertexArray[index + 0] = (float) (point3d.x - origin3d.x);
			vertexArray[index + 1] = (float) (point3d.y - origin3d.y);
			vertexArray[index + 2] = (float) (point3d.z - origin3d.z);
		}
		// The output Geometry comes from the builder, which holds only the unprojected outline
		// points.
		Geometry outputGeometry = new Geometry(builder);
		setState(new Polygon3DState(origin3d, vertexArray, colorArray, outputGeometry));
	}

	protected float shadeFactor(Vector2D normal) {
		Vector3D lightDirection = RenderConstants.lightDirection;
		float tilt = (float) -Vector3D.dot(new Vector3D(normal.x, normal.y, normal.z), lightDirection);
		// With a unit normal and light, tilt lies in -1..1 and the shade in 0.45..1.0; tilt 0
		// gives 0.55 * 0.5 + 0.45 = 0.725.
		return 0.55f * (0.5f + 0.5f * tilt) + 0.45f;
	}
}
