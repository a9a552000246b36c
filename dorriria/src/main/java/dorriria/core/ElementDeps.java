/*
 * Collects builder modules keyed by element key, where a repeated key replaces the earlier module,
 * and leaves the dependency timestamp to subclasses.
 */
package dorriria.core;

import dorriria.core.impl.EKey;

import java.util.HashMap;
import java.util.Map;

abstract public class ElementDeps {
    
    final public Map< EKey, Module > builders = new HashMap< EKey, Module >() ;
    
    public void addBuilder( EKey key, Module module ) {
        builders.put( key, module ) ;
    }
    
    abstract public long lastModified() ;
    
}
