/*
 * Presents a module as an Eclipse workspace project. Paths, source folders and Java version come
 * from the module's ModuleProjectHelper. Dependencies are split by whether the dependent module
 * has a workspace project (cElement.eclipse set): those are listed as projects, the rest as
 * releases. setup first prepares the EclipseProject and builds the builder chain. It then lets
 * each builder with an Eclipse nature write settings, and runs every other builder once per scope
 * into gen folders. It commits the project last. unsetup deletes the gen directory and .classpath.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleRelease;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.eclipse.IEclipseProject;
import dorriria.api.plugin.IPropertyMap;
import dorriria.compat.IModuleBuildProjectInCompat;
import dorriria.eclipse.EclipseProject;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModuleWorkspaceProject extends WorkspaceProject<Module> implements IModuleWorkspaceProject, IModuleBuildProjectInCompat {
	public final Module module;
	public final ModuleC moduleC;
	private final ModuleProjectHelper helper;
	private final EclipseProject eclipseProject;

	public ModuleWorkspaceProject(ElementC<Module> cElement) {
		super(cElement);
		this.moduleC = (ModuleC) cElement;
		this.module = moduleC.element;
		this.helper = module.getProjectHelper();
		// Created here, but initialised and committed only inside setup.
		this.eclipseProject = new EclipseProject(this);
	}
	
	@Override
	public ModuleC getCPart() {
		return (ModuleC) super.getCPart();
	}

	public File getSrcDirectory(Scope scope, String type) {
		return helper.getSrcDirectory(scope, type);
	}

	public String getArtifactPath(String kind, Scope scope, String type) {
		return helper.getSrcFolder(kind, scope, type);
	}
	
	public Collection<File> getCheckedInArtifacts(Scope s, String type) {
		return ModuleProjectHelper.getCheckedInArtifacts(cElement, s, type);
	}
	
	public String getJavaVersion() {
		return helper.getJavaVersion();
	}
	
	public IElementKey getKey() {
		return module.key;
	}
	
	/**
	 * Files of the given artifact type from the dependencies, skipping those that are workspace projects.
	 */
	public Collection<File> getBuildDependencies(Scope scope, String artifactType) {
		// No deep exclude; startDeepGather with ignoreWorkspace and build set keeps first-level
		// subsumed deps and drops those that are workspace projects.
		ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(artifactType);
		ModuleDeps deps = (ModuleDeps) cElement.getDependencies(scope);
		deps.startDeepGather(gatherer, true, true);
		return gatherer.files;
	}
	
	public File getCorespondingBuildDependency(Scope scope, String artifactType, File artifact) {
		return ModuleProjectHelper.getCorespondingBuildDependency(this, scope, artifactType, artifact);
	}

	private String getSrcPath(boolean gen, Scope scope, String type) {
		return helper.getSrcFolder(gen, scope, type);
	}

	public IModuleRelease getModuleRelease() {
		throw new UnsupportedOperationException();
	}

	public void addIgnores(String ... patterns) {
		module.addIgnores(patterns);
	}
	
	public IEclipseProject asEclipseProject() {
		return eclipseProject;
	}

	public String filePrefix() {
		return null;
	}

	public Collection<IModuleRelease> getReleasedDependencies(Scope scope) {
		Set<IModuleRelease> r = new LinkedHashSet<IModuleRelease>();
		// Direct deps of this scope and its parent scopes only; nothing deeper is visited.
		for(ModuleDeps.ElementDep pd : moduleC.getDependencies(scope).getModuleDeps()) {
			if(pd.cElement.eclipse != null) continue;
			if(pd.subsumed) continue;
			r.add((IModuleRelease) pd.cElement.release);
		}
		return r;
	}

	public Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope) {
		Set<IModuleWorkspaceProject> r = new LinkedHashSet<IModuleWorkspaceProject>();
		for(ModuleDeps.ElementDep pd : moduleC.getDependencies(scope).getModuleDeps()) {
			if(pd.cElement.eclipse == null) continue;
			r.add((IModuleWorkspaceProject) pd.cElement.eclipse);
		}
		return r;
	}

	/**
	 * Builders run for MAIN first, so isFirstCall is true only in that pass.
	 */
	private static final Scope[] CALL_ORDER = new Scope[] { Scope.MAIN, Scope.TEST, Scope.POKE };
	public void setup() throws Exception {
		super.setup();
		eclipseProject.init();
		final DorriRia dorriria = this.module.dorriria;
		// The chain is rebuilt on each setup; MAIN dependencies must be set before it.
		BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();
		for(BuilderInstance b : chain.getBuilders()) {
			if(b.hasEclipseNature()) {
				final IPropertyMap props = ModuleProjectHelper.configureProperties(getConfiguration(), b);
				b.generateEclipseProjectSettings(new IGenConfArgument() {
					public IModuleWorkspaceProject getModuleWorkspaceProject() {
						return ModuleWorkspaceProject.this;
					}
					public IEBuild getDorriRia() {
						return dorriria;
					}
					public IPropertyMap getPropertyMap() {
						return props;
					}
				});
				// Builders with an Eclipse nature only generate settings and get no build calls.
				continue;
			}
			for(Scope s : CALL_ORDER) {
				ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(this, s, b) {
					public boolean isBuild() {
						return false;
					}
					public boolean isFirstCall() {
						if(scope == CALL_ORDER[0]) return true;
						return false;
					}
					// In the workspace the export directory is the gen directory, so outputs land
					// in the project tree.
					public File getExportDirectory(String artifactType) {
						return getGenDirectory(artifactType);
					}
					public File getGenDirectory(String artifactType) {
						// Resolved under the project directory from the generated-source folder
						// for this scope and artifact type.
						return new File(module.getProjectDirectory(), ModuleWorkspaceProject.this.getSrcPath(true, getScope(), artifactType));
					}
					public File getIntermediateDir(String uniquePath) {
						throw new UnsupportedOperationException();
					}
					public IModuleBuildProject getModuleBuildProject() {
						return ModuleWorkspaceProject.this;
					}
				};
				b.build(arg);
			}
		}
		// Committed only after every builder has run, so changes made during setup are included.
		eclipseProject.commit();
	}
	
	public void unsetup() throws Exception {
		super.unsetup();
		// Removes generated sources and the .classpath file after the base unsetup.
		FileUtil.deleteDir(module.getFile("gen"));
		module.getFile(".classpath").delete();
	}
	
	public String readProjectFile(String path) throws IOException {
		return IOUtil.fileToString(getProjectFile(path));
	}
	public void writeProjectFile(String path, String text) throws IOException {
		IOUtil.stringToFile(text, getProjectFile(path));
	}

}
