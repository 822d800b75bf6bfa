/*
 * Its fields are package-private so IntHashMap reads and relinks them directly during lookup and
 * rehash.
 */
package app.graphics;

/**
 * One chained bucket node.
 */
public class IntHashMapEntry<V> {
	int key;
	V value;
	IntHashMapEntry<V> next;

	protected IntHashMapEntry(int key, V value, IntHashMapEntry<V> next) {
		this.key = key;
		this.value = value;
		this.next = next;
	}
}
