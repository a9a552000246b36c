package dorriria.api;

import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * The released artifacts of a module.
 */
public interface IModuleRelease {

    /**
     * The released files of one artifact type within the given scope.
     */
    Collection<File> getArtifacts( Scope scope, String artifactType );
}
