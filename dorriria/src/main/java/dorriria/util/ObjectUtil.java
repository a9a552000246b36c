/*
 * Null-tolerant helpers: null hashes to 0, two nulls are equal, and coalesce gives b only when a
 * is null.
 */
package dorriria.util;

public class ObjectUtil {

    public static int hashOf(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static <T> T coalesce(T a, T b) {
        return a != null ? a : b;
    }
}
