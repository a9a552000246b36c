package dorriria.util;

/**
 * A callable that throws no checked exception.
 */
public abstract class SafeCallable<T> {

    /**
     * Implementations may throw only unchecked exceptions, since run declares none.
     */
    public abstract T run();
}
