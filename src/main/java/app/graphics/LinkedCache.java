package app.graphics;

/**
 * An efficient cache based on a hashtable with a linked list running
 * through entries in their least recently used order. Subclasses
 * implement a cache eviction/replacement policy by overriding the
 * <code>shouldEvict</code> method.
 */
public class LinkedCache<V>
{
    /**
     * Efficiently clear the cache.
     */
    public void clear ()
    {
        // The table is emptied before the list fields are reset, so size, newest and oldest return
        // to the empty state together.
        table.clear();
        size = 0;
        newest = null;
        oldest = null;
    }

    /**
     * Check if the cache contains the specified key.
     */
    public boolean containsKey (long key)
    {
        return table.containsKey(key);
    }

    /**
     * Returns the value with the specified key and marks its entry as the
     * newest, or returns <code>null</code> if none exists.
     */
    public V get (long key)
    {
        @SuppressWarnings("unchecked")
        LinkedEntry<V> entry = table.get(key);
        // A hit is moved to the newest end, which keeps it furthest from eviction.
        if (entry != null) {
            unlink(entry);
            addNewest(entry);
            return entry.value;
        }
        return null;
    }

    /**
     * Peek at a value without changing its place in the queue.
     */
    public V peek (long key)
    {
        // Reads the table only, so the list order and size stay as they are.
        LinkedEntry<V> e = table.get(key);
        return e != null ? e.value : null;
    }

    /**
     * Put a value in the cache with the given key.
     */
    public void put (long key, V value)
    {
        // a key already present is unlinked first, so that it stays listed once
        remove(key);

        // create the linked entry
        LinkedEntry<V> entry = new LinkedEntry<V>(key, value);

        // add it as the newest
        addNewest(entry);

        // add it to the table
        table.put(key, entry);

        // scrunch the cache
        do {
            // oldest cannot be null on the first pass because the new entry was just linked.
            // Eviction stops at the first entry the policy keeps, so newer entries are never
            // tested past it.
            if (!shouldEvict(oldest.key, oldest.value)) {
                break;
            }
            // The key is read before unlink, because unlink moves oldest to the next entry.
            table.remove(oldest.key);
            unlink(oldest);
        } while (oldest != null);
    }

    /**
     * Removes the entry with the specified key from the hashtable and
     * the linked list.
     */
    public void remove (long key)
    {
        // Unknown keys are ignored, so size is only lowered for an entry that is actually present.
        LinkedEntry<V> entry = table.get(key);
        if (entry != null) {
            table.remove(key);
            unlink(entry);
        }
    }

    /**
     * Evicts the oldest entries for as long as <code>shouldEvict</code>
     * asks for it.
     */
    public void evictEldest ()
    {
        // With an empty list there is no oldest entry to pass to shouldEvict.
        if (oldest == null) {
            return;
        }

        do {
            if (!shouldEvict(oldest.key, oldest.value)) {
                break;
            }
            table.remove(oldest.key);
            unlink(oldest);
        } while (oldest != null);
    }

    /** The underlying hashtable. */
    protected ChainedTable<LinkedEntry<V>> table =
        new ChainedTable<LinkedEntry<V>> (100);

    /** The logical size of this cache. */
    protected int size;

    /** The newest entry in the cache. */
    protected LinkedEntry<V> newest;

    /** The oldest entry in the cache. */
    protected LinkedEntry<V> oldest;

    /**
     * An unoptimized Entry class to be used in implementing a linked hashtable.
     */
    public class LinkedEntry<K>
    {
        /** Initialize the entry. */
        public LinkedEntry (long key, K value)
        {
            this.key = key;
            this.value = value;
        }

        /** A pointer to the previous and next entries in the linked list. */
        public LinkedEntry<K> prev, next;

        /** The entry key. */
        public long key;

        /** The entry value. */
        public K value;
    }

    /**
     * Decides whether the given cache entry should be evicted; subclasses
     * must override this.
     */
    protected boolean shouldEvict (long k, V v)
    {
        // Throwing null raises a NullPointerException, so a subclass that does not override this
        // fails on the first put.
        throw null;
    }

    /**
     * Add an element as the newest. 
     */
    protected void addNewest (LinkedEntry<V> entry)
    {
        // size counts linked entries. When it is 0, the new entry is both oldest and newest.
        if (size == 0) {
            oldest = entry;
        } else {
            entry.prev = newest;
            newest.next = entry;
        }
        newest = entry;
        size++;
    }

    /**
     * Remove the specified entry from the cache's linked list.
     */
    protected void unlink (LinkedEntry<V> entry)
    {
        // This assumes the entry is currently linked. Otherwise size drifts away from the number
        // of entries in the list.
        size--;
        if (size == 0) {
            oldest = newest = null;

        // fix up newest pointer
        } else if (entry == newest) {
            // Only the neighbours' pointers are cleared. The removed entry keeps its own prev and
            // next.
            entry.prev.next = null;
            newest = entry.prev;

        // or oldest pointer
        } else if (entry == oldest) {
            entry.next.prev = null;
            oldest = entry.next;

        // otherwise it's in the middle, unlink it
        } else {
            entry.prev.next = entry.next;
            entry.next.prev = entry.prev;
        }
    }
}
