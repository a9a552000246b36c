/*
 * Describes a build plugin: its type, its class name, loading it from a class path, and viewing
 * the loaded object as a builder, assembler or repository provider.
 */
package dorriria.compat;

import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.PathJanitor;

import java.util.Collection;

public interface IBuildPlugin {
    public BuildPluginType getType();

    public String getPluginClass();

    public void instantiate(PathJanitor janitor, ClassLoader apiClassLoader, Collection<String> classPath) throws DorriRiaException;

    public BuilderPrototype asBuilder(Object key);

    public AbstractAssembler asAssembler();

    public AbstractRepositoryProvider asRepositoryProvider();
}
