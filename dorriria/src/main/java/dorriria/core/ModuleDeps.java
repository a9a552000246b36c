/*
 * Records a module's dependencies in one scope: other modules, checked-in files and system
 * entries, each keyed by EKey in insertion order. A ModuleDeps can chain to a parent, and the
 * getters list the parent's entries before its own. Deep gathering walks these lists. System and
 * checked-in entries go straight to a Gatherer. Module entries are filtered, checked against both
 * the gatherer's and this module's Exclude, added as releases, and then followed into their own
 * MAIN dependencies. Gatherer subclasses decide whether releases or artifact files are kept.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Exclude;
import dorriria.util.CollectionUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ModuleDeps extends ElementDeps {
	public final ModuleDeps parent;
	public final Module module;
	public final Scope scope;
	public final Exclude exclude;
	
	/**
	 * Insertion order is kept. Adding a key again replaces the value but keeps its first position.
	 */
	private final Map<EKey, ElementDep> elements = new LinkedHashMap<EKey, ElementDep>();
	private final Map<EKey, CheckedInDep> checkedIns = new LinkedHashMap<EKey, CheckedInDep>();
	private final Map<EKey, SystemDep> systems = new LinkedHashMap<EKey, SystemDep>();

	
	public ModuleDeps(ModuleC moduleC, Scope scope, ModuleDeps parent) {
		this.module = moduleC.element;
		this.scope = scope;
		// A parent is present exactly when the scope has a parent scope, which the asserts check.
		this.parent = parent;
		// This exclude applies to this module's own entries during deep gathering; deeper levels
		// use their own.
		this.exclude = moduleC.key.subkey.exclude;
		//TEST scope extends MAIN
		assert scope.getParent() != null || parent == null;
		assert scope.getParent() == null || parent != null;
	}

	public Iterable<ElementDep> getModuleDeps() {
		if(parent == null) return elements.values();
		// Recurses up the chain. For a TEST scope whose parent is MAIN, MAIN's deps come first,
		// then TEST's.
		return CollectionUtil.concat(parent.getModuleDeps(), elements.values());
	}
	public Iterable<CheckedInDep> getCheckedInDeps() {
		if(parent == null) return checkedIns.values();
		return CollectionUtil.concat(parent.getCheckedInDeps(), checkedIns.values());
	}

	public Iterable<SystemDep> getSystemDeps() {
		if(parent == null) return systems.values();
		return CollectionUtil.concat(parent.getSystemDeps(), systems.values());
	}

	
	public void addPart(ElementDep dep) {
		elements.put(dep.key, dep);
	}
	public void addCheckedIn(CheckedInDep dep) {
		checkedIns.put(dep.key, dep);
	}
	public void addSystem(SystemDep dep) {
		systems.put(dep.key, dep);
	}

	
	@Override
	public long lastModified() {
		// Only this level's maps are read, not the parent's. With no builders, deps or checked-in
		// files, the result stays Long.MIN_VALUE.
		long r = Long.MIN_VALUE;
		//builders
		for(Module m : builders.values()) {
			try {
				r = Math.max(r, m.getDefault().lastModification(Scope.MAIN));
			} catch(DorriRiaException e) {
				// lastModified declares no checked exception, so the failure is rethrown as an
				// Error.
				throw new Error(e);
			}
		}
		//depends
		for(ElementDep pd : elements.values()) {
			r = Math.max(r, pd.cElement.lastModification(Scope.MAIN));
		}
		//resources
		for(CheckedInDep cid : checkedIns.values()) {
			// File.lastModified gives 0 for a missing file, which cannot raise the maximum above
			// any real time.
			r = Math.max(r, cid.getFile().lastModified());
		}
		return r;
	}

	public Map<EKey, AbstractDep> getAll() {
		Map<EKey, AbstractDep> r = new HashMap<EKey, AbstractDep>();
		// A new HashMap with only this level's module deps; changing it leaves this object
		// untouched.
		r.putAll(elements);
		return r;
	}

	
	static abstract class AbstractDep {
		public final Scope scope;
		public final EKey key;

		AbstractDep(Scope scope, EKey key) {
			this.scope = scope;
			this.key = key;
		}
	}
	
	/**
	 * A dependency on another module. When subsumed is set, its release is merged into the
	 * depending module by ModuleRelease.subsumeDependencies, and it is skipped by asCollection and
	 * below the first gathering level.
	 */
	public static class ElementDep extends AbstractDep {
		public final ModuleC cElement;
		public final boolean subsumed;

		public ElementDep(Scope scope, ModuleC cElement, boolean subsumed) {
			super(scope, cElement.getPart().key);
			this.cElement = cElement;
			this.subsumed = subsumed;
		}

		public ModuleDeps getDependencies() {
			return cElement.getDependencies(Scope.MAIN);
		}

		public ModuleRelease getRelease() {
			return (ModuleRelease) cElement.release;
		}
		
		public String toString() {
			return "subsumed=" + subsumed + " " + cElement;
		}
	}

	/**
	 * Inner class: it needs the enclosing ModuleDeps to reach the module, and its file is
	 * projectDir/checkedin/name.
	 */
	public class CheckedInDep extends AbstractDep {
		String type;
		
		public CheckedInDep(Scope scope, String name, String type) {
			super(scope, EKey.newUnversioned("checkedin", null, name));
			this.type = type;
		}
		
		File getFile() {
			File dir = new File(module.getProjectDirectory(), "checkedin");
			return new File(dir, key.name);
		}
	}
	
	public class SystemDep extends AbstractDep {
		public SystemDep(Scope scope, String name, String tag) {
			super(scope, EKey.newTagged(null, "system", "system", name, tag));
		}
		public String name() {
			return key.name;
		}
		/**
		 * Only artifact type java_classes.jar for the entry named java.jdk.tools resolves, through
		 * a setting property; every other case gives null.
		 */
		public File getFile(String artifactType) {
			if("java_classes.jar".equals(artifactType) && "java.jdk.tools".equals(name())) {
				String prop = module.dorriria.getSettingProp("java.jdk.tools");
				if(prop != null) return new File(prop);
			}
			return null;
		}
	}
	

	
	/**
	 * Receives entries during deep gathering; deepExclude skips module keys at every level of the
	 * walk.
	 */
	public static abstract class Gatherer {
		final Exclude deepExclude;

		public Gatherer(Exclude deepExclude) {
			this.deepExclude = deepExclude;
		}
		
		public abstract void add(ModuleRelease r);
		public abstract void add(SystemDep d);
		public abstract void add(CheckedInDep d);
		
	}
	
	public static class GathererOfReleases extends Gatherer {
		public final Set<ElementRelease> releases = new LinkedHashSet<ElementRelease>();
		
		public GathererOfReleases(Exclude deepExclude) {
			super(deepExclude);
		}
		public void add(ModuleRelease mr) {
			releases.add(mr);
		}
		/**
		 * Releases-only gathering ignores system and checked-in entries.
		 */
		public void add(SystemDep dep) {
		}
		public void add(CheckedInDep dep) {
		}
	}

	public static class GathererOfFiles extends Gatherer {
		public final String[] artifactTypes;
		public final Set<File> files = new LinkedHashSet<File>();
		
		public GathererOfFiles(String... artifactTypes) {
			this(Exclude.NONE, artifactTypes);
		}
		public GathererOfFiles(Exclude deepExclude, String... artifactTypes) {
			super(deepExclude);
			this.artifactTypes = artifactTypes;
		}
		
		
		public void add(ModuleRelease mr) {
			for(String at : artifactTypes) {
				// Each requested type is taken from the release's MAIN scope; the LinkedHashSet
				// drops files already seen.
				files.addAll(mr.getArtifacts(Scope.MAIN, at));
			}
		}
		public void add(SystemDep dep) {
			for(String at : artifactTypes) {
				File f = dep.getFile(at);
				// A file is added only when a path was resolved and it exists on disk.
				if(f != null && f.exists()) files.add(f);
			}
		}
		public void add(CheckedInDep dep) {
			for(String at : artifactTypes) {
				// A checked-in file is added once its declared type equals a requested type.
				if(at.equals(dep.type)) files.add(dep.getFile());
			}
		}
	}


	
	/**
	 * Filter used below the first level, where subsumed dependencies are skipped.
	 */
	private static final CollectionUtil.Filter<ElementDep> CONT = new CollectionUtil.Filter<ModuleDeps.ElementDep>() {
		public boolean accept(ElementDep md) {
			return !md.subsumed;
		}
	};
	private void doDeepGather(Gatherer gatherer, CollectionUtil.Filter<ElementDep> filter) {
		//init environment
		for(SystemDep sd : getSystemDeps()) {
			gatherer.add(sd);
		}
		for(CheckedInDep cd : getCheckedInDeps()) {
			gatherer.add(cd);
		}
		//module
		for(ElementDep md : getModuleDeps()) {
			if(!filter.accept(md)) continue;
			// A dependency is skipped, and not descended into, if either the gatherer's or this
			// module's exclude matches.
			if(gatherer.deepExclude.match(md.key)) continue;
			if(exclude.match(md.key)) continue;
			gatherer.add(md.getRelease());
			ModuleDeps mddeps = md.getDependencies();
			// The walk descends into the dependency's MAIN scope, whatever scope this level is.
			mddeps.doDeepGather(gatherer, CONT);
		}
	}
	
	/**
	 * Recursively adds in gatherer the dependencies of this ModuleDeps.
	 * Below the first level, subsumed dependencies are skipped.
	 * Systems and checked-in resources are added.
	 */
	public void startDeepGather(final Gatherer gatherer, final boolean ignoreWorkspace, final boolean build) {
		// Top-level filter: subsumed deps count only when building, and deps that are workspace
		// projects are dropped when ignoreWorkspace is set.
		doDeepGather(gatherer, new CollectionUtil.Filter<ModuleDeps.ElementDep>() {
			public boolean accept(ElementDep md) {
				//when not building, depends with subsume flag are not added
				if(!build && md.subsumed) return false;
				//workspace mode: depends that are workspace projects are not added
				if(ignoreWorkspace && md.cElement.eclipse != null) return false;
				return true;
			}
		});
	}

	/**
	 * Returns the releases of the module dependencies, without the subsumed ones.
	 */
	public Collection<ModuleRelease> asCollection() {
		return asCollection(Exclude.NONE);
	}

	/**
	 * Returns the releases of the module dependencies, without the subsumed and the excluded ones.
	 */
	public Collection<ModuleRelease> asCollection(Exclude excludes) {
		// A HashSet, so the result is unordered and a release reached twice appears once;
		// parent-scope deps are included.
		Set<ModuleRelease> r = new HashSet<ModuleRelease>(elements.size());
		for(ElementDep pd : getModuleDeps()) {
			if(pd.subsumed) continue;
			if(excludes.match(pd.key)) continue;
			ModuleRelease dr = pd.getRelease();
			r.add(dr);
		}
		return r;
	}

}
