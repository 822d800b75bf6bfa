/*
 * Drives a 3D map drawn with OpenGL ES 1.0 on a GLSurfaceView. It keeps the camera state
 * (position, focus point, up vector, heading, elevation, zoom), turns it into view and projection
 * matrices, and draws each frame. onDrawFrame runs in a fixed order: it syncs one renderer per map
 * layer, uploads cached textures, advances animations and fling or rotation inertia, and resolves
 * pending taps with a picking pass. It then draws the background, a depth-only ground mask, the
 * layers in a base pass and an overlay pass, and finally the selected item's overlay image. Camera
 * setters change the state under stateLock and set viewDirty, and the GL thread rebuilds the
 * matrices on the next frame. Three worker threads receive layer update requests, and queued
 * screen captures are served only when no redraw is pending and all three workers are idle.
 */
package app.map.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import app.cache.RegionTextureCache;
import app.cache.TextureCache;
import app.geometry.Bounds;
import app.geometry.Camera2;
import app.geometry.Color4;
import app.geometry.GestureConfig;
import app.geometry.MapModel;
import app.geometry.ZoomRange;
import app.geometry.OverlayImage;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vec2;
import app.geometry.Vector2D;
import app.geometry.Vector3D;
import app.raster.RasterLayer;
import app.overlay.MapFeature;
import app.map.gesture.GestureHandler;
import app.map.gesture.GestureListener;
import app.layer.LayerManager;
import app.layer.MapLayer;
import app.layer.VectorLayer;
import app.log.AppLog;
import projection.Projection;
import app.animation.AnimationQueue;
import app.map.billboard.BillboardRenderer;
import app.map.billboard.ColorBatchRenderer;
import app.map.billboard.FadingMeshRenderer;
import app.map.billboard.LayerRenderer;
import app.map.billboard.MeshLayer;
import app.map.billboard.NodeOverlayRenderer;
import app.map.billboard.Renderer;
import app.map.billboard.SpriteLayer;
import app.map.billboard.TileBillboardRenderer;
import app.scene.PickingManager;
import app.world.scheduler.ChunkRebuildThread;
import app.world.scheduler.LightUpdateThread;
import app.world.scheduler.TickScheduleThread;
import map.layer.FlagLayer;
import map.layer.RouteLayer;
import map.layer.ElementLayer;
import map.layer.PlaceholderLayer;
import map.layer.ScalarLayer;
import map.layer.Scene;
import map.layer.DataLayer;
import map.layer.VectorTileLayer;
import app.projection2.Terrain;
import app.graphics.ArrayUtils;
import app.graphics.FloatVertexBuffer;
import app.graphics.MathUtils;
import app.graphics.PolygonUtils;
import app.graphics.RenderConstants;
import app.graphics.TextureUtils;
import app.map.view.CaptureCallback;
import app.view.MapView;
import app.map.view.OverlayHost;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRenderer3D implements MapController {
    /**
     * Set by onLongPress and consumed by handlePicking on the next frame. It is volatile so that
     * the frame reading it sees a write made from another thread.
     */
    private volatile boolean longPressPending;
    private volatile boolean flinging;
    /**
     * Fling speed used by applyFlingInertia as the rotation fraction numerator. It is estimated in
     * updateCamera, decays by 10% per frame, and is zeroed under stateLock by stopFling.
     */
    private float panVelocity = 0;
    /**
     * Two surface points that give the direction of a fling. updateCamera sets them to the old and
     * new focus of the largest recent step, and applyFlingInertia rotates the camera from the
     * first toward the second.
     */
    private Point3D flingStart = new Point3D();
    private Point3D flingTarget = new Point3D();
    private volatile boolean rotating;
    /**
     * Degrees added to heading on each frame while rotating. updateCamera estimates it and
     * applyRotationInertia decays it by 15% per frame.
     */
    private float rotationVelocity = 0;
    /**
     * Last tap position in GL window coordinates. y is flipped to viewHeight - y, so the origin is
     * bottom-left, as the picker and the overlay hit test in handlePicking expect.
     */
    private final Vec2 touchPoint = new Vec2();
    private volatile boolean clickPending;
    private final PickingManager picker = new PickingManager();
    /**
     * The two texture caches are shared by the layer renderers created in createLayerRenderer.
     * Unused entries are evicted each frame in updateCaches, and the caches are emptied when a new
     * GL surface is created.
     */
    private RegionTextureCache regionTextureCache = new RegionTextureCache(1024 * 1024);
    private TextureCache textureCache = new TextureCache(1024 * 1024);
    /**
     * One renderer per layer, created lazily in syncLayerRenderers. Layers without an entry are
     * skipped by both drawing and picking.
     */
    private Map<MapLayer, Renderer> layerRenderers = new HashMap<>();
    // Layers whose renderer threw; they get no new renderer until the renderers are rebuilt.
    private final Set<MapLayer> failedLayers = new HashSet<>();
    /**
     * Ground triangles with coordinates relative to the camera position, built by
     * buildGroundVertices. It is null when the map state returns no horizon points, and
     * drawGroundMask then draws nothing.
     */
    private FloatBuffer groundVertices;
    private BackgroundRenderer backgroundRenderer;
    /**
     * These bitmaps are kept so that each new BackgroundRenderer gets the same images, both after
     * surface creation and after setMapState.
     */
    private Bitmap horizonBitmap;
    private Bitmap sideBitmap;
    private Bitmap  frontBitmap;
    private Bitmap backBitmap;
    /**
     * Only logs the GL error code and does not throw, so drawing goes on after an error.
     */
    protected static void checkGlError(GL10 gl) {
        int err = gl.glGetError();
        if (err != 0) {
            AppLog.debug("checkGLError: GLError 0x" + Integer.toHexString(err));
        }
    }

    /**
     * Column-major perspective matrix. Element 11 stays -1 so that clip w equals minus eye z.
     * updateMatrices writes elements 0, 5, 8, 9, 10 and 14 in place, and every other element stays
     * 0.
     */
    protected final float[] projectionMatrix = new float[]{ 0,0,0,0, 0,0,0,0, 0,0,0,-1, 0,0,0,0 };
    protected final float[] orthoMatrix = new float[16];
    protected final float[] viewMatrix = new float[16];
    /**
     * Look-at view matrix in doubles. It is used for projecting the selected item and is passed
     * into Camera2. viewMatrix is its float copy, which is loaded for the host's drawing.
     */
    protected double[] viewMatrixPrecise = new double[16];
    /**
     * The view matrix with its translation cleared. applyPendingUpdates loads it as the GL
     * modelview matrix.
     */
    protected final float[] modelViewMatrix = new float[16];
    protected float heading;
    /**
     * Camera elevation in degrees, kept as 90 minus tilt by setTilt and getTilt.
     */
    protected float elevation;
    protected Point3D cameraPosition;
    protected Point3D focusPoint;
    protected Vector3D upVector;
    protected float zoomLevel;
    /**
     * Always 2 raised to zoomLevel, set together with it in setZoomLevel and updateCameraAngles.
     * The inertia thresholds divide by its square.
     */
    protected float zoomFactor;
    private AnimationQueue cameraAnimator;
    /**
     * Camera snapshot rebuilt at the end of each updateMatrices call. Renderers, picking,
     * background drawing and ground building all read this snapshot rather than the live fields.
     */
    protected Camera2 frame;
    protected float viewWidth;
    protected float viewHeight;
    protected float aspectRatio;
    protected float nearPlane;
    protected float farPlane;
    /**
     * Set by camera changes from any thread. applyPendingUpdates clears it on the GL thread when
     * it reloads the matrices.
     */
    protected volatile boolean viewDirty;
    /**
     * Point on the selected item where it was hit, or the item's own point after setSelection.
     * updatePickPoint asks the layer renderer to place the overlay there.
     */
    private Point3D pickOrigin;
    /**
     * GL-thread copy of touchedItem, taken at the start of each frame so that one frame works with
     * a single selection. touchedItem itself can change from other threads at any time.
     */
    protected MapFeature renderedItem;
    protected volatile MapFeature touchedItem;
    /**
     * Image of the selected item's view. Its widthMeters and heightMeters are used as screen
     * pixels, both for the quad in drawPickMarker and for the tap rectangle in handlePicking.
     */
    protected OverlayImage overlayImage;
    protected float overlayAlpha;
    /**
     * Window position of the selected item with a bottom-left origin. It is null when there is no
     * selection, the point faces away from the camera, or it lies outside the depth range.
     */
    private Point2D pickScreenPos;
    /**
     * GL texture name of the overlay image. 0 means no texture, and drawPickMarker then skips
     * drawing.
     */
    private int overlayTexture;
    private float groundResolution;
    protected volatile MapView activeOverlay;
    /**
     * Shifts the frustum by a pixel offset, which moves the focus off the view center. null keeps
     * the frustum centered.
     */
    protected Vector2D cameraOffset = null;
    /**
     * Guards the camera fields between the GL thread and callers on other threads. It is
     * reentrant, so setters that call each other while holding it do not block themselves.
     */
    protected ReentrantLock stateLock = new ReentrantLock();
    /**
     * Number of bitmaps uploaded since the last frame that uploaded none. updateCaches uses it to
     * detect the end of a loading burst.
     */
    protected int loadingCount;
    /**
     * Filled by captureBitmap and drained by runPendingCallbacks. Both synchronize on the list
     * object, and the drain replaces it with a new list.
     */
    protected List<CaptureCallback> pendingCallbacks = new LinkedList<>();
    protected int lastFrameMillis;
    protected long frameStartMillis;
    /**
     * Set when a redraw has been asked for and cleared at the start of onDrawFrame. Extra
     * requestRender calls in between are therefore dropped.
     */
    protected volatile boolean renderRequested;
    protected volatile Projection projection;
    /**
     * Source of projection: every assignment sets projection to mapState.getProjection(), in the
     * constructor and in setMapState.
     */
    protected volatile app.projection.Projection mapState;
    protected volatile boolean textureDirty;
    protected volatile boolean pickDirty;
    /**
     * Set by setMapState. The GL thread then disposes all renderers in syncLayerRenderers, because
     * only that thread may free GL resources.
     */
    protected volatile boolean rebuildLayers;
    protected final MapModel context;
    private final LayerManager layerSource;
    /**
     * mapOptions and settings are both assigned context.options in the constructor, so they refer
     * to the same object.
     */
    private final GestureConfig mapOptions;
    protected final GestureConfig settings;
    protected final GestureListener gestureHandler;
    protected GLSurfaceView surfaceView;
    /**
     * Three worker threads that receive layer update requests. start replaces any of them that has
     * ended, and they are only activated once the view has a size.
     */
    private TickScheduleThread markerWorker;
    private ChunkRebuildThread routeWorker;
    private LightUpdateThread labelWorker;

    public MapRenderer3D(MapModel context, app.projection.Projection state) {
        this.context = context;
        mapState = state;
        projection = mapState.getProjection();

        surfaceView =  null;
        layerSource = context.layers;
        mapOptions = context.options;
        settings = context.options;

        // The initial camera sits above the projected origin, at height 1, looking at the origin
        // on the surface. Its up vector is the local y axis at the camera.
        cameraPosition = projection.projectPoint(new Point2D(0, 0, 1));
        focusPoint = projection.projectPoint(new Point2D(0, 0, 0));
        upVector = PolygonUtils.transformVector(new Vector3D(0, 1, 0),
                projection.getLocalFrame(cameraPosition));
        // Builds the matrices and frame now, so that frame is not null before the first
        // onDrawFrame.
        updateMatrices();

        // The workers are created here but not activated; that happens in onSurfaceChanged or in
        // start once the view has a size.
        gestureHandler = new GestureHandler(this, context);
        cameraAnimator = new AnimationQueue(this);
        markerWorker = new TickScheduleThread(this, context);
        routeWorker = new ChunkRebuildThread(this, context);
        labelWorker = new LightUpdateThread(this, context);
    }

    @Override
    public GLSurfaceView getView() {
        return surfaceView;
    }

    @Override
    public void setView(GLSurfaceView view) {
        surfaceView = view;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface means a new GL context. All cached textures and renderers of the old
        // context are therefore dropped.
        setBaseGlState(gl);
        context.bitmapCache.clear(gl);
        regionTextureCache.clear(gl);
        textureCache.clear(gl);
        // Renderers are cleared without calling dispose, since their GL names belonged to the
        // context that was lost.
        layerRenderers.clear();
        failedLayers.clear();
        backgroundRenderer = new BackgroundRenderer(this, layerSource.getProjection(), mapState, settings);
        backgroundRenderer.setHorizon(horizonBitmap);
        backgroundRenderer.setSide(sideBitmap);
        backgroundRenderer.setFront(frontBitmap);
        backgroundRenderer.setBack(backBitmap);
        // Resetting the texture name to 0 keeps uploadOverlayTexture from deleting a name from the
        // old context. textureDirty and pickDirty make the next frame rebuild the overlay.
        overlayTexture = 0;
        activeOverlay = null;
        pickScreenPos = null;
        pickDirty = true;
        overlayImage = null;
        overlayAlpha = 1.0f;
        textureDirty = true;
        loadingCount = 0;
        OverlayHost host = settings.getOverlayHost();
        if (host != null) {
            host.onGlCreated(gl, config);
        }
        // Raises the priority of the calling thread, which is the GLSurfaceView render thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (surfaceView != null) {
            Resources res = surfaceView.getResources();
            if (res != null) {
                DisplayMetrics metrics = res.getDisplayMetrics();
                if (metrics != null) {
                    int density = metrics.densityDpi;
                }
            }
        }
        viewWidth = width;
        viewHeight = height;
        // Width divided by height, for example 1080 / 1920 = 0.5625. updateMatrices uses it to
        // size the frustum.
        aspectRatio = viewWidth / viewHeight;

        // Pixel-space orthographic matrix used by drawPickMarker. The marker's eye z of -3 (-2
        // then -1) falls inside its 0.1 to 10 depth range.
        ArrayUtils.setOrtho(orthoMatrix, 0, width, 0, height, 0.1f, 10);
        gl.glViewport(0, 0, width, height);
        // Ground resolution depends on the view size. setZoomLevel then moves the camera to the
        // distance that matches the current zoom level at the new size.
        updateGroundResolution();
        setZoomLevel(zoomLevel);

        // Pending taps and inertia from before the resize are dropped, because they refer to the
        // old view size.
        clickPending = false;
        flinging = false;
        panVelocity = 0;
        rotating = false;
        rotationVelocity = 0;
        updateMatrices();
        viewDirty = true;
        OverlayHost host = settings.getOverlayHost();
        if (host != null) {
            host.onSurfaceChanged(gl, width, height);
        }
        // Once the view has a size, the workers can run. refreshLayers then schedules an immediate
        // update for every layer.
        markerWorker.activate();
        routeWorker.activate();
        labelWorker.activate();
        frameStartMillis = System.currentTimeMillis();
        refreshLayers();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared first, so that any requestRender made during this frame schedules one more
        // frame.
        renderRequested = false;
        frameStartMillis = System.currentTimeMillis();
        // The selection is copied once, so that every step below sees the same item.
        renderedItem = touchedItem;

        // Order matters here. Renderers must exist before caches, picking and drawing use them.
        // Picking runs before applyPendingUpdates, so the picking pass draws with the GL matrices
        // loaded for the frame that was on screen. The overlay position is updated afterwards, so
        // it uses the new matrices.
        syncLayerRenderers(gl);
        updateCaches(gl);
        updateAnimations();
        applyFlingInertia();
        applyRotationInertia();
        handlePicking(gl);
        applyPendingUpdates(gl);
        updateSelectionOverlay(gl);

        Color4 clear = settings.getClearColor();
        gl.glClearColor(clear.red, clear.green, clear.blue, clear.alpha);
        gl.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);

        // Restores the default state after picking and overlay upload, which changed depth and
        // texture state.
        setBaseGlState(gl);
        drawBackground(gl);
        drawGroundMask(gl);
        drawLayers(gl);
        drawPickMarker(gl);

        checkGlError(gl);

        lastFrameMillis = (int) (System.currentTimeMillis() - frameStartMillis);
        // Slow frames are logged. Pending captures are handed out after any frame, once the workers
        // are idle.
        if (lastFrameMillis > 200) {
            AppLog.debug("MapRenderer3D.onDrawFrame: Last frame time " + lastFrameMillis +
                    "ms");
        }
        // Captures are taken after drawing and before the buffers are swapped, so they show the
        // frame just drawn.
        runPendingCallbacks(gl);

        Thread.yield();
    }

    protected void syncLayerRenderers(GL10 gl) {
        if (rebuildLayers) {
            // After a projection change, every renderer is disposed and failure marks are cleared,
            // so each layer gets a fresh renderer below.
            for (Iterator<MapLayer> i = layerRenderers.keySet().iterator(); i.hasNext();) {
                MapLayer key = i.next();
                layerRenderers.get(key).dispose(gl);
                i.remove();
            }
            failedLayers.clear();
            rebuildLayers = false;
        }
        List<MapLayer> layers = layerSource.getLayers();
        for (MapLayer l: layers) {
           Renderer renderer = layerRenderers.get(l);
           if (renderer == null) {
               // A layer whose renderer threw is not given a new renderer until it leaves the
               // layer list or the renderers are rebuilt.
               if (failedLayers.contains(l)) {
                   continue;
               }
               renderer = createLayerRenderer(l);
               if (renderer == null) {
                   continue;
               }
               layerRenderers.put(l, renderer);
           }
           // update is called on every frame, not only at creation: it brings each renderer's GL
           // resources up to date with its layer. dispose frees them.
           try {
               renderer.update(gl);
           } catch (Throwable e) {
               AppLog.warn("MapRenderer3D: exception while synchronizing " +
                       l.getClass().getSimpleName() + ": " + e.getMessage());
               layerRenderers.remove(l).dispose(gl);
               failedLayers.add(l);
           }
        }
        // Failure marks of layers that are no longer listed are dropped, so a layer added again
        // later gets a new try.
        failedLayers.retainAll(layers);
        // Renderers of layers removed from the source are disposed here, on the GL thread that
        // owns their resources.
        for (Iterator<MapLayer> i = layerRenderers.keySet().iterator(); i.hasNext();) {
            MapLayer key = i.next();
            if (!layers.contains(key)) {
                layerRenderers.get(key).dispose(gl);
                i.remove();
            }
        }
        // While any renderer is not yet ready, another frame is requested, so loading renderers
        // are polled until they are ready.
        for (Renderer r: layerRenderers.values()) {
            if (!r.isReady()) {
                requestRender();
                return;
            }
        }
    }

    protected Renderer createLayerRenderer(MapLayer layer) {
        // RasterLayer is tested first, so it gets its own renderer even if it also matches one
        // of the later source types. Unknown layer types get no renderer and are skipped when
        // drawing.
        if (layer instanceof RasterLayer) {
            return new FadingMeshRenderer((RasterLayer) layer, projection, context.bitmapCache, settings);
        } else if (layer instanceof PlaceholderLayer) {
            return new MeshLayer((PlaceholderLayer) layer, projection, regionTextureCache, true);
        } else if (layer instanceof Scene) {
            return new SpriteLayer((Scene) layer, projection, textureCache);
        } else if (layer instanceof FlagLayer) {
            return new BillboardRenderer((FlagLayer) layer, projection);
        } else if (layer instanceof RouteLayer) {
            return new ColorBatchRenderer((RouteLayer)layer, projection);
        } else if (layer instanceof ScalarLayer) {
            return new NodeOverlayRenderer((ScalarLayer)layer, projection);
        } else if (layer instanceof VectorTileLayer) {
            return new TileBillboardRenderer((VectorTileLayer) layer, projection,
                    regionTextureCache, textureCache);
        }
        AppLog.debug("MapRenderer3D: unknown layer type " + layer.getClass().getCanonicalName());
        return null;
    }

    @Override
    public void startRotation() {
        // Only sets the flag. applyRotationInertia does the turning on the frames that follow, and
        // requestRender starts them.
        rotating = true;
        requestRender();
    }

    @Override
    public void stopRotation() {
        // The velocity is zeroed under stateLock because applyRotationInertia and updateCamera
        // read and write it while holding that lock.
        rotating = false;
        stateLock.lock();
        try {
            rotationVelocity = 0;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not consumed while the label worker thread is not alive, which is the case
        // after stop.
        if (!isLabelWorkerRunning()) {
            return false;
        }
        boolean result = false;
        MapFeature selected = touchedItem;
        // The selected item's view gets the event first, but only while it is placed on screen
        // (pickScreenPos is set). If the view consumes the event, gestures never see it.
        if (selected != null && pickScreenPos != null) {
            MapView hit = selected.getView();
            if (hit != null) {
                result = hit.onTouchEvent(event);
                if (result) {
                    requestRender();
                    return true;
                }
            }
        }
        requestRender();
        return gestureHandler.onTouchEvent(event);
    }

    @Override
    public void stopFling() {
        // The flag is cleared at once, while the velocity is zeroed under the lock that
        // applyFlingInertia holds while reading it.
        flinging = false;
        stateLock.lock();
        try {
            panVelocity = 0;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void startFling() {
        flinging = true;
        requestRender();
    }

    @Override
    public void onLongPress(float x, float y) {
        // The tap is handled on the next frame by handlePicking, which runs on the GL thread where
        // picking can draw.
        touchPoint.set(x, viewHeight - y);
        longPressPending = true;
        requestRender();
    }

    @Override
    public void onClick(float x, float y) {
        touchPoint.set(x, viewHeight - y);
        clickPending = true;
        requestRender();
    }

    @Override
    public float getHeading() {
        return heading;
    }

    @Override
    public float getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public float getTilt() {
        // Tilt is 90 minus elevation. For example, an elevation of 60 gives a tilt of 30.
        return (90 - elevation);
    }

    @Override
    public app.projection.Projection getMapState() {
        return mapState;
    }

    @Override
    public Point2D projectToScreen(double x, double y, double z) {
        return mapToScreen(x, y, z, (int) viewWidth, (int) viewHeight);
    }

    @Override
    public Point3D screenToMapPoint(double x, double y, boolean useGroundLevel) {
        return screenToMap(x, y, (int) viewWidth, (int) viewHeight, useGroundLevel);
    }

    /**
     * Builds a projection for the given size and a fresh look-at matrix from the live camera. It
     * unprojects the screen point at depth 0 and depth 1 to get a ray from the near plane to the
     * far plane.
     */
    public Point3D screenToMap(double x, double y, int viewWidth, int viewHeight, boolean useGroundLevel) {
        int[] viewport = new int[]{0, 0, viewWidth, viewHeight};
        float[] p = buildProjectionMatrix(viewWidth, viewHeight);
        double[] point1, point2;
        stateLock.lock();
        try {
            double[] viewMatrix = new double[16];
            ArrayUtils.setLookAt(viewMatrix, cameraPosition.x, cameraPosition.y, cameraPosition.z,
                    focusPoint.x, focusPoint.y, focusPoint.z, upVector.x, upVector.y, upVector.z);
            point1 = new double[3];
            // Screen y has a top-left origin, while the GL window has a bottom-left origin, so y
            // is flipped.
            ArrayUtils.unprojectToWorld(x, viewHeight - y, 0, viewMatrix, 0, p, 0, viewport, point1, 0);
            point2 = new double[3];
            ArrayUtils.unprojectToWorld(x, viewHeight - y, 1, viewMatrix, 0, p, 0, viewport, point2, 0);

            Point3D pos1 = new Point3D(point1[0], point1[1], point1[2]);
            // dir is not normalized; it spans the near-to-far segment. The distances from
            // intersect are therefore scaled in units of that segment.
            Vector3D dir = new Vector3D((point2[0] - point1[0]),
                    (point2[1] - point1[1]), (point2[2] - point1[2]));

            double[] distances = mapState.intersect(
                    pos1, dir, useGroundLevel);
            for (double d: distances) {
                Vector3D pointing = new Vector3D(cameraPosition, focusPoint).normalized();
                double vd = Vector3D.dot(pointing, dir);
                // For non-ground intersections, hits behind the ray start are skipped. So are hits
                // whose distance along the view direction, d times vd, is past the far plane. The
                // first remaining hit is returned.
                if (!useGroundLevel && (d < 0 || (d * vd > farPlane))) {
                    continue;
                }
                return new Point3D(pos1.x + dir.x * d, pos1.y + dir.y * d,
                        pos1.z + d * dir.z);
            }
            // null means the ray hit nothing that was accepted, for example a ray above the
            // horizon.
            return null;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Inverse of screenToMap. It projects a world point with a look-at built from the live camera
     * and the projection for the given size, and returns y with a top-left origin.
     */
    public Point2D mapToScreen(double x, double y, double z, int viewWidth, int viewHeight) {
        int[] viewport = new int[]{0, 0, viewWidth, viewHeight};
        float[] p = buildProjectionMatrix(viewWidth, viewHeight);
        stateLock.lock();
        try {
            double[] viewMatrix = new double[16];
            ArrayUtils.setLookAt(viewMatrix, cameraPosition.x, cameraPosition.y, cameraPosition.z,
                    focusPoint.x, focusPoint.y, focusPoint.z, upVector.x, upVector.y, upVector.z);
            double[] screen = new double[3];
            ArrayUtils.projectToWindow(x, y, z, viewMatrix, 0, p, 0, viewport, 0, screen, 0);
            return new Point2D(screen[0], viewHeight - screen[1]);
        } finally {
            stateLock.unlock();
        }
    }

    protected void uploadOverlayTexture(GL10 gl, Bitmap image) {
        // The previous texture is deleted first, so at most one overlay texture exists. The wrap
        // parameters then apply to the texture bound at that point.
        TextureUtils.deleteTexture(gl, overlayTexture);
        overlayTexture = TextureUtils.uploadTexture(gl, image);
        gl.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S,
                GLES10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T,
                GLES10.GL_CLAMP_TO_EDGE);
        checkGlError(gl);
    }

    /**
     * Hands a capture of the current frame to the pending callbacks once no
     * redraw is pending and all worker threads are idle.
     */
    protected void runPendingCallbacks(GL10 gl) {
        if (renderRequested || !markerWorker.isIdle() ||
                !routeWorker.isIdle() || !labelWorker.isIdle()) {
            return;
        }
        List<CaptureCallback> callbacks = null;
        // The whole list is swapped under its monitor. captureBitmap can therefore queue new
        // callbacks while this batch is served, and those wait for a later idle frame.
        synchronized (pendingCallbacks) {
            if (!pendingCallbacks.isEmpty()) {
                callbacks = pendingCallbacks;
                pendingCallbacks = new LinkedList<>();
            }
        }
        if (callbacks != null) {
            // One screenshot of the full view is taken per batch and handed to every callback in
            // it.
            Bitmap screenshot = TextureUtils.captureFramebuffer(gl, 0, 0, (int) viewWidth,
                   (int) viewHeight);
            for (CaptureCallback callback: callbacks) {
                callback.onCapture(screenshot);
            }
        }
    }

    /**
     * Same frustum formulas as updateMatrices, but for the given size and into a new array, so
     * projectionMatrix is left alone. For example, with aspect 2 and no offset, p[0] =
     * 1/(2·tanViewAngle) and p[5] = 1/tanViewAngle.
     */
    private float[] buildProjectionMatrix(int viewWidth, int viewHeight) {
        stateLock.lock();
        try {
            float near = getNearDistance();
            float far = getFarDistance();
            float aspectRatio = (float)viewWidth / (float)viewHeight;
            double top = RenderConstants.tanViewAngle * near;
            double bottom = -top;
            double left = bottom * aspectRatio;
            double right = aspectRatio * top;
            // An offset shifts all four frustum edges. With cameraOffset.y = viewHeight/2, dy =
            // near·tanViewAngle, so bottom becomes 0 and top becomes 2·near·tanViewAngle, which
            // gives p[9] = 1.
            if (cameraOffset != null) {
                double dx = 2 * near * RenderConstants.tanViewAngle * cameraOffset.x / viewHeight;
                double dy = 2 * near * RenderConstants.tanViewAngle * cameraOffset.y / viewHeight;
                top += dy;
                bottom += dy;
                left += dx;
                right += dx;
            }
            float[] p = new float[] { 0,0,0,0, 0,0,0,0, 0,0,0,-1, 0,0,0,0 };
            double dx = 1.0 / (right - left);
            double dy = 1.0 / (top - bottom);
            // p[10] and p[14] use the usual glFrustum depth terms (f+n)/(n−f) and 2fn/(n−f).
            double dz = 1.0 / (near - far);
            p[0] = (float)(near * dx * 2.0);
            p[5] = (float)(near * dy * 2.0);
            p[8] = (float)((right + left) * dx);
            p[9] = (float)((top + bottom) * dy);
            p[10] = (float)((far + near) * dz);
            p[14] = (float)(far * near * dz * 2.0);
            return p;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Detaches the active overlay view and stops the worker threads and the
     * gesture handling.
     */
    @Override
    public void stop() {
        MapView overlay = activeOverlay;
        if (overlay != null) {
            overlay.detach(surfaceView);
            activeOverlay = null;
        }
        // Stop is requested on all three workers before any of them is disposed.
        labelWorker.requestStop();
        routeWorker.requestStop();
        markerWorker.requestStop();
        labelWorker.dispose();
        routeWorker.dispose();
        markerWorker.dispose();
        // Also stops the gesture handler's running animation, so that it no longer moves the
        // camera after stop.
        gestureHandler.cancelAnimation();
    }

    /** The map counts as lit once its surface has a size; before that there is no valid camera. */
    @Override
    public float getDaylight() {
        return viewWidth > 0 && viewHeight > 0 ? 1f : 0f;
    }

    @Override
    public void captureBitmap(CaptureCallback callback) {
        // The callback waits in the queue until runPendingCallbacks finds no pending redraw and
        // idle workers. requestRender makes sure such a frame comes.
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(callback);
        }
        requestRender();
    }

    public boolean isLabelWorkerRunning() {
        // Used in onTouchEvent and setMapState as the test of whether the renderer is started.
        return labelWorker.isAlive();
    }

    protected void updateAnimations() {
        // Advances the camera animations queued by the animate methods. They move the camera
        // through the setters, which set viewDirty.
        cameraAnimator.update();
    }

    @Override
    public void start() {
        updateMatrices();
        gestureHandler.resetState();
        // A Java thread cannot be started again once it has ended, so any worker that is no longer
        // alive is replaced by a new one.
        gestureHandler.ensureFlingThread();
        if (!markerWorker.isAlive()) {
            markerWorker = new TickScheduleThread(this, context);
        }
        if (!routeWorker.isAlive()) {
            routeWorker = new ChunkRebuildThread(this, context);
        }
        if (!labelWorker.isAlive()) {
            labelWorker = new LightUpdateThread(this, context);
        }
        // Without a surface size there is no camera to work from yet; onSurfaceChanged activates
        // the workers then.
        if (getDaylight() != 0) {
            markerWorker.activate();
            routeWorker.activate();
            labelWorker.activate();
            refreshLayers();
        }
        requestRender();
    }

    @Override
    public void requestUpdate() {
        for (MapLayer layer: layerSource.getLayers()) {
            if (layer instanceof DataLayer) {
                // A layer can match more than one check and is then scheduled on each matching
                // worker. The delay argument is 400 for data and vector layers and 100 for element
                // and vector-tile layers.
                markerWorker.scheduleTick((DataLayer<?>) layer, 400);
            }
            if (layer instanceof VectorLayer) {
                routeWorker.scheduleUpdate((VectorLayer) layer, 400);
            }
            if (layer instanceof ElementLayer || layer instanceof VectorTileLayer) {
                labelWorker.scheduleUpdate(layer, 100);
            }
        }
        OverlayHost host = settings.getOverlayHost();
        if (host != null) {
            // The overlay host is invalidated on each camera move, along with the layer updates.
            host.invalidate();
        }
        requestRender();
    }


    /**
     * Requests a redraw of the surface view unless one is already pending.
     */
    @Override
    public void requestRender() {
        if (renderRequested) {
            return;
        }
        GLSurfaceView surfaceView = getView();
        if (surfaceView != null) {
            renderRequested = true;
            if (surfaceView.getHandler() != null) {
                surfaceView.requestRender();
            }
        }
    }

    protected void applyFlingInertia() {
        if (!settings.isFlingEnabled() || !flinging) {
            return;
        }
        stateLock.lock();
        try {
            float h = zoomFactor;
            // Inertia stops when the squared velocity falls below 9000000 / zoomFactor². At zoom
            // 10 (factor 1024) that is about 8.58, so a velocity below about 2.93 ends the fling.
            if (panVelocity * panVelocity < 9000000 / (h * h)) {
                stopFling();
                return;
            }

            float distance = (float)projection.distance(flingStart, flingTarget);
            // Rotates the whole camera about the globe or plane from flingStart toward flingTarget
            // by the fraction panVelocity / distance. Focus, camera and up vector are turned
            // together, so the view keeps its orientation to the surface.
            double[] rotMatrix = projection.getRotation(flingStart, flingTarget,
                    panVelocity / distance);
            focusPoint = PolygonUtils.transformPoint(focusPoint, rotMatrix);
            cameraPosition = PolygonUtils.transformPoint(cameraPosition, rotMatrix);
            upVector = PolygonUtils.transformVector(upVector, rotMatrix);
            constrainFocus();
            viewDirty = true;
            // requestUpdate also requests a render, so the next frame continues the fling.
            requestUpdate();
            // 10% decay per frame: 100 becomes 90, then 81, and so on, until it drops below the
            // threshold above.
            panVelocity *= 0.9f;
        } finally {
            stateLock.unlock();
        }
    }

    protected void applyRotationInertia() {
        if (!settings.isRotationEnabled() || !rotating) {
            return;
        }
        stateLock.lock();
        try {
            // Rotation stops when its speed falls under 0.5 degrees per frame, since 0.5² is 0.25.
            if (rotationVelocity * rotationVelocity < 0.25f) {
                 stopRotation();
                return;
            }

            if (mapOptions.isRotationEnabled()) {
                setHeading(heading + rotationVelocity);
            }
            // 15% decay per frame. For example, 10° becomes 8.5°, then 7.225°.
            rotationVelocity *= 0.85f;
        } finally {
            stateLock.unlock();
        }
    }

    protected void applyPendingUpdates(GL10 gl) {
        stateLock.lock();
        try {
            if (viewDirty) {
                viewDirty = false;
                // The matrices are rebuilt first. buildGroundVertices reads frame.position, which
                // updateMatrices has just renewed.
                updateMatrices();
                buildGroundVertices();
                gl.glMatrixMode(GLES10.GL_PROJECTION);
                // Loads the matrices into the fixed-function pipeline. The modelview has no
                // translation, so renderers supply geometry relative to the eye.
                gl.glLoadMatrixf(projectionMatrix, 0);
                gl.glMatrixMode(GLES10.GL_MODELVIEW);
                gl.glLoadMatrixf(modelViewMatrix, 0);
                // The camera moved, so updateSelectionOverlay must re-project the selected item
                // this frame.
                pickDirty = true;
            }
            OverlayHost host = settings.getOverlayHost();
            if (host != null) {
                host.updateGl(gl);
            }
        } finally {
            stateLock.unlock();
        }
    }

    protected void updateCaches(GL10 gl) {
        regionTextureCache.evictUnused(gl);
        textureCache.evictUnused(gl);
        // The return value is the number of bitmaps uploaded this frame. While it is positive,
        // frames keep coming so the remaining uploads continue.
        int loaded = context.bitmapCache.upload(gl);
        if (loaded > 0) {
            loadingCount += loaded;
            requestRender();
        } else if (loadingCount > 0) {
            loadingCount = 0;
            routeWorker.scheduleUpdate(null, 400);
        }
        // When the tile cache reports new entries, both the route worker and the label worker are
        // scheduled for all layers.
        int labelsRecreated = context.tileCache.takePutCount(gl);
        if (labelsRecreated > 0) {
            routeWorker.scheduleUpdate(null, 400);
            labelWorker.scheduleUpdate(null, 100);
        }
    }

    protected void handlePicking(GL10 gl) {
        if (!clickPending && !longPressPending) {
            return;
        }
        // A long press sets the long-click flag that every host callback receives; a click
        // clears it.
        boolean longClick = longPressPending;
        clickPending = false;
        longPressPending = false;

        OverlayHost host = settings.getOverlayHost();
        // If the tap hits the displayed overlay image, the host is told and no picking pass runs.
        // The rectangle is centered in x on pickScreenPos and extends upward by heightMeters. For
        // example, with pickScreenPos (100, 200), width 80 and height 40, it spans x 60..140 and y
        // 200..240.
        if (renderedItem != null && pickScreenPos != null && overlayImage != null) {
            if (touchPoint.x >= pickScreenPos.x - overlayImage.widthMeters * 0.5f &&
                    touchPoint.y >= pickScreenPos.y &&
                    touchPoint.x <= pickScreenPos.x + overlayImage.widthMeters * 0.5f &&
                    touchPoint.y <= pickScreenPos.y + overlayImage.heightMeters)
            {
                if (host != null) {
                    host.onSelectionChanged(renderedItem, longClick);
                }
                return;
            }
        }
        // The picker is reset, and the layers are drawn in picking mode so that pick can read the
        // item under the tap point.
        picker.reset(gl);
        drawPickingLayers(gl);

        stateLock.lock();
        try {
            // Both fields are set under stateLock, so the selection and the GL-thread copy change
            // together.
            touchedItem = renderedItem = picker.pick(gl, (int) touchPoint.x, (int) touchPoint.y);
        } finally {
            stateLock.unlock();
        }

        // screenToMapPoint expects a top-left origin, so y is flipped back. Passing false skips
        // hits behind the eye or past the far plane.
        Point3D point3D = screenToMapPoint(
                touchPoint.x, viewHeight - touchPoint.y, false);
        if (renderedItem == null) {
            if (host != null && point3D != null) {
                // Tap positions go to the host in the coordinates of the layer source's
                // projection, via unproject and then projectPoint3.
                Point2D mapPoint = projection.unprojectPoint(point3D);
                Point2D heightPoint = layerSource.getProjection().projectPoint3(mapPoint);
                host.onTapEmpty(heightPoint.x, heightPoint.y, longClick);
            }
            requestRender();
            return;
        }
        pickOrigin = renderedItem.pointAt(point3D);
        MapView itemView = renderedItem.getView();
        // Without a host, or for an item without a view, the overlay is refreshed only for
        // clicks, not for long presses.
        boolean updateOverlay = !longClick;
        if (host != null) {
            if (itemView != null) {
                updateOverlay = host.onSelectionUpdated(renderedItem, longClick);
            }
            if (pickOrigin != null) {
                Point2D mapPoint = projection.unprojectPoint(pickOrigin);
                Point2D heightPoint = layerSource.getProjection().projectPoint3(mapPoint);
                host.onSelectionMoved(renderedItem, heightPoint.x, heightPoint.y, longClick);
            }
        }
        // The old overlay position and image are cleared, so the previous overlay is neither drawn
        // nor hit-tested until updateSelectionOverlay rebuilds them.
        pickScreenPos = null;
        overlayImage = null;
        overlayAlpha = 1.0f;
        // The overlay is rebuilt only when the host asked for it, or for a plain click, and only
        // when the item has a view.
        if (updateOverlay && itemView != null) {
            pickDirty = true;
            textureDirty = true;
        }
        requestRender();
    }

    protected void drawBackground(GL10 gl) {
        // The background is drawn before the ground mask and the layers, with depth testing off
        // from setBaseGlState, so it lies behind everything else.
        backgroundRenderer.draw(gl, frame, (int) viewWidth, (int) viewHeight);
    }

    protected void drawGroundMask(GL10 gl) {
        if (groundVertices == null) {
            return;
        }
        // Color writes are masked, so only depth is written. Later layers are then depth-tested
        // against the surface shape, and things behind the horizon are hidden.
        gl.glColorMask(false, false, false, false);
        gl.glDepthMask(true);
        gl.glEnable(GLES10.GL_DEPTH_TEST);
        gl.glDisable(GLES10.GL_TEXTURE_2D);
        gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, groundVertices);
        gl.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        // The buffer holds 3 floats per vertex. For example, 4 horizon points give 4 triangles, 36
        // floats and 12 vertices.
        gl.glDrawArrays(GLES10.GL_TRIANGLES, 0, groundVertices.capacity() / 3);
        gl.glColorMask(true, true, true, true);
    }

    protected void drawPickMarker(GL10 gl) {
        if (renderedItem == null || pickScreenPos == null || overlayImage == null || overlayTexture == 0) {
            return;
        }
        if (renderedItem.getState() == null) {
            return;
        }

        // The color is set to alpha on all four channels, and GL_ONE blending is used. This fades
        // a texture with premultiplied alpha evenly by overlayAlpha.
        gl.glColor4f(overlayAlpha, overlayAlpha, overlayAlpha, overlayAlpha);
        gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glMatrixMode(GLES10.GL_PROJECTION);
        gl.glPushMatrix();
        // The pixel ortho matrix replaces the perspective one for this quad. Both matrix stacks
        // are pushed and then popped, so the 3D matrices stay as they were.
        gl.glLoadMatrixf(orthoMatrix, 0);

        gl.glMatrixMode(GLES10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glTranslatef(0, 0, -2);
        // The x position is rounded to whole pixels. The quad's center is lifted by half its
        // height, so if the quad spans -0.5 to 0.5, its bottom edge sits on pickScreenPos.
        gl.glTranslatef((int)pickScreenPos.x, (int)(pickScreenPos.y +
                overlayImage.heightMeters * 0.5f), -1);
        gl.glScalef(overlayImage.widthMeters, overlayImage.heightMeters, 1.0f);
        TextureUtils.drawTexturedQuad(gl, overlayTexture, overlayImage.texCoordBuffer);
        gl.glPopMatrix();

        gl.glMatrixMode(GLES10.GL_PROJECTION);
        gl.glPopMatrix();

        gl.glMatrixMode(GLES10.GL_MODELVIEW);
    }

    protected void drawPickingLayers(GL10 gl) {
        List<MapLayer> layers = layerSource.getLayers();
        // Picking draws with textures off. The base pass runs with depth writes off and the
        // overlay pass with depth writes on, the same order as drawLayers.
        gl.glDisable(GLES10.GL_TEXTURE_2D);
        gl.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
        gl.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        gl.glDepthMask(false);
        gl.glEnable(GLES10.GL_DEPTH_TEST);

        for (MapLayer layer: layers) {
            Renderer renderer = layerRenderers.get(layer);
            if (renderer == null) {
               continue;
            }
            // Hidden layers and layers outside their resolution range for the current zoom are not
            // pickable.
            if (!layer.isVisible() || !layer.isInResolutionRange(frame.zoom)) {
                continue;
            }
            // Only LayerRenderer instances take part in picking; other renderers cannot be hit.
            if (renderer instanceof LayerRenderer) {
                try {
                    ((LayerRenderer) renderer).drawOverlay(gl, frame, picker, Renderer.Pass.BASE);
                } catch (Throwable e) {
                    AppLog.warn("MapRenderer3D: exception while drawing (picking) " +
                            layer.getClass().getSimpleName() + ": " + e.getMessage());
                    // A renderer that throws while picking is disposed and marked as failed, just
                    // as in drawing.
                    layerRenderers.remove(layer).dispose(gl);
                    failedLayers.add(layer);
                }
            }
        }
        gl.glDepthMask(true);
        gl.glEnable(GLES10.GL_DEPTH_TEST);

        for (MapLayer layer: layers) {
            Renderer renderer = layerRenderers.get(layer);
            if (renderer == null) {
                continue;
            }
            if (!layer.isVisible() || !layer.isInResolutionRange(frame.zoom)) {
                continue;
            }
            if (renderer instanceof LayerRenderer) {
                try {
                    ((LayerRenderer) renderer).drawOverlay(gl, frame, picker,
                            Renderer.Pass.OVERLAY);
                } catch (Throwable e) {
                    AppLog.warn("MapRenderer3D: exception while drawing (picking) " +
                            layer.getClass().getSimpleName() + ": " + e.getMessage());
                    layerRenderers.remove(layer).dispose(gl);
                    failedLayers.add(layer);
                }
            }
        }
        gl.glDisable(GLES10.GL_DEPTH_TEST);
    }

    protected void drawLayers(GL10 gl) {
        List<MapLayer> layers = layerSource.getLayers();
        gl.glDisable(GLES10.GL_TEXTURE_2D);
        gl.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
        gl.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        gl.glDepthMask(false);
        gl.glEnable(GLES10.GL_DEPTH_TEST);

        for (MapLayer layer: layers) {
            Renderer renderer = layerRenderers.get(layer);
            if (renderer == null) {
                continue;
            }
            if (!layer.isVisible() || !layer.isInResolutionRange(frame.zoom)) {
                continue;
            }
            try {
                renderer.draw(gl, frame, Renderer.Pass.BASE);
            } catch (Throwable e) {
                AppLog.warn("MapRenderer3D: exception while drawing " +
                        layer.getClass().getSimpleName() + ": " + e.getMessage());
                layerRenderers.remove(layer).dispose(gl);
                failedLayers.add(layer);
            }
        }
        // Host content is drawn between the base and overlay passes. It gets the full view matrix
        // with translation and the overlay blend state, and setBaseGlState restores the default
        // state afterward.
        OverlayHost host = settings.getOverlayHost();
        if (host != null) {
            setOverlayGlState(gl);
            gl.glPushMatrix();
            gl.glLoadMatrixf(viewMatrix, 0);
            host.drawUnder(gl, frame.pixelScale);
            gl.glPopMatrix();
            setBaseGlState(gl);
        }
        gl.glDepthMask(true);
        gl.glEnable(GLES10.GL_DEPTH_TEST);

        for (MapLayer layer: layers) {
            Renderer renderer = layerRenderers.get(layer);
            if (renderer == null) {
                continue;
            }
            if (!layer.isVisible() || !layer.isInResolutionRange(frame.zoom)) {
                continue;
            }
            try {
                // The overlay pass draws every renderer again with depth writes on, after all base
                // passes are done.
                renderer.draw(gl, frame, Renderer.Pass.OVERLAY);
            } catch (Throwable e) {
                AppLog.warn("MapRenderer3D: exception while drawing " +
                        layer.getClass().getSimpleName() + ": " + e.getMessage());
                layerRenderers.remove(layer).dispose(gl);
                failedLayers.add(layer);
            }
        }
        // drawOver comes after every layer pass, so host content drawn here lies above the layers.
        if (host != null) {
            setOverlayGlState(gl);
            gl.glPushMatrix();
            gl.glLoadMatrixf(viewMatrix, 0);
            host.drawOver(gl, frame.pixelScale);
            gl.glPopMatrix();
            setBaseGlState(gl);
        }
        gl.glDisable(GLES10.GL_DEPTH_TEST);
    }

    /**
     * Returns the focus location
     */
    @Override
    public Point3D getFocusPoint() {
        return focusPoint;
    }

    @Override
    public Point3D getCameraPosition() {
        return cameraPosition;
    }

    @Override
    public Vector3D getUpVector() {
        return upVector;
    }

    @Override
    public float getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public Camera2 getCameraFrame() {
        stateLock.lock();
        try {
            // Builds a new snapshot under stateLock, so position, focus, angles and zoom come from
            // the same moment.
            return new Camera2(cameraPosition, focusPoint, upVector, viewMatrixPrecise,
                    projectionMatrix, heading, elevation, zoomLevel, nearPlane, farPlane);
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void setLocked(boolean locked) {
        // Lets a caller hold stateLock across several calls to keep the camera fixed. A
        // ReentrantLock must be unlocked by the same thread that locked it.
        if (locked) {
            stateLock.lock();
        } else {
            stateLock.unlock();
        }
    }

    /**
     * Returns the near plane distance for the current camera.
     */
    public float getNearDistance() {
        // The near plane distance comes from the map state and depends on the camera, the focus
        // point and the elevation.
        double distance = mapState.getClipDistance(
                cameraPosition, focusPoint, elevation);
        return (float) distance;
    }

    /**
     * Returns the far plane distance, taking the vertical camera offset into
     * account.
     */
    public float getFarDistance() {
        float decline;
        if (cameraOffset == null) {
            decline = 0;
        } else {
            // Only a positive vertical offset raises the angle. The added degrees are
            // atan(2·offset.y / viewHeight), so offset.y = viewHeight/2 adds 45°.
            float boost = (float) Math.max(0.0, cameraOffset.y) * 2.0f;
            decline = (float) Math.atan2(boost / viewHeight, 1.0) * 57.29578f;
        }
        double distance = mapState.getVisibleDistance(
                cameraPosition, focusPoint, elevation + decline, settings.getMaxDistance());
        return (float) distance;
    }

    /** Returns the ground resolution. */
    @Override
    public float getGroundResolution() {
        return groundResolution;
    }

    private void updateGroundResolution() {
        stateLock.lock();
        try {
            // Depends on the view size and the tile size. While it is 0 (no size yet),
            // setZoomLevel stores only the level and does not move the camera.
            groundResolution = (float)mapState.getResolution(viewWidth, viewHeight,
                    settings.getTileSize());
        } finally {
            stateLock.unlock();
        }
    }

    /** Returns the selected feature. */
    @Override
    public MapFeature getSelection() {
        return touchedItem;
    }

    /** Sets the selected feature; clears the selection if its layer is not shown. */
    public void setSelection(MapFeature location) {
        boolean enabled = false;
        if ((location != null) && (location.getLayer() != null))  {
            MapLayer layer = location.getLayer();
            // The check uses zoomLevel, whereas drawing and picking use frame.zoom.
            enabled = layer.isVisible() && layer.isInResolutionRange(zoomLevel);
        }
        if (!enabled) {
            clearSelection();
            return;
        }
        touchedItem = location;
        pickDirty = true;
        textureDirty = true;
        // pointAt(null) gives the item's own reference point, because no hit point exists for a
        // selection made by code.
        pickOrigin = location.pointAt(null);
        requestRender();
    }

    public void clearSelection() {
        touchedItem = null;
        requestRender();
    }

    @Override
    public void updateCamera(double cameraX, double cameraY, double cameraZ,
                  double focusX, double focusY, double focusZ,
                  double upX, double upY, double upZ,
                  boolean updateHeading, boolean updateTilt, boolean updateZoom)
    {
        // Cancels focus animations (types 0 and 1) always, and heading (2), tilt (4) and zoom (3)
        // animations only when those values are to be recomputed. These types match the animate
        // methods.
        cameraAnimator.cancelType(0);
        cameraAnimator.cancelType(1);
        if (updateHeading) {
            cameraAnimator.cancelType(2);
        }
        if (updateTilt) {
            cameraAnimator.cancelType(4);
        }
        if (updateZoom) {
            cameraAnimator.cancelType(3);
        }

        // The new focus is moved onto the surface before it is compared with the old one.
        Point3D ptFocus = mapState.toSurface(new Point3D(focusX, focusY, focusZ));
        stateLock.lock();
        try {
            float distance = (float)projection.distance(focusPoint, ptFocus);
            // The step is the smaller of the distance and 1000000 minus it, times 0.9. For
            // example, a distance of 200 gives 180.
            float d = Math.min(distance, 1000000 - distance) * 0.9f;
            // Velocity estimate: the old value decays by 20% per call, and a new step replaces it
            // when the step exceeds a quarter of the decayed value. For example, 100 decays to 80,
            // and a step of 30 > 20 becomes the new velocity, with its start and target stored for
            // a fling.
            panVelocity *= 0.8f;
            if (d > panVelocity * 0.25f) {
                panVelocity = d;
                flingStart = focusPoint;
                flingTarget = ptFocus;
            }

            // A pan below the threshold ends any fling. At zoom 10 the threshold is 300000000 /
            // 1048576 ≈ 286, so a velocity under about 16.9 stops it.
            if (panVelocity * panVelocity < 300000000 / (zoomFactor * zoomFactor)) {
                stopFling();
            }
            cameraPosition = new Point3D(cameraX, cameraY, cameraZ);
            focusPoint = new Point3D(ptFocus);
            upVector = new Vector3D(upX, upY, upZ).normalized();

            float oldHeading = heading;
            updateCameraAngles(updateHeading, updateTilt, updateZoom);
            // The heading change is wrapped into -180..180. For example, old 350 and new 10 give
            // -340, which becomes +20, times 0.7 = 14.
            float d2 = (heading % 360) -  (oldHeading % 360);
            if (d2 > 180){
                d2 -= 360;
            } else if (d2 < -180) {
                d2 += 360;
            }
            d2 *= 0.7f;

            rotationVelocity *= 0.8f;
            if (Math.abs(d2) > Math.abs(rotationVelocity)) {
                rotationVelocity = d2;
            }
            // Rotation under 3 degrees (3² = 9) ends any rotation inertia.
            if (rotationVelocity * rotationVelocity < 9.0f) {
                stopRotation();
            }

            // The focus is wrapped and clamped only after the new camera is set, and the whole
            // camera is rotated with it.
            constrainFocus();
            viewDirty = true;
            requestUpdate();
        } finally {
            stateLock.unlock();
        }
    }

    /** Determine the consistent camera heading, tilt, and zoom values. */
    private void updateCameraAngles(boolean updateHeading, boolean updateTilt,
                                    boolean updateZoom) {
        stateLock.lock();
        try {
            Vector3D view = new Vector3D(cameraPosition, focusPoint);
            float newHeading = heading;
            if (updateHeading) {
                double[] frame = projection.getLocalFrame(cameraPosition);
                Vector3D xAxisRef = new Vector3D(frame[0], frame[1], frame[2]);
                Vector3D yAxisRef = new Vector3D(frame[4], frame[5], frame[6]);

                // Heading is derived only where the camera's local frame has unit axes (product of
                // lengths within 0.0001 of 1). Otherwise the previous heading is kept.
                if (xAxisRef.length() * yAxisRef.length() > 0.9999 &&
                      xAxisRef.length() * yAxisRef.length() < 1.0001)
                {
                    double x = Vector3D.dot(xAxisRef, upVector);
                    double y = Vector3D.dot(yAxisRef, upVector);
                    // atan2 of the up vector's components on the local y and x axes, converted to
                    // degrees, minus 90. For example, an up vector along local y gives 90 − 90 =
                    // 0, and one along local x gives -90, which becomes 270.
                    newHeading = (float) Math.atan2(y, x) * 57.29578f - 90.0f;
                    if (newHeading < 0) {
                        newHeading += 360;
                    }
                }
            }
            float newElevation = elevation;
            if (updateTilt) {
                double[] frame = projection.getLocalFrame(focusPoint);
                Vector3D zAxisGround = new Vector3D(frame[8], frame[9], frame[10]);
                if (zAxisGround.length() > 0.999999 && zAxisGround.length() < 1.000001)
                {
                    double x = -(Vector3D.dot(zAxisGround, view) / view.length());
                    double y = Vector3D.dot(zAxisGround, upVector);
                    // Elevation comes from the view direction's component along the ground normal
                    // and the up vector's component along it. Results below 0 are clamped to 0.
                    newElevation = 90 - (float) Math.atan2(x, y) * 57.29578f;
                    if (newElevation < 0) {
                        newElevation = 0;
                    }
                }
            }
            float newZoom = zoomLevel;
            float newFactor = zoomFactor;
            if (updateZoom) {
                double distance = view.length();
                double resolution = distance / groundResolution;
                // The zoom is the natural log of camera distance over ground resolution, divided
                // by RenderConstants.logHalf and clamped at 0. The factor is then 2 to that zoom.
                double zoom = Math.log(resolution);
                newZoom = Math.max((float) zoom / RenderConstants.logHalf, 0.0f);

                double factor = Math.pow(2, newZoom);
                newFactor = (float) factor;
            }
            // The new values are written only after all three are computed, and only those that
            // were asked for.
            if (updateHeading) {
                heading = newHeading;
            }
            if (updateTilt) {
                elevation = newElevation;
            }
            if (updateZoom) {
                zoomLevel = newZoom;
                zoomFactor = newFactor;
            }
        } finally {
            stateLock.unlock();
        }
    }

    private void constrainFocus() {
        // The focus is first wrapped by the map state. When bounds are set, that result is
        // replaced by the focus clamped in the layer source's projection coordinates.
        Point3D newFocus = mapState.wrapPoint(focusPoint);
        Bounds bounds = mapOptions.getBounds();
        Terrain terrain = layerSource.getProjection();

        if (bounds != null) {
            Point2D gridPoint = terrain.projectPoint3(
                    projection.unprojectPoint(focusPoint));
            double xg = MathUtils.clamp(gridPoint.x, bounds.minX, bounds.maxX);
            double yg = MathUtils.clamp(gridPoint.y, bounds.minY, bounds.maxY);
            Point2D mapPoint = terrain.unprojectXY(xg, yg);
            newFocus = projection.projectPoint(mapPoint);
        }
        // Nothing changes when the focus is already in place. Otherwise the camera, focus and up
        // vector are turned by the one rotation that moves the focus, so the view keeps its angle
        // to the surface.
        if (newFocus.equals(focusPoint)) {
            return;
        }
        double[] rotation = projection.getRotation(focusPoint, newFocus, 1);
        focusPoint = PolygonUtils.transformPoint(focusPoint, rotation);
        cameraPosition = PolygonUtils.transformPoint(cameraPosition, rotation);
        upVector = PolygonUtils.transformVector(upVector, rotation);
    }

    /**
     * Recomputes the up vector and the camera position from the heading, the
     * elevation and the current distance to the focus point.
     */
    private void recomputeOrientation() {
        stateLock.lock();
        try {
            Point3D origFocus = focusPoint;
            Point3D origCamPos = cameraPosition;

            // The camera-to-focus distance is kept, so only the direction changes.
            double radius = new Vector3D(
                    origCamPos, origFocus).length();
            double[] frame = projection.getLocalFrame(focusPoint);
            Vector3D pixelXAxis = new Vector3D(
                    frame[0], frame[1], frame[2]);
            Vector3D pixelYAxis = new Vector3D(
                    frame[4], frame[5], frame[6]);
            Vector3D pixelZAxis = new Vector3D(
                    frame[8], frame[9], frame[10]);
            // If the local frame's axes are not unit length, fixed x and y axes are used instead.
            // The z axis is still taken from the frame.
            if (!(pixelXAxis.length() * pixelYAxis.length() > 0.9999) ||
                   !(pixelXAxis.length() * pixelYAxis.length() < 1.0001))
            {
                pixelXAxis = new Vector3D(1, 0, 0);
                pixelYAxis = new Vector3D(0, 1, 0);
            }
            // A) Rotate the local frame by the heading around the vertical axis.
            double[] rot = new double[16];
            ArrayUtils.setRotation(rot, -pixelZAxis.x, -pixelZAxis.y,
                    -pixelZAxis.z, heading);
            Vector3D h0 = PolygonUtils.transformVector(pixelXAxis, rot);
            Vector3D h1 = PolygonUtils.transformVector(pixelYAxis, rot);
            Vector3D h2 = PolygonUtils.transformVector(pixelZAxis, rot);

            // B) Rotate it by the elevation around the rotated x axis.
            double[] rot2 = new double[16];
            ArrayUtils.setRotation(rot2, -h0.x, -h0.y,
                    -h0.z, elevation);
            h0 = PolygonUtils.transformVector(h0, rot2);
            h1 = PolygonUtils.transformVector(h1, rot2);
            h2 = PolygonUtils.transformVector(h2, rot2);

            // The rotated y axis becomes the up vector. The camera is placed along the rotated z
            // axis at the kept radius from the focus.
            upVector = new Vector3D(h1);
            cameraPosition = new Point3D(
                    focusPoint.x + radius * h2.x,
                    focusPoint.y + radius * h2.y,
                    focusPoint.z + radius * h2.z);
        } finally {
            stateLock.unlock();
        }
    }

    private void buildGroundVertices() {
        Point3D position = frame.position;
        // The ground shape is the polygon of horizon points seen from the camera. Their average is
        // the center of a fan of triangles.
        Point3D[] horizonPoints = mapState.getHorizonPoints(position);
        if (horizonPoints.length < 1) {
            groundVertices = null;
            return;
        }
        double x = 0, y = 0, z = 0;
        for (Point3D point : horizonPoints) {
            x += point.x;
            y += point.y;
            z += point.z;
        }
        Point2D origin = new Point2D(x / horizonPoints.length, y
                / horizonPoints.length, z / horizonPoints.length);

        FloatVertexBuffer fb = new FloatVertexBuffer();
        for (int i = 0; i < horizonPoints.length; i++) {
            Point3D p1 = horizonPoints[i];
            // Each edge gives one triangle (center, next point, current point). This winding order
            // decides which side GL_BACK culling removes.
            Point3D p2 = horizonPoints[(i + 1) %
                    horizonPoints.length];
            // Coordinates are made relative to the camera position, matching the modelview without
            // translation. Subtracting before the float conversion also keeps the values small.
            fb.put3Floats(
                    (float) (origin.x - position.x),
                    (float) (origin.y - position.y),
                    (float) (origin.z - position.z));
            fb.put3Floats((float) (p2.x - position.x),
                    (float) (p2.y - position.y),
                    (float) (p2.z - position.z));
            fb.put3Floats((float) (p1.x - position.x),
                    (float) (p1.y - position.y),
                    (float) (p1.z - position.z));
        }
        groundVertices = fb.getFloatBuffer(0, fb.size());
    }

    protected void updateSelectionOverlay(GL10 gl) {
        MapView oldOverlay = activeOverlay;
        MapView newOverlay = null;
        if (renderedItem != null) {
            newOverlay = renderedItem.getView();
            // The texture is rebuilt when the selected view changes or reports itself dirty. The
            // position is recomputed only when none is known yet.
            if (newOverlay != null && (newOverlay != oldOverlay || newOverlay.isDirty())) {
                textureDirty = true;
                if (pickScreenPos == null) {
                    pickDirty = true;
                }
            }
        }
        activeOverlay = newOverlay;
        Point2D oldPickScreenPos = pickScreenPos;

        // Recomputes pickScreenPos for the current selection, using the matrices of this frame.
        if (pickDirty) {
            pickDirty = false;
            updatePickPoint(renderedItem);
        }
        if (textureDirty) {
            textureDirty = false;
            if (newOverlay != null) {
                // The overlay image and alpha are read again only when the texture is rebuilt, and
                // only for a non-null view.
                overlayImage = newOverlay.getImage();
                overlayAlpha = newOverlay.getAlpha();
                uploadOverlayTexture(gl, overlayImage.image);
            }
        }
        GLSurfaceView surfaceView = getView();
        // Positions are compared by reference. Any recomputation makes a new Point2D, so the view
        // is detached and attached again at the new position.
        if (newOverlay != oldOverlay || pickScreenPos != oldPickScreenPos) {
            if (oldOverlay != null) {
                if (surfaceView != null) {
                    oldOverlay.detach(surfaceView);
                }
            }
            if (newOverlay != null && pickScreenPos != null) {
                if (surfaceView != null) {
                    newOverlay.attachAt(surfaceView,
                            (float) pickScreenPos.x, (float) pickScreenPos.y);
                }
            }
        }
    }

    private void updatePickPoint(MapFeature item) {
        if (item == null) {
            pickScreenPos = null;
            return;
        }
        if (item.getState() == null) {
            pickScreenPos = null;
            return;
        }
        // Only a LayerRenderer can report where an item is on screen. With any other renderer, or
        // none, the overlay is not placed.
        Renderer renderer = layerRenderers.get(item.getLayer());
        if (!(renderer instanceof LayerRenderer)) {
            pickScreenPos = null;
            return;
        }
        LayerRenderer layerRenderer = (LayerRenderer) renderer;
        Point3D position = layerRenderer.getPosition(item, frame, pickOrigin);
        if (position != null) {
            Vector3D normal = projection.getNormal(position);
            // Dot product of the surface normal at the item with the vector from the camera to it.
            // A value of 0 or more means the point faces away from the camera, for example behind
            // the globe, so it is hidden.
            double dot = normal.x * (position.x - frame.position.x) +
                         normal.y * (position.y - frame.position.y) +
                         normal.z * (position.z - frame.position.z);
            if (dot >= 0) {
                position = null;
            }
        }
        stateLock.lock();
        try {
            if (position != null) {
                int[] vp = new int[] { 0, 0, (int)viewWidth, (int)viewHeight };
                double[] p = new double[3];
                ArrayUtils.projectToWindow(position.x, position.y, position.z, viewMatrixPrecise,
                        0, projectionMatrix, 0, vp, 0, p, 0);
                // Window depth between 0 and 1 (1 excluded) means the point lies between the near
                // and far planes. Otherwise no screen position is set.
                if (p[2] >= 0 && p[2] < 1) {
                    pickScreenPos = new Point2D(p[0], p[1]);
                    return;
                }
            }
            pickScreenPos = null;
        } finally {
            stateLock.unlock();
        }
    }

    private void updateMatrices() {
        ArrayUtils.setLookAt(
             viewMatrixPrecise,
             cameraPosition.x,  cameraPosition.y,  cameraPosition.z,
             focusPoint.x,  focusPoint.y,  focusPoint.z,
             upVector.x,  upVector.y,  upVector.z);
        ArrayUtils.toFloats(viewMatrix, 0, viewMatrixPrecise, 0);
        ArrayUtils.copyFloats(modelViewMatrix, 0, viewMatrix, 0);
        // The translation is cleared, so modelViewMatrix holds only the view rotation. This
        // matches geometry that is given relative to the eye, such as groundVertices.
        modelViewMatrix[12] = 0;
        modelViewMatrix[13] = 0;
        modelViewMatrix[14] = 0;

        // Near and far are computed from the live camera here, before the frustum is built.
        nearPlane = getNearDistance();
        farPlane = getFarDistance();
        double top = nearPlane * RenderConstants.tanViewAngle;
        double bottom = -top;
        double left = aspectRatio * bottom;
        double right = aspectRatio * top;
        if (cameraOffset != null) {
            double dx = nearPlane * 2 * RenderConstants.tanViewAngle * cameraOffset.x / viewHeight;
            double dy = nearPlane * 2 * RenderConstants.tanViewAngle * cameraOffset.y / viewHeight;
            top += dy;
            bottom += dy;
            left += dx;
            right += dx;
        }
        float[] p = projectionMatrix;
        double dx = 1.0 / (right - left);
        double dy = 1.0 / (top - bottom);
        double dz = 1.0 / (nearPlane - farPlane);
        p[0] = (float)(nearPlane * dx * 2.0);
        p[5] = (float)(nearPlane * dy * 2.0);
        p[8] = (float)((right + left) * dx);
        p[9] = (float)((top + bottom) * dy);
        p[10] = (float)((farPlane + nearPlane) * dz);
        p[14] = (float)(farPlane * nearPlane * dz * 2.0);
        // frame is rebuilt last, so it carries the new matrices, planes, angles and zoom.
        frame = new Camera2(cameraPosition, focusPoint, upVector, viewMatrixPrecise,
                projectionMatrix, heading, elevation, zoomLevel, nearPlane, farPlane);
    }

    @Override
    public void animateFocus(double x, double y, double z, int time, boolean up) {
        stopFling();
        stopRotation();
        // time > 0 queues a point animation: type 0 when up is true, type 1 otherwise. With no
        // time, queued focus animations are cancelled and the camera jumps at once.
        if (time > 0) {
            cameraAnimator.addPointAnimation(!up ? 1 : 0, time, new Point3D(x, y, z));
        } else {
            cameraAnimator.cancelType(0);
            cameraAnimator.cancelType(1);
            setProjectionCamera(x, y, z, up);
        }
    }

    @Override
    public void setProjectionCamera(double x, double y, double z, boolean up) {
        stateLock.lock();
        try {
            // Turns the camera so that its focus lands on the given point. up = false turns the up
            // vector with it; up = true rebuilds it from heading and elevation.
            double[] rotation = projection.getRotation(focusPoint,
                    new Point3D(x, y, z), 1);
            focusPoint = PolygonUtils.transformPoint(focusPoint, rotation);
            cameraPosition = PolygonUtils.transformPoint(cameraPosition, rotation);
            if (!up) {
                upVector = PolygonUtils.transformVector(upVector, rotation);
            } else {
                recomputeOrientation();
            }
            constrainFocus();
            viewDirty = true;
            requestUpdate();
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void animateHeading(float heading, int time) {
        stopFling();
        stopRotation();
        // A zero or negative time sets the heading at once and cancels any heading animation that
        // is still queued.
        if (time > 0) {
            cameraAnimator.addValueAnimation(2, time, heading);
        } else {
            cameraAnimator.cancelType(2);
            setHeading(heading);
        }
    }

    @Override
    public void animateTilt(float tilt, int time) {
        stopFling();
        stopRotation();
        if (time > 0) {
            cameraAnimator.addValueAnimation(4, time, tilt);
        } else {
            cameraAnimator.cancelType(4);
            setTilt(tilt);
        }
    }

    @Override
    public void setTilt(float tilt) {
        ZoomRange range = mapOptions.getTiltRange();
        // The tilt is clamped to the allowed range before use. For example, a tilt of 30 gives an
        // elevation of 60.
        tilt = MathUtils.clampFloat(tilt, range.min, range.max);
        stateLock.lock();
        try {
            elevation = 90 - tilt;
            recomputeOrientation();
            viewDirty = true;
            requestUpdate();
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void setZoomLevel(float zoom) {
        ZoomRange range = mapOptions.getZoomRange();
        // The zoom is clamped to the allowed range. The camera is moved along the focus-to-camera
        // direction to the distance groundResolution / 2^zoom. For example, 1000 at zoom 3 gives
        // 125.
        zoom = MathUtils.clampFloat(zoom, range.min, range.max);
        stateLock.lock();
        try {
            zoomLevel = zoom;
            zoomFactor = (float) Math.pow(2, zoom);
            if (groundResolution > 0) {
                Vector3D v = new Vector3D(focusPoint, cameraPosition);
                double distance = groundResolution / Math.pow(2, zoom);
                distance /= v.length();
                double x2 = focusPoint.x + v.x * distance;
                double y2 = focusPoint.y + v.y * distance;
                double z2 = focusPoint.z + v.z * distance;
                cameraPosition = new Point3D(x2, y2, z2);
                viewDirty = true;
                requestUpdate();
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void animateZoom(float zoom, int time) {
        stopFling();
        stopRotation();
        if (time > 0) {
            cameraAnimator.addValueAnimation(3, time, zoom);
        } else {
            cameraAnimator.cancelType(3);
            setZoomLevel(zoom);
        }
    }

    @Override
    public void zoomBy(float dz, int time) {
        // Relative zoom, built on animateZoom, so a time of 0 applies it at once.
        animateZoom(zoomLevel + dz, time);
    }

    @Override
    public void setHeading(float heading) {
        // Normalizes any float into 0..360. For example, -30 becomes 330 and 725 becomes 5.
        heading = (heading % 360 + 360) % 360;
        stateLock.lock();
        try {
            this.heading = heading;
            recomputeOrientation();
            viewDirty = true;
            requestUpdate();
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void updateLayer(MapLayer layer) {
        if (layer instanceof DataLayer) {
            // The selection is dropped when its layer is hidden, out of range at this zoom, or
            // belongs to another map context.
            if (touchedItem != null) {
                MapLayer itsLayer = touchedItem.getLayer();
                boolean visible =  (itsLayer != null) && itsLayer.isVisible() &&
                        itsLayer.isInResolutionRange(zoomLevel);
                if (itsLayer != null && itsLayer.getMap() != context) {
                    visible = false;
                }
                if (!visible) {
                    touchedItem = null;
                }
            }
            // Updates from updateLayer are scheduled with a delay of 0, unlike the 400 and 100
            // used by requestUpdate.
            markerWorker.scheduleTick((DataLayer<?>) layer, 0);
        }
        if (layer instanceof VectorLayer) {
            routeWorker.scheduleUpdate((VectorLayer) layer, 0);
        }
        if (layer instanceof ElementLayer || layer instanceof VectorTileLayer) {
            labelWorker.scheduleUpdate(layer, 0);
        }
    }

    @Override
    public void setSideBitmap(Bitmap bitmap) {
        sideBitmap = bitmap;
        if (backgroundRenderer != null) {
            backgroundRenderer.setSide(sideBitmap);
        }
        requestRender();
    }

    @Override
    public void setHorizonBitmap(Bitmap bitmap) {
        horizonBitmap = bitmap;
        if (backgroundRenderer != null) {
            backgroundRenderer.setHorizon(horizonBitmap);
        }
        requestRender();
    }

    @Override
    public void setMapState(app.projection.Projection state) {
        // Workers are stopped during the switch and restarted at the end if they were running. The
        // selection is saved and cleared first.
        boolean wasRunning = isLabelWorkerRunning();
        if (wasRunning) {
            stop();
        }
        MapFeature selected = getSelection();
        clearSelection();
        stopFling();
        stopRotation();
        cameraAnimator.finishAll();
        stateLock.lock();
        try {
            // Focus, camera and view angles are saved in map coordinates under the old projection,
            // and then projected again under the new one.
            Point2D focus = projection.unprojectPoint(focusPoint);
            Point2D camera = projection.unprojectPoint(cameraPosition);
            float zoom = getZoomLevel();
            float tilt = getTilt();
            float heading = getHeading();

            mapState = state;
            projection = state.getProjection();
            // Renderers of the old projection are disposed by the GL thread in syncLayerRenderers
            // on the next frame.
            rebuildLayers = true;

            backgroundRenderer = new BackgroundRenderer(this, layerSource.getProjection(),
                    state, settings);
            backgroundRenderer.setHorizon(horizonBitmap);
            backgroundRenderer.setSide(sideBitmap);
            backgroundRenderer.setFront(frontBitmap);
            backgroundRenderer.setBack(backBitmap);

            focusPoint = projection.projectPoint(focus);
            cameraPosition = projection.projectPoint(camera);
            // stateLock is already held. The nested setters lock it again, which the reentrant
            // lock allows.
            setProjectionCamera(focusPoint.x, focusPoint.y, focusPoint.z, true);

            // Restore view and zoom level.
            setZoomLevel(zoom);
            setTilt(tilt);
            setHeading(heading);
            updateMatrices();
        } finally {
            stateLock.unlock();
        }

        // Layer styles follow the new projection. The saved selection is applied again afterwards,
        // and setSelection drops it if its layer is no longer shown.
        for (MapLayer layer: layerSource.getLayers()) {
            layer.setStyle(projection);
        }
        setSelection(selected);
        if (wasRunning) {
            start();
        }
    }

    @Override
    public void onLayerChanged(MapLayer layer) {
        if (touchedItem != null) {
            // When something is selected, its screen position is recomputed, since the layer may
            // have moved it.
            pickDirty = true;
        }
        if (layer instanceof ElementLayer || layer instanceof VectorTileLayer) {
            labelWorker.scheduleUpdate(layer, 0);
        }
        requestRender();
    }

    private void refreshLayers() {
        for (MapLayer l: layerSource.getLayers()) {
            // Every layer is scheduled for an immediate update on each worker that matches its
            // type.
            updateLayer(l);
        }
        requestRender();
    }

    protected void setBaseGlState(GL10 gl) {
        gl.glGetError();  // Purge prior error states.
        gl.glEnable(GLES10.GL_CULL_FACE);
        gl.glCullFace(GLES10.GL_BACK);
        gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GLES10.GL_COLOR_ARRAY);
        gl.glEnable(GLES10.GL_TEXTURE_2D);
        gl.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
        gl.glEnable(GLES10.GL_BLEND);
        // Default blending expects premultiplied alpha. The alpha test discards fragments with
        // alpha at or below 0.01, and depth testing stays off until a pass enables it.
        gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glAlphaFunc(GLES10.GL_GREATER, 0.01f);
        gl.glEnable(GLES10.GL_ALPHA_TEST);
        gl.glDisable(GLES10.GL_DITHER);
        gl.glDisable(GLES10.GL_DEPTH_TEST);
        gl.glDepthFunc(GLES10.GL_LEQUAL);
        gl.glDepthMask(true);
    }

    protected void setOverlayGlState(GL10 gl) {
        gl.glGetError();  // Purge prior error states.
        // Host content is blended with plain, non-premultiplied alpha, with no texture bound and
        // depth testing off.
        gl.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GLES10.GL_TEXTURE_2D);
        gl.glBindTexture(GLES10.GL_TEXTURE_2D, 0);
        gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GLES10.GL_COLOR_ARRAY);
        gl.glDisable(GLES10.GL_DEPTH_TEST);
        gl.glDepthFunc(GLES10.GL_LEQUAL);
        gl.glDepthMask(true);
    }
}
