/*
 * Holds the repositories and builders visible while one element's definition file is processed,
 * and turns dependency selections into element keys and resolved elements. Each context keeps one
 * PObject per kind of definition, and addParents adds the parents' matching PObjects to it as
 * prototypes. newElementKey fills a selection's missing org and version from the repository's
 * defaults or this element's key. resolveElement caches results per source and key, and sends
 * moving versions through workspace or fixed-revision logic before asking the resolver for the
 * library part. A JSON map of upstream revisions is read lazily from, and written back to, the
 * element's meta directory.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Version;
import dorriria.core.util.PObject;
import dorriria.util.FileUtil;
import dorriria.util.JSONUtil;
import dorriria.util.ObjectUtil;
import dorriria.util.tuple.Pair;
import dorriria.xml.CmnXml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * All definition files are processed in a context, mostly for resolving repositories and other stuff.
 * Normally there is at least one context per element.
 *
 * I.e. "the repository 'something' is defined in the context with the given scope"
 *
 * Contexts are connected via the "prototype" relation.
 * Any given context gets all definitions from its prototypes in its scope (and thus ALL of its prototype prototypes).
 */
public class DorriRiaContext {

    /**
     * Which definition file the context belongs to; filename() maps builtin to a placeholder name
     * and main and build to the element type's main or build file name.
     */
    enum Type {
        builtin,
        main,
        build;
    }

    /**
     * Indexes into pobjs, with SIZE as the array length; a new kind of definition needs an index
     * below SIZE and SIZE raised to match.
     */
    private static final int REPOSITORIES = 0;
    private static final int BUILDERS     = 1;
    private static final int SIZE         = 2;

    private final PObject[] pobjs = new PObject[SIZE];


	final ElementResolver resolver;
	public final Element element;
	final Type type;

    // list of contexts we extend
    private List<DorriRiaContext> parents = new LinkedList<DorriRiaContext>();

    /**
     * At least one instance of the context gets all its parents.
     * It is an error for a context to never receive any parents.
     */
    private boolean inited = false;


	/**
	 * Every slot gets an empty PObject here, so addParents and the getters never meet a null
	 * store.
	 */
	private DorriRiaContext(ElementResolver resolver, Element element, Type type) {
        for (int i = 0; i < SIZE; i++) {
            pobjs[i] = new PObject();
        }

		this.resolver = resolver;
		this.element = element;
		this.type = type;
	}

	/**
	 * A builtin context has no element: getExceptionPreface then returns an empty string and
	 * toString prints "null,<builtin>".
	 */
	public DorriRiaContext(ElementResolver resolver) {
		this(resolver, null, Type.builtin);
	}

	public DorriRiaContext(Element element, Type type) {
		this(element.resolver, element, type);
	}

	public String getExceptionPreface() {
		return element == null ? "" : element.toString() + "\n";
	}

	public boolean isInited() {
		return inited;
	}

	/**
	 * Marks the context as initialised without linking any parents, so lookupRepository reports a
	 * missing name as a problem instead of an Error.
	 */
	public void init() {
		this.inited = true;
	}

    /**
     * Parents are appended to the list in the order given, so a second call adds another batch
     * rather than replacing the first.
     */
    public void addParents(DorriRiaContext... parentContexts) {
        for (DorriRiaContext parentContext : parentContexts) {
            parents.add(parentContext);
        }

        // add the prototypes of the pobjs

        for (int i = 0; i < SIZE; i++) {
            PObject[] prototypes = new PObject[parentContexts.length];
            int j = 0;
            for (DorriRiaContext parentContext : parentContexts) {
                prototypes[j] = parentContext.pobjs[i];
                j++;
            }
            pobjs[i].addPrototypes(prototypes);
        }

        inited = true;
    }

	public BuilderInstance getBuilder(String id) {
        // The cast holds as long as only addBuilder writes into this slot.
        return (BuilderInstance)pobjs[BUILDERS].get(id);
    }

	public void addBuilder(String id, BuilderInstance value) {
        pobjs[BUILDERS].put(id, value);
    }


	public RepositoryRef getRepository(String key) {
        return (RepositoryRef)pobjs[REPOSITORIES].get(key);
    }

	public void addRepository(RepositoryRef value) {
        // The entry is stored under the reference's own name, which is the key getRepository and
        // lookupRepository later use.
        pobjs[REPOSITORIES].put(value.name, value);
    }


	/** Add a repository to this context. */
	public RepositoryRef addRepository(final String name, final IRepository repository, final String defaultOrg) {
		// Anonymous reference that always hands back the repository object passed in.
		RepositoryRef repoRef = new RepositoryRef(this, name, defaultOrg) {
            @Override
			protected IRepository locateRepository() {
				return repository;
			}
		};
		addRepository(repoRef);
		return repoRef;
	}

	public void addRepository(CmnXml.Repository xml) throws DorriRiaException {
		if (xml.ref != null) {
			// The referenced repository must already be visible in this context or its prototypes.
			final RepositoryRef prototype = getRepository(xml.ref);
			if (prototype == null) throw DorriRiaException.newProblem("Repository '" + xml.name + "' refers to unknown repository '" + xml.ref + "'");

			// The new reference delegates to the prototype on every lookup instead of copying its
			// repository, so it follows whatever the prototype locates.
			RepositoryRef instance = new RepositoryRef(this, xml.name) {
				@Override
				protected IRepository locateRepository() throws DorriRiaException {
					return prototype.locateRepository();
				}
			};

			// Settings from the XML win, and the prototype's defaults fill the gaps: with xml.org
			// null and a prototype default org "x", the instance gets "x".
			instance.setDefaultOrg(ObjectUtil.coalesce(xml.org, prototype.getDefaultOrg()));
			instance.setDefaultVersion(ObjectUtil.coalesce(DorriRiaUtil.asVersion(xml), prototype.getDefaultVersion()));
			addRepository(instance);
		}
		else {
			// The resolver must be the DorriRia instance itself, or this cast fails.
			IRepository repo = ((DorriRia) resolver).getRepository(xml.type, xml.url);
			addRepository(xml.name, repo, xml.org);
		}
	}




	/** look up the repository with name "source",
	 * returns null if it is the distinguished source "system"
	 * signifying that we can do without a repository */
	public RepositoryRef lookupRepository(String source) throws DorriRiaException {
		if ("system".equals(source)) return null;

		RepositoryRef repo = getRepository(source);

		// A missing name is a user problem once parents are linked; before that it raises an
		// Error, because inherited repositories could not have been visible yet.
		if (repo == null) {
			if (isInited()) throw DorriRiaException.newProblem("Bad source, no repository defined in scope '" + this + "'for '" + source + "'");
			throw new Error("!" + this + " " + source);
		}

		return repo;
	}

	public EKey newModuleKey(CmnXml.SelectWithSource select) throws DorriRiaException {
		return newElementKey(ElementType.module, select);
	}

	public EKey newElementKey(ElementType type, CmnXml.SelectWithSource select) throws DorriRiaException {
		String source = select.source;
		String name = select.name;

		if (source == null) throw DorriRiaException.newProblem("'source' not set: " + select);
		if (name == null) throw DorriRiaException.newProblem("'name' not set: " + select);

		// "local" means the dependency comes from this element's own universe, so no repository
		// lookup is made.
		boolean local = "local".equals(select.source);
		String org = select.org;
		Version version = DorriRiaUtil.asVersion(select);
		EKey ourKey = element.key;
		String universe;

		if (local) {
			universe = ourKey.universe;

            // An unset version is derived from this element's version. A working copy gives the
            // head revision of its branch ("trunk" when there is no working copy), and a tag drops
            // its sub-part. Any other version is reused as is.
            if (version == null) {
				Version ourV = ourKey.version;
				if (ourV.isWorking()) {
					AbstractWorkingCopy wc = element.getWorkingCopy();
                    String branch = "trunk";
					if (wc != null) branch = wc.getBranch();
					version = Version.newRevision(branch, "head");
				}
				else if (ourV.isTag()) {
					if (ourV.hasTagSub()) version = ourV.withoutTagSub();
					else version = ourV;
				}
				else version = ourV;
			}
		}
		else {
			// lookupRepository returns null only for "system", and the universe then becomes the
			// literal source name.
			RepositoryRef repoRef = lookupRepository(select.source);
			if (repoRef == null) {
				if(! "system".equals(source))
					throw DorriRiaException.newProblem("Unknown source: " + source);
				universe = source;
			}
			else {
                // Org and version defaults come from the repository only where the selection left
                // them unset.
                universe = repoRef.getUniverse();
                if (org == null) org = repoRef.getDefaultOrg();
                if (version == null) version = repoRef.getDefaultVersion();
            }
		}
		// Final fallbacks: with source "s", no org or version in the selection and none on
		// repository "s", the key gets this element's org and TRUNK_HEAD.
		if (org == null) org = ourKey.org;
		if (version == null) version = Version.TRUNK_HEAD;

		return new EKey(type, universe, org, name, version);
	}

    /**
     * Results are cached per (source, key) pair and never evicted; a failing resolution throws
     * before put, so nothing is cached for it.
     */
    private Map<Pair<String, EKey>, Element> resolvedElements = new HashMap<Pair<String, EKey>, Element>();

    public Element resolveElement(String source, EKey dkey) throws DorriRiaException {
        Pair<String, EKey> key = new Pair<String, EKey>(source, dkey);
        Element r = resolvedElements.get(key);
		if (r == null) {
			r = resolveElement_(source, dkey);
            resolvedElements.put(key, r);
        }
		return r;
	}

    private Element resolveLibraryPart(RepositoryRef repoRef, EKey key) throws DorriRiaException {
        return resolver.resolveLibraryPart(repoRef, key);
    }

	/**
	 * Only moving versions need a concrete revision chosen first; fixed versions go straight to
	 * the library resolver.
	 */
	private Element resolveElement_(String source, EKey dkey) throws DorriRiaException {
		RepositoryRef repoRef = lookupRepository(source); // null == system
		if (repoRef == null) throw DorriRiaException.newProblem("Source 'system' cannot be resolved from a repository: " + dkey);

		if (dkey.version.isMoving()) {
			return resolveMoving(repoRef, dkey);
		}

        return resolveLibraryPart(repoRef, dkey);
	}

	private Element resolveMoving(RepositoryRef repoRef, EKey dkey) throws DorriRiaException {

        boolean local = "local".equals(repoRef.name);

		RepositoryContext repoContext = repoRef.getContext();
		RepositoryContext.Source srepoContext = null;
		// Only a Source repository context can pin or update fixed revisions; for any other
		// context srepoContext stays null.
		if (repoContext instanceof RepositoryContext.Source) {
			srepoContext = (RepositoryContext.Source) repoContext;
		}



		/*
		 * A non-workspace element pins a moving dependency to a fixed revision:
		 * the repository's fixed revision when non-local, its own revision when local.
		 * Otherwise the dependency is first looked up in the workspace.
		 */

		if (element == null || element.isWorkspace()) {
			// A workspace element, or a context with no element, tries the workspace first. A
			// local dependency takes the workspace element directly. A non-local one uses it only
			// if the repository's owning element is also in the workspace, recording that choice
			// as its fixed revision.
			Element we = resolver.resolveWorkspaceElement(dkey);
			if (we != null) {
				if (local) return we;
	
				if (srepoContext != null) {
					if (srepoContext.context.element.isWorkspace()) {
						srepoContext.setFixedRevisionToWorkspace(this, dkey);
						return we;
					}					
				}
			}			
		}
		else {
	        // A non-workspace element pins the moving version: the repository's expected fixed
	        // revision when non-local, or this element's own revision when local.
	        String revision;
	        if (!local) {
	        	if (srepoContext == null) throw DorriRiaException.newProblem("Repository '" + repoRef.name + "' does not support head versions:" + dkey);
	        	revision = srepoContext.expectFixedRevision();
	        }
	        else {
	        	revision = element.key.version.getRevision();
	        }
	        
	        Version v = dkey.version.withRevision(revision);
	        EKey dkey2 = dkey.withVersion(v);
	        return resolveLibraryPart(repoRef, dkey2);
		}
		
		// Reached when the workspace held no usable element, so a revision must come from a Source
		// repository context.
		if (srepoContext == null) {
			String msg = "Repository '" + repoRef.name + "' does not support head versions";
			if (repoContext.repo == null) {
				msg += " (project not connected to a repository)";
			}
			throw DorriRiaException.newProblem(msg + ":" + dkey);
		}
		

        String revision;
        if (!local) {
        	// Non-local dependencies take a fixed revision refreshed through the Source context
        	// for this context and key.
        	revision = srepoContext.getUpdatedFixedRevision(this, dkey);
        }
        else {
        	if (srepoContext.getRepository() == null) {
        		throw DorriRiaException.newProblem("'" + element.key + "' not connected to a repository, and cannot resolve local depondency '" + dkey + "' in the workspace");
        	}
        	// Local dependencies use the workspace head revision of the connected repository.
        	revision = element.dorriria.getWorkspaceHeadRevision(srepoContext.getRepository());
        }
        
        Version v = dkey.version.withRevision(revision);
        EKey dkey2 = dkey.withVersion(v);
        return resolveLibraryPart(repoRef, dkey2);
	}


    /**
     * Null until the first getUpstreamRevisions or updateUpstreamRevisions call, after which it
     * holds the cached map.
     */
    private Map<String, String> upstreamRevisions;

    private File getUpstreamRevisionsFile() {
        File metaDir = element.getMetaDirectory();

        // an existing file with the older name takes precedence
        File old = new File(metaDir, "upstream.revisions");
        // The name "upstream.revisions" is used whenever that file exists. Otherwise the name
        // comes from filename(), with its suffix removed by FileUtil.removeSuffix and ".revisions"
        // appended.
        if (old.exists()) return old;


        String filename = filename();
        String name = FileUtil.removeSuffix(filename);
        filename = name + ".revisions";

        return new File(metaDir, filename);
    }

    private Map<String, String> readUpstreamRevisions() {
        File f = getUpstreamRevisionsFile();

        // A missing file yields an empty map, and getUpstreamRevisions caches that map. A file
        // that cannot be read or parsed raises an Error.
        if (! f.exists()) return new HashMap<String, String>();

        try {
            return JSONUtil.<String>readMap(new FileReader(f));
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    public Map<String, String> getUpstreamRevisions() {
        if (upstreamRevisions == null) {
            upstreamRevisions = readUpstreamRevisions();
        }
        return upstreamRevisions;
    }

    public void updateUpstreamRevisions(Map<String, String> upstreamRevisions) {
        // The cache is replaced before the write, so after a failed write it holds the new map
        // while the file keeps the old one.
        this.upstreamRevisions = upstreamRevisions;
        File f = getUpstreamRevisionsFile();
        try {
            JSONUtil.writeObject(new FileWriter(f), upstreamRevisions);
        } catch (Exception e) {
            throw new RuntimeException("Unable to write: " + f, e);
        }

    }


    /**
     * Identity is the element plus the type only, matching equals, so parents and stored
     * definitions never affect equality.
     */
    @Override
	public int hashCode() {
		return ObjectUtil.hashOf(element) + ObjectUtil.hashOf(type);
	}

    @Override
	public boolean equals(Object obj) {
		if (! (obj instanceof DorriRiaContext)) return false;
		DorriRiaContext b = (DorriRiaContext) obj;
		if (ObjectUtil.areEqual(element, b.element) && ObjectUtil.areEqual(type, b.type)) return true;
		return false;
	}


	public String filename() {
        switch (type) {
            case builtin: return "<builtin>";
            case main: return DorriRiaUtil.elementType2xmlName(element.getType());
            case build: return DorriRiaUtil.elementType2buildXmlName(element.getType());
            default: throw new Error("!");
        }
	}

    @Override
	public String toString() {
		return element + "," + filename();
	}


}
