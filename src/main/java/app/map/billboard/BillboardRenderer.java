package app.map.billboard;

import app.animation.TrailRenderer;
import map.layer.FlagLayer;
import app.geometry.Camera2;
import app.geometry.OverlayImage;
import app.geometry.Point3D;
import app.graphics.ArrayUtils;
import app.graphics.FloatVertexBuffer;
import app.graphics.TextureUtils;
import app.marker.TextOptions;
import app.overlay.MapFeature;
import app.overlay.PathSurface;
import app.overlay.AbstractOverlay.RenderState;
import projection.Projection;
import app.scene.PickingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps one GL texture per placed overlay and fades it in or out. update() builds and updates
 * the textures, draw() renders them, dispose() deletes them all.
 */
public class BillboardRenderer extends BaseLayer {
    /**
     * alpha runs from 0 to 1. visible marks whether the overlay was still placed in the latest
     * update() call, and lastTime is the base for the next fade step.
     */
    private static class TextureEntry {
        final PathSurface.PathTexels style;
        final int textureId;
        final OverlayImage image;

        float alpha;
        boolean visible;
        long lastTime;

        TextureEntry(PathSurface.PathTexels style, int textureId, OverlayImage image) {
            this.style = style;
            this.textureId = textureId;
            this.image = image;
            alpha = 0f;
            visible = false;
            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Shared empty list used when the layer has no overlays. It is only iterated, never modified.
     */
    private static final List<PathSurface> noItems = new ArrayList<>();

    private final FlagLayer layer;
    private final FloatVertexBuffer vertices = new FloatVertexBuffer();
    private final FloatVertexBuffer texCoords = new FloatVertexBuffer();
    private final TrailRenderer tileProjector;

    private Map<PathSurface, TextureEntry> textures = new HashMap<>();
    /**
     * Stays false while textures are still waiting to upload or a fade is still running, so
     * isReady() tells the caller another update() pass is needed.
     */
    private boolean allLoaded = false;

    public BillboardRenderer(FlagLayer layer, Projection viewport) {
        super(viewport);
        this.layer = layer;
        tileProjector = new TrailRenderer(viewport);
    }

    @Override
    public boolean isReady() {
        return allLoaded;
    }

    // Draw text with distinct color for picking
    @Override
    public void drawOverlay(GL10 gl, Camera2 camera, PickingManager picking, Pass pass) {
        // Each layer draws in exactly one pass: overlay layers in OVERLAY, all others in every
        // other pass.
        if ((pass == Pass.OVERLAY) != layer.isVisible2()) {
            return;
        }
        // Texturing is off so the flat color set by registerColored fills the shape. Only overlays
        // whose options are pickable are drawn for picking.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        tileProjector.setCamera(camera);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        for (Map.Entry<PathSurface, TextureEntry> e : textures.entrySet()) {
            final PathSurface overlay = e.getKey();
            final TextureEntry entry = e.getValue();
            final TextOptions options = entry.style.style;
            if ((options == null) || (!options.pickable)) {
                continue;
            }
            RenderState state = overlay.getState();
            vertices.clear();
            texCoords.clear();
            // The buffers are refilled for each overlay. An overlay the projector cannot place is
            // skipped.
            if (!tileProjector.draw(overlay, options, state.point, state.localFrame, state.rotation, vertices, entry.image, texCoords)) {
                continue;
            }
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices.getFloatBuffer(0, vertices.size()));
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            picking.registerColored(gl, overlay);
            // The buffer holds three floats per vertex, so 18 floats give 6 vertices, which is two
            // triangles.
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertices.size() / 3);
        }
        gl.glPopMatrix();
    }

    // Compute overlay anchor point
    @Override
    public Point3D getPosition(MapFeature feature, Camera2 camera, Point3D position) {
        // Anything that is not a PathSurface keeps the position it was given.
        if (!(feature instanceof PathSurface)) {
            return position;
        }
        PathSurface overlay = (PathSurface)feature;
        TextOptions options = (TextOptions)overlay.getState().options;
        RenderState state = overlay.getState();
        PathSurface.PathTexels texels = overlay.getState().metrics;
        // A label with no options at this zoom is not drawn, so it has no position either.
        if (options == null) {
            return null;
        }
        double[] modelMatrix = new double[16];
        tileProjector.setCamera(camera);
        // Returns null when no model matrix can be built for the overlay.
        if (!tileProjector.computeModelMatrix(overlay, options, state.point, state.localFrame, 0f, texels.boundsWidth, texels.boundsHeight, modelMatrix)) {
            return null;
        }
        // The inverse of the camera's view matrix takes the view-space anchor back to the world
        double[] viewMatrix = new double[16];
        ArrayUtils.invertMatrix(viewMatrix, 0, camera.viewMatrix, 0);
        // Center point of the texture will be anchor point
        double[] points = new double[8];
        // Homogeneous input point with w = 1 in points[0..3]. Slots 4..7 receive the model-space
        // result.
        points[0] = -0.5 * options.rotation;
        points[1] = -0.5 * options.elevation;
        points[2] = 0.0;
        points[3] = 1.0;
        points[4] = 0.0;
        points[5] = 0.0;
        points[6] = 0.0;
        points[7] = 0.0;
        // The order matters: model transform into slots 4..7 first, then the inverse view
        // transform reads those slots and writes the world point back into 0..3.
        ArrayUtils.multiplyVector(points, 4, modelMatrix, 0, points, 0);
        ArrayUtils.multiplyVector(points, 0, viewMatrix, 0, points, 4);
        return new Point3D(points[0], points[1], points[2]);
    }

    // Draw text
    @Override
    public void draw(GL10 gl, Camera2 camera, Pass pass) {
        if ((pass == Pass.OVERLAY) != layer.isVisible2()) {
            return;
        }
        // With no cached textures there is no GL state to set up or restore.
        if (textures.isEmpty()) {
            return;
        }
        tileProjector.setCamera(camera);
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        for (Map.Entry<PathSurface, TextureEntry> e : textures.entrySet()) {
            final PathSurface overlay = e.getKey();
            final TextureEntry entry = e.getValue();
            final TextOptions options = entry.style.style;
            if (options == null) {
                continue;
            }
            RenderState state = overlay.getState();
            vertices.clear();
            texCoords.clear();
            if (!tileProjector.draw(overlay, options, state.point, state.localFrame, state.rotation, vertices, entry.image, texCoords)) {
                continue;
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, entry.textureId);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices.getFloatBuffer(0, vertices.size()));
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords.getFloatBuffer(0, texCoords.size()));
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            // All four channels are scaled by alpha, so a fading entry darkens as it becomes
            // transparent.
            gl.glColor4f(entry.alpha, entry.alpha, entry.alpha, entry.alpha);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertices.size() / 3);
        }
        gl.glPopMatrix();
        // Restore white and disable the texture-coordinate array so later renderers start from a
        // neutral state.
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void dispose(GL10 gl) {
        // Delete textures of cached items
        for (TextureEntry entry : textures.values()) {
            TextureUtils.deleteTexture(gl, entry.textureId);
        }
        textures.clear();
    }

    @Override
    public void update(GL10 gl) {
        // Get overlays, if exists
        List<PathSurface> overlays = layer.getItems();
        if (overlays == null) {
            overlays = noItems;
        }
        // Start all items invisible
        long currentTime = System.currentTimeMillis();
        for (Iterator<Map.Entry<PathSurface, TextureEntry>> iterator = textures.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<PathSurface, TextureEntry> e = iterator.next();
            TextureEntry entry = e.getValue();
            entry.visible = false;
        }
        allLoaded = true;
        boolean alphaAnimation = layer.isFadeEnabled();
        // Load new items, if not yet done
        int processed = 0;
        for (PathSurface overlay : overlays) {
            if ((overlay.getState().options == null) || !overlay.getState().placed) {
                continue;
            }
            // Pick up overlay billboards
            PathSurface.PathTexels texels = overlay.getState().metrics;
            if (texels == null) {
                continue;
            }
            TextureEntry entry = textures.get(overlay);
            float alpha = 0f;
            long lastTime = currentTime;
            if (entry != null) {
                // Item is already loaded; copy alpha settings
                alpha = entry.alpha;
                lastTime = entry.lastTime;
                // Need to reload texture entry if texels changed
                if (!texels.equals(entry.style) && (processed < 4)) {
                    TextureUtils.deleteTexture(gl, entry.textureId);
                    entry = null;
                } else if (!texels.equals(entry.style)) {
                    // Past this pass's uploads the old texture stays; another pass reloads it.
                    allLoaded = false;
                }
            }
            if (entry == null) {
                // Create texture
                if (processed >= 4) {
                    allLoaded = false;
                    continue;
                }
                OverlayImage image = texels.render();
                int textureId = TextureUtils.uploadTexture(gl, image.image);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                entry = new TextureEntry(texels, textureId, image);
                textures.put(overlay, entry);
                // The bitmap pixels are released once they have been uploaded to the GPU.
                image.image.recycle();
                ++processed;
            }
            entry.visible = true;
            // Keeps the fade progress and timestamp from before a reload, so replacing a texture
            // does not restart the fade.
            entry.alpha = alpha;
            entry.lastTime = lastTime;
        }
        // Update alpha of all items, apply fade factor
        // Delete fully invisible items
        for (Iterator<Map.Entry<PathSurface, TextureEntry>> iterator = textures.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<PathSurface, TextureEntry> e = iterator.next();
            TextureEntry entry = e.getValue();
            // Elapsed time in milliseconds. A full fade takes 400 ms, so a 100 ms step changes
            // alpha by 0.25.
            float delta = currentTime - entry.lastTime;
            entry.lastTime = currentTime;
            if (entry.visible) {
                // Process visible item
                if (alphaAnimation) {
                    entry.alpha += delta / 400f;
                    if (entry.alpha < 1f) {
                        allLoaded = false;
                    } else {
                        entry.alpha = 1f;
                    }
                } else {
                    entry.alpha = 1f;
                }
            } else {
                // Process invisible item; fade out and remove when done
                if (alphaAnimation) {
                    entry.alpha -= delta / 400f;
                    if (entry.alpha > 0f) {
                        allLoaded = false;
                    } else {
                        entry.alpha = 0f;
                    }
                } else {
                    entry.alpha = 0f;
                }
                // Alpha is clamped to exactly 0 above, so a fully faded entry frees its texture
                // and is removed through the iterator.
                if (entry.alpha == 0f) {
                    // Fully hidden - remove
                    TextureUtils.deleteTexture(gl, entry.textureId);
                    iterator.remove();
                }
            }
        }
    }
}
