package dorriria.api.plugin;

import dorriria.api.IGenConfArgument;

/**
 * Implemented to write the eclipse project settings of a module.
 */
public interface IEclipseNature {

    /**
     * callback for writing the eclipse project settings of the module
     */
    void generateEclipseProjectSettings( IGenConfArgument arg ) throws BuildPluginException;
}
