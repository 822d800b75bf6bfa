/*
 * Builds vertex data for a flat polygon with a hole, an extruded block and line segments, then
 * checks them by area, height and segment geometry in the flat layer. MapFixture.area sums the
 * area of each triangle separately, so the totals match only when the triangles cover the shape
 * without overlap.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.geometry.Point2D;
import app.marker.OverlayOptions;
import app.marker.ZoomLevels;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolygonsTest {
	// a U, open at the top, with a square hole in its bottom-left corner
	static final List<Point2D> U = Arrays.asList(new Point2D(0, 0), new Point2D(300, 0), new Point2D(300, 300), new Point2D(200, 300),
			new Point2D(200, 100), new Point2D(100, 100), new Point2D(100, 300), new Point2D(0, 300));
	static final List<Point2D> HOLE = Arrays.asList(new Point2D(20, 20), new Point2D(80, 20), new Point2D(80, 80), new Point2D(20, 80));

	@Test
	public void polygonsBuildVertexDataCoveringTheirAreaExactly() {
		Polygon flat = new Polygon(U, Collections.singletonList(HOLE), null, new ZoomLevels<OverlayOptions>(), null);
		MapFixture.layer().addItem(flat);
		float[] pos = flat.getState().pos;
		// Each triangle takes nine floats: three vertices of x, y and z.
		assertEquals(0, pos.length % 9);
		// The 300 by 300 outline, less the 100 by 200 notch and the 60 by 60 hole, gives 90000 -
		// 20000 - 3600 = 66400.
		assertEquals(300 * 300 - 100 * 200 - 60 * 60, MapFixture.area(pos, pos.length / 3), 1e-2);

		Polygon3D block = new Polygon3D(U, null, 10, null, null, null);
		MapFixture.layer().addItem(block);
		float[] xyz = block.getState().positions;
		// Eight outline edges, each a wall of two triangles with six vertices.
		int walls = 8 * 6;
		// The test reads the roof vertices first and the walls after them; the roof has no hole,
		// so it covers 90000 - 20000 = 70000.
		int top = xyz.length / 3 - walls;
		assertEquals(300 * 300 - 100 * 200, MapFixture.area(xyz, top), 1e-2);
		for (int v = 0; v < xyz.length / 3; v++) {
			float z = xyz[v * 3 + 2];
			// Roof vertices sit at height 10, and wall vertices sit either on the ground or at 10.
			assertTrue(v < top ? Math.abs(z - 10) < 1e-3 : Math.abs(z) < 1e-3 || Math.abs(z - 10) < 1e-3);
			float shade = block.getState().shades[v * 3];
			assertTrue(shade >= 0.45f && shade <= 1f);
		}
	}

	@Test
	public void linesSplitIntoSegmentsAndALabelLineBuildsItsStrip() {
		List<Point2D> points = Arrays.asList(new Point2D(0, 0), new Point2D(100, 0), new Point2D(100, 50));
		List<Point2D> line = new ArrayList<>();
		PathOverlay.projectPoints(MapFixture.terrain, points, line);
		List<PathOverlay.Segment> open = new ArrayList<>();
		PathOverlay.buildSegments(MapFixture.projection, line, open, false);
		assertEquals(2, open.size());
		List<PathOverlay.Segment> closed = new ArrayList<>();
		// When closed, a third segment joins the last point back to the first and comes first in
		// the list, so it starts at (100, 50).
		PathOverlay.buildSegments(MapFixture.projection, line, closed, true);
		assertEquals(3, closed.size());
		assertEquals(100, closed.get(0).startX, 1e-6);
		assertEquals(50, closed.get(0).startY, 1e-6);

		PathSurface label = new PathSurface(new Point2D(50, 0), null, new ZoomLevels<>(), "Main St", null);
		AbstractOverlay.PolylineRenderer strip = new AbstractOverlay.PolylineRenderer();
		strip.points = points;
		label.setRenderer(strip);
		MapFixture.layer().addItem(label);
		// Adding the label to the layer builds the strip's segments from its points: 100 along x,
		// then 50 along y.
		assertEquals(2, strip.segments.size());
		PathOverlay.Segment first = strip.segments.get(0);
		assertEquals(100, first.length, 1e-6);
		assertEquals(1, first.unitX, 1e-6);
		assertEquals(1, Math.abs(first.normalY), 1e-6); // the strip's side runs across the line
		assertEquals(50, strip.segments.get(1).length, 1e-6);
	}
}
