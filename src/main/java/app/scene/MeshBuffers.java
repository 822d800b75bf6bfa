/*
 * Holds one tile's mesh data as passed in, so the caller must keep the arrays and buffers
 * unchanged: double positions, float normals, texture coordinates and short indices, tagged with
 * its TileKey.
 */
package app.scene;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class MeshBuffers {
    public final double[] positions;
    public final TileKey key;
    public final FloatBuffer texCoordBuffer;
    public final ShortBuffer indexBuffer;
    public final float[] normals;

    public MeshBuffers(TileKey key, double[] positions, float[] normals, FloatBuffer texCoordBuffer, ShortBuffer indexBuffer) {
        this.key = key;
        this.positions = positions;
        this.normals = normals;
        this.texCoordBuffer = texCoordBuffer;
        this.indexBuffer = indexBuffer;
    }
}
