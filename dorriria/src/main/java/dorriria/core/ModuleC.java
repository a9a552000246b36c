/*
 * Holds one module's state for a chosen configuration: it makes the module's build, workspace and
 * release objects, keeps one ModuleDeps per Scope, and assembles the BuilderChain.
 * configureAndParameterizeBuilderChain resolves each builder XML entry, initialises it and caches
 * the chain, so getBuildChain returns null until that method has run. Entries without a refid read
 * the MAIN dependencies, so setDependencies must already have stored them.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.impl.SubKey;
import dorriria.xml.CmnXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleC extends ElementC<Module> {
	private BuilderChain buildChain;
	/**
	 * Filled by setDependencies; getDependencies yields null for a scope never set.
	 */
	private Map<Scope, ModuleDeps> dependenciesMap = new HashMap<Scope, ModuleDeps>();

	public ModuleC(Module module, SubKey subKey, ConfSet configurationSelected) {
		super(module, subKey, configurationSelected);
	}
	
	@Override
	public ModuleBuildProject newBuildProject() {
		return new ModuleBuildProject(this);
	}
	@Override
	public ModuleWorkspaceProject newEclipseProject() {
		return new ModuleWorkspaceProject(this);
	}
	@Override
	public ElementRelease newRelease() {
		return new ModuleRelease(this, getReleaseDirectory());
	}
	@Override
	public ElementRelease<Module> registerRelease() throws DorriRiaException {
		// A failed registration is only reported as a warning, so the base registration below
		// still runs.
		try {
			element.registerRelease(this);
		} catch(Exception e) {
			DorriRia dorriria = element.dorriria;
			DorriRiaException e2 = DorriRiaException.newProblem("[WARNING] Unable to register plugin: " + element.key, e);
			DorriRiaException.printReport(dorriria.logger, dorriria.isDEBUG(), e2);
		}
		return super.registerRelease();
	}

	public BuilderChain getBuildChain() {
		return buildChain;
	}
	
	@Override
	public ModuleDeps getDependencies(Scope scope) {
		return dependenciesMap.get(scope);
	}
	public void setDependencies(Scope scope, ModuleDeps deps) {
		// Each scope is meant to be set once; with assertions off, a second call replaces the
		// earlier ModuleDeps.
		assert !dependenciesMap.containsKey(scope);
		dependenciesMap.put(scope, deps);
	}
	
	public BuilderChain configureAndParameterizeBuilderChain() throws DorriRiaException {
		ModuleProjectHelper phelper = element.getProjectHelper();
		DorriRiaContext bcontext = phelper.context;
		List<? extends CmnXml.Builder> builderXmls = phelper.getBuildDependencies(getSubKey());
		List<BuilderInstance> builders = new ArrayList<BuilderInstance>(builderXmls.size());
		for(CmnXml.Builder bXml : builderXmls) {
			BuilderInstance builder;
			String refId = bXml.refid;
			if(refId != null) {
				builder = bcontext.getBuilder(refId);
				if(builder == null) throw DorriRiaException.newProblem("Unknown builder refId: " + refId);
			} else {
				EKey bkey = phelper.context.newModuleKey(bXml);
				// Builders without a refid are found by key in the MAIN-scope dependencies'
				// builder map.
				Module mod = getDependencies(Scope.MAIN).builders.get(bkey);
				builder = new BuilderInstance(mod, bXml.propertiesList);
			}
			// Each builder is initialised before it joins the chain, which keeps the XML order.
			builder.init();
			builders.add(builder);
		}
		buildChain = new BuilderChain(builders);
		return buildChain;
	}
}
