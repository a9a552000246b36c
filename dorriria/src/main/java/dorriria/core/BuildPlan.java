/*
 * Drives resolution and action planning for one build subject and, recursively, for the builder
 * modules it needs. Each plan registers itself by key in the runner's buildPlans map when it is
 * constructed, and builderPlans holds only keys into that map. resolveAndConfigure runs the
 * subclass's own resolution, then resolveBuilders (helped by resolveBuildersForPart, which finds
 * builder modules and creates or reuses their plans), then recurses into each builder plan.
 * buildActionList later walks the same keys, queuing the builders' actions before the plan's own.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.ArtifactKey;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.core.util.WorkMarker;
import dorriria.util.tuple.Pair;
import dorriria.xml.CmnXml;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class BuildPlan {

	final DorriRia dorriria;
	final DorriRiaRunner runner;
	final BuildResolutionReport report;
	/**
	 * Lookup key under which the constructor registers this plan in runner.buildPlans.
	 */
	final Object key;
	/**
	 * Keys of builder module plans in discovery order. The LinkedHashSet keeps insertion order and
	 * drops duplicates, so each builder is visited once per plan.
	 */
	protected Set<Object> builderPlans = new LinkedHashSet<>();
	/**
	 * Guards resolveAndConfigure, so a plan reached from several parents is resolved only once.
	 */
	private boolean resolvedAndConfigured = false;
	/**
	 * Pairs of requested and resolved keys already reported, so that the report sees each
	 * resolution once per plan.
	 */
	private Set<Pair<EKey,EKey>> resolved = new HashSet<>();
	
	public BuildPlan(DorriRiaRunner runner, Object key) {
		this.dorriria = runner.dorriria;
		this.runner = runner;
		this.report = runner.report;
		this.key = key;
		
		runner.buildPlans.put(getKey(), this);
	}

	public Object getKey() {
		return key;
	}
	
	
	// =========================================================================================
	
	protected abstract void resolveBuilders(TaskSet tasks) throws DorriRiaException;
	protected abstract void resolveAndConfigure_(TaskSet tasks) throws DorriRiaException;

	protected abstract void buildActionList_(ActionQueue queue, TaskSet tasks) throws Exception;
	
	private TaskSet buildTasks(TaskSet tasks) {
		if(this instanceof ModuleBuildPlan) {
			// in case there are both IDE and build tasks, we need to ship only the build tasks to the builder plans
			// ie  builders should NOT be setup in eclipse
			return tasks.tasksForBuilders();
		}
		// Non-module plans hand their task set to their builders unchanged.
		return tasks;
	}
	
	/**
	 * The flag is set only after every step succeeds, so a plan whose resolution threw will run
	 * again on a later call. Backtrace.endTop runs even on failure.
	 */
	public void resolveAndConfigure(TaskSet tasks) throws DorriRiaException {
		if (resolvedAndConfigured) {
			return;
		}
		
		Object key = getKey();
		Backtrace.startTop("resolve and configure", key);
		try {
		
			this.report.startPlan(this, tasks);
	
			resolveAndConfigure_(tasks);

			report.startResolveBuilders();
			resolveBuilders(tasks);
			report.endResolveBuilders();
		
			TaskSet btasks = buildTasks(tasks);
			// The keys come from resolveBuildersForPart, which stores ModuleBuildPlan keys. Each
			// sub-plan is resolved with the builder task set btasks.
			for (Object subKey : this.builderPlans) {
				ModuleBuildPlan subPlan = (ModuleBuildPlan) runner.buildPlans.get(subKey);
				subPlan.resolveAndConfigure(btasks);
			}
	
			report.endPlan();
			resolvedAndConfigured = true;
		}
		finally {
			Backtrace.endTop(key);
		}
	}

	// =========================================================================================
	
	public void buildActionList(ActionQueue queue, TaskSet tasks) throws Exception {
		
		// Sub-plans enqueue first, so builder actions precede this plan's own actions in the
		// queue. builderPlans is filled during resolveAndConfigure, so if that has not run, no
		// builder actions are queued.
		TaskSet btasks = buildTasks(tasks);
		
		for(Object subKey : builderPlans) {
			BuildPlan subPlan = runner.buildPlans.get(subKey);
			subPlan.buildActionList(queue, btasks);
		}
		
		buildActionList_(queue, tasks);
	}
	
	protected void buildActionListForPart(ActionQueue queue, ElementC cElement, TaskSet tasks) throws Exception {
		for (Task t : tasks) {
			buildActionListForPart(queue, cElement, t);
		}
	}
	
	protected void buildActionListForPart(ActionQueue queue, ElementC cElement, Task task) throws Exception {
		Element element = cElement.getPart();
		// A non-workspace part always gets a fetch action first, either source or artifacts. The
		// IDE check comes after the fetch is added, and fetch_source stops there; workspace parts
		// go straight to the switch.
		if (! element.isWorkspace()) {
			if (element.isSource()) {
				WorkMarker marker = new WorkMarker(element.getProjectDirectory());
				Action.FetchSource action = new Action.FetchSource(marker, element);
				queue.add(action);
			}
			else {
				queue.add(new Action.FetchArtifacts(cElement));
			}

			if(task.isIDE()) {
				throw new Error("Tried to do IDE task on a library element: " + cElement);
			}
			if(task == Task.fetch_source) {
				return;
			}
		}
		
		switch(task) {
		case eclipse_setup : {
			// this may create the Eclipse project on disk
			if (element.isWorkspace()) {
				WorkspaceProject eproject = cElement.createEclipseProject();
			
				// A dirty project will be unsetup before setup when the action runs.
				ActionStatus status = eproject.isProjectDirty() ? ActionStatus.dirty : ActionStatus.todo;
				queue.add(new Action.EclipseSetup(status, cElement));
			}
			break;
		} 
		
		case eclipse_unsetup : {
			cElement.createEclipseProject();
			ActionStatus status = ActionStatus.todo;
			queue.add(new Action.EclipseUnsetup(status, cElement));
			break;
		}

		case build_release : {
			if (element.isSource()) {
				BuildProject bproject = cElement.createBuildProject();
				
				ActionStatus status;
				if(bproject.isDirty(Scope.MAIN)) {
					status = ActionStatus.dirty;
				}
				else if(bproject.isClean()) {
					status = ActionStatus.todo;
				}
				else {
					status = ActionStatus.done;
				}
				
				queue.add(new Action.BuildRelease(status, cElement, runner));
			}
			break;
		}
		
		case build_clean : {
			if (element.isSource()) {
				// A build that is already clean is queued as done.
				ActionStatus status = element.buildIsClean() ? ActionStatus.done : ActionStatus.todo;
				queue.add(new Action.BuildClean(status, cElement));
			}
			break;
		}
		}
	}
	
	// =========================================================================================
	
	protected Element resolveElement(DorriRiaContext from, String source, EKey dkey) throws DorriRiaException {
		// The pair is reported only the first time this plan resolves that requested key to that
		// result.
		Element r = from.resolveElement(source, dkey);
		Pair<EKey,EKey> res = new Pair<>(dkey, r.key);
		if (! resolved.contains(res)) {
			resolved.add(res);
			report.resolve(res.a, res.b);
		}
		return r;
	}

	private Module resolveModule(DorriRiaContext from, CmnXml.SelectWithSource d) throws DorriRiaException {
		EKey dkey = from.newElementKey(ElementType.module, d);
		return (Module) resolveElement(from, d.source, dkey);
	}

	
	// -----------------------------------------------------------------------------------------
	
	protected DorriRiaContext resolveContext(Element element) throws DorriRiaException {
		return resolveContext(element.context, element.getDeclaration());
	}
	
	protected DorriRiaContext resolveContext(ProjectHelper phelper) throws DorriRiaException {
		return resolveContext(phelper.context, phelper.getBuildXml());
	}
	
	/**
	 * Mutates and returns the given context. The global context becomes its parent and its
	 * declared repositories are added. Each "using" module is then resolved and its own context
	 * resolved recursively, through the project helper's build xml for build usings or the module
	 * declaration otherwise. The child contexts are added as parents together at the end, in
	 * declaration order.
	 */
	private DorriRiaContext resolveContext(DorriRiaContext context, CmnXml.DorriRiaRoot xml) throws DorriRiaException {
		
		context.addParents(dorriria.context);

		for(CmnXml.Repository repoXml: xml.repositories) {
			context.addRepository(repoXml);
		}

		int l = xml.usings.size();
		DorriRiaContext[] add = new DorriRiaContext[l];
		for (int i=0;i<l; i++) {
			CmnXml.Using d = xml.usings.get(i);
			Module delement = resolveModule(context, d);
			
			DorriRiaContext dcontext;
			if(d.isBuild()) {
				dcontext = resolveContext(delement.expectProjectHelper());
			}
			else {
				dcontext = resolveContext(delement);
			}
			add[i] = dcontext;
		}
		context.addParents(add);
		
		return context;
	}


	// =========================================================================================
	
	protected void resolveBuildersForPart(ElementC cElement) throws DorriRiaException {
		// Only source parts have builders. For each build dependency that is not a reference, this
		// resolves the builder module in the helper's context and reuses or creates (and reports)
		// a plan keyed by the module's default configured element. It then records the plan key
		// and the builder dependency, and registers a named builder instance unless the id is
		// already taken, so the first definition of an id wins.
		Element element = cElement.element;
		if (! element.isSource()) {
			return;
		}
		
		ProjectHelper phelper = element.getProjectHelper(); 
		DorriRiaContext bcontext = phelper.context;
		Backtrace.start("resolve builders", bcontext);
		try {
			resolveContext(phelper);
			
			ElementDeps deps = cElement.getDependencies(Scope.MAIN); 

			Iterable<? extends CmnXml.SelectWithSource> ds = phelper.getBuildDependencies(cElement.getSubKey());
			for (CmnXml.SelectWithSource d: ds) {
				if(d.isRefId()) {
					continue;
				}

				EKey bekey = bcontext.newModuleKey(d);
				Module belement = (Module) resolveElement(bcontext, d.source, bekey);
				@SuppressWarnings("unchecked")
				ElementC<Module> cModule = (ElementC<Module>) belement.getDefault();
				
				ArtifactKey bcekey = new ArtifactKey(belement.key);
				ModuleBuildPlan subPlan = (ModuleBuildPlan) runner.buildPlans.get(cModule.key);
				if(subPlan == null) {
					if (! (belement instanceof Module)) {
						throw DorriRiaException.newProblem("Builder element is not a module, got: " + belement.getType());
					}
					subPlan = new ModuleBuildPlan(runner, cModule);
					assert subPlan.getKey().equals(bcekey);
					assert runner.buildPlans.get(bcekey) != null;
					report.addPlan(subPlan);
				}

				// Checked under the same label that resolveAndConfigure starts its backtrace with,
				// using the sub-plan's key.
				Backtrace.checkCycle("resolve and configure", subPlan.getKey());
				this.builderPlans.add(subPlan.getKey());
				
				deps.addBuilder(bekey, belement);
				
				String id = d.getId();
				if(id != null && bcontext.getBuilder(id) == null) {
					bcontext.addBuilder(id, new BuilderInstance(belement, ((CmnXml.Builder) d).propertiesList));
				}
			}
		} finally {
			Backtrace.end(bcontext);
		}
	}
		
	// =========================================================================================
	
	@Override
	public String toString() {
		// Concatenating with an empty string renders a null key as "null" instead of throwing.
		return getKey() + "";
	}


}
