/*
 * Adds scope-based lookups to a module project: source directory and checked-in artifacts per
 * type, and released dependencies.
 */
package dorriria.compat;

import dorriria.api.IModuleProject;
import dorriria.api.IModuleRelease;
import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

public interface IModuleProjectInCompat extends IModuleProject {

    public File getSrcDirectory(Scope scope, String type);

    public Collection<File> getCheckedInArtifacts(Scope scope, String type);

    public Collection<IModuleRelease> getReleasedDependencies(Scope scope);
}
