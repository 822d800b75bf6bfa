package app.geometry;

import projection.Projection;

/**
 * What a frame sees, handed to sources and data layers to fetch their visible items: the
 * sampled map area, the camera snapshot and the 3-D projection, with the zoom level as an int.
 */
public class ViewState {

	public final Geometry geometry;
	public final Camera2 camera;
	public final Projection projection;
	public final int zoomLevel;

	public ViewState(Geometry geometry, Camera2 camera, Projection projection) {
		this.geometry = geometry;
		this.camera = camera;
		this.projection = projection;
		// The cast truncates toward zero: zoom 12.9 gives 12, and -0.5 gives 0.
		this.zoomLevel = (int) camera.zoom;
	}
}
