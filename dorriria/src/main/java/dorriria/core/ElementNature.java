package dorriria.core;

/**
 * Whether an element comes as sources to build or as released binaries.
 */
public enum ElementNature {
    source,
    binary;

    /**
     * Only source elements get a project helper when the Element is constructed.
     */
    public boolean isSource() {
        return this == source;
    }
}
