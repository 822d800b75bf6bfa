/*
 * Maps primitive int keys to values with separate chaining, where each table slot holds a linked
 * list of entries with the newest first. put replaces an existing key's value and returns the old
 * one. Otherwise it adds a node, first rehashing into a table of twice the size plus one once the
 * count reaches the threshold.
 */
package app.graphics;

public class IntHashMap<V> {
	private transient int count;
	private float loadFactor;
	private transient IntHashMapEntry[] table;
	private int threshold;
	
	// Creates a new, empty hashtable with a default capacity and
	// load factor, which is 0.75.
	public IntHashMap() {
		this(20, 0.75f);
	}
	
	public IntHashMap(int initialCapacity, float loadFactor) {
		if(initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: "+initialCapacity);
		if(loadFactor <= 0)
			throw new IllegalArgumentException("Illegal Load: "+loadFactor);
		// A zero capacity is raised to one so the modulo in get and put never divides by zero.
		if (initialCapacity == 0) initialCapacity = 1;
		this.loadFactor = loadFactor;
		table = new IntHashMapEntry[initialCapacity];
		threshold = (int)(initialCapacity * loadFactor);
	}
	
	synchronized public void clear() {
		for(int i=table.length; --i >= 0; )
			table[i] = null;
		count = 0;
	}
	
	public V get(int key) {
		IntHashMapEntry[] tab = table;
		int index = hash(key) % tab.length;
		for(IntHashMapEntry e = tab[index] ; e != null ; e = e.next) {
			if(e.key == key) {
				return (V) e.value;
			}
		}
		return null;
	}
	
	protected int hash(int key) {
		// Clearing the sign bit keeps the slot index from % non-negative, e.g. key -1 hashes to
		// 2147483647.
		return key & 0x7FFFFFFF;
	}
	
	public V put(int key, V value) {
		IntHashMapEntry[] tab = table;
		int index = hash(key) % tab.length;
		
		for(IntHashMapEntry e = tab[index] ; e != null ; e = e.next) {
			if (e.key == key) {
				V old = (V) e.value;
				e.value = value;
				return old;
			}
		}
		// With the defaults the threshold is 15, so adding the 16th distinct key grows the table
		// from 20 to 41 slots with a threshold of 30.
		if (count >= threshold) {
			rehash();
			tab = table;
			index = hash(key) % tab.length;
		}
		
		tab[index] = new IntHashMapEntry(key, value, tab[index]);
		count++;
		return null;
	}
	
	protected void rehash() {
		IntHashMapEntry[] oldMap = table;

		int oldCapacity = oldMap.length;
		int newCapacity = (oldCapacity * 2) + 1;
		IntHashMapEntry[] newMap = new IntHashMapEntry[newCapacity];

		threshold = (int)(newCapacity * loadFactor);
		table = newMap;

		for (int i = oldCapacity ; i-- > 0 ;) {
			for (IntHashMapEntry old = oldMap[i] ; old != null ; ) {
				IntHashMapEntry e = old;
				old = old.next;

				int index = hash(e.key) % newCapacity;
				e.next = newMap[index];
				newMap[index] = e;
			}
		}
	}
}
