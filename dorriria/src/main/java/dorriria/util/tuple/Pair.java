/*
 * An immutable pair compared by value; either side may be null, and a null side hashes to 0.
 */
package dorriria.util.tuple;

import dorriria.util.ObjectUtil;

public class Pair<A, B> {
    public final A a;
    public final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public int hashCode() {
        // A left side hashing to 1 and a right side hashing to 2 give 1 * 31 + 2 = 33.
        return ObjectUtil.hashOf(a) * 31 + ObjectUtil.hashOf(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) obj;
        return ObjectUtil.areEqual(a, p.a) && ObjectUtil.areEqual(b, p.b);
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
