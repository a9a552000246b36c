/*
 * Static helpers for building and combining collections: shared empty collections, an
 * accept-everything filter, list and map factories that take their elements as arguments, and a
 * lazy concatenation of two iterables.
 */
package dorriria.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {

    /**
     * These are raw-typed, shared, unmodifiable instances, so any add or put on them throws
     * UnsupportedOperationException.
     */
    public static final List EMPTY_LIST = Collections.EMPTY_LIST;
    public static final Set EMPTY_SET = Collections.EMPTY_SET;
    public static final Map EMPTY_MAP = Collections.EMPTY_MAP;

    public interface Filter<T> {
        boolean accept(T t);
    }

    public static final Filter ACCEPT_ALL = new Filter() {
        @Override
        public boolean accept(Object o) {
            return true;
        }
    };

    /**
     * @return a modifiable list
     */
    @SafeVarargs
    public static <T> List<T> newList(T... ts) {
        // Arrays.asList has a fixed size, so its elements are copied into an ArrayList that can
        // grow and shrink.
        return new ArrayList<T>(Arrays.asList(ts));
    }

    @SafeVarargs
    public static <T> List<T> newImmutableList(T... ts) {
        return Collections.unmodifiableList(Arrays.asList(ts));
    }

    public static <T> List<T> singletonList(T t) {
        return Collections.singletonList(t);
    }

    /**
     * @param keysAndValues key1, value1, key2, value2, ...
     */
    public static <K, V> Map<K, V> newMap(Object... keysAndValues) {
        // LinkedHashMap keeps the argument order, and a repeated key keeps its first position but
        // takes the later value.
        Map<K, V> r = new LinkedHashMap<K, V>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // The arguments must come in pairs: with an odd count, reading the value for the last
            // key runs past the array and throws ArrayIndexOutOfBoundsException.
            r.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return r;
    }

    /**
     * @return the elements of a, then those of b
     */
    public static <T> Iterable<T> concat(final Iterable<? extends T> a, final Iterable<? extends T> b) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // Both iterators are made fresh on each iterator() call, so the result can be
                // walked more than once.
                final Iterator<? extends T> ia = a.iterator();
                final Iterator<? extends T> ib = b.iterator();
                return new Iterator<T>() {
                    @Override
                    public boolean hasNext() {
                        return ia.hasNext() || ib.hasNext();
                    }

                    @Override
                    public T next() {
                        // Once a is used up, elements come from b; when both are used up,
                        // ib.next() throws NoSuchElementException.
                        return ia.hasNext() ? ia.next() : ib.next();
                    }
                };
            }
        };
    }
}
