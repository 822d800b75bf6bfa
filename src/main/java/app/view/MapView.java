package app.view;

import app.layer.MapLayer;
import app.map.render.MapController;
import app.overlay.MapFeature;
import app.projection.Projection;

/**
 * The renderer of a map as its layers, loaders and features see it.
 */
public interface MapView {
	void requestRender();

	/** A layer was attached or its content changed. */
	void onLayerChanged(MapLayer layer);

	/** Schedules the renderer's rebuild of a layer's tiles or items. */
	void updateLayer(MapLayer layer);

	/** The render mode (globe or flat), whose getProjection() is the current 3-D projection. */
	Projection getRenderMode();

	/** The feature under the last touch, or null. */
	MapFeature getPickedFeature();

	/** The camera and control side of the renderer: screen and world points, render mode, view. */
	MapController getController();
}
