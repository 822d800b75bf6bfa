package app.overlay;

import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.marker.BitmapMarkerOptions;
import app.marker.ZoomLevels;
import projection.Projection;
import app.projection2.Terrain;
import app.view.MapView;

/**
 * A marker placed at a map position, with options chosen per zoom level.
 */
public class Marker extends AbstractOverlay {
	/**
	 * The zoom of the last setZoomLevel, as getState().zoom holds it.
	 */
	private int zoom;

	public Marker(Point2D mapPos, MapView mapView, BitmapMarkerOptions options, Object title) {
		// A single options object is wrapped so that it applies at every zoom level.
		this(mapPos, mapView, new ZoomLevels<BitmapMarkerOptions>(options), title);
	}

	public Marker(Point2D mapPos, MapView mapView, ZoomLevels<BitmapMarkerOptions> options, Object title) {
		super(mapView, mapPos, options, title);
	}
	
	@Override
	public MarkerState getState() {
		return (MarkerState) state;
	}
	
	@SuppressWarnings("unchecked")
	public ZoomLevels<BitmapMarkerOptions> getOptions() {
		return (ZoomLevels<BitmapMarkerOptions>) options;
	}

	public void setOptions(ZoomLevels<BitmapMarkerOptions> zoomLevels) {
		// Equal options skip invalidate(), so resetting the same levels costs no redraw.
		if (!zoomLevels.equals(options)) {
			this.options = zoomLevels;
			invalidate();
		}
	}

	/**
	 * Refreshes the state with the local frame and 3D position.
	 */
	@Override
	public void update() {
		Terrain t = getTerrain();
		Projection pr = getProjection();
		
		// The renderer's geometry is refreshed before the marker state is replaced.
		if (renderer != null) {
			renderer.updateGeometry(t, pr);
		}

		// The anchor goes through the terrain's internal coordinates before projection, so the
		// state sits at the projected world point.
		Point3D posWorld = pr.projectPoint(t.unprojectPoint3(anchor));
		double[] localFrame = pr.getLocalFrame(posWorld);
		MarkerState state = new MarkerState(posWorld, localFrame, rotation);
		applyState(state);
	}

	@Override
	public Geometry getGeometry()  {
		Terrain t = getTerrain();
		Projection pr = getProjection();
		
		if (renderer != null) {
			return renderer.buildGeometry(t, pr);
		}
		Point2D pos = t.unprojectPoint3(anchor);
		return new Geometry(pos.x, pos.y);
	}
	
	@Override
	public synchronized void setZoomLevel(int zoomLevel) {
		MarkerState s = getState();
		if (s == null)
			return;
		// With visible off, newlevel stays null and the marker is never placed.
		BitmapMarkerOptions newlevel = null;
		if (visible)
			newlevel = (BitmapMarkerOptions) options.valueAt(zoomLevel);
		s.zoom = zoom = zoomLevel;
		s.options = newlevel;
		// A zoom level without options unplaces the marker.
		if (newlevel == null)
			s.placed = false;
		else if (newlevel.visible && this.renderer == null) { // don't apply placement for renderer
			s.placed = true;
		}
	}
	
	@Override
	public String toString() {
		return "Marker [mapPos=" + anchor + "]";
	}

	@Override
	public synchronized void placeAt(Point3D point, float rotation) {
		Projection pr = getProjection();
		// Without a projection the call is ignored and the old state stays.
		if (pr != null) {
			double[] localFrame = pr.getLocalFrame(point);
			// The rotation goes in the state's third value, which the renderers turn the marker by.
			applyState(new MarkerState(point, localFrame, rotation));
		}
	}
	
	public int getZoom() {
		return zoom;
	}

	/**
	 * The z-index of the options at the current zoom, by which sprites are drawn in order; 0
	 * without options.
	 */
	public float getZIndex() {
		MarkerState s = getState();
		return s != null && s.options != null ? ((BitmapMarkerOptions) s.options).zIndex : 0;
	}

	/**
	 * The render state for a marker.
	 */
	public static class MarkerState extends RenderState {
		public MarkerState(Point3D pos, double[] localFrame, float rotation) {
			super(pos, localFrame, rotation);
		}

		@Override
		public float getPixelWidth() {
			// With no options for the current zoom the marker measures 0 by 0 pixels.
			BitmapMarkerOptions options = (BitmapMarkerOptions) this.options;
			return options != null ? options.normalImage.widthMeters : 0;
		}

		@Override
		public float getPixelHeight() {
			BitmapMarkerOptions options = (BitmapMarkerOptions) this.options;
			return options != null ? options.normalImage.heightMeters : 0;
		}
	}
}
