/*
 * Builds a dependency graph of modules that starts at one synthetic root node, whose edges lead to
 * the selected modules, and resolves it lazily for each requested task set. Configuration then
 * runs in topological order: a node is configured only once every node depending on it is
 * configured, and it pushes mapped configuration sets along its edges. After that, dependency
 * lists are attached to each configured module element. The graph is walked from the root again to
 * resolve builders and to queue actions. The nodes map and the resolvedFor sets are shared by all
 * phases, and resolveAndConfigure_ must run before resolveBuilders or buildActionList_, which read
 * conf_node and moduleC.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfMapping;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.SubKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.xml.ModXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A build plan for a module. Models dependencies as graph and configuration and resolves that.
 */
public class ModuleBuildPlan extends BuildPlan {
	
	public final String artifact;
	
	/**
	 * One node per element key, including the root; dependencies reached from several modules
	 * share a node through addNode(EKey).
	 */
	private final Map<EKey, Node> nodes = new HashMap<EKey, Node>();
	/**
	 * Root of the graph; its outgoing edges are the modules added with addModule, and it has no
	 * incoming edges.
	 */
	private final SelectionNode initialNode = new SelectionNode();
	private ConfSet groupConfs = ConfSet.EMPTY;
	/**
	 * Union of all task sets resolved so far, so a repeat request for covered tasks does no work.
	 */
	private TaskSet resolvedFor = TaskSet.NONE; 
	
	/**
	 * Create a plan with a implicit module
	 */
	public ModuleBuildPlan(DorriRiaRunner runner, Object key, String artifact) {
		super(runner, key);
		this.artifact = artifact;
		// Registering the root makes configure see it; with no incoming edges it is the first node
		// to become configurable.
		nodes.put(initialNode.key, initialNode);
	}
	
	/**
	 * Create a plan with a selected module
	 */
	public ModuleBuildPlan(DorriRiaRunner runner, ElementC<Module> cmodule) {
		this(runner, cmodule, Exclude.NONE);
	}
	/**
	 * Create a plan with a selected module with exludes
	 */
	public ModuleBuildPlan(DorriRiaRunner runner, ElementC<Module> cmodule, Exclude exclude) {
		this(runner, cmodule.key, cmodule.getArtifact());
		addModule(cmodule.element, cmodule.getConfiguration(), exclude);
	}
	
	/**
	 * Add a selected module to the list of modules
	 */
	public void addModule(Module m, ConfSet confs, Exclude exclude) {
		ModuleNode mnode = addNode(m, exclude);
		
		ConfMapping mapping = DorriRiaUtil.newMapping(confs);
		// The edge condition is ConfExpr.TRUE, so configuration always flows to the module, and
		// the mapping built from confs gives the module its starting configuration.
		initialNode.addOutgoing(new Outgoing(m.key, mnode, ConfExpr.TRUE, Scope.MAIN, mapping, false));
	}
	
	public void setGroupConfs(ConfSet groupConfs) {
		this.groupConfs = groupConfs;
	}
	
	/**
	 * Retrieve the single selected module. Throws an exception there is no module or more than one.
	 */
	public Module expectModule() {
		return (Module) expectLoneCPart().element;
	}
	
	public ElementC expectLoneCPart() {
		Collection<ElementC> cElements = getPrimaryModules();
		// Fails with an Error rather than a DorriRiaException when zero or several modules were
		// added.
		if (cElements.size() != 1)
			throw new Error("Expected single module, got '" + cElements.size() + ". Is plan ModuleSelection?");
		return cElements.iterator().next();
	}	
	
	
	/**
	 * Retrieve the primary modules, i.e. those sselected by a user
	 * @return 
	 */
	public Collection<ElementC> getPrimaryModules() {
		Map<EKey, Outgoing> os = initialNode.outgoing;
		List<ElementC> r = new ArrayList<ElementC>(os.size());
		// Only MAIN-scope root edges count; addModule always creates MAIN edges.
		for (EKey ekey : os.keySet()) {
			Outgoing o = os.get(ekey);
			if (o.scope == Scope.MAIN) {
				// moduleC stays null until the node is configured, so this is only meaningful
				// after resolveAndConfigure_.
				r.add(o.node.moduleC);
			}
		}
		return r;
	}

	private ModuleNode addNode(Module p, Exclude exclude) {
		// Reuses a node already created for this key as a dependency, then attaches the module and
		// merges the exclude.
		ModuleNode r = addNode(p.key);
		r.set(p, exclude);
		return r;
	}

	private ModuleNode addNode(EKey key) {
		// The cast holds for every key except the root's, which is stored as a SelectionNode.
		ModuleNode r = (ModuleNode) nodes.get(key);
		if (r == null) {
			r = new ModuleNode(key);
			nodes.put(r.key, r);
		}
		return r;
	}
	
	@Override
	public void resolveAndConfigure_(TaskSet tasks) throws DorriRiaException {
		// For example, after resolving for one task set, the same set returns here, while a larger
		// set resolves again; each ModuleNode's own resolvedFor keeps already covered work from
		// being repeated.
		if (resolvedFor.includes(tasks)) return;
		
		resolvedFor = resolvedFor.combine(tasks);
		
		report.startResolveMain();
		initialNode.resolveDependencies(tasks);
		
		report.startSection("\n--- Configure ---");
		configure();
	}
	
	
	protected Collection<ElementC> gatherReleases() {
		Collection<ElementC> r = new HashSet<ElementC>();
		for (Node n : nodes.values()) {
			if (n instanceof ModuleNode) {
				ModuleNode mn = (ModuleNode) n;
				// Nodes that never received a module are never configured and leave moduleC null,
				// so they are left out.
				if (mn.moduleC != null) r.add(mn.moduleC);
			}
		}
		return r;
	}
	
	@Override
	protected void resolveBuilders(TaskSet tasks) throws DorriRiaException {
		initialNode.resolveBuilders(tasks);
	}
	
	private void configure() throws DorriRiaException {
		// Working copy; nodes leave it when configured or ignored, and an empty set ends the loop.
		Set<Node> nodes = new HashSet<Node>(this.nodes.values());
		LinkedList<Node> reverseOrder = new LinkedList<Node>();
		
		for(;;) {
			int sizeBefore = nodes.size();
			// Each pass configures at most one node and then restarts the scan, because
			// configuring a node can make the nodes it depends on configurable; ignored nodes are
			// dropped without ending the pass.
			for (Iterator<Node> iterator = nodes.iterator(); iterator.hasNext();) {
				Node n = iterator.next();
				if (n.ignore()) {
					iterator.remove();
				}
				else if (n.isConfigurable()) {
					Backtrace.start("configure module", n.key);
					try {
						n.configure();
					}
					finally {
						Backtrace.end(n.key);
					}
					iterator.remove();
					// addFirst reverses the order, so nodes configured last (the deepest
					// dependencies) get their dependency lists set first.
					reverseOrder.addFirst(n);
					break;
				}
			}
			int sizeAfter = nodes.size();
			if (sizeAfter == 0) break;
			// No node left the set in a whole pass, so every remaining node waits on an
			// unconfigured node that depends on it.
			if (sizeAfter == sizeBefore) {
				throw new Error("Could not configure due to cyclical dependency: " + nodes);				
			}
		}
		
		for (Node n : reverseOrder) {
			// The root is not a ModuleNode and carries no module element, so it gets no dependency
			// lists.
			if (n instanceof ModuleNode) {
				ModuleNode mn = (ModuleNode) n;
				mn.setDependencies();
			}			
		}
	}
	
	@Override
	protected void buildActionList_(ActionQueue queue, TaskSet tasks)  throws Exception {
		initialNode.buildActionList(queue, tasks);
	}
	
	/**
	 * Directed edge from a depending node to a dependency node, kept in the owner's outgoing map
	 * under dkey; confs is the condition on the owner's configuration and mapping turns the
	 * owner's configuration into what the dependency receives.
	 */
	private static class Outgoing {
		final EKey dkey;
		final ModuleNode node;
		final ConfExpr confs;
		final Scope scope;
		final ConfMapping mapping;
		final boolean subsumed;
		
		Outgoing(EKey dkey, ModuleNode node, ConfExpr confs, Scope scope, ConfMapping mapping, boolean subsumed) {
			this.dkey = dkey;
			this.node = node;
			this.confs = confs;
			this.scope = scope;
			this.mapping = mapping;
			this.subsumed = subsumed;
		}
		
		/**
		 * from is not used here; it exists for LazyOutgoing, which looks up the module in that
		 * module's context.
		 */
		public void resolve(TaskSet tasks, Module from) throws DorriRiaException {
			node.resolveDependencies(tasks);
		}
	}
	
	/**
	 * Edge created from a dependency declaration before the target module is known; resolve looks
	 * the module up by source and key, attaches it to the shared node, and then recurses into it.
	 */
	private class LazyOutgoing extends Outgoing {
		final String source;
		final Exclude exclude;
		
		LazyOutgoing(EKey dkey, ModuleNode node, ConfExpr confs, Scope scope, ConfMapping mapping, boolean subsumed, String source, Exclude exclude) {
			super(dkey, node, confs, scope, mapping, subsumed);
			this.source = source;
			this.exclude = exclude;
		}
		
		@Override
		public void resolve(TaskSet tasks, Module from) throws DorriRiaException {
			// Lazy edges are only created by ModuleNode, which passes its own module, so from is
			// set here; the root's edges are plain Outgoing.
			Module dmodule = (Module) resolveElement(from.context, source, dkey);
			node.set(dmodule, exclude);
			super.resolve(tasks, from);
		}
	}
	
	/**
	 * Unversioned placeholder key for the root node.
	 */
	private static final EKey INITNODE_KEY = EKey.newUnversioned(null, "-system-", "-dummy-");
	
	private class SelectionNode extends Node {
		SelectionNode() {
			super(INITNODE_KEY);
		}
		
		public void resolveDependencies(TaskSet tasks) throws DorriRiaException {
			for (Outgoing o : outgoing.values()) {
				// No module belongs to the root, and its plain Outgoing edges ignore from; every
				// root edge is followed regardless of scope.
				o.resolve(tasks, null);
			}
		}
		
	}
	
	private class ModuleNode extends Node {
		
		private Module module;
		/**
		 * Ensures the declared dependencies are read and turned into edges once, even when
		 * resolveDependencies runs again for more tasks.
		 */
		private boolean processed = false;
		private Exclude exclude = Exclude.NONE;
		private TaskSet resolvedFor = TaskSet.NONE;
		private ModuleC moduleC = null;
		
		public ModuleNode(EKey key) {
			super(key);
		}
		/**
		 * Can be reached from addModule and from several lazy edges; excludes from each caller are
		 * merged into the node.
		 */
		void set(Module module, Exclude exclude) {
			assert(this.module == null || this.module == module);
			this.module = module;
			this.exclude = Exclude.combine(this.exclude, exclude);
		}
		
		@Override
		protected boolean skipDependency(Outgoing o) {
			return skipDependency(o.dkey, o.subsumed);
		}
		
		/**
		 * Source modules keep every edge; other modules drop subsumed edges and those matched by
		 * their merged exclude.
		 */
		private boolean skipDependency(EKey dkey, boolean subsumed) {
			if (module.isSource()) return false;
			if (subsumed) return true;
			if (exclude.match(dkey)) return true;
			return false;
		}
		
		private void resolveContextAndProcessDependencies() throws DorriRiaException {
			if (processed) return;
			processed = true;
			Backtrace.start("resolve context", module.context);
			try {
				
				resolveContext(module);
				
				Iterable<ModXml.Dependency> deps = module.getDependenciesXml();
				for (final ModXml.Dependency d : deps) {
					String source = d.source;
					// Dependencies with source "system" get no graph node.
					if ("system".equals(source)) continue;
	
					EKey dkey = module.context.newModuleKey(d);
					Scope dscope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
					ConfExpr dconfs = DorriRiaUtil.parseConfExpr(d.conf);
					Exclude dexcludes = Exclude.newExclude(d.excludes);
					Backtrace.start("process dependency", dkey);
					try {
						// Shared node per key, so two modules declaring the same dependency point
						// at one node and its incoming map records both.
						ModuleNode dnode = addNode(dkey);
						ConfMapping dmapping = DorriRiaUtil.parseMapping(d.confMapping, ConfMapping.EMPTY);
						addOutgoing(new LazyOutgoing(dkey, dnode, dconfs, dscope, dmapping, d.subsumed, source, dexcludes));
					}
					finally {
						Backtrace.end(dkey);
					}
				}
			}
			finally {
				Backtrace.end(module.context);
			}
		}
		
		/**
		 * Resolve the dependencies of the module
		 */
		void resolveDependencies(TaskSet tasks) throws DorriRiaException {
			if (resolvedFor.includes(tasks))
				return;
			resolvedFor = resolvedFor.combine(tasks);
			
			// Must come before the loop below, since it fills outgoing on first use.
			resolveContextAndProcessDependencies();
			
			Scope scope = tasks.getScope();
			/* resolve dependencies that are required by these tasks */
			Backtrace.start("resolve dependencies", module.context);
			try {
				for (Outgoing o : outgoing.values()) {
					// Only edges whose scope lies inside the tasks' scope are followed; others
					// stay unresolved until a broader task set is requested.
					if (scope.includes(o.scope)) {
						if (skipDependency(o)) 
							continue;
						o.resolve(tasks, module);
					}
				}
			}
			finally {
				Backtrace.end(module.context);
			}
		}
		
		@Override
		public boolean ignore() {
			// A node created for a declared dependency whose edge was never followed has no module
			// and is dropped from configuration.
			if (module == null) {
				/* Module was mentioned as dependency, but did not resolve */
				return true;
			}
			return false;
		}
		
		@Override
		void configure() throws DorriRiaException {
			super.configure();
			report.configure(module.key, conf_node);
			// The element is keyed by this node's configuration, the plan's artifact and the
			// merged exclude.
			moduleC = module.getCElement(new SubKey(conf_node, artifact, exclude));
		}
		
		public void setDependencies() throws DorriRiaException {
			// Uses the scope of all task sets this node was resolved for.
			setDependencies(resolvedFor.getScope());
		}
		
		/**
		 * Parent scopes are handled first so each scope's list chains to its parent's; the early
		 * return keeps repeated calls from rebuilding a list.
		 */
		public void setDependencies(Scope scope) throws DorriRiaException {
			if (moduleC.getDependencies(scope) != null)
				return;
		
			Scope pscope = scope.getParent();
		
			ModuleDeps pdeps = null;
			if (pscope != null) {
				setDependencies(pscope);
				pdeps = moduleC.getDependencies(pscope);
			}
			ModuleDeps deps = new ModuleDeps(moduleC, scope, pdeps);
			setDependencies(scope, deps);
			moduleC.setDependencies(scope, deps);
		}
		
		private void setDependencies(Scope scope, ModuleDeps deps) throws DorriRiaException {
			Backtrace.start("setup dependencies", module.context);
			try {
				/* module deps */
				for (Outgoing o : outgoing.values()) {
					// Exact scope match, unlike the includes test used in resolution; parent-scope
					// entries arrive through pdeps.
					if (o.scope != scope) continue;
					if (!o.confs.evaluate(conf_node)) continue;
					if (skipDependency(o)) continue;
					// All nodes were configured before this phase, so the dependency's moduleC is
					// already set for any edge whose condition held.
					ModuleC cElement = o.node.moduleC;
					deps.addPart(new ModuleDeps.ElementDep(o.scope, cElement, o.subsumed));
				}
		
				/* checked-in deps */
				ModXml.DorririaModule declaration = (ModXml.DorririaModule) module.getDeclaration();
				for (ModXml.CheckedIn src : declaration.dependencies.checkedIns) {
					Scope dscope = DorriRiaUtil.getScope(src.scope, Scope.MAIN);
					if (scope != dscope) continue;
					if (!DorriRiaUtil.evaluateExpr(src.conf, conf_node)) 
						continue;
					deps.addCheckedIn(deps.new CheckedInDep(dscope, src.name, src.type));
				}
		
				/* system deps */
				for (ModXml.System src : declaration.dependencies.systems) {
					Scope dscope = DorriRiaUtil.getScope(src.scope, Scope.MAIN);
					if (scope != dscope) continue;
					if (!DorriRiaUtil.evaluateExpr(src.conf, conf_node)) continue;
					deps.addSystem(deps.new SystemDep(dscope, src.name, src.tag));
				}
			}
			finally {
				Backtrace.end(module.context);
			}
		}
		
		
		@Override
		void resolveBuilders(TaskSet tasks) throws DorriRiaException {
			// This node's own builders are resolved before those of its dependencies.
			resolveBuildersForPart(moduleC);
			super.resolveBuilders(tasks);
		}
		
		@Override
		public void buildActionListForNode(ActionQueue queue, TaskSet tasks) throws Exception {
			buildActionListForPart(queue, moduleC, tasks);							
		}
		
	}
	
	private abstract class Node {

		final EKey key;
		final Map<EKey, Node> incoming = new HashMap<EKey, Node>();
		/**
		 * Configuration set delivered by each depending node, keyed by that node's key; their
		 * union becomes conf_node.
		 */
		final Map<EKey, ConfSet> incomingConfs = new HashMap<EKey, ConfSet>();
		final Map<EKey, Outgoing> outgoing = new HashMap<EKey, Outgoing>();
		/**
		 * Null until configure runs; isConfigured and toString rely on that.
		 */
		ConfSet conf_node = null;
		
		Node(EKey key) {
			this.key = key;
		}
		
		public boolean ignore() {
			return false;
		}
		
		protected boolean skipDependency(Outgoing o) {
			return false;
		}
		
		private EKey key() {
			return key;
		}
		
		public void addOutgoing(Outgoing outgoing) {
			this.outgoing.put(outgoing.dkey, outgoing);
			outgoing.node.incoming.put(key(), this);
		}
		
		void resolveBuilders(TaskSet tasks) throws DorriRiaException {
			Backtrace.start("resolve builders", key);
			try {
				/* resolve dependencies that are required by these tasks */
				Scope scope = tasks.getScope();
				for (Outgoing o : outgoing.values()) {
					if (!scope.includes(o.scope))
						continue;
					if (!o.confs.evaluate(conf_node))
						continue;
					if (skipDependency(o))
						continue;
					o.node.resolveBuilders(tasks);
				}
			}
			finally {
				Backtrace.end(key);
			}
		}
		
		boolean isConfigured() {
			return conf_node != null;
		}
		
		/**
		 * Only once every depending node is configured is incomingConfs complete; the root, with
		 * no incoming nodes, qualifies immediately.
		 */
		boolean isConfigurable() {
			for (Node n : incoming.values()) {
				if (!n.isConfigured()) return false;
			}
			return true;
		}
		
		/**
		 * For example, if two parents deliver {a} and {b}, conf_node becomes {a, b}; then each
		 * edge whose condition holds on that set stores its mapped set in the dependency under
		 * this node's key.
		 */
		void configure() throws DorriRiaException {
			ConfSet.Builder builder = new ConfSet.Builder();
			for (ConfSet confs : incomingConfs.values()) {
				builder.addAll(confs);
			}
			if (this instanceof ModuleNode) {
				ModuleNode mn = (ModuleNode) this;
				Module m = mn.module;
				if (m.isSource()) {
					// Source modules also receive the plan's group configurations.
					builder.addAll(groupConfs);
				}				
			}
			conf_node = builder.build();
			for (Outgoing o : outgoing.values()) {
				if (o.confs.evaluate(conf_node)) {
					ConfSet out = o.mapping.evaluate(conf_node);
					o.node.incomingConfs.put(key(), out);
				}
			}
		}

		/**
		 * Chooses the tasks for a dependency from that dependency's element, not from the
		 * depending one.
		 */
		private TaskSet requiredTasks(ElementC elementC, TaskSet tasks) {
			/* outside the workspace, eclipse tasks are replaced by build tasks */			
			if (!elementC.element.isWorkspace()) {
				/* filter tasks */
				tasks = tasks.replace(Task.eclipse_unsetup, Task.build_clean);
				tasks = tasks.replace(Task.eclipse_setup, Task.build_release);
			}
			return tasks;
		}

		public void buildActionListForNode(ActionQueue queue, TaskSet tasks) throws Exception {			
		}
		
		public void buildActionList(ActionQueue queue, TaskSet tasks) throws Exception {
			Backtrace.start("plan", key);
			try {
				/* resolve dependencies that are required by these tasks */
				Scope scope = tasks.getScope();
				for (Outgoing o : outgoing.values()) {
					if (!scope.includes(o.scope))
						continue;
					if (!o.confs.evaluate(conf_node))
						continue;
					if (skipDependency(o))
						continue;
					
					// A workspace module depending on a non-workspace module therefore queues
					// build tasks for it instead of eclipse tasks.
					ModuleC moduleC = o.node.moduleC;
					TaskSet tasks2 = requiredTasks(moduleC, tasks);
					
					// Dependencies are queued before this node's own actions.
					o.node.buildActionList(queue, tasks2);
				}
				buildActionListForNode(queue, tasks);
			}
			finally {
				Backtrace.end(key);
			}
		}

		@Override
		public String toString() {
			return key + " " + (conf_node == null ? "[unconfigured]" : conf_node);
		}
		
	    
	}
	
}
