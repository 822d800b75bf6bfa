/*
 * Declares lookup, insert and value listing for maps keyed by primitive long, plus the chain node
 * that holds each entry.
 */
package app.graphics;

import java.util.Collection;

public interface LongKeyMap<V>
{
    public static class ChainNode<V>
    {
        public ChainNode (long key, V value)
        {
            this.key = key;
            this.value = value;
            this.next = null;
        }

        protected ChainNode (long key, V value, ChainNode<V> next)
        {
            this.key = key;
            this.value = value;
            this.next = next;
        }
            
        /**
         * Package-private, so tables in this package read and relink chains directly; next is null
         * at a chain's end.
         */
        long key;
        V value;
        ChainNode<V> next;

        public long getKey () { return key; }
        public V getValue () { return value; }
    }

    boolean containsKey (long k);

    V get (long k);

    V put (long k, V v);

    Collection<V> values ();
}
