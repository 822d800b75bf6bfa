package app.geometry;

/**
 * Address of a tile in the quadtree: column x, row y (row 0 at the top) at a zoom level (level), and its
 * node id (root 0, child = 1 + 4 * parent + quadrant), which is the tile's cache key.
 */
public class IntBox {

	public final int x;
	public final int y;
	public final int level;
	public final long id;

	public IntBox(int x, int y, int level, long id) {
		this.x = x;
		this.y = y;
		this.level = level;
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		// The class is compared exactly, so a subclass instance never equals an IntBox.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		IntBox b = (IntBox) o;
		return b.x == x && b.y == y && b.level == level && b.id == id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int. For example, the first child of the root (quadrant 0)
		// has id 1 + 4 * 0 + 0 = 1.
		return (int) (id ^ (id >>> 32)) * 31 + level;
	}
}
