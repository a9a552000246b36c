package dorriria.api.plugin;

import dorriria.api.IAssemblerArgument;

import java.io.File;
import java.util.Collection;

public abstract class AbstractAssembler {

	/**
	 * callback for assembling the inputs
	 *
	 * @return the files made
	 */
    public abstract Collection<File> assemble( IAssemblerArgument arg ) throws BuildPluginException;

	/**
	 * callback for creating a default property map for this plugin
	 */
	public IPropertyMap newPropertyMap() {
		// Subclasses override this to supply defaults; the base gives an empty map that keeps
		// insertion order.
		return new DefaultPropertyMap();
	}
}
