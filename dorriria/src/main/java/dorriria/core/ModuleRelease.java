package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModuleRelease extends ElementRelease<Module> implements IModuleRelease {

	public ModuleRelease(ElementC<Module> cElement, File dir) {
		super(cElement, dir);
	}

	public File getDirectory() {
		return getFile();
	}
	
	/**
	 * In this release package, returns either the artifact or artifact.group in the given scope.
	 * When nothing is found, the alternate name of the java classes jar is tried.
	 */
	public Collection<File> getArtifacts(Scope scope, String artifactType) {
		Collection<File> r = getArtifacts_(scope, artifactType);
		// Only when nothing is found under the first spelling is the other spelling of the classes
		// jar tried.
		if(r.size() == 0) {
			if("java_classes.jar".equals(artifactType)) {
				return getArtifacts_(scope, "java.classes.jar");
			}
			if("java.classes.jar".equals(artifactType)) {
				return getArtifacts_(scope, "java_classes.jar");
			}
		}
		return r;
	}

	private Collection<File> getArtifacts_(Scope scope, String artifactType) {
		File export = new File(getFile(), scope.getName() + "/" + artifactType);
		File exportGroup = new File(getFile(), scope.getName() + "/" + artifactType + ".group");
		Collection<File> r = new ArrayList<File>();
		if(exportGroup.isDirectory()) {
			File[] files = exportGroup.listFiles();
			// listFiles can return null on an I/O error, and this loop assumes it never does.
			for(File f : files) {
				if("COPYRIGHT.txt".equals(f.getName())) continue;
				r.add(f);
			}
		} else {
			if(export.exists()) r.add(export);
		}
		return r;
	}

	/**
	 * Merges the subsumed dependencies into this release directory.
	 * Recursively go down into the dependencies.
	 */
	public void subsumeDependencies(Scope scope) throws DorriRiaException {
		Backtrace.startTop("subsume dependencies", cElement.key);
		try {
			ModuleDeps deps = (ModuleDeps) cElement.getDependencies(scope);
			for(ModuleDeps.ElementDep pd : deps.getModuleDeps()) {
				// Only direct subsumed deps are handled here. subsume walks their non-subsumed
				// deps.
				if(!pd.subsumed) continue;
				//we have a subsumed module
				ModuleRelease d = pd.getRelease();
				d.subsume(this, pd.scope);
			}
		} finally {
			Backtrace.endTop(cElement.key);
		}
	}

	/**
	 * Merges the main release dir of this module in the sub-directory of the
	 * subsumer named after the given scope. Also does the merge for the
	 * dependencies that are neither subsumed nor excluded.
	 * 
	 * @param subsumer the module in which the merge is done
	 * @param subsumerScope in subsumer, the scope directory in which to go
	 */
	public void subsume(ModuleRelease subsumer, Scope subsumerScope) throws DorriRiaException {
		Backtrace.start("subsume", cElement.key);
		try {
			try {
				// The dep's "main" directory is merged into the subsumer's scope directory. For
				// example, a TEST-scoped dep lands under <subsumer>/test-scope-name.
				FileUtil.mergeCopy(new File(getDirectory(), "main"), new File(subsumer.getDirectory(), subsumerScope.getName()));
			} catch (IOException e) {
				throw DorriRiaException.newError("Unable to subsume directory", e);
			}
			ModuleDeps deps = (ModuleDeps) cElement.getDependencies(Scope.MAIN);
			for(ModuleDeps.ElementDep pd : deps.getModuleDeps()) {
				// A subsumed dep's content is merged by the release that subsumes it, so it is
				// skipped here.
				if(pd.subsumed) continue;
				//excluded dependencies are not merged, nor are their own dependencies
				if(deps.exclude.match(pd.key)) continue;
				ModuleRelease d = (ModuleRelease) pd.cElement.release;
				d.subsume(subsumer, subsumerScope);
			}
		} finally {
			Backtrace.end(cElement.key);
		}
	}
	
	public Collection<IModuleRelease> getDependencies(Scope scope) {
		ModuleDeps deps = (ModuleDeps) cElement.getDependencies(scope);
		Collection r = deps.asCollection();
		return r;
	}
	
	public String toString() {
		return "ModuleRelease: " + cElement;
	}

	public Collection<String> getClassPath(Exclude deepExclude) {
		ModuleDeps mcdeps = (ModuleDeps) cElement.getDependencies(Scope.MAIN);
		ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(deepExclude, "java_classes.jar");
		// The dependencies are gathered first, so this module's own jar comes last in the ordered
		// set.
		mcdeps.startDeepGather(gatherer, false, false);
		gatherer.add((ModuleRelease) cElement.release);
		Set<String> r = new LinkedHashSet<String>(gatherer.files.size());
		for(File f : gatherer.files) {
			r.add(f.getAbsolutePath());
		}
		return r;
	}

}
