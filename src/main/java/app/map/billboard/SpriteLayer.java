/*
 * Builds per-frame batches of marker quads and draws them through GL10 client arrays. Both draw
 * and drawOverlay filter the scene's items to placed markers through sortVisible. They then walk
 * those markers in order, group runs that use the same bitmap, and hand each run to flushBatch.
 * flushBatch asks the TrailRenderer for quad vertices and texture coordinates, adds one colour per
 * vertex and issues a single glDrawArrays. drawOverlay is the picking variant: it uses the pressed
 * image and paints each sprite with its id colour from the PickingManager, while getPosition
 * reuses the same projector to find a marker's pivot in world space.
 */
package app.map.billboard;

import android.graphics.Bitmap;

import app.animation.TrailRenderer;
import app.cache.TextureCache;
import app.geometry.Camera2;
import app.geometry.Color4;
import app.geometry.OverlayImage;
import app.geometry.Point3D;
import app.graphics.ArrayUtils;
import app.graphics.FloatVertexBuffer;
import app.graphics.Rgb565Codec;
import app.marker.BitmapMarkerOptions;
import app.overlay.AbstractOverlay.RenderState;
import app.overlay.Marker;
import app.scene.PickingManager;
import map.layer.Scene;
import projection.Projection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws placed marker sprites as textured quads, batching consecutive sprites that share one
 * bitmap.
 */
public class SpriteLayer extends BaseLayer {
    /**
     * Sprites gathered for the next flushBatch call; it is cleared after every flush, so it is
     * empty again when a draw call returns.
     */
    private ArrayList<Marker> batch;
    /**
     * One comparator instance is reused; sortVisible sets its camera field before each sort.
     */
    private final DepthComparator depthSorter = new DepthComparator();
    private final Scene scene;
    /**
     * Scratch list refilled on every sortVisible call before it is copied into visibleSprites.
     */
    private ArrayList<Marker> sortedSprites;
    private final TextureCache textures;
    /**
     * Scratch RGBA filled from a picking id, so no array is allocated per sprite.
     */
    private final float[] tmpColor = new float[4];
    private final TrailRenderer projector;
    /**
     * Per-flush vertex data reused across batches: three position floats, two texture floats and
     * four colour floats per vertex. All three are cleared at the start of each flushBatch.
     */
    private final FloatVertexBuffer positions = new FloatVertexBuffer();
    private final FloatVertexBuffer texCoords = new FloatVertexBuffer();
    private final FloatVertexBuffer colors = new FloatVertexBuffer();
    /**
     * Placed markers in draw order, rebuilt by sortVisible each frame; it starts empty, so a scene
     * with no placed markers draws nothing.
     */
    private Marker[] visibleSprites = new Marker[0];

    public SpriteLayer(Scene scene, Projection projection, TextureCache textures) {
        super(projection);
        this.sortedSprites = new ArrayList<>();
        this.batch = new ArrayList<>();
        this.scene = scene;
        // Shares the layer's projection and produces the quad geometry for flushBatch and the
        // model matrix for getPosition.
        this.projector = new TrailRenderer(projection);
        this.textures = textures;
    }

    /**
     * Always ready, since nothing here has to be loaded before the first frame.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Picking pass: sprites without a pressed image are skipped, and each drawn sprite is
     * registered with picking so its colour encodes its id.
     */
    public void drawOverlay(GL10 gl, Camera2 camera, PickingManager picking, Renderer.Pass pass) {
        // Draws in the OVERLAY pass when scene.isVisible2() is true and in the BASE pass when it
        // is false, so a scene is drawn in one of the two passes, never both.
        if ((pass == Renderer.Pass.OVERLAY) == this.scene.isVisible2()) {
            List<Marker> sprites = this.scene.getItems();
            if (sprites != null && !sprites.isEmpty()) {
                sortVisible(sprites, camera);
                this.projector.setCamera(camera);
                // The identity matrix makes glDrawArrays use the projector's vertices as given;
                // glPopMatrix restores the caller's matrix afterward.
                gl.glPushMatrix();
                gl.glLoadIdentity();
                Bitmap pending = null;
                // Sprites are batched while they share a bitmap, up to a batch size limit
                for (Marker sprite : this.visibleSprites) {
                    BitmapMarkerOptions options = (BitmapMarkerOptions) sprite.getState().options;
                    if (options != null && options.pressedImage != null) {
                        // A flush happens when the bitmap changes or the batch already holds more
                        // than 2048 sprites. For images A, A, B, the two A sprites are added, B
                        // then flushes them with bitmap A, and B starts a new batch.
                        int dirty = ((pending == null || options.pressedImage.image == pending) ? 0 : 1) | (this.batch.size() > 2048 ? 1 : 0);
                        if (dirty != 0) {
                            flushBatch(gl, this.batch, pending, camera, picking);
                            this.batch.clear();
                        }
                        this.batch.add(sprite);
                        pending = options.pressedImage.image;
                    }
                }
                // pending is non-null only if some sprite was added, so the last batch is flushed
                // and an empty batch never is.
                if (pending != null) {
                    flushBatch(gl, this.batch, pending, camera, picking);
                    this.batch.clear();
                }
                gl.glPopMatrix();
                // flushBatch enabled these arrays; turning them off here keeps them from leaking
                // into later drawing, while the vertex array stays enabled.
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            }
        }
    }

    /**
     * The world position of the marker's pivot, taken back out of view space; other features
     * return the given point unchanged.
     */
    public Point3D getPosition(app.overlay.MapFeature object, Camera2 camera, Point3D point) {
        if (object instanceof Marker) {
            Marker marker = (Marker) object;
            BitmapMarkerOptions options = (BitmapMarkerOptions) marker.getState().options;
            // A marker with no options at this zoom is not drawn, so it has no position either.
            if (options == null) {
                return null;
            }
            // Filled by computeModelMatrix with rotation 0 and the normal image's size in metres;
            // a false return means no matrix, so the result is null.
            double[] modelview = new double[16];
            this.projector.setCamera(camera);
            Point3D point3D = marker.getState().point;
            double[] path = marker.getState().localFrame;
            OverlayImage overlayImage = options.normalImage;
            if (!this.projector.computeModelMatrix(marker, options, point3D, path, 0.0f, overlayImage.widthMeters, overlayImage.heightMeters, modelview)) {
                return null;
            }
            double[] camview = new double[16];
            ArrayUtils.invertMatrix(camview, 0, camera.viewMatrix, 0);
            double[] vertices = new double[8];
            // Pivot in the quad's local units, with w = 1 so the model translation applies; for
            // anchorX = anchorY = 0 this is the local origin (0, 0, 0, 1).
            vertices[0] = ((double) (-options.anchorX)) * 0.5d;
            vertices[1] = ((double) (-options.anchorY)) * 0.5d;
            vertices[2] = 0.0d;
            vertices[3] = 1.0d;
            vertices[4] = 0.0d;
            vertices[5] = 0.0d;
            vertices[6] = 0.0d;
            vertices[7] = 0.0d;
            // Applies the model matrix to the point in slots 0 to 3, writing slots 4 to 7, then
            // the inverse view matrix writes the world point back into 0 to 3.
            ArrayUtils.multiplyVector(vertices, 4, modelview, 0, vertices, 0);
            ArrayUtils.multiplyVector(vertices, 0, camview, 0, vertices, 4);
            return new Point3D(vertices[0], vertices[1], vertices[2]);
        }
        return point;
    }

    /**
     * Keeps only placed markers, reusing the array when the count is unchanged.
     */
    private void sortVisible(List<Marker> sprites, Camera2 camera) {
        this.sortedSprites.clear();
        for (Marker sprite : sprites) {
            if (sprite.getState().placed) {
                this.sortedSprites.add(sprite);
            }
        }
        // A new array is needed only when the count changes; an array of exact size leaves no
        // trailing nulls after toArray.
        if (this.visibleSprites.length != this.sortedSprites.size()) {
            this.visibleSprites = new Marker[this.sortedSprites.size()];
        }
        this.sortedSprites.toArray(this.visibleSprites);
        // Depth order is used only in overlay mode; otherwise placed markers keep the scene's
        // order. Arrays.sort on objects is stable, so ties also keep that order.
        if (this.scene.isVisible2()) {
            this.depthSorter.camera = camera;
            Arrays.sort(this.visibleSprites, this.depthSorter);
        }
    }

    /**
     * Nothing is released here; textures are obtained from the TextureCache on each flush.
     */
    public void dispose(GL10 gl) {
    }

    /**
     * Normal pass: each sprite with options is drawn with its normal image and no picking colours.
     */
    public void draw(GL10 gl, Camera2 camera, Renderer.Pass pass) {
        if ((pass == Renderer.Pass.OVERLAY) == this.scene.isVisible2()) {
            List<Marker> sprites = this.scene.getItems();
            if (sprites != null && !sprites.isEmpty()) {
                sortVisible(sprites, camera);
                this.projector.setCamera(camera);
                gl.glPushMatrix();
                gl.glLoadIdentity();
                Bitmap pending = null;
                for (Marker sprite : this.visibleSprites) {
                    BitmapMarkerOptions options = (BitmapMarkerOptions) sprite.getState().options;
                    // A marker without options at this moment is skipped and does not break the
                    // current batch.
                    if (options != null) {
                        int dirty = ((options.normalImage.image == pending || pending == null) ? 0 : 1) | (this.batch.size() > 2048 ? 1 : 0);
                        if (dirty != 0) {
                            flushBatch(gl, this.batch, pending, camera, null);
                            this.batch.clear();
                        }
                        this.batch.add(sprite);
                        pending = options.normalImage.image;
                    }
                }
                if (pending != null) {
                    flushBatch(gl, this.batch, pending, camera, null);
                    this.batch.clear();
                }
                gl.glPopMatrix();
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            }
        }
    }

    /**
     * There is no per-frame GL state to refresh; all buffers are filled during draw.
     */
    public void update(GL10 gl) {
    }

    /**
     * bmp is the bitmap shared by every sprite in the list; a non-null picking switches to the
     * pressed image, id colours and nearest filtering.
     */
    private void flushBatch(GL10 gl, List<Marker> sprites, Bitmap bmp, Camera2 camera, PickingManager picking) {
        this.positions.clear();
        this.texCoords.clear();
        this.colors.clear();
        // Capacity is reserved for six vertices per sprite, which is two triangles per quad.
        this.positions.ensureCapacity(sprites.size() * 6 * 3);
        this.texCoords.ensureCapacity(sprites.size() * 6 * 2);
        this.colors.ensureCapacity(sprites.size() * 6 * 4);
        for (Marker sprite : sprites) {
            BitmapMarkerOptions options = (BitmapMarkerOptions) sprite.getState().options;
            if (options != null) {
                RenderState state = sprite.getState();
                int base = this.positions.size();
                // base records the float count before this sprite, so the loops below add exactly
                // one colour per vertex the projector appended.
                if (this.projector.draw(sprite, options, state.point, state.localFrame, state.rotation, this.positions, picking != null ? options.pressedImage : options.normalImage, this.texCoords)) {
                    if (picking != null) {
                        // Picking pass: every vertex carries the colour-encoded id
                        Rgb565Codec.unpackRgb565Into(picking.register(sprite), this.tmpColor);
                        // Each step covers one vertex (three position floats): a quad adding 18
                        // floats gets 6 colours.
                        while (base < this.positions.size()) {
                            base += 3;
                            this.colors.put4Floats(this.tmpColor[0], this.tmpColor[1], this.tmpColor[2], this.tmpColor[3]);
                        }
                    } else {
                        Color4 color = options.color;
                        // Colours are premultiplied by alpha: red 1.0 at alpha 0.5 gives (0.5, 0,
                        // 0, 0.5).
                        float alphaFactor = color.alpha;
                        while (base < this.positions.size()) {
                            base += 3;
                            this.colors.put4Floats(color.red * alphaFactor, color.green * alphaFactor, color.blue * alphaFactor, alphaFactor);
                        }
                    }
                }
            }
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        if (picking == null) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures.getTexture(gl, bmp));
        } else {
            // Nearest filtering stops texels from blending at the sprite edges during picking; the
            // parameters stay set on the cached texture object after this call.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures.getTexture(gl, bmp));
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        }
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.positions.getFloatBuffer(0, this.positions.size()));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoords.getFloatBuffer(0, this.texCoords.size()));
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, this.colors.getFloatBuffer(0, this.colors.size()));
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        // The vertex count is the position float count divided by three, so it matches the colour
        // and texture arrays built above.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.positions.size() / 3);
    }

    // Orders by z-index first, then by depth in view space
    private class DepthComparator implements Comparator<Marker> {
        Camera2 camera;

        private DepthComparator() {
        }

        /**
         * A lower z-index sorts first, so higher z-index sprites are drawn later and end up on
         * top.
         */
        public int compare(Marker lhs, Marker rhs) {
            if (lhs.getZIndex() != rhs.getZIndex()) {
                return lhs.getZIndex() < rhs.getZIndex() ? -1 : 1;
            }
            Point3D pointA = lhs.getState().point;
            Point3D pointB = rhs.getState().point;
            // Column-major view matrix: elements 2, 6, 10 and 14 give the point's view-space z.
            // Under the usual OpenGL camera looking down −z, farther sprites come first.
            float depthA = (float) (((pointA.x * this.camera.viewMatrix[2]) + (pointA.y * this.camera.viewMatrix[6]) + (pointA.z * this.camera.viewMatrix[10])) + this.camera.viewMatrix[14]);
            float depthB = (float) (((pointB.x * this.camera.viewMatrix[2]) + (pointB.y * this.camera.viewMatrix[6]) + (pointB.z * this.camera.viewMatrix[10])) + this.camera.viewMatrix[14]);
            return Float.compare(depthA, depthB);
        }
    }
}
