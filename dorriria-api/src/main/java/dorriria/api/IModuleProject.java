package dorriria.api;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * This interface governs the to be built module
 */
public interface IModuleProject {

    /**
     * @return this project's key
     */
    IElementKey getKey();

    /**
     * @return configuration instance from module
     */
    IConfiguration getConfiguration();

    /**
     * @return the project name
     */
    String getName();

    /**
     * @return java version string
     */
    String getJavaVersion();

    /**
     * @return set of fully qualified build dependencies file names
     */
    Collection<File> getBuildDependencies( Scope scope, String filetype );

    /**
     * get the corresponding build dependency
     * @param ref path of the corresponding project root
     * @return the dependency fitting to the project root
     */
    File getCorespondingBuildDependency( Scope scope, String filetype, File ref );
}
