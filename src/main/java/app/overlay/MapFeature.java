package app.overlay;

import app.geometry.Geometry;
import app.geometry.Point3D;
import app.marker.BaseOptions;
import app.marker.ZoomLevels;
import app.projection2.Terrain;
import app.layer.MapLayer;
import app.view.MapView;
import app.source.Source;
import map.layer.DataLayer;
import projection.Projection;

public abstract class  MapFeature {
	public static class State { public BaseOptions options; public int zoom; }
	public Object userData;

	protected MapView mapView;
	protected ZoomLevels<?> options;
	/**
	 * Volatile because getState reads the state without the lock.
	 */
	protected volatile State state;
	protected boolean visible;
	protected DataLayer<?> layer;
	protected Source<?> source;
	protected long position;

	public MapFeature(MapView mapView, ZoomLevels<?> zoomLevels, Object userData) {
		// Position stays -1 until setPosition is called.
		this.position = -1;
		this.visible = true;
		this.layer = null;
		this.source = null;
		this.mapView = mapView;
		this.options = zoomLevels;
		this.userData = userData;
	}
	public void attachSource(Source<?> source) {
		// Attaching the same source again is a no-op; a different one throws until detachSource is
		// called.
		if (source == this.source) return;
		if (this.source != null) {
			throw new UnsupportedOperationException("Element already attached to data source");
		} else
			this.source = source;
	}
	public void attachLayer(DataLayer<?> layer) {
		if (layer == this.layer) return;
		if (this.layer != null) {
			throw new UnsupportedOperationException("Element already attached to layer");
		}
		else {
			this.layer = layer;
			// Update runs only when the layer has a style, because getProjection returns that style and
			// update projects through it.
			if (layer.getStyle() != null)
				update();
		}
	}
	public abstract Point3D pointAt(Point3D unproject);
	public abstract void update();
	public void detachSource() {
		source = null;
	}
	public void detachLayer() {
		layer = null;
	}
	public Source<?> getSource() {
		return source;
	}
	public long getPosition() {
		return position;
	}
	public abstract Geometry getGeometry();
	public State getState() {
		return state;
	}
	public MapView getView() {
		return mapView;
	}
	public DataLayer<?> getLayer() {
		return layer;
	}
	/**
	 * The layer's projection takes precedence over the source's; the result is null when neither
	 * is attached.
	 */
	protected Terrain getTerrain() {
		MapLayer mapLayer = layer;
		if (mapLayer != null)
			return mapLayer.getProjection();
		else if (source != null)
			return source.getProjection();
		else
			return null;
	}
	protected Projection getProjection() {
		MapLayer mapLayer = layer;
		if (mapLayer != null)
			return mapLayer.getStyle();
		else
			return null;
	}
	public boolean isVisible() {
		return visible;
	}
	protected void invalidate() {
		if (layer != null)
			layer.refreshItem(this);
		if (source != null)
			source.update(this);
	}
	public synchronized void setZoomLevel(int zoom) {
		if (state == null) return;
		state.zoom = zoom;
		// A feature with no zoom levels keeps no options, and is shown at every zoom.
		state.options = visible && options != null ? options.valueAt(zoom) : null;
	}
	public void setPosition(long position) {
		this.position = position;
	}
	protected void setState(State newState) {
		// The new entry inherits the zoom level and options, so replacing it keeps zoom state until
		// the next setZoomLevel.
		if (this.state != null) {
			newState.zoom = this.state.zoom;
			newState.options = this.state.options;
		}
		this.state = newState;
	}
}
