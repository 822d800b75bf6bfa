package app.layer;

import app.geometry.MapModel;
import app.geometry.ZoomRange;
import app.projection2.Terrain;
import projection.Projection;

/**
 * Describes map layer.
 * This abstract class is parent for raster and vector layers.
 */
public abstract class MapLayer {

	protected Projection style;
	/**
	 * Volatile so getMap sees the latest attach or detach without taking the setMap lock.
	 */
	protected volatile MapModel map;
	protected Terrain projection;
	protected boolean visible = true;
    /**
     * Half-open range [min, max). The default accepts every resolution from 0 upward but rejects
     * infinity itself.
     */
    protected ZoomRange resolutionRange = new ZoomRange(0, Float.POSITIVE_INFINITY);

	/**
	 * Constructs new map layer.
	 * @param projection the map projection.
	 */
	protected MapLayer(Terrain projection){
		this.projection = projection;
	}
	
	/**
	 * Returns the layer's map.
	 * @return the map which contains this layer.
	 */
	public MapModel getMap(){
		return map;
	}

	/**
	 * Returns the layer's projection.
	 * @return the projection.
	 */
	public Terrain getProjection(){
		return projection;
	}
	
	/**
	 * Returns the layer's map style.
	 * @return the layer style.
	 */
	public Projection getStyle(){
		return this.style;
	}
	
	/**
	 * Returns <b>true</b> if the specified resolution is in the range, supported by the layer.
	 * @param resolution the resultion.
	 * @return true if the specified resolution is in the range.
	 */
	public boolean isInResolutionRange(float resolution){
		// Lower bound inclusive, upper exclusive. NaN always fails both comparisons.
		return resolution >= this.resolutionRange.min && resolution < this.resolutionRange.max;
	}

    /**
	 * Returns <b>true</b> if this layer is visible.
	 * @return <b>true</b> if this layer is visible.
	 */
	public boolean isVisible(){
		return visible;
	}

    /**
	 * Attaches this layer to the map.
	 * @param map the map.
	 */
	public synchronized void setMap(MapModel map){
		this.map = map;
		// A null map detaches the layer without touching its style or notifying any context.
		if(map != null){
			// The style always follows the map view's projection. setStyle runs only when the
			// reference differs, so subclasses that redraw on a style change are not triggered
			// needlessly.
			Projection newStyle = map.renderer.getMapState().getProjection();
			if(newStyle != this.style){
				this.setStyle(newStyle);
			}
			map.renderer.onLayerChanged(this);
		}
	}

	/**
	 * Sets as layer style.
	 * @param style the layer style.
	 */
	public void setStyle(Projection style){
		this.style = style;
	}
}
