/*
 * Stores values in a quadtree keyed by axis-aligned boxes, so a query returns only values whose
 * boxes intersect a given rectangle. Each node has a box that grows to cover everything inserted
 * beneath it, a list of entries kept at that node, and up to four children split at its center. An
 * insert goes down the tree while the new box lies wholly inside one quadrant, and a node splits
 * when a second value reaches it. Removal matches values by identity and prunes nodes left empty.
 * A running size lets remove report whether anything was taken out.
 */
package app.graphics;

import app.geometry.Geometry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class Registry<T> {
	
	private static class Entry<T> {
		final Geometry bounds;
		final T value;
		
		Entry(Geometry bounds, T value) {
			this.bounds = bounds;
			this.value = value;
		}
	}
	
	private static class Node<T> {

		Geometry bounds;
		List<Entry<T>> entries;
		Node<T>[] children;
		
		/**
		 * NaN until the node splits; quadrant compares boxes against these.
		 */
		double centerX, centerY;
		
		@SuppressWarnings("unchecked")
		Node(Geometry bounds) {
			this.bounds = bounds;
			this.entries = new LinkedList<Entry<T>>();
			this.children = null;
			this.centerX = this.centerY = Double.NaN;
		}
	}
	
	private Node<T> root = null;
	private int size = 0;
	
	/**
	 * Returns one argument unchanged when it already contains the other, otherwise a new box
	 * covering both.
	 */
	private Geometry union(Geometry a, Geometry b) {
		if ( a.contains( b ) ) return a;
		if ( b.contains( a ) ) return b;
		final double minX = Math.min( a.minX, b.minX );
		final double maxX = Math.max( a.maxX, b.maxX );
		final double minY = Math.min( a.minY, b.minY );
		final double maxY = Math.max( a.maxY, b.maxY );
		return new Geometry( minX, maxX, minY, maxY );
	}
	
	/**
	 * Depth-first with a node's own entries before its children, so order follows tree layout, not
	 * insertion order.
	 */
	private void collectAll(Node<T> node, List<T> target) {
		if (node == null) {
			return;
		}
		
		for (ListIterator<Entry<T>> iter = node.entries.listIterator(); iter.hasNext();) {
			Entry<T> e = iter.next();
			target.add(e.value);
		}
		
		if (node.children != null) {
			for (int i = 0; i < node.children.length; i++) {
				collectAll(node.children[i], target);
			}
		}
	}
	
	/**
	 * Bit 0 of i picks the high-x half and bit 1 the high-y half, and a box lying exactly on the
	 * center line counts as inside. Returns -1 for a box crossing a center line. With center
	 * (5,5), a box x 6..8, y 1..3 fails i=0 and gives i=1.
	 */
	private int quadrant(Node<T> node, Geometry bounds) {
		for (int i = 0; i < 4; i++) {
			if (
					(((i & 1) != 0) ? !(bounds.minX < node.centerX) : !(bounds.maxX > node.centerX)) &&
					(((i & 2) != 0) ? !(bounds.minY < node.centerY) : !(bounds.maxY > node.centerY))
			) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Grows the node's box, then keeps the value here when the node is an empty leaf, the box
	 * crosses a center, or depth reaches 20; otherwise it splits the node if needed and recurses
	 * into the child for that quadrant.
	 */
	private Node<T> insertNode(Node<T> node, Geometry bounds, T value, int depth) {
		
		node.bounds = union(node.bounds, bounds);
		
		int q = (node.entries.isEmpty() && node.children == null)
				? -1
				: quadrant(node, bounds);
			
		if (q < 0 || depth >= 20) {
			// Q is less than zero (means doesnt fit into nodes) or depth too high
			node.entries.add(new Entry<T>(bounds, value));
			size++;
			return node;
		}
		
		if (node.children == null) {
			// Slice
			// Need to create children
			node.centerX = (node.bounds.getMinX() + node.bounds.getMaxX()) * 0.5;
			node.centerY = (node.bounds.getMinY() + node.bounds.getMaxY()) * 0.5;
			
			// A box with infinite extent can make the center infinite or NaN (for example
			// -infinity plus +infinity), so the center falls back to 0.
			if (Double.isInfinite(node.centerX) || Double.isNaN(node.centerX)) {
				node.centerX = 0;
			}
			
			if (Double.isInfinite(node.centerY) || Double.isNaN(node.centerY)) {
				node.centerY = 0;
			}
			
			@SuppressWarnings("unchecked")
			Node<T>[] ary = new Node[4];
			node.children = ary;
			
			// Entries that fit one quadrant move down into that child, and entries crossing a
			// center stay in this node.
			for (ListIterator<Entry<T>> iter = node.entries.listIterator(); iter.hasNext();) {
				Entry<T> e = iter.next();
				int qe = quadrant(node, e.bounds);
				if (qe < 0) continue;
				
				if (node.children[qe] == null) {
					// A new child starts with the first moved entry's box and is widened by union
					// for each later one.
					node.children[qe] = new Node<T>(e.bounds);
				}
				
				node.children[qe].bounds = union(node.children[qe].bounds, e.bounds);
				node.children[qe].entries.add(e);
				iter.remove();
			}
		}
		
		// Insert value
		if (node.children[q] == null) {
			node.children[q] = new Node<T>(bounds);
		}
		return insertNode(node.children[q], bounds, value, depth + 1);
	}
	
	private void queryNode(Node<T> node, Geometry bounds, List<T> values) {
		if (node == null) {
			return;
		}
		
		if (!node.bounds.intersects(bounds)) {
			// Bounds do not intersect, skip this node
			return;
		}
		
		for (ListIterator<Entry<T>> iter = node.entries.listIterator(); iter.hasNext();) {
			Entry<T> e = iter.next();
			if (e.bounds.intersects(bounds)) {
				values.add(e.value);
			}
		}
		
		if (node.children != null) {
			for (int i = 0; i < node.children.length; i += 1) {
				queryNode(node.children[i], bounds, values);
			}
		}
	}
	
	/**
	 * Removes every entry holding the same object (==, not equals), so a value added twice loses
	 * both entries. A null bounds searches the whole tree; otherwise subtrees whose box misses it
	 * are skipped. Returns null for a node left with no entries and no children so that its parent
	 * drops it. Node boxes are not shrunk afterwards.
	 */
	private Node<T> removeNode(Node<T> node, Geometry bounds, T value) {
		if (node == null) {
			return node;
		}
		
		if (bounds != null && !node.bounds.intersects(bounds)) {
			// No intersect, skip
			return node;
		}
		
		// Check for node-specific values
		for (ListIterator<Entry<T>> iter = node.entries.listIterator(); iter.hasNext();) {
			Entry<T> e = iter.next();
			if (e.value == value) {
				iter.remove();
				size--;
			}
		}
		
		// Check for children rec
		if (node.children != null) {
			
			// The children array is dropped only when all four slots come back null.
			boolean isEmpty = true;
			
			for (int i = 0; i < node.children.length; i += 1) {
				node.children[i] = removeNode(node.children[i], bounds, value);
				if (node.children[i] != null) {
					isEmpty = false;
				}
			}
			
			if (isEmpty) {
				node.children = null;
			}
		}
		
		return (node.entries.isEmpty() && node.children == null)
				? null
				: node;
	}
	
	/**
	 * Drops the whole tree at once without visiting values.
	 */
	@SuppressWarnings("unchecked")
	public void clear() {
		this.root = null;
		this.size = 0;
	}
	
	public List<T> getAll() {
		List<T> list = new ArrayList<T>();
		collectAll(root, list);
		return list;
	}
	
	/**
	 * Returns false and stores nothing if any coordinate is NaN; otherwise returns true. The first
	 * value's box seeds the root.
	 */
	public boolean add(Geometry bounds, T value) {
		if (Double.isNaN( bounds.getMinX() ) || Double.isNaN( bounds.getMaxX() ) || Double.isNaN( bounds.getMinY() ) || Double.isNaN( bounds.getMaxY() )) {
			// skip
			return false;
		}
		if (root == null) {
			root = new Node<T>(bounds);
		}
		insertNode(root, bounds, value, 0);
		return true;
	}
	
	public List<T> query(Geometry bounds) {
		List<T> list = new ArrayList<T>();
		queryNode(root, bounds, list);
		return list;
	}
	
	/**
	 * True when at least one entry was removed, judged by the change in size.
	 */
	public boolean remove(Geometry bounds, T value) {
		final int sizeBefore = size;
		root = removeNode(root, bounds, value);
		return sizeBefore != size;
	}
}
