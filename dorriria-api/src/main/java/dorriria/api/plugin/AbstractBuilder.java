package dorriria.api.plugin;

import dorriria.api.IBuilderArgument;

public abstract class AbstractBuilder {

	/**
	 * callback for processing the build
	 */
    public abstract void build( IBuilderArgument arg ) throws BuildPluginException;
    
	/**
	 * callback for processing eclipse nature 
	 */
    public IEclipseNature getEclipseNature() {
		// Returning null means the builder contributes no eclipse nature; callers have to allow
		// for that.
		return null;
	}
    
	/**
	 * callback for creating a default property map for this plugin
	 */
	public IPropertyMap newPropertyMap() {
		// Subclasses override this when they need defaults beyond an empty property map.
		return new DefaultPropertyMap();
	}
}
