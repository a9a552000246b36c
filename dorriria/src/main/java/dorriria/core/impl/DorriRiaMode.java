package dorriria.core.impl;

/**
 * Where an element lies: a workspace project, or a part of the library.
 */
public enum DorriRiaMode {
    /**
     * Declaration order sets ordinal(): workspace is 0, library is 1.
     */
    workspace,
    library;
}
