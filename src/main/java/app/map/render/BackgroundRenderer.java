package app.map.render;

import android.graphics.Bitmap;
import android.opengl.GLES10;

import app.geometry.Camera2;
import app.geometry.GestureConfig;
import app.graphics.Mesh;
import app.graphics.TextureUtils;
import app.projection2.Terrain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws what lies behind the layers: the sky (the horizon bitmap stretched over the window) and
 * the background plane (the projection's base mesh, textured with the side bitmap). Without
 * bitmaps it draws nothing and the clear colour shows.
 */
class BackgroundRenderer {

    private final app.projection.Projection mapState;
    private Bitmap horizon, side;
    private int horizonTexture, sideTexture;
    /**
     * The setters only store the bitmap and raise the flag; draw makes the texture on its next
     * call, because texture work needs the GL10 that draw is given.
     */
    private boolean horizonDirty, sideDirty;
    private Mesh mesh;
    private FloatBuffer positions, texCoords;
    private ShortBuffer indices;
    /**
     * Two texture coordinates for each of the quad's four corners.
     */
    private static final FloatBuffer QUAD_TEX = floats(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 });

    BackgroundRenderer(MapRenderer3D renderer, Terrain terrain, app.projection.Projection mapState,
            GestureConfig settings) {
        this.mapState = mapState;
    }

    void setHorizon(Bitmap bitmap) {
        horizon = bitmap;
        horizonDirty = true;
    }

    void setSide(Bitmap bitmap) {
        side = bitmap;
        sideDirty = true;
    }

    /** The front and back bitmaps belong to the stereo frame; one background serves both eyes. */
    void setFront(Bitmap bitmap) {
    }

    void setBack(Bitmap bitmap) {
    }

    void draw(GL10 gl, Camera2 camera, int width, int height) {
        if (horizonDirty) {
            // replace deletes the old texture first; a null bitmap leaves 0, which turns this pass
            // off.
            horizonTexture = replace(gl, horizonTexture, horizon);
            horizonDirty = false;
        }
        if (sideDirty) {
            sideTexture = replace(gl, sideTexture, side);
            sideDirty = false;
        }
        // Depth writes are off so nothing drawn here hides the layers drawn after it. They are
        // turned back on at the end.
        gl.glDepthMask(false);
        if (horizonTexture != 0) {
            // The sky fills the window: identity matrices put the unit quad's corners at the edges.
            gl.glMatrixMode(GLES10.GL_PROJECTION);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glMatrixMode(GLES10.GL_MODELVIEW);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glScalef(2, 2, 1);
            TextureUtils.drawTexturedQuad(gl, horizonTexture, QUAD_TEX);
            gl.glPopMatrix();
            gl.glMatrixMode(GLES10.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(GLES10.GL_MODELVIEW);
        }
        // The plane's vertices are placed relative to the camera, so it is skipped without one.
        if (sideTexture != 0 && camera != null) {
            drawPlane(gl, camera);
        }
        gl.glDepthMask(true);
    }

    private void drawPlane(GL10 gl, Camera2 camera) {
        if (mesh == null) {
            // The mesh, texture coordinates and indices are built once, on the first draw. Only
            // the positions change with the camera.
            mesh = mapState.createMesh();
            texCoords = floats(mesh.getTexCoords());
            short[] idx = mesh.getIndices();
            indices = ByteBuffer.allocateDirect(idx.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            indices.put(idx).position(0);
        }
        // Vertices are given relative to the eye, as the loaded modelview holds only the rotation.
        double[] p = mesh.getPositions();
        // The subtraction is done in double before the cast, so large world coordinates keep their
        // precision near the eye.
        float[] rel = new float[p.length];
        for (int i = 0; i < p.length; i += 3) {
            rel[i] = (float) (p[i] - camera.position.x);
            rel[i + 1] = (float) (p[i + 1] - camera.position.y);
            rel[i + 2] = (float) (p[i + 2] - camera.position.z);
        }
        positions = floats(rel);
        gl.glEnable(GLES10.GL_TEXTURE_2D);
        gl.glBindTexture(GLES10.GL_TEXTURE_2D, sideTexture);
        gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, positions);
        gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoords);
        // capacity() is the number of shorts, so it equals the index count.
        gl.glDrawElements(GLES10.GL_TRIANGLES, indices.capacity(), GLES10.GL_UNSIGNED_SHORT, indices);
    }

    /**
     * Returns the new texture name, or 0 when there is no bitmap.
     */
    private static int replace(GL10 gl, int texture, Bitmap bitmap) {
        if (texture != 0) {
            TextureUtils.deleteTexture(gl, texture);
        }
        return bitmap == null ? 0 : TextureUtils.uploadTexture(gl, bitmap);
    }

    /**
     * The buffer is direct and in native order, as GL pointer calls need. It is rewound so GL
     * reads from the first value.
     */
    private static FloatBuffer floats(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }
}
