package dorriria.api;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.List;

/**
 * Handed to a builder for one scope and phase, giving its inputs, intermediate directories and
 * output paths.
 */
public interface IBuilderArgument {

    /**
     * @return the helper instance
     */
    IEBuild getDorriRia();

    /**
     * @return the logger instance
     */
    ILogger getLogger();

    /**
     * @return a property map for the builder to be called
     */
    IPropertyMap getPropertyMap();

    /**
     * @return current scope
     */
    Scope getScope();


    /**
     * @return input directories from previous scope or empty list if scope == main
     */
    List<File> getInputDirs( String filecategory );

    /**
     * @return the intermediate directory which is provided to the
     * tools assembling the artifact
     */
    File getIntermediateDir( String filecategory );


    /**
     * @return the project for which packaging should be done
     */
    IModuleBuildProject getModuleBuildProject();

    /**
     * @return when true, it is the first model compile run and no inputs are defined
     */
    boolean isFirstCall();


    /**
     * @return when true, then it is phase build, otherwise phase assemble
     */
    boolean isBuild();


    /**
     * @return the target file for the project and scope
     */
    File getOutputArtifact( String dir, boolean newFile );
}
