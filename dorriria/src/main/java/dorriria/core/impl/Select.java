/*
 * Pairs an artifact key with the source it was selected from.
 */
package dorriria.core.impl;

public class Select {
    public final String source;
    public final ArtifactKey key;
    public Select(String source, ArtifactKey key) {
        this.source = source;
        this.key = key;
    }
}
