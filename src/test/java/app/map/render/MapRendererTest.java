package app.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import app.geometry.Geometry;
import app.geometry.MapModel;
import app.geometry.OverlayImage;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.animation.TargetFinder;
import app.map.view.OverlayHost;
import app.gl.Texture;
import app.graphics.ArrayUtils;
import app.graphics.TextureUtils;
import app.marker.BaseOptions;
import app.marker.BitmapMarkerOptions;
import app.marker.GroupOptions;
import app.marker.LabelOptions;
import app.marker.OverlayOptions;
import app.marker.ShapeOptions;
import app.marker.TextOptions;
import app.marker.TextStyle;
import app.marker.ZoomLevels;
import app.overlay.AbstractOverlay;
import app.overlay.MapFeature;
import app.overlay.Marker;
import app.overlay.NmlModel;
import app.overlay.PathSurface;
import app.overlay.Polygon;
import app.nml.Nml;
import app.nml.NmlModelData;
import app.projection2.WebMercatorProjection;
import app.raster.RasterLayer;
import app.scene.MeshBuffers;
import app.tile.HttpTileSource;
import app.view.MapView;
import map.layer.FlagLayer;
import map.layer.PlaceholderLayer;
import map.layer.ScalarLayer;
import map.layer.Scene;
import tileserver.TileServer;

/**
 * The renderer is driven directly through GLSurfaceView.Renderer's callbacks on the test thread,
 * with RecordingGL in place of GL.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRendererTest {
	private TileServer server;
	private MapModel model;

	@After
	public void tearDown() {
		if (model != null) {
			model.renderer.stop();
		}
		if (server != null) {
			server.stop();
		}
		System.clearProperty(HttpTileSource.SERVER_PROPERTY);
	}

	private RasterLayer rasterMap() throws Exception {
		server = new TileServer(0);
		// Set before the map and its tile source are built.
		System.setProperty(HttpTileSource.SERVER_PROPERTY, server.getAddress());
		model = new MapModel();
		// 1 << 20 is 1 MiB of compressed tiles, and 8 << 20 is 8 MiB of textures.
		model.options.setCompressedCacheSize(1 << 20);
		model.options.setTextureCacheSize(8 << 20);
		RasterLayer layer = new RasterLayer(new HttpTileSource(new WebMercatorProjection(), 0, 21, "http://127.0.0.1/{zoom}/{y}/{x}/"), 0);
		model.layers.setBaseLayer(layer);
		return layer;
	}

	/** Frames as GLSurfaceView draws them, until each tile the layer lists is drawn with its texture. */
	private static boolean drawUntilTextured(MapController renderer, RecordingGL rec, RasterLayer layer, MapModel model) throws InterruptedException {
		// At most 200 frames 50 ms apart, about 10 s, before giving up.
		for (int i = 0; i < 200; i++) {
			// Cleared every frame, so only textures bound in this frame count.
			rec.drawnTextures.clear();
			renderer.onDrawFrame(rec.gl);
			if (layer.getTiles() != null && !layer.getTiles().isEmpty()) {
				boolean all = true;
				for (MeshBuffers tile : layer.getTiles()) {
					// 0 means the tile has no texture yet.
					int texture = model.bitmapCache.peek(tile.key.id);
					all &= texture != 0 && rec.drawnTextures.contains(texture);
				}
				if (all) {
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void aFrameOverARasterLayerDrawsTheTilesUnderTheCamera() throws Exception {
		RasterLayer layer = rasterMap();
		MapController renderer = model.renderer;
		RecordingGL rec = RecordingGL.create();
		// the zoom is kept until the surface's size places the camera
		renderer.setZoomLevel(2);
		renderer.onSurfaceCreated(rec.gl, null);
		renderer.onSurfaceChanged(rec.gl, 512, 512);
		assertTrue(drawUntilTextured(renderer, rec, layer, model));
		for (MeshBuffers tile : layer.getTiles()) {
			// Every tile drawn is at the zoom set before the surface existed.
			assertEquals(2, tile.key.node.level);
		}
	}

	/** A renderer on a 512 x 512 surface, as GLSurfaceView sets it up. */
	private MapController surface(RecordingGL rec) {
		if (model == null) {
			model = new MapModel();
		}
		MapController renderer = model.renderer;
		// The same order GLSurfaceView uses: created, sized, then one frame to place the camera.
		renderer.onSurfaceCreated(rec.gl, null);
		renderer.onSurfaceChanged(rec.gl, 512, 512);
		renderer.onDrawFrame(rec.gl);
		return renderer;
	}

	/** Sends one touch event; xy holds x and y of each finger down. */
	private static void touch(MapController renderer, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Ids follow the finger's position in xy, so a finger keeps its id from one event to
			// the next.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now. Pressure 1 and precision 1 match a plain finger.
		renderer.onTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void assertNear(Point3D expected, Point3D actual, double tolerance) {
		assertEquals(expected.x, actual.x, tolerance);
		assertEquals(expected.y, actual.y, tolerance);
		assertEquals(expected.z, actual.z, tolerance);
	}

	@Test
	public void panPinchRotateAndTiltMoveTheCamera() {
		RecordingGL rec = RecordingGL.create();
		MapController renderer = surface(rec);
		renderer.setZoomLevel(3);

		// pan: the ground under the finger follows it
		Point3D grabbed = renderer.screenToMapPoint(256, 256, false);
		touch(renderer, MotionEvent.ACTION_DOWN, 256, 256);
		touch(renderer, MotionEvent.ACTION_MOVE, 256, 290);
		touch(renderer, MotionEvent.ACTION_MOVE, 256, 340);
		touch(renderer, MotionEvent.ACTION_UP, 256, 340);
		// Tolerance of 100 world units at zoom 3.
		assertNear(grabbed, renderer.screenToMapPoint(256, 340, false), 100);
		assertTrue(renderer.getFocusPoint().y > grabbed.y + 1000);

		// pinch: fingers spreading zoom in
		float zoom = renderer.getZoomLevel();
		touch(renderer, MotionEvent.ACTION_DOWN, 206, 256);
		// The second finger goes down, as pointer index 1.
		touch(renderer, MotionEvent.ACTION_POINTER_2_DOWN, 206, 256, 306, 256);
		// The moves spread the fingers 100 → 140 → 180 → 300 px. Only the last move's ratio is
		// expected to zoom: log2(300/180) ≈ 0.74.
		touch(renderer, MotionEvent.ACTION_MOVE, 186, 256, 326, 256);
		touch(renderer, MotionEvent.ACTION_MOVE, 166, 256, 346, 256);
		touch(renderer, MotionEvent.ACTION_MOVE, 106, 256, 406, 256);
		touch(renderer, MotionEvent.ACTION_POINTER_2_UP, 106, 256, 406, 256);
		touch(renderer, MotionEvent.ACTION_UP, 106, 256);
		// the last move spreads the fingers from 180 to 300 pixels apart
		assertEquals(zoom + Math.log(300 / 180.0) / Math.log(2), renderer.getZoomLevel(), 0.05);

		// a pinch the system cancels leaves the next one-finger drag a pan
		touch(renderer, MotionEvent.ACTION_DOWN, 206, 256);
		touch(renderer, MotionEvent.ACTION_POINTER_2_DOWN, 206, 256, 306, 256);
		touch(renderer, MotionEvent.ACTION_MOVE, 186, 256, 326, 256);
		// Cancelled mid-pinch, with no pointer-up or up event after it.
		touch(renderer, MotionEvent.ACTION_CANCEL, 186, 256, 326, 256);
		grabbed = renderer.screenToMapPoint(256, 256, false);
		touch(renderer, MotionEvent.ACTION_DOWN, 256, 256);
		touch(renderer, MotionEvent.ACTION_MOVE, 256, 290);
		touch(renderer, MotionEvent.ACTION_MOVE, 256, 340);
		touch(renderer, MotionEvent.ACTION_UP, 256, 340);
		assertNear(grabbed, renderer.screenToMapPoint(256, 340, false), 100);

		// rotate: fingers turning round their middle turn the heading
		float heading = renderer.getHeading();
		touch(renderer, MotionEvent.ACTION_DOWN, 156, 256);
		touch(renderer, MotionEvent.ACTION_POINTER_2_DOWN, 156, 256, 356, 256);
		// fingers 100 pixels from the middle, at 15, 30 and then 60 degrees: the last move turns 30
		touch(renderer, MotionEvent.ACTION_MOVE, 159.4f, 230.1f, 352.6f, 281.9f);
		touch(renderer, MotionEvent.ACTION_MOVE, 169.4f, 206, 342.6f, 306);
		touch(renderer, MotionEvent.ACTION_MOVE, 206, 169.4f, 306, 342.6f);
		touch(renderer, MotionEvent.ACTION_POINTER_2_UP, 206, 169.4f, 306, 342.6f);
		touch(renderer, MotionEvent.ACTION_UP, 206, 169.4f);
		// Wraps the difference into [-180, 180). For example, 20 → 350 gives (330 + 540) % 360 −
		// 180 = −30. Only the size is checked, not the direction.
		float turned = ((renderer.getHeading() - heading) % 360 + 540) % 360 - 180;
		assertEquals(30, Math.abs(turned), 2);

		// tilt: two fingers moving up together tilt the view
		float tilt = renderer.getTilt();
		touch(renderer, MotionEvent.ACTION_DOWN, 206, 300);
		touch(renderer, MotionEvent.ACTION_POINTER_2_DOWN, 206, 300, 306, 300);
		touch(renderer, MotionEvent.ACTION_MOVE, 206, 280, 306, 280);
		touch(renderer, MotionEvent.ACTION_MOVE, 206, 260, 306, 260);
		touch(renderer, MotionEvent.ACTION_MOVE, 206, 220, 306, 220);
		touch(renderer, MotionEvent.ACTION_MOVE, 206, 180, 306, 180);
		touch(renderer, MotionEvent.ACTION_POINTER_2_UP, 206, 180, 306, 180);
		// The fingers rose 120 px in all, of which 80 count.
		touch(renderer, MotionEvent.ACTION_UP, 206, 180);
		// 0.2 degrees a pixel over the 80 pixels moved once tilting was recognised
		assertEquals(tilt - 16, renderer.getTilt(), 1);
	}

	@Test
	public void aDoubleTapAndAnimationsReachTheirTargetOverTheirDuration() {
		RecordingGL rec = RecordingGL.create();
		MapController renderer = surface(rec);
		renderer.setZoomLevel(3);
		Point3D tapped = renderer.screenToMapPoint(300, 200, false);
		touch(renderer, MotionEvent.ACTION_DOWN, 300, 200);
		touch(renderer, MotionEvent.ACTION_UP, 300, 200);
		touch(renderer, MotionEvent.ACTION_DOWN, 300, 200);
		touch(renderer, MotionEvent.ACTION_UP, 300, 200);
		renderer.onDrawFrame(rec.gl);
		// Right after the double tap, the zoom has not moved yet. It animates from the current
		// value.
		assertEquals(3, renderer.getZoomLevel(), 0.01);
		// Advances Robolectric's clock, not real time, so the animation steps deterministically.
		ShadowSystemClock.advanceBy(Duration.ofMillis(150));
		renderer.onDrawFrame(rec.gl);
		assertTrue(renderer.getZoomLevel() > 3.3 && renderer.getZoomLevel() < 4);
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		renderer.onDrawFrame(rec.gl);
		// 350 ms after the tap, the animation has finished exactly one level up.
		assertEquals(4, renderer.getZoomLevel(), 0.001);
		// A double tap also brings the tapped point to the focus.
		assertNear(tapped, renderer.getFocusPoint(), 1);

		// a two-finger tap zooms out
		touch(renderer, MotionEvent.ACTION_DOWN, 200, 256);
		touch(renderer, MotionEvent.ACTION_POINTER_2_DOWN, 200, 256, 300, 256);
		touch(renderer, MotionEvent.ACTION_POINTER_2_UP, 200, 256, 300, 256);
		touch(renderer, MotionEvent.ACTION_UP, 200, 256);
		renderer.onDrawFrame(rec.gl);
		ShadowSystemClock.advanceBy(Duration.ofMillis(400));
		renderer.onDrawFrame(rec.gl);
		// 400 ms is enough for the zoom-out animation to finish: one level down, from 4 to 3.
		assertEquals(3, renderer.getZoomLevel(), 0.001);

		renderer.animateZoom(6, 500);
		Point3D target = renderer.screenToMapPoint(100, 400, false);
		// Both 500 ms animations start together and run side by side.
		renderer.animateFocus(target.x, target.y, target.z, 500, false);
		renderer.onDrawFrame(rec.gl);
		// The first frame after starting does not move the zoom yet.
		assertFalse(renderer.getZoomLevel() > 3.01);
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		renderer.onDrawFrame(rec.gl);
		assertEquals(6, renderer.getZoomLevel(), 0.001);
		assertNear(target, renderer.getFocusPoint(), 1);
	}

	/** The map listener of the app, as far as the taps go. */
	private static class TapListener extends OverlayHost {
		volatile MapFeature selected;
		volatile boolean tappedEmpty;
		final java.util.List<Boolean> emptyLongClicks = new java.util.concurrent.CopyOnWriteArrayList<Boolean>();

		@Override
		public boolean onSelectionUpdated(MapFeature feature, boolean longClick) {
			selected = feature;
			return true;
		}

		@Override
		public void onTapEmpty(double x, double y, boolean longClick) {
			tappedEmpty = true;
			emptyLongClicks.add(longClick);
		}
	}

	private static Marker marker(double x, double y, String title) {
		// A 32 × 32 red pin, drawn at a quarter of its size.
		Bitmap pin = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		pin.eraseColor(0xFFFF0000);
		BitmapMarkerOptions options = BitmapMarkerOptions.builder().setNormalBitmap(pin).setImageScale(0.25f).build();
		TextStyle style = TextStyle.builder().build();
		return new Marker(new Point2D(x, y), new MapView(title, "open network", style), options, title);
	}

	/** Frames until done, at most about 5 s. */
	private static void drawUntil(MapController renderer, RecordingGL rec, java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			renderer.onDrawFrame(rec.gl);
			Thread.sleep(20);
		}
	}

	/** A new map whose overlay host is the listener, with a scene of markers. */
	private Scene sceneTappedTo(TapListener listener) {
		model = new MapModel();
		model.options.setOverlayHost(listener);
		Scene scene = new Scene(new WebMercatorProjection());
		model.layers.addLayer(scene);
		return scene;
	}

	/** A tap on the screen at the world point p. */
	private static void tapAt(MapController renderer, Point3D p) {
		Point2D at = renderer.projectToScreen(p.x, p.y, p.z);
		touch(renderer, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y);
		touch(renderer, MotionEvent.ACTION_UP, (float) at.x, (float) at.y);
	}

	@Test
	public void markersArePlacedDrawnAndTappedAndTheirLabelPopsUp() throws Exception {
		TapListener listener = new TapListener();
		Scene scene = sceneTappedTo(listener);
		// beside is 1000 units from near, so they overlap at zoom 3. far is 4,000,000 units away
		// and overlaps nothing.
		final Marker near = marker(0, 0, "cafe"), beside = marker(1000, 0, "hidden"), far = marker(4000000, 0, "station");
		scene.addItems(java.util.Arrays.asList(near, beside, far));
		final RecordingGL rec = RecordingGL.create();
		final MapController renderer = surface(rec);
		renderer.setView(new GLSurfaceView(RuntimeEnvironment.getApplication()));
		renderer.setZoomLevel(3);
		renderer.requestUpdate();

		// the markers are placed and drawn; TargetFinder keeps overlapping ones apart
		drawUntil(renderer, rec, () -> far.getState() != null && far.getState().placed);
		assertTrue(near.getState().placed && beside.getState().placed && far.getState().placed);
		rec.drawnTextures.clear();
		renderer.onDrawFrame(rec.gl);
		assertTrue(rec.drawnTextures.size() > 1);
		// A fresh finder over the renderer's camera repeats the overlap decision outside the frame
		// loop.
		TargetFinder finder = new TargetFinder(renderer.getMapState().getProjection());
		finder.setCamera(renderer.getCameraFrame());
		assertTrue(finder.place(near));
		assertFalse(finder.place(beside));
		assertTrue(finder.place(far));
		// After release, beside places, so release drops the boxes already taken.
		finder.release();
		assertTrue(finder.place(beside));

		// a tap on the placed marker reaches the listener with it, and its label pops up
		Marker shown = far;
		tapAt(renderer, shown.getState().point);
		drawUntil(renderer, rec, () -> listener.selected != null);
		assertEquals(shown, listener.selected);
		assertTrue(shown.getView().isAttached());

		// a tap beside it reaches onTapEmpty
		touch(renderer, MotionEvent.ACTION_DOWN, 20, 20);
		touch(renderer, MotionEvent.ACTION_UP, 20, 20);
		drawUntil(renderer, rec, () -> listener.tappedEmpty);
		assertEquals(java.util.Arrays.asList(false), listener.emptyLongClicks);

		// a long press there reaches it as a long click
		touch(renderer, MotionEvent.ACTION_DOWN, 20, 20);
		// The finger stays down while frames run until the long press is reported. Only then is it
		// lifted.
		drawUntil(renderer, rec, () -> listener.emptyLongClicks.size() > 1);
		touch(renderer, MotionEvent.ACTION_UP, 20, 20);
		assertEquals(java.util.Arrays.asList(false, true), listener.emptyLongClicks);
	}

	@Test
	public void aTappedMarkerZoomedOutPastItsLevelsLosesItsLabel() throws Exception {
		TapListener listener = new TapListener();
		Scene scene = sceneTappedTo(listener);
		// shown from zoom 3 up, as the app's network markers are from their least zoom
		final Marker cafe = marker(0, 0, "cafe");
		ZoomLevels<BitmapMarkerOptions> levels = new ZoomLevels<>();
		// valueAt(0) is the marker's only set of options, now keyed to zoom 3 and up.
		levels.put(3, cafe.getOptions().valueAt(0));
		cafe.setOptions(levels);
		scene.addItem(cafe);
		final RecordingGL rec = RecordingGL.create();
		final MapController renderer = surface(rec);
		renderer.setView(new GLSurfaceView(RuntimeEnvironment.getApplication()));
		renderer.setZoomLevel(3);
		renderer.requestUpdate();
		drawUntil(renderer, rec, () -> cafe.getState() != null && cafe.getState().placed);
		tapAt(renderer, cafe.getState().point);
		drawUntil(renderer, rec, () -> cafe.getView().isAttached());
		assertEquals(cafe, listener.selected);

		// zoomed out below its levels the marker is hidden; moving the view takes its label off
		renderer.setZoomLevel(2);
		renderer.requestUpdate();
		// Below zoom 3, the marker keeps its state but has no options.
		drawUntil(renderer, rec, () -> cafe.getState().options == null);
		// Still below 3. The view change is what detaches the label.
		renderer.setZoomLevel(2.5f);
		drawUntil(renderer, rec, () -> !cafe.getView().isAttached());
		assertFalse(cafe.getView().isAttached());
	}

	@Test
	public void theStereoRendererAndTheGlobeDrawTheSameLayers() throws Exception {
		RasterLayer layer = rasterMap();
		// The default renderer is stopped before it is replaced.
		model.renderer.stop();

		// stereo: the display takes the side-by-side format, each eye draws every tile
		StereoMapRenderer stereo = new StereoMapRenderer(model, model.renderContext.createRenderMode(model.options.getProjectionType()));
		model.renderer = stereo;
		stereo.setView(new GLSurfaceView(RuntimeEnvironment.getApplication()));
		RecordingGL rec = RecordingGL.create();
		stereo.onSurfaceCreated(rec.gl, null);
		// 1024 × 512, so each eye gets a 512 × 512 half.
		stereo.onSurfaceChanged(rec.gl, 1024, 512);
		// stereoEnabled is private and set by reflection. Renaming the field breaks this test at
		// run time, not at compile time.
		java.lang.reflect.Field enabled = StereoMapRenderer.class.getDeclaredField("stereoEnabled");
		enabled.setAccessible(true);
		enabled.setBoolean(stereo, true);
		stereo.setZoomLevel(2);
		stereo.requestUpdate();
		assertTrue(drawUntilTextured(stereo, rec, layer, model));
		int texture = model.bitmapCache.peek(layer.getTiles().get(0).key.id);
		// Once for each eye.
		assertEquals(2, java.util.Collections.frequency(rec.drawnTextures, texture));
		stereo.stop();

		// globe: the projection option gives a renderer on the globe, drawing the same layer
		model.options.setProjectionType(1);
		assertTrue(model.renderContext.selectRenderer(model.options.getProjectionType(), model.options.getRenderModeId()));
		assertTrue(model.renderer.getMapState() instanceof app.projection.GlobeProjection);
		// Reuses the same model, whose renderer is now the globe one.
		MapController globe = surface(rec);
		globe.setZoomLevel(2);
		globe.requestUpdate();
		assertTrue(drawUntilTextured(globe, rec, layer, model));
	}

	@Test
	public void aCaptureIsHandedOutAfterAFastFrameOnceTheWorkersAreIdle() throws Exception {
		RecordingGL rec = RecordingGL.create();
		MapController renderer = surface(rec);
		final Bitmap[] captured = new Bitmap[1];
		renderer.captureBitmap(bitmap -> captured[0] = bitmap);
		drawUntil(renderer, rec, () -> captured[0] != null);
		// The capture covers the whole 512 × 512 surface.
		assertEquals(512, captured[0].getWidth());
		assertEquals(512, captured[0].getHeight());
	}

	@Test
	public void aCaptureOfARegionAboveTheBottomHoldsThatRegion() {
		// a 1-pixel-wide framebuffer whose row r (from the bottom) is blue r, in GL's RGBA bytes
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, m, a) -> {
			for (int r = 0; r < (Integer) a[3]; r++) {
				((IntBuffer) a[6]).put(r, 0xFF000000 | r << 16);
			}
			return null;
		});
		Bitmap rows = TextureUtils.captureFramebuffer(gl, 0, 2, 1, 2);
		// The bitmap's top row is the region's higher framebuffer row: GL counts rows from the
		// bottom, bitmaps from the top.
		assertEquals(0xFF000003, rows.getPixel(0, 0));
		assertEquals(0xFF000002, rows.getPixel(0, 1));
	}

	@Test
	public void aSingularViewIsNeitherInvertedNorUnprojected() {
		// An all-zero matrix is singular, so it cannot be inverted.
		assertFalse(ArrayUtils.invertMatrix(new double[16], 0, new double[16], 0));
		float[] identity = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		// An all-zero model-view matrix leaves the point with nowhere to map back to.
		assertFalse(ArrayUtils.unprojectToWorld(256, 256, 0, new double[16], 0, identity, 0, new int[] { 0, 0, 512, 512 }, new double[3], 0));
	}

	/** A model whose part "wall" takes a 1 x 1 texture (size 1, one red RGBA pixel). */
	private static NmlModel house() throws Exception {
		NmlModel.ModelEntry wall = new NmlModel.ModelEntry();
		wall.id = 5;
		wall.texture = (Texture) new Texture().getParserForType().parseFrom(new byte[] { 8, 1, 18, 4, -1, 0, 0, -1 });
		// One triangle with 100-unit legs, with a texture coordinate per corner.
		NmlModelData part = new NmlModelData(new float[] { 0, 0, 0, 100, 0, 0, 0, 100, 0 }, new short[] { 0, 1, 2 },
				null, new float[] { 0, 0, 1, 0, 0, 1 }, "wall");
		return new NmlModel(null, 7, new Nml(java.util.Collections.singletonMap("body", part)),
				java.util.Collections.singletonMap("wall", wall), new Point2D(0, 0), new Vector3D(0, 0, 0), new Vector3D(0, 0, 1), 0, null);
	}

	/** At zoom 3, frames until the first texture the renderer makes is drawn; whether a frame then draws it. */
	private static boolean drawsTheFirstTexture(MapController renderer, RecordingGL rec) throws Exception {
		renderer.setZoomLevel(3);
		renderer.requestUpdate();
		drawUntil(renderer, rec, () -> rec.drawnTextures.contains(1));
		rec.drawnTextures.clear();
		renderer.onDrawFrame(rec.gl);
		return rec.drawnTextures.contains(1);
	}

	@Test
	public void aModelOnAScalarLayerIsDrawnWithItsTextureUploadedOnce() throws Exception {
		model = new MapModel();
		final NmlModel house = house();
		final boolean[] broken = { false };
		final int[] reads = { 0 };
		// a layer of models lists its visible ones itself
		ScalarLayer layer = new ScalarLayer() {
			{
				projection = new WebMercatorProjection();
			}

			@Override
			public void calculateVisibleElements(Geometry geometry, int zoomLevel) {
				setItems(java.util.Collections.singletonList(house));
			}

			@Override
			public java.util.List<NmlModel> getItems() {
				// Counts reads, so the test can tell whether the renderer keeps retrying a broken
				// layer.
				reads[0]++;
				if (broken[0]) {
					throw new IllegalStateException("broken");
				}
				return super.getItems();
			}
		};
		layer.addItem(house);
		model.layers.addLayer(layer);
		RecordingGL rec = RecordingGL.create();
		MapController renderer = surface(rec);
		assertTrue(drawsTheFirstTexture(renderer, rec));
		// Uploaded once, however many frames drew it.
		assertEquals(Arrays.asList(1), rec.uploadedTextures);

		// once its layer throws, the renderer frees its texture and no new one is made each frame
		broken[0] = true;
		reads[0] = 0;
		for (int i = 0; i < 3; i++) {
			renderer.onDrawFrame(rec.gl);
		}
		// Over three frames, the throwing layer is read only once.
		assertEquals(1, reads[0]);
		assertEquals(Arrays.asList(1), rec.deletedTextures);
	}

	@Test
	public void aModelWithNoZoomLevelsOnAScalarLayerWithTheDefaultTaskIsListedAndDrawn() throws Exception {
		model = new MapModel();
		// calculateVisibleElements is left as inherited here.
		ScalarLayer layer = new ScalarLayer() {
			{
				projection = new WebMercatorProjection();
			}
		};
		layer.addItem(house());
		model.layers.addLayer(layer);
		RecordingGL rec = RecordingGL.create();
		assertTrue(drawsTheFirstTexture(surface(rec), rec));
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void aFlatPolygonWithAHoleIsDrawnWithItsOptionsItsImageRepeatingAlongItsWidth() throws Exception {
		model = new MapModel();
		OverlayOptions options = new OverlayOptions(new BaseOptions.BaseOptionsBuilder().setColor(0xFF00FF00));
		// an image 200 m across and 100 m down (at zoom 0), on a field 400 m across and 100 m down
		options.overlayImage = OverlayImage.fromScaled(Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888), 200);
		Polygon field = new Polygon(Arrays.asList(new Point2D(0, 0), new Point2D(400, 0), new Point2D(400, 100), new Point2D(0, 100)),
				Collections.singletonList(Arrays.asList(new Point2D(150, 25), new Point2D(250, 25), new Point2D(250, 75), new Point2D(150, 75))),
				null, new ZoomLevels<>(options), null);
		PlaceholderLayer layer = new PlaceholderLayer() {
			{
				projection = new WebMercatorProjection();
			}
		};
		Polygon lawn = new Polygon(Arrays.asList(new Point2D(0, 200), new Point2D(400, 200), new Point2D(0, 300)), null, null,
				new ZoomLevels<>(options), null);
		layer.addItems(Arrays.asList(lawn, field));
		model.layers.addLayer(layer);
		RecordingGL rec = RecordingGL.create();
		MapController renderer = surface(rec);
		assertTrue(drawsTheFirstTexture(renderer, rec));
		// The coordinates are interleaved u, v, so an even index is u and an odd index is v.
		float[] uv = field.getState().uv, min = { uv[0], uv[1] }, max = { uv[0], uv[1] };
		for (int i = 2; i < uv.length; i++) {
			min[i % 2] = Math.min(min[i % 2], uv[i]);
			max[i % 2] = Math.max(max[i % 2], uv[i]);
		}
		// twice across the width, once down the height
		assertEquals(2, max[0] - min[0], 1e-3);
		assertEquals(1, max[1] - min[1], 1e-3);

		// a refreshed polygon has no texture coordinates until its next zoom: drawn first in a new
		// GL context, it takes none, and the field's stay in step with its vertices
		layer.refreshItem(lawn);
		renderer.onSurfaceCreated(rec.gl, null);
		renderer.onDrawFrame(rec.gl);
		assertEquals(0, rec.drawsPastTexCoords);
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void anOutlinesPatternRunsOnFromSegmentToSegment() throws Exception {
		model = new MapModel();
		OverlayOptions options = new OverlayOptions(new BaseOptions.BaseOptionsBuilder().setColor(0xFF00FF00));
		options.group = new GroupOptions(new BaseOptions.BaseOptionsBuilder().setColor(0xFF0000FF));
		// a pattern 4 pixels long whose repeats along sides 4000 m and 1100 m long end between pixels
		options.group.shape = OverlayImage.fromScaled(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0.004f);
		options.group.label = new LabelOptions(new BaseOptions.BaseOptionsBuilder().setColor(0xFF000000));
		options.group.label.labelImage = OverlayImage.fromScaled(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0.004f);
		PlaceholderLayer layer = new PlaceholderLayer() {
			{
				projection = new WebMercatorProjection();
			}
		};
		layer.addItem(new Polygon(Arrays.asList(new Point2D(0, 0), new Point2D(4000, 0), new Point2D(4000, 1100), new Point2D(0, 1100)),
				null, null, new ZoomLevels<>(options), null));
		model.layers.addLayer(layer);
		RecordingGL rec = RecordingGL.create();
		assertTrue(drawsTheFirstTexture(surface(rec), rec));
		// two triangles a segment: V at the end of one (third corner) meets V at the next one's start
		java.util.List<float[]> walls = rec.texCoords(1);
		// 4 sides × 2 triangles.
		assertEquals(8, walls.size());
		for (int i = 0; i + 2 < walls.size(); i += 2) {
			// Index 5 is V of a triangle's third corner, and index 1 is V of the first corner of
			// the next segment's first triangle.
			double step = walls.get(i)[5] - walls.get(i + 2)[1];
			assertEquals(Math.round(step), step, 1e-3);
		}
		// each corner's label stands upright: its lower corners take the image's bottom row
		float[] label = rec.texCoords(2).get(0);
		// Bottom corner V = 1, top corner V = 0.
		assertEquals(1, label[1], 0);
		assertEquals(0, label[5], 0);
	}

	/** The label "Main St" at x, y; a path label lies along a line 40 km long through it. */
	private static PathSurface label(TextOptions style, double x, double y, boolean path) {
		PathSurface label = new PathSurface(new Point2D(x, y), null, new ZoomLevels<>(style), "Main St", null);
		if (path) {
			AbstractOverlay.PolylineRenderer line = new AbstractOverlay.PolylineRenderer();
			line.points = Arrays.asList(new Point2D(x - 20000, y), new Point2D(x + 20000, y));
			label.setRenderer(line);
		}
		return label;
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void pathLabelsStandAtThePointLabelsSizeAndArePlacedByTheirBoxes() throws Exception {
		model = new MapModel();
		ShapeOptions.ShapeOptionsBuilder builder = new ShapeOptions.ShapeOptionsBuilder();
		builder.setColor(0xFF202020);
		TextOptions style = new TextOptions(builder);
		style.typeface = Typeface.DEFAULT;
		FlagLayer layer = new FlagLayer(new WebMercatorProjection());
		// a and b overlap side by side; c and d, one above the other, are clear of each other
		final PathSurface a = label(style, 0, 0, true), b = label(style, 800, 0, true), c = label(style, 0, 3000, true),
				d = label(style, 0, 3800, true);
		layer.addItems(Arrays.asList(label(style, 0, -3000, false), a, b, c, d));
		model.layers.addLayer(layer);
		final RecordingGL rec = RecordingGL.create();
		MapController renderer = surface(rec);
		renderer.setZoomLevel(10);
		renderer.requestUpdate();
		// Four distinct textures: the point label plus three of the four path labels.
		drawUntil(renderer, rec, () -> c.getState().placed && d.getState().placed && new HashSet<>(rec.drawnTextures).size() == 4);
		assertTrue(c.getState().placed && d.getState().placed);
		// Exactly one of the overlapping pair is placed.
		assertTrue(a.getState().placed != b.getState().placed);

		// the point label and the three path labels shown are drawn at one size
		rec.drawnTextures.clear();
		renderer.onDrawFrame(rec.gl);
		java.util.List<float[]> extents = new java.util.ArrayList<>();
		for (int texture : new HashSet<>(rec.drawnTextures)) {
			extents.add(rec.extent(texture));
		}
		assertEquals(4, extents.size());
		for (float[] e : extents) {
			// Extents are x0, y0, x1, y1, so the width and height must match the first label's.
			assertEquals(extents.get(0)[2] - extents.get(0)[0], e[2] - e[0], 0.1);
			assertEquals(extents.get(0)[3] - extents.get(0)[1], e[3] - e[1], 0.1);
		}
	}

	@Test
	public void aLabelTappedInTheFrameThatMakesItsTextureIsPicked() throws Exception {
		model = new MapModel();
		TapListener listener = new TapListener();
		model.options.setOverlayHost(listener);
		ShapeOptions.ShapeOptionsBuilder builder = new ShapeOptions.ShapeOptionsBuilder();
		builder.setColor(0xFF202020);
		TextOptions style = new TextOptions(builder);
		style.typeface = Typeface.DEFAULT;
		style.pickable = true;
		FlagLayer layer = new FlagLayer(new WebMercatorProjection());
		final PathSurface cafe = label(style, 0, 0, false);
		layer.addItem(cafe);
		model.layers.addLayer(layer);
		// The zoom is set before the surface exists. The first frame uses it.
		model.renderer.setZoomLevel(10);
		RecordingGL rec = RecordingGL.create();
		MapController renderer = surface(rec);
		renderer.requestUpdate();
		// This only sleeps and draws no frame, so the first frame drawn after it is the one that
		// makes the label's texture.
		for (int i = 0; i < 250 && !(cafe.getState() != null && cafe.getState().placed); i++) {
			Thread.sleep(20);
		}
		tapAt(renderer, cafe.getState().point);
		// the tap is told once the double tap's time is out, before the next frame
		Thread.sleep(600);
		drawUntil(renderer, rec, () -> renderer.getSelection() != null || listener.tappedEmpty);
		assertEquals(cafe, renderer.getSelection());
	}
}
