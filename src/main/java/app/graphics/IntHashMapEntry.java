package app.graphics;

/**
 * One chained bucket node; the hash parameter is stored as the key itself.
 */
public class IntHashMapEntry<V> {
	int key;
	V value;
	IntHashMapEntry<V> next;

	protected IntHashMapEntry(int hash, V value, IntHashMapEntry<V> next) {
		this.key = hash;
		this.value = value;
		this.next = next;
	}
}
