/*
 * Module build project view that also gives the module's release.
 */
package dorriria.compat;

import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleRelease;

public interface IModuleBuildProjectInCompat extends IModuleBuildProject, IModuleProjectInCompat {

    public IModuleRelease getModuleRelease();
}
