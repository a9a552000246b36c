package dorriria.api;

import dorriria.api.plugin.IPropertyMap;

/**
 * Handed to an eclipse nature when it generates the project settings.
 */
public interface IGenConfArgument {

    IModuleWorkspaceProject getModuleWorkspaceProject();

    /**
     * The helper instance handed to plugins, typed as IEBuild.
     */
    IEBuild getDorriRia();

    IPropertyMap getPropertyMap();
}
