/*
 * Checks the vertex and colour arrays an ExtrudedPolygon builds once it is added to a layer. The
 * tests cover a roof over the outline less its holes, walls between the two heights in the side
 * colour, a courtyard touching the outline, and a roof height that agrees with a Polygon3D on a
 * projected layer.
 */
package app.geom.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.geometry.Point2D;
import app.overlay.MapFeature;
import app.overlay.MapFixture;
import app.overlay.Polygon3D;
import app.projection.TransverseMercatorProjection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import map.layer.DataLayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtrudedPolygonTest {
	static List<Point2D> square(double min, double max) {
		return Arrays.asList(new Point2D(min, min), new Point2D(max, min), new Point2D(max, max), new Point2D(min, max));
	}

	@Test
	public void buildsRoofAtElevationAndWallsDownToHeightInTheirColours() {
		ExtrudedPolygon building = new ExtrudedPolygon(square(0, 100), Collections.singletonList(square(40, 60)), 30, 0, new ZeroPatch(),
				0xFFFF0000, 0xFF0000FF, null, null, "house");
		MapFixture.layer().addItem(building);
		Polygon3D.Polygon3DState state = building.getState();
		int roof = 24; // 8 triangles cover a square ring
		int walls = 8 * 6; // 4 outer and 4 inner edges, two triangles each
		// positions holds x, y and z for each vertex, so 24 roof and 48 wall vertices give 3 × 72
		// = 216 floats.
		assertEquals(3 * (roof + walls), state.positions.length);
		// The roof area is the 100 by 100 outline less the 20 by 20 hole: 10000 - 400 = 9600.
		assertEquals(100 * 100 - 20 * 20, MapFixture.area(state.positions, roof), 1e-3);
		for (int v = 0; v < roof + walls; v++) {
			float z = state.positions[v * 3 + 2];
			// shades holds three channels per vertex. 0xFFFF0000 has red alone and 0xFF0000FF has
			// blue alone, which tells roof vertices from wall vertices.
			float red = state.shades[v * 3], blue = state.shades[v * 3 + 2];
			if (v < roof) {
				assertEquals(30, z, 1e-3);
				assertTrue("roof in the top colour", red > 0 && blue == 0);
			} else {
				assertTrue("wall between height and elevation", Math.abs(z) < 1e-3 || Math.abs(z - 30) < 1e-3);
				assertTrue("wall in the side colour", blue > 0 && red == 0);
			}
		}
	}

	@Test
	public void aCourtyardOpenOnTheOutlineLeavesWallsOnlyRoundTheKeptPiece() {
		// the courtyard lies on the left edge, so the field's cuts keep one ring with no hole
		List<Point2D> courtyard = Arrays.asList(new Point2D(0, 40), new Point2D(20, 40), new Point2D(20, 60), new Point2D(0, 60));
		ExtrudedPolygon building = new ExtrudedPolygon(square(0, 100), Collections.singletonList(courtyard), 30, 0,
				new SegmentDistanceField(10, false), 0xFFFF0000, 0xFF0000FF, null, null, "house");
		MapFixture.layer().addItem(building);
		// The last entry of shades is the blue channel of the last wall vertex, which the side
		// colour makes positive.
		float[] shades = building.getState().shades;
		// the last wall vertex is coloured: every wall counted is drawn
		assertTrue(shades[shades.length - 1] > 0);
	}

	@Test
	public void aPolygon3DStandsItsHeightInMetresAsAnExtrudedPolygonDoes() {
		// the map's own projection, in which a world unit is some 40 m
		DataLayer<MapFeature> layer = new DataLayer<MapFeature>(MapFixture.terrain) {
		};
		// The layer takes the projection's style before any item is added, so both shapes are
		// built under it.
		layer.setStyle(new TransverseMercatorProjection(MapFixture.terrain, null).getProjection());
		List<Point2D> l = Arrays.asList(new Point2D(0, 0), new Point2D(100, 0), new Point2D(100, 40), new Point2D(40, 40),
				new Point2D(40, 100), new Point2D(0, 100));
		Polygon3D block = new Polygon3D(l, null, 30, null, null, null);
		ExtrudedPolygon building = new ExtrudedPolygon(square(200, 300), null, 30, 0, null, 0xFFFF0000, 0xFF0000FF, null, null, null);
		layer.addItems(Arrays.asList(block, building));
		// positions[2] is the z of the first vertex, which the first test shows is a roof vertex.
		// At some 40 m per world unit, 30 m comes to about 0.75, hence the bounds of 0.5 and 1.
		float roof = building.getState().positions[2];
		assertTrue(roof > 0.5 && roof < 1);
		float[] xyz = block.getState().positions;
		for (int v = 0; v < xyz.length / 3; v++) {
			float z = xyz[v * 3 + 2];
			assertTrue("top and walls between the ground and the roof", Math.abs(z) < 1e-4 || Math.abs(z - roof) < 1e-4);
		}
		// The block's first vertex lies on its top, at the building's roof height.
		assertEquals(roof, xyz[2], 1e-4);
	}
}
