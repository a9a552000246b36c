/*
 * Gives module builds their metadata and source layout. The module-build meta file is read once
 * and cached. Source folders follow the pattern kind/scope/type under the project directory. The
 * static helpers reach into a module's dependencies for checked-in and built artifacts.
 * AbstractBuilderArgument ties these together for one builder and one scope: it fixes its logger
 * and property map when it is created and answers folder, artifact and name questions through the
 * helper.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleProject;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.compat.IBuilderArgumentInCompat;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.SubKey;
import dorriria.util.FileUtil;
import dorriria.util.ObjectUtil;
import dorriria.xml.CmnXml;
import dorriria.xml.ModXml;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads a module's build metadata and knows the layout of its source folders.
 */
public class ModuleProjectHelper extends ProjectHelper {
    final Module module;
    /**
     * Cached by getBuildXml after the first read; null until then.
     */
    private ModXml.DorririaModuleBuild buildXml;

    ModuleProjectHelper(Module module) {
        super(module);
        this.module = module;
    }

    @Override
    public ModXml.DorririaModuleBuild getBuildXml() throws DorriRiaException {
        if (buildXml == null) {
            // Read once through expectMeta and cast to the module-build type; later calls reuse
            // this object.
            buildXml = (ModXml.DorririaModuleBuild) module.expectMeta(MetaType.MODULE_BUILD);
        }
        return buildXml;
    }

    @Override
    public List<CmnXml.Builder> getBuildDependencies(SubKey subKey) throws DorriRiaException {
        return getBuildXml().builders;
    }

    public String getJavaVersion() {
        return module.getJavaVersion();
    }

    /**
     * @return e.g. "src/main/java", or "gen/main/java" for generated sources
     */
    public String getSrcFolder(boolean gen, Scope scope, String type) {
        // Maps the flag to the kind prefix, e.g. gen with a scope named test and type java gives
        // gen/test/java.
        return getSrcFolder(gen ? "gen" : "src", scope, type);
    }

    public String getSrcFolder(String kind, Scope scope, String type) {
        return kind + "/" + scope.getName() + "/" + type;
    }

    public File getSrcDirectory(Scope scope, String type) {
        return new File(module.getProjectDirectory(), getSrcFolder(false, scope, type));
    }

    /**
     * @return the artifact types that have a source folder in the scope
     */
    public List<String> listSourceArtifacts(Scope scope) {
        // listFiles gives null when src/<scope> is missing or unreadable, and the null check turns
        // that into an empty list.
        File[] dirs = new File(module.getProjectDirectory(), "src/" + scope.getName()).listFiles();
        List<String> r = new ArrayList<String>();
        if (dirs != null) {
            for (File d : dirs) {
                if (d.isDirectory()) {
                    r.add(d.getName());
                }
            }
        }
        // Sorting with a null comparator uses the names' natural order, so the result does not
        // depend on the order the file system lists them in.
        r.sort(null);
        return r;
    }

    public static Collection<File> getCheckedInArtifacts(ElementC cElement, Scope scope, String type) {
        // Collects the files of the given type from each checked-in dependency of the scope; the
        // element's dependencies must be a ModuleDeps or the cast fails.
        ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(type);
        for (ModuleDeps.CheckedInDep d : ((ModuleDeps) cElement.getDependencies(scope)).getCheckedInDeps()) {
            gatherer.add(d);
        }
        return gatherer.files;
    }

    /**
     * @return the artifact of the given type of the module dependency whose project folder is ref,
     *         or null
     */
    public static File getCorespondingBuildDependency(IModuleProject project, Scope scope, String type, File ref) {
        ModuleDeps deps = (ModuleDeps) ((Project) project).getCPart().getDependencies(scope);
        // Canonicalising ref lets a relative or dotted path match a dependency's project directory
        // by equals.
        File dir = FileUtil.canonicalFile(ref);
        for (ModuleDeps.ElementDep d : deps.getModuleDeps()) {
            if (dir.equals(d.cElement.element.getProjectDirectory())) {
                // Artifacts come from the dependency release's MAIN scope whatever scope the
                // dependencies were taken from, and only the first one is returned.
                Collection<File> artifacts = d.getRelease().getArtifacts(Scope.MAIN, type);
                return artifacts.isEmpty() ? null : artifacts.iterator().next();
            }
        }
        return null;
    }

    public static IPropertyMap configureProperties(ConfSet conf, BuilderInstance builder) throws DorriRiaException {
        // Starts from the builder plugin's own default map and fills it from the configuration and
        // the builder instance's property list.
        return DorriRiaUtil.configureProperties(builder.getBuilder().newPropertyMap(), conf, builder.propList);
    }

    /**
     * What a builder gets for one scope of a module project.
     */
    public abstract static class AbstractBuilderArgument implements IBuilderArgumentInCompat {
        protected final Project<Module> project;
        protected final Scope scope;
        private final ModuleProjectHelper helper;
        private final ILogger logger;
        private final IPropertyMap propertyMap;

        public AbstractBuilderArgument(Project<Module> project, Scope scope, BuilderInstance builder) throws DorriRiaException {
            this.project = project;
            this.scope = scope;
            this.helper = project.getPart().getProjectHelper();
            // The sub-logger's heading names the builder's module: Builder/ followed by its full
            // name and version.
            this.logger = project.getPart().dorriria.logger.newSubLogger("Builder/" + builder.module.key.fullnameAndVersion());
            // The property map is built once, when the argument is created.
            this.propertyMap = configureProperties(project.getConfiguration(), builder);
        }

        public IEBuild getDorriRia() {
            return project.getPart().dorriria;
        }

        public ILogger getLogger() {
            return logger;
        }

        public IPropertyMap getPropertyMap() {
            return propertyMap;
        }

        public Scope getScope() {
            return scope;
        }

        /**
         * @return the folders of the category that the parent scopes of this module put out
         */
        public List<File> getInputDirs(String category) {
            List<File> r = new ArrayList<File>();
            // Walks from the parent scope up to the root, nearest first, so a scope without a
            // parent gives an empty list; e.g. scope test with parent main and category classes
            // gives just gen/main/classes under the project directory.
            for (Scope s = scope.getParent(); s != null; s = s.getParent()) {
                r.add(new File(project.getPart().getProjectDirectory(), helper.getSrcFolder(true, s, category)));
            }
            return r;
        }

        /**
         * A workspace project has no release file prefix, so every output goes to the gen folder.
         */
        public File getOutputArtifact(String type, boolean named) {
            return getGenDirectory(type);
        }

        public Collection<File> getCheckedInArtifacts(String type) {
            return ModuleProjectHelper.getCheckedInArtifacts(project.getCPart(), scope, type);
        }

        public String getArchiveName(String type) {
            // coalesce chooses between the module's file prefix and its key's full name; a type
            // whose fileSuffix is null leaves the name without a dot.
            String name = ObjectUtil.coalesce(((IModuleBuildProject) project).filePrefix(), project.getPart().key.fullname());
            String suffix = FileUtil.fileSuffix(type);
            return suffix == null ? name : name + "." + suffix;
        }

        public FileFilter getFileFilter() {
            // The filter comes from the project's repository through DorriRiaUtil.
            return DorriRiaUtil.getFileFilter(project.getPart().getRepository());
        }
    }
}
