/*
 * Stores key/value pairs in a local hash map and answers misses by asking prototypes in the order
 * they were added, depth first, since each prototype's get and reverseLookup consult its own
 * prototypes in turn. While cache() returns true, which holds unless a subclass overrides it, a
 * value found through a prototype is copied into the local map, so later lookups stop at this
 * level. toString prints the local map, then each prototype indented two more spaces per level.
 */
package dorriria.core.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hierarchy of keys and values. Lookups that this object cannot answer fall
 * back to its prototypes.
 */
public class PObject<K, V> {

    private PObject<K, V>[] prototypes = new PObject[0];
    final Map<K, V> values = new HashMap();

    protected boolean cache() {
        return true;
    }

    /**
     * New prototypes are appended after existing ones and so are searched last; e.g. with [a] and
     * adding [b, c], the search order becomes a, b, c.
     */
    public void addPrototypes(PObject<K, V>[] ps) {
        PObject[] old = prototypes;
        prototypes = new PObject[prototypes.length + ps.length];
        System.arraycopy(old, 0, prototypes, 0, old.length);
        System.arraycopy(ps, 0, prototypes, old.length, ps.length);
    }

    /**
     * Compares by reference (==), not equals, so an equal but distinct value is not matched; local
     * entries are scanned before any prototype.
     */
    public K reverseLookup(V lookup) {
        for (K k : values.keySet()) {
            V v = values.get(k);
            if( v == lookup ) return k;
        }
        return reverseLookupPrevious(lookup);
    }

    public K reverseLookupPrevious(V lookup) {
        for (PObject<K, V> p : prototypes) {
            K r = p.reverseLookup(lookup);
            if (r != null) {
                if (cache()) {
                    values.put(r, lookup);
                }
                return r;
            }
        }
        return null;
    }

    public V get(K key) {
        V r = getOur(key);
        if (null != r) return r;
        return getPrevious(key);
    }

    public V getOur(K key) {
        return values.get(key);
    }

    public V getPrevious(K key) {
        for (PObject<K, V> p : prototypes) {
            V r = p.get(key);
            if (r != null) {
                if (cache()) {
                    values.put(key, r);
                }
                return r;
            }
        }
        return null;
    }

    public void put(K key, V value) {
        values.put(key, value);
    }

    private void format(String prepend, StringBuilder sb) {
        sb.append(prepend + values + "\n");
        String prepend2 = "  " + prepend;
        for (PObject p : prototypes) {
            p.format(prepend2, sb);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        format("", sb);
        return sb.toString();
    }
}
