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
	public static class CacheEntry { public BaseOptions value; public int level; }
	public Object userData;

	protected MapView mapView;
	protected ZoomLevels<?> font;
	/**
	 * Volatile because getCache reads the cache without the lock.
	 */
	protected volatile CacheEntry cache;
	protected boolean visible;
	protected DataLayer<?> layer;
	protected Source<?> source;
	protected long position;

	public MapFeature(MapView mapView, ZoomLevels<?> font, Object userData) {
		// Position stays -1 until setPosition is called.
		this.position = -1;
		this.visible = true;
		this.layer = null;
		this.source = null;
		this.mapView = mapView;
		this.font = font;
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
			// Update runs only when the layer has a style, because getView returns that style and
			// update projects through it.
			if (layer.getStyle() != null)
				update();
		}
	}
	public abstract Point3D transform(Point3D unproject);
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
	public abstract Geometry getOffset();
	public CacheEntry getCache() {
		return cache;
	}
	public MapView getRenderer() {
		return mapView;
	}
	public DataLayer<?> getLayer() {
		return layer;
	}
	/**
	 * The layer's projection takes precedence over the source's; the result is null when neither
	 * is attached.
	 */
	protected Terrain getMap() {
		MapLayer mapLayer = layer;
		if (mapLayer != null)
			return mapLayer.getProjection();
		else if (source != null)
			return source.getProjection();
		else
			return null;
	}
	protected Projection getView() {
		MapLayer mapLayer = layer;
		if (mapLayer != null)
			return mapLayer.getStyle();
		else
			return null;
	}
	public boolean isVisible() {
		return visible;
	}
	protected void notifyChanged() {
		if (layer != null)
			layer.refreshItem(this);
		if (source != null)
			source.update(this);
	}
	public synchronized void setZoomLevel(int maxLevel) {
		if (cache == null) return;
		cache.level = maxLevel;
		cache.value = visible ? font.valueAt(maxLevel) : null;
	}
	public void setPosition(long position) {
		this.position = position;
	}
	protected void replaceCache(CacheEntry cache) {
		// The new entry inherits the zoom level and font, so replacing it keeps zoom state until
		// the next setZoomLevel.
		if (this.cache != null) {
			cache.level = this.cache.level;
			cache.value = this.cache.value;
		}
		this.cache = cache;
	}
}
