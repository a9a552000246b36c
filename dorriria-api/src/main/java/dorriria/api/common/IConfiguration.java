package dorriria.api.common;

import java.util.Collection;

/**
 * A set of configuration names.
 */
public interface IConfiguration {

    /**
     * Whether the named configuration belongs to this set.
     */
    boolean includes( String conf );

    Collection<String> asCollection();

    /**
     * @return the name of the directory holding this configuration's output
     */
    String asDirectoryName();
}
