package app.scene;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Holds the buffers for one tile mesh; arrays and buffers are stored as given, not copied.
 */
public class MeshBuffers {
    public final double[] bounds;
    public final TileKey key;
    public final FloatBuffer vertexBuffer;
    public final ShortBuffer indexBuffer;
    public final float[] texCoords;

    public MeshBuffers(TileKey key, double[] bounds, float[] texCoords, FloatBuffer vertexBuffer, ShortBuffer indexBuffer) {
        this.key = key;
        this.bounds = bounds;
        this.texCoords = texCoords;
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
    }
}
