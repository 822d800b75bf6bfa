/*
 * Places a box-shaped NML model in a flat layer, then checks its model matrix against a worked
 * corner and its map bounds against the turned box.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;

import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.Vector3D;
import app.graphics.ArrayUtils;
import app.nml.Nml;
import app.nml.NmlModelData;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NmlModelTest {
	@Test
	public void placedModelGivesItsBoundsAndModelMatrix() {
		// a 2 x 4 x 5 box, turned a quarter round the up axis and lifted by 1
		Nml box = new Nml(Collections.singletonMap("body", new NmlModelData(new float[] { -1, -2, 0, 1, 2, 5 }, new short[0])));
		NmlModel model = new NmlModel(null, 7, box, Collections.emptyMap(), new Point2D(1000, 2000), new Vector3D(0, 0, 1),
				new Vector3D(0, 0, 1), 90, null);
		MapFixture.layer().addItem(model);

		double[] matrix = model.getState().modelMatrix;
		double[] corner = new double[4];
		// The edge point (0, 2, 0) is turned a quarter to (±2, 0, 0), then moved to the anchor and
		// lifted by 1, which gives (1000 ± 2, 2000, 1).
		ArrayUtils.multiplyVector(corner, 0, matrix, 0, new double[] { 0, 2, 0, 1 }, 0);
		assertEquals(2, Math.abs(corner[0] - 1000), 1e-6); // (0, 2) turned a quarter lies on the x axis
		assertEquals(2000, corner[1], 1e-6);
		assertEquals(1, corner[2], 1e-6);
		assertEquals(1000, model.pointAt(null).x, 1e-6);

		Geometry bounds = model.getGeometry();
		Point2D min = MapFixture.terrain.projectXY(bounds.minX, bounds.minY);
		Point2D max = MapFixture.terrain.projectXY(bounds.maxX, bounds.maxY);
		// The box spans -1..1 in x and -2..2 in y, and the quarter turn swaps these spans. Around
		// (1000, 2000) the bounds therefore run 998..1002 in x and 1999..2001 in y.
		assertEquals(998, min.x, 1e-6);
		assertEquals(1999, min.y, 1e-6);
		assertEquals(1002, max.x, 1e-6);
		assertEquals(2001, max.y, 1e-6);
	}
}
