package app.geometry;

import android.graphics.Bitmap;

import app.map.view.OverlayHost;

/**
 * The map's options: gestures, camera limits, drawing and the cache sizes. The cache setters hand
 * their values on to the caches of the model that owns these options.
 */
public class GestureConfig {

	/**
	 * The caches receive their sizes straight from the setters below, so those values are not kept
	 * here.
	 */
	private final MapModel model;

	private boolean wrapping = true;
	private boolean preloading;
	private boolean fadingEnabled = true;
	private boolean flingEnabled = true;
	private boolean rotationEnabled = true;
	private boolean zoomInEnabled = true;
	private boolean zoomOutEnabled = true;
	private boolean combinedPinchEnabled = true;
	private int projectionType;
	private int renderModeId;
	private int tileSize = 256;
	private float zoomBias;
	private float rotationBias;
	/** How far the view reaches, in camera heights, when it looks up to the horizon. */
	private float maxDistance = 50;
	private int viewportSize = 256;
	private float eyeSeparation = 1f;
	/**
	 * The default is opaque white.
	 */
	private Color4 clearColor = new Color4(0xFFFFFFFF);
	private ZoomRange zoomRange = new ZoomRange(0, 24);
	/**
	 * By default the tilt ranges from 30 to 90.
	 */
	private ZoomRange tiltRange = new ZoomRange(30, 90);
	private Bounds bounds;
	private OverlayHost overlayHost;
	private int skyDrawMode, backgroundPlaneDrawMode;
	private float skyOffset;

	/**
	 * This is built in the model's field initialiser. Only the fields declared before it, the
	 * caches and executors, are set then; layers and renderContext are not.
	 */
	public GestureConfig(MapModel model) {
		this.model = model;
	}

	public boolean isWrapping() { return wrapping; }
	public void setWrapping(boolean wrapping) { this.wrapping = wrapping; }

	/** Whether tiles just outside the view are loaded too (the culling frustum is widened). */
	public boolean isPreloading() { return preloading; }
	public void setPreloading(boolean preloading) { this.preloading = preloading; }

	/** Whether raster tiles fade in. */
	public boolean isFadingEnabled() { return fadingEnabled; }
	public void setFadingEnabled(boolean enabled) { this.fadingEnabled = enabled; }

	public boolean isFlingEnabled() { return flingEnabled; }
	public void setFlingEnabled(boolean enabled) { this.flingEnabled = enabled; }

	public boolean isRotationEnabled() { return rotationEnabled; }
	public void setRotationEnabled(boolean enabled) { this.rotationEnabled = enabled; }

	/** The map listener, told of taps, selections and camera changes. */
	public OverlayHost getOverlayHost() { return overlayHost; }
	public void setOverlayHost(OverlayHost host) { this.overlayHost = host; }

	public boolean isZoomInEnabled() { return zoomInEnabled; }
	public void setZoomInEnabled(boolean enabled) { this.zoomInEnabled = enabled; }

	public boolean isZoomOutEnabled() { return zoomOutEnabled; }
	public void setZoomOutEnabled(boolean enabled) { this.zoomOutEnabled = enabled; }

	public boolean isCombinedPinchEnabled() { return combinedPinchEnabled; }
	public void setCombinedPinchEnabled(boolean enabled) { this.combinedPinchEnabled = enabled; }

	/** 1 draws a globe, anything else a flat map. */
	public int getProjectionType() { return projectionType; }
	public void setProjectionType(int type) { this.projectionType = type; }

	/** 1 asks for the stereo renderer, anything else the plain one. */
	public int getRenderModeId() { return renderModeId; }
	public void setRenderModeId(int id) { this.renderModeId = id; }

	public int getTileSize() { return tileSize; }
	public void setTileSize(int tileSize) { this.tileSize = tileSize; }

	public float getZoomBias() { return zoomBias; }
	public void setZoomBias(float zoomBias) { this.zoomBias = zoomBias; }

	public float getRotationBias() { return rotationBias; }
	public void setRotationBias(float rotationBias) { this.rotationBias = rotationBias; }

	public float getMaxDistance() { return maxDistance; }
	public void setMaxDistance(float maxDistance) { this.maxDistance = maxDistance; }

	public int getViewportSize() { return viewportSize; }
	public void setViewportSize(int size) { this.viewportSize = size; }

	/** Distance between the two eyes of the stereo renderer, in world units. */
	public float getEyeSeparation() { return eyeSeparation; }
	public void setEyeSeparation(float separation) { this.eyeSeparation = separation; }

	public Color4 getClearColor() { return clearColor; }
	/**
	 * Takes packed ARGB and returns it split into channels by getClearColor.
	 */
	public void setClearColor(int argb) { this.clearColor = new Color4(argb); }

	public ZoomRange getZoomRange() { return zoomRange; }
	/**
	 * Stored as given. Unlike Bounds, min and max are not sorted here.
	 */
	public void setZoomRange(ZoomRange range) { this.zoomRange = range; }

	public ZoomRange getTiltRange() { return tiltRange; }
	public void setTiltRange(ZoomRange range) { this.tiltRange = range; }

	/** Limits of the camera focus in map units, or null for none. */
	public Bounds getBounds() { return bounds; }
	public void setBounds(Bounds bounds) { this.bounds = bounds; }

	/**
	 * Applies to the live cache at once; a later call overrides it.
	 */
	public void setTextureCacheSize(int bytes) { model.bitmapCache.setMaxSize(bytes); }

	public void setCompressedCacheSize(int bytes) { model.byteCache.setMaxSize(bytes); }

	public void setPersistentCachePath(String path) { model.persistentCache.setPath(path); }

	public void setPersistentCacheSize(int bytes) { model.persistentCache.setMaxSize(bytes); }

	/**
	 * Sizes the pool of the tile loader, not the one for data layer items.
	 */
	public void setRasterTaskPoolSize(int size) { model.executor.setPoolSize(size); }

	/** The sky above the horizon, drawn by the renderer behind the layers. */
	public void setSkyBitmap(Bitmap bitmap) { model.renderer.setHorizonBitmap(bitmap); }

	/** The plane under the map, drawn by the renderer behind the layers. */
	public void setBackgroundPlaneBitmap(Bitmap bitmap) { model.renderer.setSideBitmap(bitmap); }

	public void setSkyDrawMode(int mode) { skyDrawMode = mode; }

	public void setSkyOffset(float offset) { skyOffset = offset; }

	public void setBackgroundPlaneDrawMode(int mode) { backgroundPlaneDrawMode = mode; }
}
