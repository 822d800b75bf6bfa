/*
 * Node of a quadtree over a rectangular area, holding grid coordinates, depth and id through
 * IntBox, plus its double extent. A root is built from bounds offset by a local origin; each child
 * takes one quarter of its parent's extent and doubles the parent's grid coordinates. Child links,
 * the parent, SpotBounds, score and the row and column counts are public and filled in by the
 * owning TerrainTree's code.
 */
package app.scene;

import app.animation.TerrainTree;
import app.geometry.Bounds;
import app.geometry.IntBox;
import app.geometry.Point2D;

public class QuadNode extends IntBox {
    public final double centerX;
    public final double centerY;
    public SpotBounds bounds;
    public QuadNode child0;
    public QuadNode child1;
    public QuadNode child2;
    public QuadNode child3;
    public int columns;
    public final double maxX;
    public final double maxY;
    public final double minX;
    public final double minY;
    public final TerrainTree owner;
    public QuadNode parent;
    public final int quadrant;
    public float score;
    public int rows;

    public static int childX(int px, int index) {
        // Quadrants 1 and 2 take the right column: parent x 3 with index 2 gives 7.
        return (px * 2) + ((index == 1 || index == 2) ? 1 : 0);
    }

    public static int childY(int py, int index) {
        // Quadrants 2 and 3 take the next row: parent y 5 with index 2 gives 11.
        return (py * 2) + ((index == 2 || index == 3) ? 1 : 0);
    }

    public QuadNode(TerrainTree tt, Point2D local, Bounds b, int px, int py, int id) {
        super(px, py, 0, id);
        this.quadrant = -1;
        this.owner = tt;
        this.parent = null;
        // The root is centred on b's centre shifted by local: b from (0,0) to (10,4) with local
        // (100,50) gives centre (105,52) and extent (100,50) to (110,54).
        this.centerX = ((b.minX + b.maxX) * 0.5d) + local.x;
        this.centerY = ((b.minY + b.maxY) * 0.5d) + local.y;
        this.minX = this.centerX - (b.width() * 0.5d);
        this.maxX = this.centerX + (b.width() * 0.5d);
        this.minY = this.centerY - (b.height() * 0.5d);
        this.maxY = this.centerY + (b.height() * 0.5d);
        this.rows = 1;
        this.columns = 1;
    }

    public QuadNode(TerrainTree tt, QuadNode p, int q) {
        // Level is the parent's plus one and id is 1 + 4·parentId + q, so a root id 0 gives
        // children 1 to 4 and child 1 gives 5 to 8.
        super(childX(p.x, q), childY(p.y, q), p.level + 1, 1 + ((p.id * 4) + q));
        this.quadrant = q;
        this.owner = tt;
        this.parent = p;
        // Each quadrant takes one quarter of the parent's extent
        if (q != 0) {
            if (q != 1) {
                if (q != 2) {
                    this.minX = p.minX;
                    this.minY = p.minY;
                    this.maxX = p.centerX;
                } else {
                    this.minX = p.centerX;
                    this.minY = p.minY;
                    this.maxX = p.maxX;
                }
                this.maxY = p.centerY;
            } else {
                this.minX = p.centerX;
                this.minY = p.centerY;
                this.maxX = p.maxX;
                this.maxY = p.maxY;
            }
        } else {
            this.minX = p.minX;
            this.minY = p.centerY;
            this.maxX = p.centerX;
            this.maxY = p.maxY;
        }
        this.centerX = (this.minX + this.maxX) * 0.5d;
        this.centerY = (this.minY + this.maxY) * 0.5d;
        this.rows = 1;
        this.columns = 1;
    }

    public QuadNode childAt(int q) {
        if (q == 0) {
            return this.child0;
        }
        if (q == 1) {
            return this.child1;
        }
        // Any index other than 0, 1 or 2 falls through to child3.
        if (q != 2) {
            return this.child3;
        }
        return this.child2;
    }

    public boolean equals(Object o) {
        if (o == null || QuadNode.class != o.getClass()) {
            return false;
        }
        QuadNode t = (QuadNode) o;
        // Equality also compares the column and row counts, so a node changes equality as those
        // counters change.
        if (!super.equals(o) || !this.owner.getRootView().equals(t.owner.getRootView()) || this.minX != t.minX || this.minY != t.minY || this.maxX != t.maxX || this.maxY != t.maxY || this.columns != t.columns || this.rows != t.rows) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Depends only on the bits of minX, maxX and maxY, so changing the row and column counts
        // does not move a node's hash.
        return (int) (Double.doubleToLongBits(this.minX) + (Double.doubleToLongBits(this.minX) * 2) + (Double.doubleToLongBits(this.maxX) * 3) + (Double.doubleToLongBits(this.maxY) * 5));
    }
}
