/*
 * Wraps the repository an element comes from, fails with a problem when none is known, fetches
 * metadata into the version directory and decides whether an element is source or binary. The
 * Source subclass pins revisions: a repository's fixed revision is read from, and written to, the
 * context's upstream revisions map keyed by repository URI. The WORKSPACE value there means follow
 * the head revision. Only a workspace element may change a recorded revision.
 */
package dorriria.core;

import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.util.WorkMarker;

import java.io.File;
import java.util.Map;

public class RepositoryContext {
    public final IRepository repo ;
    private static final String WORKSPACE = "workspace" ;

	public RepositoryContext(IRepository repo) {
		super();
		this.repo = repo;
	}

	public IRepository expectRepo(EKey key) throws DorriRiaException {
		if(repo == null) {
			throw DorriRiaException.newProblem("Repository cannot be located for element: "+key);
		}
		return repo ;
	}

    public AbstractSourceRepository expectSourceRepo(EKey key) throws DorriRiaException {
        IRepository r = expectRepo(key);
        if(r instanceof AbstractSourceRepository) {
            return (AbstractSourceRepository) r ;
        }
        throw DorriRiaException.newProblem("Not a source repository for element '"+key+"': "+r.getUri());
    }

    public void fetchMeta(EKey key, File dir4version) throws DorriRiaException {
        File dir4meta = new File(dir4version, "meta");
        // When the marker reports completion nothing is fetched; otherwise it is created before
        // the fetch and removed after, and an exception leaves it in place.
        WorkMarker marker = new WorkMarker(dir4meta);
        if(!marker.isComplete()) {
            IRepository repo = expectRepo(key);
            marker.create();
            try {
                repo.fetchMeta(dir4meta, key);
            } catch (RepositoryPluginException e) {
                throw DorriRiaException.newProblem("Could not fetch meta for '"+key+"'", e);
            }
            marker.remove();
        }
    }
    
    public ElementNature determineNature(EKey key, File dir4version) throws DorriRiaException {
        // A known repository decides alone; only without one is the directory layout checked, and
        // "project" wins over "release" when both exist.
        if(this.repo != null) {
            if(repo instanceof AbstractSourceRepository) {
                return ElementNature.source ;
            }
            return ElementNature.binary ;
        }
        if(new File(dir4version, "project").exists()) {
            return ElementNature.source ;
        } else if(new File(dir4version, "release").exists()) {
            return ElementNature.binary ;
        }
        throw DorriRiaException.newProblem("Cannot determine element nature (repository unknown, no project dir, no release dir): "+ dir4version);
    }

    @Override
    public String toString() {
        // Gives "null" when there is no repository.
        return ""+repo;
    }

    public static class Source extends RepositoryContext {
        final DorriRiaContext context ;
        private final String name ;
        /**
         * Cache of the pinned revision; null means not yet read or not recorded.
         */
        private String fixedRevision ;
        
        public Source(DorriRiaContext context, String name, AbstractSourceRepository repository) {
            super(repository);
            this.context = context;
            this.name = name ;
        }

		public AbstractSourceRepository getRepository() {
			return (AbstractSourceRepository)repo ;
		}
        
        public String expectFixedRevision() throws DorriRiaException {
            // While the cache is null the map is read again on each call. Example: a URI mapped to
            // "workspace" throws, while one mapped to any other string returns that string and
            // keeps it.
            if(fixedRevision == null) {
                String repoUrl = getRepository().getUri();
                Map<String, String> upstreamRevisions = context.getUpstreamRevisions();
                this.fixedRevision = upstreamRevisions.get(repoUrl);
            }
            if(fixedRevision == null) {
                throw DorriRiaException.newProblem("Upstream dependency not fixed to a revision: "+this+"-"+name);
            }
            if(fixedRevision.equals(RepositoryContext.WORKSPACE)) {
                    throw DorriRiaException.newProblem("Upstream dependency fixed to workspace: "+this+"-"+name);
            }
            return fixedRevision ;
        }

        public String getUpdatedFixedRevision(DorriRiaContext from, EKey dkey) throws DorriRiaException {
            // A workspace element without a recorded revision is pinned to the workspace head and
            // written back. The WORKSPACE value resolves to the repository head on each call,
            // without caching. Other elements need a pinned revision.
            if(context.element.isWorkspace()) {
                if(fixedRevision == null) {
                    fixedRevision = context.getUpstreamRevisions().get(getRepository().getUri());
                }
                if(fixedRevision == null) {
                    // we must set.
                    String latest = from.element.dorriria.getWorkspaceHeadRevision(getRepository());
                    // writeFixedRevision also sets fixedRevision, so the return below yields the
                    // new value.
                    writeFixedRevision(from, dkey, latest);
                } else if(fixedRevision.equals(RepositoryContext.WORKSPACE)){
                    return DorriRiaUtil.expectHeadRevision(getRepository());
                }
                return fixedRevision ;
            }
            return expectFixedRevision();
        }
        
        public void setFixedRevisionToWorkspace(DorriRiaContext from, EKey key) throws DorriRiaException {
            // Checks only the cached field, not the map, before writing.
            if(RepositoryContext.WORKSPACE.equals(fixedRevision)) {
                return ;
            }
            writeFixedRevision(from, key, RepositoryContext.WORKSPACE);
        }
        
        private void writeFixedRevision(DorriRiaContext from, EKey dkey, String latest) throws DorriRiaException {
            String repoUrl = getRepository().getUri();
            Map<String, String> upstreamRevisions = context.getUpstreamRevisions();
            String latestPreviously = upstreamRevisions.get(repoUrl);
            // Written only on change. A non-workspace element may not change it: recorded r1 with
            // latest r2 throws, and so does no recorded value. Recorded r2 with latest r2 just
            // caches r2.
            if(!latest.equals(latestPreviously)) {
                if(!context.element.isWorkspace()) {
                    throw DorriRiaException.newProblem("Cannot update revision for '"+dkey+"' "+latestPreviously+"->"+latest); 
                } else {
                    upstreamRevisions.put(repoUrl, latest);
                    context.updateUpstreamRevisions(upstreamRevisions);
                }
            }
            this.fixedRevision = latest ;
        }

    }

	
}
