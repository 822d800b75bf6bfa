/*
 * Checks that a bitmap marker and a text label in a flat data layer take their options from a
 * ZoomLevels table at each zoom set on them. The marker's table has a default for low zooms and an
 * override from zoom 10. The label's font table has no default, so below its first entry the label
 * has no options and is not placed.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import app.geometry.Point2D;
import app.marker.BitmapMarkerOptions;
import app.marker.ShapeOptions;
import app.marker.TextOptions;
import app.marker.ZoomLevels;
import map.layer.DataLayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerTest {
	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void markerAndLabelTakeTheOptionsOfTheCurrentZoom() {
		BitmapMarkerOptions far = BitmapMarkerOptions.builder().setNormalBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build();
		BitmapMarkerOptions near = BitmapMarkerOptions.builder().setNormalBitmap(Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888)).setImageScale(2).build();
		// far is the table's default; near applies from zoom 10 upward, as the asserts at zoom 12
		// and zoom 3 show.
		ZoomLevels<BitmapMarkerOptions> levels = new ZoomLevels<>(far);
		levels.put(10, near);
		Marker marker = new Marker(new Point2D(1000, 2000), null, levels, "wifi");
		DataLayer<MapFeature> layer = MapFixture.layer();
		layer.addItem(marker);
		// MapFixture's world units are Web Mercator meters, so after the marker is added to the
		// layer its state point equals the point it was given.
		assertEquals(1000, marker.getState().point.x, 1e-6);
		assertEquals(2000, marker.getState().point.y, 1e-6);

		marker.setZoomLevel(12);
		assertSame(near, marker.getState().options);
		assertEquals(12, marker.getState().zoom);
		assertEquals(near.normalImage.widthMeters, marker.getState().getPixelWidth(), 0);
		marker.setZoomLevel(3);
		assertSame(far, marker.getState().options);

		ShapeOptions.ShapeOptionsBuilder builder = new ShapeOptions.ShapeOptionsBuilder();
		builder.setColor(0xFF202020);
		TextOptions style = new TextOptions(builder);
		style.typeface = Typeface.DEFAULT;
		// This table has no default, so the font applies only from zoom 5 on.
		ZoomLevels<TextOptions> font = new ZoomLevels<>();
		font.put(5, style);
		PathSurface label = new PathSurface(new Point2D(1000, 2000), null, font, "Cafe", "wifi");
		layer.addItem(label);
		label.setZoomLevel(7);
		PathSurface.TextState state = label.getState();
		assertSame(style, state.options);
		assertEquals("Cafe", state.metrics.text);
		assertSame(style, state.metrics.style);
		assertTrue("a visible label is placed", state.placed);
		label.setZoomLevel(2);
		// At zoom 2, below the font's first level, the label has no options and is left unplaced.
		assertNull(label.getState().options);
		assertFalse(label.getState().placed);

		// a font with no typeface stays on the label from zoom to zoom
		TextOptions plain = new TextOptions(builder);
		PathSurface sign = new PathSurface(new Point2D(1000, 2000), null, new ZoomLevels<>(plain), "Bar", null);
		layer.addItem(sign);
		sign.setZoomLevel(7);
		sign.setZoomLevel(8);
		assertSame(plain, sign.getState().metrics.style);
	}
}
