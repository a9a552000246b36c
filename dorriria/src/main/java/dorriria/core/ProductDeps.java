/*
 * Records a product part's dependencies beyond the inherited builders: nested product parts and
 * module selections, each keyed by assembly path. lastModified takes the newest modification time
 * over all of them. ModuleSelectionDep collects the files that a module-selection assembly node
 * consumes.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProductDeps
                extends ElementDeps
{
    /**
     * Both maps are keyed by assembly path, so adding a second entry with the same key replaces
     * the first.
     */
    public final Map<String,ComponentDep> components = new HashMap<>();
    public final Map<String,ModuleSelectionDep> moduleSelections = new HashMap<>();
    
    public void addComponent (ComponentDep dep)
    {
        components.put(dep.key, dep);
    }
    
    public void addModuleSelection (ModuleSelectionDep dep)
    {
        moduleSelections.put(dep.key, dep);
    }
    
    @Override
    public long lastModified ()
    {
        // Starts at Long.MIN_VALUE, which is what is returned when there are no dependencies at
        // all.
        long r = Long.MIN_VALUE;
        for (Module m : builders.values()) {
            try {
                r = Math.max(r, m.getDefault().lastModification(Scope.MAIN));
            }
            catch (DorriRiaException e) {
                // A checked exception from a builder is rethrown as Error, because lastModified
                // declares no checked exceptions.
                throw new Error(e);
            }
        }
        for (ComponentDep cd : components.values()) {
            r = Math.max(r, cd.cElement.lastModification(Scope.MAIN));
        }
        for (ModuleSelectionDep msd : moduleSelections.values()) {
            for (ElementC cp : msd.modules) {
                r = Math.max(r, cp.lastModification(Scope.MAIN));
            }
        }
        return r;
    }
    
    public static class ModuleSelectionDep
    {
        final String key;
        final Collection<ElementC> modules;
        
        public ModuleSelectionDep (String key, Collection<ElementC> modules)
        {
            this.key = key;
            this.modules = modules;
        }
        
        /**
         * For each module, files from its deep dependencies are gathered first, then its own
         * release. All of them go into one gatherer filtered by the excludes and artifact types.
         */
        public Collection<File> getArtifacts (Exclude deepExclude, String[] artifactTypes)
        {
            ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(deepExclude, artifactTypes);
            
            for (ElementC<Module> cElement : modules) {
                ModuleDeps mcdeps =
                                (ModuleDeps) cElement.getDependencies(Scope.MAIN);
                mcdeps.startDeepGather(gatherer, false, false);
                ModuleRelease mr = (ModuleRelease) cElement.release;
                gatherer.add(mr);
            }
            
            return gatherer.files;
        }
    }
    
    public static class ComponentDep
    {
        final String key;
        final ElementC<Product> cElement;
        
        public ComponentDep (String key, ElementC<Product> cElement)
        {
            this.key = key;
            this.cElement = cElement;
        }
    }
}
