/*
 * Stores values under primitive long keys in an array of singly linked bucket chains. Every
 * lookup, put and remove hashes the key, takes the remainder by the bucket count and walks that
 * chain comparing keys with ==. New keys go on the head of their chain, and the array grows once
 * the entry count reaches a load-factor threshold. The iterator walks the buckets directly and
 * deletes through remove by key.
 */
package app.graphics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChainedTable<V>
    implements LongKeyMap<V>
{
    public ChainedTable ()
    {
        // With 20 buckets and load factor 0.75 the threshold is 15, so the sixteenth distinct key
        // triggers the first resize.
        this(20, 0.75F);
    }

    public ChainedTable (int initialCapacity)
    {
        this(initialCapacity, 0.75F);
    }

    @SuppressWarnings("unchecked")
    public ChainedTable (int initialCapacity, float loadFactor)
    {
        super();
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: "+
                                               initialCapacity);
        }
        if (loadFactor <= 0) {
            throw new IllegalArgumentException("Illegal Load: "+loadFactor);
        }
        // A zero capacity becomes one bucket so the remainder in lookups never divides by zero;
        // its threshold is then (int)0.75 = 0, so the first put resizes to three buckets.
        if (initialCapacity == 0) {
            initialCapacity = 1;
        }

        this.loadFactor = loadFactor;
        buckets = new ChainNode[initialCapacity];
        threshold = (int)(initialCapacity * loadFactor);
                              
    }

    @Override
    public boolean containsKey (long k)
    {
        ChainNode []tab = buckets;

        for (ChainNode e = tab[hash(k) % tab.length]; e != null; e = e.next) {
            if ((e.key == k)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public V get (long k)
    {
        ChainNode []tab = buckets;

        for (ChainNode e = tab[hash(k) % tab.length]; e != null; e = e.next){
            if ((e.key == k)) {
                return (V)e.value;
            }
        }

        return null;
    }

    @Override
    public V put (long k, V v)
    {
        ChainNode []tab = buckets;
        int index = hash(k) % tab.length;

        for (ChainNode e = tab[index] ; e != null ; e = e.next) {
            if (e.key == k) {
                Object old = e.value;
                e.value = v;
                return (V)old;
            }
        }

        // The check runs before inserting and only for a key not already present, so replacing a
        // value never grows the table; after a resize the bucket index must be recomputed against
        // the new length.
        if (count >= threshold) {
            resize();
            tab = buckets;
            index = hash(k) % tab.length;
        }

        tab[index] = new ChainNode (k, v, tab[index]);
        count += 1;
        return null;
    }

    public synchronized void clear()
    {
        ChainNode []tab = buckets;
        int index = tab.length;

        while (--index >= 0) {
            tab[index] = null;
        }

        count = 0;
    }

    public java.util.Iterator<ChainNode<V>> iterator ()
    {
        return new NodeIterator();
    }

    /**
     * Yields nodes bucket by bucket from index 0 upward; index holds the next bucket to scan and
     * nextNode the node to hand out next.
     */
    private class NodeIterator
        implements java.util.Iterator<ChainNode<V>>
    {   public ChainNode<V> next ()
        {
            ChainNode<V> st = nextNode;
            if (st == null) {
                throw new java.util.NoSuchElementException();
            }
            // When the current chain is exhausted, scans forward for the next non-empty bucket; if
            // none is found nextNode stays null, which ends the iteration.
            if ((nextNode = st.next) == null) {
                ChainNode<V> []tab = buckets;
                int i = index;
                while (i < tab.length) {
                    if ((nextNode = tab[i]) != null) {
                        break;
                    }
                    i += 1;
                }
                index = i + 1;
            }

            lastReturned = st;
            return st;
        }

        public final boolean hasNext ()
        {
            return nextNode != null;
        }

        public void remove ()
        {
            ChainNode<V> lr = lastReturned;
            if (lr == null) {
                throw new IllegalStateException();
            }
            long key = lr.key;
            lastReturned = null;
            // Because lastReturned is cleared first, a second remove without a call to next in
            // between throws IllegalStateException.
            ChainedTable.this.remove(key);
        }

        NodeIterator ()
        {
            if (count > 0) {
                int i = index;
                {
                    ChainNode<V> []tab = buckets;
                    while (i < tab.length) {
                        if ((nextNode = tab[i]) != null) {
                            break;
                        }
                        i += 1;
                    }
                    index = i + 1;
                }
            }
        }
        
        int index;
        ChainNode<V> nextNode;
        ChainNode<V> lastReturned;
    }

    protected int hash(long k)
    {
        // Masks the low and high 32-bit halves to 31 bits each and XORs them, so this hash is
        // never negative and the remainder is a valid index; for example 1L<<32 hashes to 0 ^ 1 =
        // 1, and -1 to 0x7FFFFFFF ^ 0x7FFFFFFF = 0.
        return ((int)(k & 0x7FFFFFFF)) ^ ((int)((k >> 32) & 0x7FFFFFFF));
    }

    public boolean isEmpty ()
    {
        return count == 0;
    }

    /**
     * Increases the capacity and internally reorganizes the
     * hashtable, in order to accommodate and access its entries more
     * efficiently.
     *
     * <p> This method is called automatically when the load factor
     * reaches the specified ratio.
     */
    @SuppressWarnings("unchecked")
    protected void resize ()
    {
        ChainNode<V> []oldBuckets = buckets;
        int oldCapacity = oldBuckets.length;

        // Capacity grows as 2n+1, e.g. 20 buckets become 41 with threshold (int)(41*0.75) = 30.
        int newCapacity = (oldCapacity * 2) + 1;
        ChainNode<V> []newBuckets = new ChainNode[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        buckets = newBuckets;

        // Each node is pushed onto the head of its new bucket, so nodes that land in the same
        // bucket come out in reversed order.
        while (--oldCapacity >= 0) {
            ChainNode<V> old = oldBuckets[oldCapacity];
            while (old != null) {
                ChainNode<V> e = old;
                old = old.next;

                int index = hash(e.key) % newCapacity;
                e.next = newBuckets[index];
                newBuckets[index] = e;
            }
        }
    }

    public V remove (long k)
    {
        ChainNode []tab = buckets;
        int index = hash(k) % tab.length;
        ChainNode prev = null, e = tab[index];
        ChainNode next;

        while (e != null) {
            if (e.key == k) {
                if (prev != null) {
                    prev.next = e.next;
                }  else {
                    tab[index] = e.next;
                }
                count -= 1;
                Object old = e.value;
                e.value = null;
                return (V)old;
            } else {
                 next = e.next;
            }

            prev = e;
            e = next;
        }
        return null;
    }

    @Override
    public Collection<V> values ()
    {
        // Builds a new list by walking buckets from last to first, so later changes to the table
        // do not show in it.
        List<V> c = new ArrayList<V>(count + 1);
        ChainNode []tab = buckets;
        int index = tab.length;

        while (--index >= 0) {
            ChainNode<V> e = tab[index];
            while (e != null) {
                c.add((V)e.value);
                e = e.next;
            }
        }

        return c;
    }

    private transient ChainNode<V> []buckets;
    private transient int count;
    private int threshold;
    private float loadFactor;
}
