/*
 * Tests dragging a marker overlay, and a scene's touch handling, on a map whose renderer is built
 * from dynamic proxies, with screen and map coordinates equal. The first test starts a drag on an
 * overlay held in a data layer. It then feeds move and release events straight into the touch
 * handler that the drag put on the map, and records each listener callback. The second test checks
 * that a scene's handler takes a press only while the scene is visible.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import app.geometry.MapModel;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.map.render.MapController;
import app.marker.BitmapMarkerOptions;
import app.marker.ZoomLevels;
import app.view.DragListener;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import map.layer.DataLayer;
import map.layer.Scene;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraggableOverlayTest {
	/** The renderer's part, as a stand-in: one screen pixel is one world meter. */
	static MapController renderer() {
		// The view is laid out so that getView returns a view with a 1600 by 1600 size rather than
		// zero.
		GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 1600, 1600);
		// Every method of this projection returns the flat projection from MapFixture, whatever it
		// is asked.
		app.projection.Projection mode = (app.projection.Projection) Proxy.newProxyInstance(MapFixture.class.getClassLoader(),
				new Class<?>[] { app.projection.Projection.class }, (p, m, a) -> MapFixture.projection);
		return (MapController) Proxy.newProxyInstance(MapFixture.class.getClassLoader(), new Class<?>[] { MapController.class },
				(p, m, a) -> {
					// Screen-to-map and map-to-screen both copy x and y unchanged, so a touch at
					// (1010, 1195) lands on map point (1010, 1195); any other method returns null.
					switch (m.getName()) {
					case "screenToMapPoint": return new Point3D((Double) a[0], (Double) a[1], 0);
					case "projectToScreen": return new Point2D((Double) a[0], (Double) a[1]);
					case "getMapState": return mode;
					case "getView": return view;
					default: return null;
					}
				});
	}

	@Test
	public void followsADragAndReportsStartMovesAndEnd() {
		List<String> events = new ArrayList<>();
		DraggableOverlay pin = new DraggableOverlay();
		pin.setAnchor(new Point2D(1000, 1200));
		pin.setOptions(new ZoomLevels<>(BitmapMarkerOptions.builder().setNormalBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build()));
		pin.setDragListener(new DragListener() {
			public void onDragStart(DraggableOverlay overlay) { events.add("start"); }
			public boolean onDrag(DraggableOverlay overlay, Point2D p) { events.add(Math.round(p.x) + "," + Math.round(p.y)); return p.x < 1500; }
			public void onDragEnd(DraggableOverlay overlay) { events.add("end"); }
		});
		MapModel map = new MapModel();
		map.renderer = renderer();
		DataLayer<MapFeature> layer = MapFixture.layer();
		layer.setMap(map);
		layer.addItem(pin);
		pin.setZoomLevel(0);

		// (1100, 1200) lies 100 units right of the anchor, well past the 8 by 8 image, so no drag
		// starts and no handler is added.
		assertFalse("a touch beside the pressed image's box starts nothing", pin.startDrag(1100, 1200));
		assertTrue(pin.startDrag(1010, 1195));
		assertEquals(1, map.touchHandlers.size());
		// The grab offset from the anchor, (10, -5), is taken off each touch, so (1110, 1245) is
		// reported as (1100, 1250).
		map.touchHandlers.get(0).onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1110, 1245, 0));
		// The listener returns false for this point because 1600 is not below 1500, yet the point
		// is still reported.
		map.touchHandlers.get(0).onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1610, 1245, 0));
		map.touchHandlers.get(0).onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1210, 1295, 0));
		assertEquals(List.of("start", "1100,1250", "1600,1250", "1200,1300", "end"), events);
		// The anchor ends at the release point less the grab offset, whatever the listener
		// returned for the earlier move.
		assertEquals(1200, pin.getAnchor().x, 1e-6);
		assertEquals(1300, pin.getAnchor().y, 1e-6);
		// Releasing removes the drag's handler from the map.
		assertTrue(map.touchHandlers.isEmpty());
	}

	@Test
	public void aHiddenSceneLeavesATouchOnItsMarkerToOthers() {
		DraggableOverlay pin = new DraggableOverlay();
		pin.setAnchor(new Point2D(1000, 1200));
		pin.setOptions(new ZoomLevels<>(BitmapMarkerOptions.builder().setNormalBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build()));
		MapModel map = new MapModel();
		map.renderer = renderer();
		Scene scene = new Scene(MapFixture.terrain);
		scene.setMap(map);
		scene.addItem(pin);
		scene.setItems(List.of(pin));
		pin.setZoomLevel(0);
		// The same press, on the marker's image, is sent once with the scene hidden and once with
		// it shown.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1010, 1195, 0);

		scene.setVisible(false);
		// While hidden, the scene's handler declines the press, which leaves it to any other
		// handler.
		assertFalse(map.touchHandlers.get(0).onTouch(down));
		scene.setVisible(true);
		assertTrue(map.touchHandlers.get(0).onTouch(down));
	}
}
