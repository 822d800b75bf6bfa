package app.scene;

public class TileKey {
    public final long id;
    public final QuadNode node;
    public final float offsetX;
    public final float offsetY;
    public final float scale;

    /**
     * Without offsets the key uses offset 0 and scale 1.
     */
    public TileKey(long k, QuadNode n) {
        this.id = k;
        this.node = n;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.scale = 1.0f;
    }

    public TileKey(long k, QuadNode n, float offsetX, float offsetY, float scale) {
        this.id = k;
        this.node = n;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
    }

    /**
     * Equality needs the same id, an equal node and identical offsets and scale; floats compare
     * with ==, so 0.0 and -0.0 count as equal.
     */
    public boolean equals(Object o) {
        if (o == null || TileKey.class != o.getClass()) {
            return false;
        }
        TileKey k = (TileKey)o;
        return this.id == k.id && this.node.equals(k.node) && this.offsetX == k.offsetX && this.offsetY == k.offsetY && this.scale == k.scale;
    }

    public int hashCode() {
        // The long id is cast to int, so ids differing only in their high 32 bits hash the same.
        // Adding 0 turns -0.0 into 0.0, so keys that equals counts as equal hash alike.
        int prime = (int) this.id + (this.node.hashCode() * 3);
        return prime + (Float.floatToIntBits(this.offsetX + 0.0f) * 5) + (Float.floatToIntBits(this.offsetY + 0.0f) * 7) + (Float.floatToIntBits(this.scale + 0.0f) * 11);
    }
}
