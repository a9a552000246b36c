/*
 * Wraps one configured module element for the builders that produce its release. buildRun creates
 * the release directory, subsumes MAIN dependencies, then runs each builder in the configured
 * chain with an argument that sends intermediate artifact types to a gen directory and all others
 * to the release's export directory. After the chain, source artifacts of non-intermediate types
 * are copied into the export directory, and buildEnd copies the build plugin meta file when the
 * module declares one.
 */
package dorriria.core;

import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleRelease;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.MetaType;
import dorriria.compat.IModuleBuildProjectInCompat;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.Set;

/**
 * A build project for a module
 */
public class ModuleBuildProject extends BuildProject<Module> implements IModuleBuildProjectInCompat {
	
	private final Module module;
	private final ModuleProjectHelper helper;
	
	public ModuleBuildProject(ElementC<Module> cElement) {
		super(cElement);
		module = cElement.getPart();
		helper = module.getProjectHelper();
	}
	
	public String getJavaVersion() {
		return helper.getJavaVersion();
	}
	
	public boolean isWorkspace() {
		return getPart().isWorkspace();
	}
	
	public File getSrcDirectory(Scope scope, String type) {
		return helper.getSrcDirectory(scope, type);
	}

	public IElementKey getKey() {
		return module.key;
	}
	
	public Collection<File> getCheckedInArtifacts(Scope s, String type) {
		return ModuleProjectHelper.getCheckedInArtifacts(cElement, s, type);
	}
	
	public String filePrefix() {
		// Full name and version plus the selected configuration's file part; used to name
		// always-named output files.
		return getKey().fullnameAndVersion() + getConfigurationSelected().asFileTrailingPart();
	}
	
	public Collection<File> getBuildDependencies(Scope scope, String artifactType) {
		// Gathers files of the given artifact type across the module's dependencies for that
		// scope.
		ModuleDeps deps = (ModuleDeps) cElement.getDependencies(scope);
		ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(artifactType);
		deps.startDeepGather(gatherer, false, true);
		
		Set<File> artifacts = gatherer.files;
		artifacts.addAll(getCheckedInArtifacts(scope, artifactType));
		IModuleRelease release = getModuleRelease();
		// Walks up the parent scopes and adds this module's own released artifacts, so a child
		// scope of MAIN also sees the MAIN artifacts.
		for (Scope s = scope.getParent(); s != null; s = s.getParent()) 
			artifacts.addAll(release.getArtifacts(s, artifactType));
		
		
		for (File a : artifacts) {
			// Every collected path is printed to standard error before returning.
			System.err.println(module.dorriria.formatAsDisplayPath(a));
		}
		
		return artifacts;
	}
	
	public File getCorespondingBuildDependency(Scope scope, String artifactType, File artifact) {
		return ModuleProjectHelper.getCorespondingBuildDependency(this, scope, artifactType, artifact);
	}
	
	private File getGenDirectory(Scope s, String artifactType) {
		// Layout is <intermediate>/gen/<scope>/<artifactType>.
		return new File(getIntermediateDirectory(), "gen/" + s.getName() + "/" + artifactType);
	}
	
	private File getIntermediateDirectory(String uniquePath) {
		return new File(getIntermediateDirectory(), "int/" + uniquePath);
	}
		
	@Override
	public long releaseLastModified() {
		return FileUtil.deepLastModified(cElement.getReleaseDirectory());
	}
		
	@SuppressWarnings("unchecked")
	@Override
	public ModuleC getCPart() {
		return (ModuleC) super.getCPart();
	}
	
	private File getExportDirectory(Scope scope, String artifactType) {
		// Layout is <release>/<scope>/<artifactType>.
		return new File(getModuleRelease().getFile(), scope.getName() + "/" + artifactType);
	}

	@Override
	public void buildRun() throws Exception {
		getModuleRelease().getFile().mkdirs();
		// Dependencies are subsumed before any builder runs.
		getModuleRelease().subsumeDependencies(Scope.MAIN);
		BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();
		for (final BuilderInstance b : chain.getBuilders()) {
			// Every builder gets a MAIN-scope argument that reports a first build call.
			ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(this, Scope.MAIN, b) {
				public boolean isBuild() {
					return true;
				}
				public boolean isFirstCall() {
					return true;
				}
				
				public File getGenDirectory(String artifactType) {
					return ModuleBuildProject.this.getGenDirectory(scope, artifactType);
				}
				
				@Override
				public File getExportDirectory(String artifactType) {
					return ModuleBuildProject.this.getExportDirectory(Scope.MAIN, artifactType);
				}
				
				public File getIntermediateDir(String uniquePath) {
					return ModuleBuildProject.this.getIntermediateDirectory(uniquePath);
				}
				
				private File getOutputDir(String artifactType) {
					// Intermediate types stay in the gen directory for later builders; other types
					// go into the release.
					if (chain.isIntermediate(artifactType)) return getGenDirectory(artifactType);
					else return getExportDirectory(artifactType);
				}
				
				@Override
				public File getOutputArtifact(String artifactType, boolean alwaysNamed) {
					if (alwaysNamed) {
						String suffix = FileUtil.fileSuffix(artifactType);
						
						// The output directory is chosen for the type with ".group" appended, and
						// the file inside it is named by filePrefix plus the type's suffix when
						// one exists.
						artifactType += ".group";
						File export = getOutputDir(artifactType);
						String fileName = ModuleBuildProject.this.filePrefix();
						if (suffix != null) fileName += "." + suffix;
						return new File(export, fileName);
					}
					
					return getOutputDir(artifactType);
				}
				
				public IModuleBuildProject getModuleBuildProject() {
					return ModuleBuildProject.this;
				}
			};
			
			/* Debug properties */
			IPropertyMap props = arg.getPropertyMap();
			ILogger logger = arg.getLogger();
			logger.prime();
			logger.setProvisionalHeading("Properties");
			for (String k : props.listKeys()) {
				Object v = props.get(k);
				logger.log("    " + k + ": " + v);
			}
			
			b.build(arg);
		}
		
		// The filter from the module's repository decides which source files are copied.
		FileFilter filter = DorriRiaUtil.getFileFilter(cElement.element.getRepository());
		
		/* copy all non-intermediate source artifacts to the export directory */
		for (String artifactType : helper.listSourceArtifacts(Scope.MAIN)) {
			// Intermediate types are skipped, since builders consume them rather than export them.
			if (!chain.isIntermediate(artifactType)) {
				File target = getExportDirectory(Scope.MAIN, artifactType);
				target.mkdirs();
				File source = getSrcDirectory(Scope.MAIN, artifactType);
				FileUtil.copy(source, target, filter);
			}
		}		
	}
	
	@Override
	protected void buildEnd() throws Exception {
		super.buildEnd();
		// Runs only when the module declares a build plugin.
		if (module.buildPlugin != null) 
			FileUtil.copyToDirIfNewer(module.getMetaFile(MetaType.BUILD_PLUGIN), getPart().getReleaseDirectory());
	}
	
	public ModuleRelease getModuleRelease() {
		return (ModuleRelease) cElement.release;
	}

	public Collection<IModuleRelease> getReleasedDependencies(Scope scope) {
		ModuleDeps deps = (ModuleDeps)cElement.getDependencies(scope);
		
		// Raw collection returned as releases of the dependencies for that scope.
		Collection r = deps.asCollection();
		return r;
	}
	
}
